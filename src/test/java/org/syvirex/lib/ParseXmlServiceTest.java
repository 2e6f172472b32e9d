/*
 * Parses an indented version document holding every tag the update check reads and compares the
 * whole resulting map with the expected one.
 */
package org.syvirex.lib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParseXmlServiceTest {

	@Test
	public void parseXmlMapsEachElementUnderTheRoot() throws Exception {
		// The Chinese text checks that UTF-8 bytes decode correctly, the &amp; in Params checks
		// that entities come back decoded, and the tabs and newlines must not become keys.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
				+ "\t<versioncode>3</versioncode>\n\t<updateContent>新版本</updateContent>\n"
				+ "\t<forceupdate>1</forceupdate>\n\t<noticeCode>2</noticeCode>\n"
				+ "\t<noticeContent>notice</noticeContent>\n\t<Params>a=1&amp;b=2</Params>\n"
				+ "\t<url>http://www.gamevendor.example/apk/game.apk</url>\n\t<name>game.apk</name>\n"
				+ "</update>";
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("versioncode", "3");
		expected.put("updateContent", "新版本");
		expected.put("forceupdate", "1");
		expected.put("noticeCode", "2");
		expected.put("noticeContent", "notice");
		expected.put("Params", "a=1&b=2");
		expected.put("url", "http://www.gamevendor.example/apk/game.apk");
		expected.put("name", "game.apk");
		// Comparing whole maps fails on any extra key as well as on a wrong value.
		assertEquals(expected, new ParseXmlService().parseXml(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}
}
