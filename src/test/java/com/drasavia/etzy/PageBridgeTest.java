/*
 * Checks the bridge from both sides: a live page call gets the expected javascript: answer, and
 * MainActivity's source and the page's files agree on handler names and clicked ids.
 */
package com.drasavia.etzy;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** MainActivity's page and the JS bridge between them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    @Test
    public void pageCallsAreAnsweredThroughTheBridge() {
        WebApp web = new WebApp();
        String country = web.activity.getResources().getConfiguration().locale.getCountry();
        // Expected NativeGetLanguage answer, with language and local both set to the configured
        // locale's country code. web.call returns the javascript: URL the bridge loaded, with
        // callback id cb.
        String json = "{\"type\":\"none\",\"series\":\"\",\"language\":\"" + country + "\",\"local\":\"" + country
                + "\",\"skin\":\"orange\"}";
        assertEquals("javascript:window.NativeBridge_onCallBack(\"cb\"," + JSONObject.quote(json) + ")",
                web.call("NativeGetLanguage", ""));
        // An unknown name still calls the page back, with the same callback id and an empty-string
        // answer.
        assertEquals("javascript:window.NativeBridge_onCallBack(\"cb\",\"\")", web.call("NativeNoSuchHandler", "x"));
    }

    @Test
    public void pageCallsEveryHandlerAndHasEveryClickedId() throws Exception {
        // The paths are relative, so the test has to run with the module directory as its working
        // directory.
        String java = read("src/main/java/com/drasavia/etzy/MainActivity.java");
        String page = read("src/main/assets/index.html");
        Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page);
        while (script.find()) {
            // Every script the page loads by src is appended, so names that appear only in script
            // files count too.
            page += read("src/main/assets/" + script.group(1));
        }
        Matcher handler = Pattern.compile("registerHandler\\(\"(\\w+)\"").matcher(java);
        int found = 0;
        while (handler.find()) {
            String name = handler.group(1);
            found++;
            // Example: registerHandler("NativePhoto" passes if the page text contains NativePhoto
            // in single or double quotes anywhere.
            assertTrue(name, page.contains("'" + name + "'") || page.contains("\"" + name + "\""));
        }
        Matcher click = Pattern.compile("performViewClick\\(\"(\\w+)\"\\)").matcher(java);
        while (click.find()) {
            found++;
            assertTrue(click.group(1), page.contains("id=\"" + click.group(1) + "\""));
        }
        // Guards against both patterns matching nothing, which would let every loop pass without a
        // check.
        assertTrue(found > 60);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }
}
