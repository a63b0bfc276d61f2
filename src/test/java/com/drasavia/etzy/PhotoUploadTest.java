/*
 * Drives the photo flow end to end. The page asks for a photo, the test answers the picker and
 * crop screens and writes the cropped file, then NativeSavePic uploads it and the answer is read
 * from the last javascript: URL. One test runs UploadServer and checks the upload and the kept
 * path. The other checks for failure when nothing listens and when the reply is not JSON.
 */
package com.drasavia.etzy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;

import uploadserver.UploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NativePhoto, the album and crop results, then NativeSavePic posting to the upload stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    /**
     * Both servers listen on the port of BaseActivity.IMG_URL, so the app's upload reaches them.
     */
    private static final int PORT = URI.create(BaseActivity.IMG_URL).getPort();

    /** Picks and crops a photo for the connected seat, as the page and the system screens do; answers its URI. */
    private String pickAndCrop(WebApp web) throws Exception {
        web.connectSeat("Seat");
        web.call("NativePhoto", WebApp.SEAT);
        ShadowActivity shadow = shadowOf(web.activity);
        // The first screen started for a result is the picker; its answer carries the picked
        // item's URI.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop screen names its output file in EXTRA_OUTPUT. The test writes five bytes there
        // itself, and that length is checked after the upload.
        File cropped = new File(((Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(cropped);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        out.close();
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        WebApp.idle(0);
        // NativePhoto's answer, read back from the last URL the page loaded.
        return WebApp.answer(shadowOf(web.page()).getLastLoadedUrl());
    }

    /** Saves the photo and waits for xUtils' answer to reach the page. */
    private String savePic(WebApp web) throws Exception {
        String before = shadowOf(web.page()).getLastLoadedUrl();
        web.call("NativeSavePic", "");
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // the upload answer posted there can reach the page.
        for (int i = 0; i < 100 && before.equals(shadowOf(web.page()).getLastLoadedUrl()); i++) {
            Thread.sleep(50);
            WebApp.idle(0);
        }
        return WebApp.answer(shadowOf(web.page()).getLastLoadedUrl());
    }

    @Test
    public void croppedPhotoIsUploadedAndItsPathKept() throws Exception {
        File dir = new File("target/uploads-test");
        UploadServer server = new UploadServer(dir);
        // Started before the WebApp so the upload finds it; the finally block stops it even when
        // an assertion fails.
        server.start(PORT);
        try {
            WebApp web = new WebApp();
            String uri = pickAndCrop(web);
            assertTrue(uri, uri.startsWith("file:///") && uri.endsWith("001122334455.jpg"));
            assertEquals("success", savePic(web));
            assertEquals(WebApp.SEAT, server.lastAddress());
            assertEquals(5, server.lastFile().length());
            // The app keeps the server's stored file name under headIcon in its etzy preferences,
            // prefixed with /files/.
            String path = web.activity.getSharedPreferences("etzy", Context.MODE_PRIVATE).getString("headIcon", "");
            assertEquals("/files/" + server.lastFile().getName(), path);
        } finally {
            server.stop();
        }
    }

    @Test
    public void noServerOrAnAnswerThatIsNotJsonFails() throws Exception {
        WebApp web = new WebApp();
        pickAndCrop(web);
        assertEquals("fail", savePic(web)); // nothing listens on the port yet
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "<html>busy</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // A fresh WebApp and photo make this upload a separate attempt from the failed one.
            web = new WebApp();
            pickAndCrop(web);
            assertEquals("fail", savePic(web));
        } finally {
            server.stop(0);
        }
    }
}
