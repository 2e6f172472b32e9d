/*
 * Fetches a remote XML version manifest on a background thread, compares its version code with the
 * installed one and passes the result to the subclass through onShowUpdateFrame. If a download is
 * started, the APK is saved to external storage behind a progress dialog and then handed to the
 * system installer. checkUpdate fills mHashMap, and the download thread, getApkFile and installApk
 * later read its "url" and "name" keys, so a manifest must already be parsed before a download
 * starts. The download thread shares progress and cancelUpdate with the UI and reports through
 * mHandler, which repaints the progress views and finally triggers installApk.
 */
package org.syvirex.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minitech.miniworld.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclasses implement onShowUpdateFrame to present each manifest result, and StartUpdateaa is the
 * public entry that opens the download dialog.
 */
public abstract class UpdateManagerBase {
	/**
	 * Message codes for mHandler: DOWNLOAD repaints the progress views, DOWNLOAD_FINISH installs
	 * the file, and UPDATE_SHOW opens the notice dialog.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int UPDATE_SHOW = 3;

	/**
	 * Parsed manifest; the keys read are versioncode, updateContent, forceupdate, noticeCode,
	 * noticeContent, Params, url and name. It is written by the checker thread and read later by
	 * the download thread.
	 */
	HashMap<String, String> mHashMap;
	private String mSavePath;
	/**
	 * Percentage from 0 to 100, written by the download thread and read by mHandler when it
	 * repaints.
	 */
	private int progress;
	/**
	 * Set by the Cancel button and polled by the download loop after each chunk, so cancelling
	 * stops the download after at most one more buffer.
	 */
	private boolean cancelUpdate = false;
	public Context mContext;
	private int serviceVersion = 0;
	private int localVersion = 0;
	private Dialog mDownloadDialog;
	private AlertDialog.Builder mBuilde;
	/**
	 * Changes only when the manifest contains forceupdate, and is true when that value is above
	 * zero. When true, showDownloadDialog leaves out its Cancel button.
	 */
	private boolean mIsForceUpdate = false;
	private TextView mTextview;

	private ProgressBar mProgress;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * building it on the main thread makes these dialog and view updates run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// For example, progress 42 is shown as the text "42%".
				String title = progress + "%";
				Log.d("appplay.ap", "mBuildesettitle:" + title);
				mTextview.setText(title);
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			case UPDATE_SHOW:
				showNoticeDialog();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManagerBase(Context context) {
		this.mContext = context;
	}

	/**
	 * Picks the manifest file name from the game API id. Ids without a case keep the default
	 * "version", and ids 1 and 45 also map to that default.
	 */
	String getUrl() {

		String fileName = "version";
		int apiid = GameBaseActivity._GetGameApiId();
		switch (apiid) {
		case 1:
			fileName = "version";
			break;
		case 2:
			fileName = "version_4399";
			break;
		case 3:
			fileName = "version_uc";
			break;
		case 4:
			fileName = "version_migu";
			break;
		case 5:
			fileName = "version_wo";
			break;
		case 6:
			fileName = "version_egame";
			break;
		case 7:
			fileName = "version_huawei";
			break;
		case 8:
			fileName = "version_baidu91";
			break;
		case 9:
			fileName = "version_dangle";
			break;
		case 10:
			fileName = "version_lenoveyy";
			break;
		case 11:
			fileName = "version_meizu";
			break;
		case 12:
			fileName = "version_mi";
			break;
		case 13:
			fileName = "version_oppo";
			break;
		case 14:
			fileName = "version_anzhi";
			break;
		case 15:
			fileName = "version_qihoo";
			break;
		case 16:
			fileName = "version_kugou";
			break;
		case 17:
			fileName = "version_baidudk";
			break;
		case 18:
			fileName = "version_baidusjzs";
			break;
		case 19:
			fileName = "version_baidutb";
			break;
		case 20:
			fileName = "version_lenoveyx";
			break;
		case 21:
			fileName = "version_tencentyyb";
			break;
		case 22:
			fileName = "version_tencentqq";
			break;
		case 23:
			fileName = "version_tencentjs";
			break;
		case 24:
			fileName = "version_tencenthwyx";
			break;
		case 25:
			fileName = "version_tencenthwyy";
			break;
		case 26:
			fileName = "version_tencentsjjl";
			break;
		case 27:
			fileName = "version_tencenthtc";
			break;
		case 28:
			fileName = "version_tencentqlf";
			break;
		case 29:
			fileName = "version_meitu";
			break;
		case 30:
			fileName = "version_muzhiwan";
			break;
		case 31:
			fileName = "version_jifeng";
			break;
		case 32:
			fileName = "version_jinli";
			break;
		case 33:
			fileName = "version_mumayi";
			break;
		case 34:
			fileName = "version_wdj";
			break;
		case 35:
			fileName = "version_coolpad";
			break;
		case 36:
			fileName = "version_vivo";
			break;
		case 37:
			fileName = "version_leshi";
			break;
		case 38:
			fileName = "version_sougoullq";
			break;
		case 39:
			fileName = "version_sougousjzs";
			break;
		case 40:
			fileName = "version_sougousrf";
			break;
		case 41:
			fileName = "version_sougouss";
			break;
		case 42:
			fileName = "version_sougouyx";
			break;
		case 43:
			fileName = "version_google";
			break;
		case 44:
			fileName = "version_dianyou";
			break;
		case 45:
			fileName = "version";
			break;
		case 46:
			fileName = "version_tencentqqgj";
			break;
		}

		// The chosen name gets ".xml" appended under a fixed base path.
		String url = "http://www.gamevendor.example/version/" + fileName + ".xml";
		return url;
	}

