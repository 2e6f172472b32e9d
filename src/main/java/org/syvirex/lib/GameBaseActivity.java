/*
 * Keeps the most recently constructed activity in a static field, so static helpers can open a URL
 * in an external viewer and read the "apiid" metadata without an instance.
 */
package org.syvirex.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class GameBaseActivity extends Activity {
    public static GameBaseActivity sBaseActivity;   
    public GameBaseActivity(){
        super();
        sBaseActivity = this;        
    }
    
    public static void BrowserShowWebpage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        sBaseActivity.startActivity(i);
    }    
    
    public static int _GetGameApiId(){
        int apiId = 1;
        String msg = AppPlayMetaData.GetMetaData(GameBaseActivity.sBaseActivity, "apiid");
        if (msg != null) {
            // Defaults to 1 when the metadata is absent, and a non-numeric value makes parseInt
            // throw NumberFormatException.
            apiId = Integer.parseInt(msg);
        }
        Log.d("appplay.lib", "apiId "+apiId);
        return apiId;
    }
}