	/**
	 * All network work runs on a new thread, and every onShowUpdateFrame callback is invoked from
	 * that thread, not the UI thread.
	 */
	public void checkUpdate() {
		Log.d("appplay.ap", "kecheckUpdate");
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				try {
					String urlStr = getUrl();
					Log.i("appplay.ap", "keUrl = " + urlStr);
					url = new URL(getUrl());
					if (url == null)
						Log.d("appplay.ap", "ke11111url is null");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					if (conn == null)
						Log.d("appplay.ap", "ke11111conn is null");
					conn.setConnectTimeout(5000);
					InputStream inStream = conn.getInputStream();
					if (inStream == null)
						Log.d("appplay.ap", "ke11111inStream is null");
					ParseXmlService service = new ParseXmlService();
					try {
						Log.d("appplay.ap", "get kekemHashMap");
						// Any parse or number error from here on is caught by the inner catch,
						// which skips the remaining callbacks but still closes the stream.
						mHashMap = service.parseXml(inStream);
						Log.d("appplay.ap", "kekemHashMap");
						if (mHashMap != null) {
							// Integer.valueOf throws NumberFormatException when "versioncode" is
							// missing or not numeric, which ends the check with no callback.
							serviceVersion = Integer.valueOf(mHashMap
									.get("versioncode"));
							localVersion = getVersionCode(mContext);
							Log.d("appplay.ap",
									"kekemHashMap is serviceVersion:"
											+ serviceVersion + "__localVersion:" + localVersion);
							// A local version of 0 means getVersionCode failed, so no update is
							// offered. Example: server 120 and local 118 leads to a type 1
							// callback.
							if (localVersion > 0 && serviceVersion > localVersion) {// 判断是否可以开始更新
								Log.i("appplay.ap", "kekekeUpdateUpdate");
								String content = mHashMap.get("updateContent");
								int isforceupdate = 0;
								if (mHashMap
										.containsKey("forceupdate")) {// 强制更新
									Log.i("appplay.ap",
											"{"
													+ mHashMap
															.get("forceupdate")
													+ "}");
									isforceupdate = Integer.valueOf(mHashMap
											.get("forceupdate"));
									if (isforceupdate > 0) {
										mIsForceUpdate = true;
									} else
										mIsForceUpdate = false;
								}
								Log.d("appplay.ap",
										"kekemHashMap showUpdateDialog:"
												+ content);
								// Type 1 is an update; serviceCode carries the server version and
								// forceUpdate carries the raw flag, which is 0 when the key is
								// absent.
								onShowUpdateFrame(content, 1, serviceVersion,
										isforceupdate);
							} else// 获取通告信息
							{
								// A notice is only considered when no update was offered, and it
								// is shown as type 2 when noticeCode is at least 1.
								int noticeCode = mHashMap.containsKey("noticeCode") ? Integer.valueOf(mHashMap
										.get("noticeCode")) : 0;
								if (noticeCode >= 1) {
									Log.d("appplay.ap",
											"kekemHashMap____noticeCode");
									String content = mHashMap
											.get("noticeContent");
									onShowUpdateFrame(content, 2, noticeCode, 0);
								}
							}
							// Params is checked on its own, so a type 3 callback can follow a type
							// 1 or type 2 callback in the same run.
							if (mHashMap.containsKey("Params")) {
								Log.d("appplay.ap",
										"kekemHashMap____Params:"
												+ mHashMap.get("Params"));
								onShowUpdateFrame(mHashMap.get("Params"), 3, 0,
										0);
							}

						} else {
							Log.d("appplay.ap", "kemHashMap is null_________");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An IOException thrown earlier in the outer try jumps past these closes.
					inStream.close();
					conn.disconnect();

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Opens the download dialog straight away, without the notice dialog. It creates views, so
	 * call it from the main thread.
	 */
	public void StartUpdateaa() {
		Log.d("appplay.lib", "keke Updatemanager_StartUpdate11111");
		showDownloadDialog();
	}

	abstract void onShowUpdateFrame(String content, int type, int serviceCode,
			int forceUpdate);

	/**
	 * Returns 0 if the package lookup throws, and checkUpdate treats 0 as "do not offer an
	 * update".
	 */
	private int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), 0);

			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public void showNoticeDialog() {

		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本，立即更新吗");
		// The dialog cannot be dismissed with Back, so the user must pick one of the two buttons.
		builder.setCancelable(false);
		// 更新
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * mProgress and mTextview must be bound before downloadApk runs, because the first DOWNLOAD
	 * message uses them.
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("更新");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = v.findViewById(R.id.update_progress);
		mTextview = v.findViewById(R.id.textView);
		builder.setCancelable(false);
		builder.setView(v);
		// 取消更新
		if (!mIsForceUpdate) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 设置取消状态
					cancelUpdate = true;
				}
			});
		}
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// 下载文件
		downloadApk();
	}

	private void downloadApk() {
		// 启动新线程下载软件
		cancelUpdate = false;
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					Log.d("appplay.ap", "downloadApk");
					String sdpath = Environment.getExternalStorageDirectory()
							+ "/";
					mSavePath = sdpath + "download";
					if (mHashMap == null) {
						Log.d("appplay.ap", "mHashMap is null:");
					}
					Log.d("appplay.ap",
							"getdownloadApkUrl:" + mHashMap.get("url"));
					URL url = new URL(mHashMap.get("url"));
					// 创建连接
					Log.d("appplay.ap", "getdownloadApkConn");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					Log.d("appplay.ap", "getdownloadApkmSavePath");
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						// mkdir creates only the final directory, not missing parents.
						file.mkdir();
					}
					Log.d("appplay.ap",
							"getdownloadApkmapkFile:" + mHashMap.get("name"));
					// getApkFile throws if the manifest name would escape the save folder. The
					// IOException skips the download, and the dialog is still dismissed.
					File apkFile = getApkFile();
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					try {
						// Each pass reads up to 1024 bytes. Example: with a content length of
						// 2,000,000 and count 500,000, progress is 25. A read of -1 ends the loop
						// and sends DOWNLOAD_FINISH; Math.max keeps that -1 out of count. A cancel
						// leaves the loop without DOWNLOAD_FINISH, so the partial file is never
						// installed.
						do {
							int numread = is.read(buf);
							count += Math.max(numread, 0);
							// 计算进度条位置
							progress = (int) (((float) count / length) * 100);
							// 更新进度
							mHandler.sendEmptyMessage(DOWNLOAD);
							if (numread <= 0) {
								// 下载完成通知安装
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}
							fos.write(buf, 0, numread);
						} while (!cancelUpdate);// 点击取消就停止下载.
					} finally {
						fos.close();
						is.close();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	}

	/**
	 * Resolves the manifest name canonically against the save folder. Example: "../x.apk" resolves
	 * outside ".../download/" and throws. The trailing separator stops a sibling such as
	 * ".../download2/x" from passing the prefix check.
	 */
	private File getApkFile() throws IOException {
		File base = new File(mSavePath);
		File apkFile = new File(base, mHashMap.get("name"));
		String basePath = base.getCanonicalPath() + File.separator;
		if (!apkFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid apk file name");
		}
		return apkFile;
	}

	/**
	 * Accepts the archive only if it has this app's package name and exactly the same signature
	 * set as the installed app. Any exception counts as a mismatch.
	 */
	private boolean hasInstalledAppSignature(File apkFile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null
					|| !mContext.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archiveInfo.signatures;
			Signature[] installedSigs = installedInfo.signatures;
			if (archiveSigs == null || installedSigs == null
					|| archiveSigs.length == 0 || installedSigs.length == 0) {
				return false;
			}
			// Comparing as sets ignores the order of the signature arrays.
			return new HashSet<Signature>(Arrays.asList(archiveSigs))
					.equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Called on the main thread through DOWNLOAD_FINISH. It derives the same path again, and
	 * returns quietly if the file is missing or fails the signature check.
	 */
	private void installApk() {
		File apkfile;
		try {
			apkfile = getApkFile();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (!apkfile.exists()) {
			return;
		}
		if (!hasInstalledAppSignature(apkfile)) {
			Log.d("appplay.ap", "apk signature does not match installed app");
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Passes a file URI with the APK MIME type, so the system package installer handles the
		// intent.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
