/*
 * Drives MainActivity's bridge handlers end to end and checks their replies, saved preferences,
 * started intents, dialogs, spoken text and the bytes written to the seat. Each test calls start
 * first, because that creates web; start can seed preferences before the activity reads them.
 * connectAndRecord puts a wrapper around the app's GATT callback after connecting, so that writes
 * collect in mWrites while connection, discovery and notification events still reach the app.
 * Timing checks advance the main looper by fixed milliseconds, so they follow the delays the
 * activity posts.
 */
package com.drasavia.etzy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.drasavia.etzy.WebApp.SEAT;
import static com.drasavia.etzy.utils.ParseUtil.getHexBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web app's bridge jobs, driven as its page does, with the seat behind the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class WebAppJobsTest {

    /**
     * A second seat address, used where a seat that is not connected is needed.
     */
    private static final String OTHER = "AA:BB:CC:DD:EE:FF";
    private WebApp web;
    /**
     * Filled only by the connectAndRecord wrapper, in write order; tests clear it before each
     * phase they measure.
     */
    private final List<String> mWrites = new ArrayList<>();

    private String ask(String name, String data) {
        return WebApp.answer(web.call(name, data));
    }

    private SharedPreferences sp() {
        return web.app.getSharedPreferences("etzy", Context.MODE_PRIVATE);
    }

    /**
     * prefs are key, value pairs, so an odd count throws on the missing value. commit writes them
     * at once, before the activity reads them. Calling start again within a test builds a new
     * activity over the same preferences, so values saved earlier carry over.
     */
    private WebApp start(String... prefs) {
        SharedPreferences.Editor e = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("etzy", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            e.putString(prefs[i], prefs[i + 1]);
        }
        e.commit();
        return web = new WebApp();
    }

    /** Connects the seat and records, from then on, every write to it; other GATT events still reach the app. */
    private void connectAndRecord() {
        web.connectSeat("Seat");
        // The app's own callback is kept before it is replaced, so that the wrapper can forward to
        // it.
        final BluetoothGattCallback service = shadowOf(web.gatt).getGattCallback();
        shadowOf(web.gatt).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                service.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                service.onServicesDiscovered(g, status);
            }

            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                service.onCharacteristicChanged(g, c);
            }

            // Writes are recorded through the shadow's latest written bytes and not passed on.
            // Events that are not overridden go to BluetoothGattCallback's empty defaults.
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mWrites.add(web.lastWritten());
            }
        });
    }

    private ShadowBluetoothAdapter adapter() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * The avatar file is the address without colons plus ".jpg" in the external cache dir; for
     * example, 00:11:22:33:44:55 gives 001122334455.jpg.
     */
    private File avatar(String seat) {
        return new File(web.activity.getExternalCacheDir(), seat.replace(":", "") + ".jpg");
    }

    private void back() {
        // Only the key-down event is sent.
        web.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void languageSkinAndSeriesAreSavedAndAnswered() throws Exception {
        start();
        // The defaults expected are type none, language US, local US and skin orange; after TW is
        // set, both type and language read TW while local stays US.
        JSONObject a = new JSONObject(ask("NativeGetLanguage", ""));
        assertEquals("none US US orange", a.getString("type") + " " + a.getString("language") + " "
                + a.getString("local") + " " + a.getString("skin"));
        assertEquals("success", ask("NativeSetLanguage", "TW"));
        web.call("NativeSetSkin", "blue");
        web.call("NativeSetSeries", "S3");
        a = new JSONObject(ask("NativeGetLanguage", ""));
        assertEquals("TW S3 TW US blue", a.getString("type") + " " + a.getString("series") + " "
                + a.getString("language") + " " + a.getString("local") + " " + a.getString("skin"));
    }

    @Test
    public void bluetoothStateIsAnsweredAndEnablingIsAsked() {
        start();
        assertEquals("true", ask("NativeBluetooth", ""));
        adapter().setEnabled(false);
        assertEquals("false", ask("NativeBluetooth", ""));
        // Asking to enable answers "true" and starts the system enable request for a result.
        assertEquals("true", ask("NativeSetBluetooth", ""));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(web.activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scanAsksForLocationOnceThenListsNamedSeats() {
        start("ConnectDevices", "[\"地址:" + SEAT + "名称:Mine\"]");
        assertEquals(147, shadowOf(web.activity).getLastRequestedPermission().requestCode);
        // the user turns down the location asked for at start; only then is the microphone asked, and turned down
        shadowOf(web.activity).receiveResult(shadowOf(web.app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(149, shadowOf(web.activity).getLastRequestedPermission().requestCode);
        shadowOf(web.activity).receiveResult(shadowOf(web.app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        web.call("NativeScan", "");
        ShadowActivity.PermissionsRequest asked = shadowOf(web.activity).getLastRequestedPermission();
        assertEquals(147, asked.requestCode);
        web.call("NativeScan", "");
        // A second scan without permission asks nothing new, because the last request is the same
        // object, and no scan callback is registered.
        assertSame(asked, shadowOf(web.activity).getLastRequestedPermission());
        assertTrue(adapter().getLeScanCallbacks().isEmpty());

        shadowOf(web.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        web.call("NativeScan", "");
        BluetoothAdapter.LeScanCallback scan = adapter().getLeScanCallbacks().iterator().next();
        // The saved seat is found under a new name, a new seat under its own name, and a third
        // device has no name. The reply keeps the saved name for the saved seat, lists the new
        // seat under its advertised name and drops the nameless device, in the form of a Java
        // list's toString rather than JSON.
        String[][] found = {{SEAT, "SEAT-1"}, {OTHER, "SEAT-2"}, {"AA:BB:CC:DD:EE:00", null}};
        for (String[] f : found) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(f[0]);
            shadowOf(device).setName(f[1]);
            scan.onLeScan(device, -60, new byte[0]);
        }
        assertEquals("[地址:" + SEAT + "名称:Mine, 地址:" + OTHER + "名称:SEAT-2]", ask("NativeStopScan", ""));
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectSavesTheSeatAndAnswersItsStateOnceTheGattIsUp() {
        start();
        // The connect reply and the saved address, name and seat list come at once, but the state
        // stays "0" and the name reads "disconnect" until the GATT is up. After that, a
        // 12-character name comes back as its first 10 characters.
        assertEquals("true", ask("NativeConnBluetooth", SEAT + ",Seat of Anna"));
        assertEquals(SEAT + " Seat of Anna", sp().getString("SP_LAST_BLE_ADDRESS", "") + " "
                + sp().getString("SP_LAST_BLE_NAME", ""));
        assertEquals("[\"地址:" + SEAT + "名称:Seat of Anna\"]", sp().getString("ConnectDevices", ""));
        assertEquals("0", ask("NativeStateLanya", ""));
        assertEquals("disconnect", ask("NativeGetConnectDeviceName", ""));
        web.connectSeat("Seat of Anna");
        assertEquals("1", ask("NativeStateLanya", ""));
        assertEquals("Seat of An", ask("NativeGetConnectDeviceName", ""));
    }

    @Test
    public void seatsAreListedRenamedAndRemoved() throws Exception {
        String mine = "地址:" + SEAT + "名称:Seat";
        String other = "地址:" + OTHER + "名称:Other";
        start("ConnectDevices", "[\"" + mine + "\",\"" + other + "\"]");
        web.connectSeat("Seat");
        // The non-short-circuit | makes both mkdirs and createNewFile run, and the check passes if
        // either one created something.
        assertTrue(avatar(SEAT).getParentFile().mkdirs() | avatar(SEAT).createNewFile());
        JSONArray seats = new JSONArray(ask("NativeGetSeats", ""));
        // A seat whose avatar file exists gets that file's path appended; other seats get the
        // default image.
        assertEquals(mine + "头像:" + avatar(SEAT).getAbsolutePath(), seats.getString(0));
        assertEquals(other + "头像:img/hp_head.png", seats.getString(1));

        // Renaming the connected seat in the list also changes the connected name and the saved
        // last name.
        web.call("NativeUpdataLanya", "[\"地址:" + SEAT + "名称:Car\",\"" + other + "\"]");
        assertEquals("Car", ask("NativeGetConnectDeviceName", ""));
        assertEquals("Car", sp().getString("SP_LAST_BLE_NAME", ""));

        Dialog shown = ShadowDialog.getLatestDialog();
        web.call("NativeRemoveLanya", OTHER);
        assertEquals("[\"地址:" + SEAT + "名称:Car\"]", sp().getString("ConnectDevices", ""));
        // Removing a seat that is not connected opens no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        web.call("NativeRemoveLanya", SEAT);
        // "[] " means the list is empty and the last address is saved as an empty string, since
        // the default "x" does not appear.
        assertEquals("[] ", sp().getString("ConnectDevices", "") + " " + sp().getString("SP_LAST_BLE_ADDRESS", "x"));
        assertFalse(shadowOf(web.gatt).isConnected());
        assertTrue(shown != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", ask("NativeStateLanya", ""));
    }

    @Test
    public void commandsWriteTheirBytesWithTheirRepeatsOnlyWhileConnected() {
        start();
        connectAndRecord();
        // Each entry is handler, expected hex and the number of writes expected within 600 ms.
        // Every handler writes its bytes once at once, and those marked 2 write the same bytes
        // again before 600 ms have passed.
        String[] jobs = {"NativeSetLock 3C6806AE05FFFF0001 1", "NativeSetMem 3C6806AE01FFFE0101 1",
                "NativeM1 3C6806AE01FFFE0001 1", "NativeM2 3C6806AE01FFFD0002 1", "NativeM3 3C6806AE01FFFB0004 1",
                "NativeSeatLeft 3C6906AE01BFFF4000 2", "NativeSeatLeft_S 3C6906AE01BFFF0000 2",
                "NativeSeatRight 3C6906AE01BFFF8000 2", "NativeSeatRight_S 3C6906AE01BFFF0000 2",
                "NativeISOLeft 3C6906AE01EFFF1000 2", "NativeISOLeft_S 3C6906AE01EFFF0000 2",
                "NativeISORight 3C6906AE01EFFF2000 2", "NativeISORight_S 3C6906AE01EFFF0000 2",
                "NativeHClose 3C6906AE03FEFF2000 2", "NativeH1 3C6906AE03FEFF0100 2", "NativeH2 3C6906AE03FEFF0200 2",
                "NativeH3 3C6906AE03FEFF0400 2", "NativeVClose 3C6906AE03FBFF0020 2",
                "NativeV1 3C6906AE03FBFF0001 2", "NativeV2 3C6906AE03FBFF0002 2", "NativeV3 3C6906AE03FBFF0004 2"};
        for (String job : jobs) {
            String[] j = job.split(" ");
            mWrites.clear();
            web.call(j[0], j[1]);
            assertEquals(job, Arrays.asList(j[1]), mWrites);
            WebApp.idle(600);
            assertEquals(job, Integer.parseInt(j[2]), mWrites.size());
            assertEquals(job, j[1], mWrites.get(mWrites.size() - 1));
        }
        web.call("NativeRemoveLanya", SEAT);
        mWrites.clear();
        // Once the seat is removed, no handler writes anything, even after the repeat delay.
        web.call("NativeH1", "");
        web.call("NativeSetLock", "3C6806AE05FFFF0001");
        WebApp.idle(600);
        assertEquals(0, mWrites.size());
    }

    @Test
    public void statusFrameIsAnsweredAsHexExceptJustAfterACommand() {
        start();
        web.connectSeat("Seat");
        assertEquals("NoData", ask("NativeGetDataByLy", ""));
        web.notifyFrame(getHexBytes("3D6906AE01BFFF4000"));
        assertEquals("3D6906AE01BFFF4000", ask("NativeGetDataByLy", ""));
        // After a command, the status read answers "" for at least 2900 ms and gives the frame
        // again by 3000 ms.
        web.call("NativeM1", "");
        WebApp.idle(2900);
        assertEquals("", ask("NativeGetDataByLy", ""));
        WebApp.idle(100);
        assertEquals("3D6906AE01BFFF4000", ask("NativeGetDataByLy", ""));
    }

    @Test
    public void muteTogglesAndSilencesTheGreeting() {
        start();
        // The greeting is spoken within 3500 ms of start, unless mute is on.
        WebApp.idle(3500);
        assertEquals("主人，您好！我们又见面啦，小沃很开心为您服务！", spoken());
        assertEquals("MuteOff", ask("NativeGetMute", ""));
        web.call("NativeSetMute", "");
        assertEquals("MuteOn", ask("NativeGetMute", ""));
        // The second activity inherits the saved mute, so it speaks nothing in the same 3500 ms.
        start();
        WebApp.idle(3500);
        assertNull(spoken());
        web.call("NativeSetMute", "");
        assertEquals("MuteOff", ask("NativeGetMute", ""));
    }

    @Test
    public void backgroundImageIsSavedAndAnswered() {
        start();
        assertEquals("NoData", ask("NativeGetImg", ""));
        web.call("NativeSaveImg", "img/bg_2.jpg");
        assertEquals("img/bg_2.jpg", ask("NativeGetImg", ""));
    }

    @Test
    public void adPageAndBackKey() {
        start();
        // The ad loads in the second web view, which is shown while the page is hidden; the back
        // key then swaps them back.
        web.call("NativeToAd", "http://ad.example/a.html");
        android.webkit.WebView ad = (android.webkit.WebView) web.activity.webviewshow.getView();
        assertEquals("http://ad.example/a.html", shadowOf(ad).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.activity.webviewshow.getVisibility());
        assertEquals(View.GONE, web.activity.webView.getVisibility());
        back();
        assertEquals(View.GONE, web.activity.webviewshow.getVisibility());
        assertEquals(View.VISIBLE, web.activity.webView.getVisibility());

        shadowOf(web.page()).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(web.page()).pushEntryToHistory("file:///android_asset/index.html#seats");
        // Even with two history entries, back starts the home screen until the page reports
        // "can_go" through NativeBack; after that, back calls goBack once.
        back();
        Intent home = shadowOf(web.app).getNextStartedActivity();
        assertTrue(home.getAction().equals(Intent.ACTION_MAIN) && home.hasCategory(Intent.CATEGORY_HOME));
        web.call("NativeBack", "can_go");
        back();
        assertEquals(1, shadowOf(web.page()).getGoBackInvocations());
    }

    @Test
    public void linksOpenTheBrowserAndTheScanScreen() {
        start();
        web.call("NativeOpenUrl", "http://www.example.com/x");
        Intent view = shadowOf(web.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/x", view.getAction() + " " + view.getData());
        // The agreement handler opens a fixed address in the browser, whatever data it is given.
        web.call("NativeToAgreement", "");
        view = shadowOf(web.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.seatmaker.example/newsinfo/424902.html",
                view.getAction() + " " + view.getData());
        web.call("NativeToScanQRCode", "");
        assertEquals(com.drasavia.etzy.zxing.ScanActivity.class.getName(),
                shadowOf(web.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumAndCameraPhotosAreCroppedToTheSeatAvatar() throws Exception {
        start();
        web.connectSeat("Seat");
        assertEquals("img/hp_head.png", ask("NativeGetHeadIcon", ""));
        // External storage is mounted first, so that the photo flows have somewhere to put the
        // avatar.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity activity = shadowOf(web.activity);
        for (String job : new String[]{"NativePhoto", "NativeCamera"}) {
            String seat = job.equals("NativePhoto") ? OTHER : SEAT; // the album's photo is for a seat not connected
            String cropped = Uri.fromFile(avatar(seat)).toString();
            web.call(job, seat);
            ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
            assertEquals(job.equals("NativePhoto") ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE,
                    pick.intent.getAction());
            // The album returns a content Uri; the camera returns the file Uri the app itself put
            // in EXTRA_OUTPUT.
            Uri photo = job.equals("NativePhoto") ? Uri.parse("content://media/external/images/media/7")
                    : (Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
            // Either photo goes to a crop request whose output is the named seat's avatar file.
            // When the crop returns OK, the page is answered with that file's Uri.
            ShadowActivity.IntentForResult crop = activity.getNextStartedActivityForResult();
            assertEquals(photo, crop.intent.getData());
            assertEquals(cropped, crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
            activity.receiveResult(crop.intent, Activity.RESULT_OK, null);
            assertEquals(cropped, WebApp.answer(shadowOf(web.page()).getLastLoadedUrl()));
        }
        assertTrue(avatar(SEAT).getParentFile().mkdirs() | avatar(SEAT).createNewFile());
        // The head icon stays the default image until the connected seat's avatar file exists, and
        // then it is that file's path.
        assertEquals(avatar(SEAT).getAbsolutePath(), ask("NativeGetHeadIcon", ""));
    }

    @Test
    public void companyLogosFollowTheSavedCompany() {
        // Each row is the company code, then the expected replies for company, home, about and ad,
        // in that order; each company gets a fresh activity.
        String[][] companies = {
                {"AQY10002", "img/hp_logo_b.png", "img/hp_logo_b.png", "img/home_ad_foru.png"},
                {"AQY10003", "img/hp_logo_a.png", "img/ab_logo_a.png", "img/home_ad_foru.png"},
                {"AQY10005", "img/hp_logo_babycabin.png", "img/ab_logo_babycabin.png", "img/home_ad_babycabin.jpg"}};
        for (String[] c : companies) {
            start("SP_COMPANY", c[0]);
            assertEquals(Arrays.asList(c), Arrays.asList(ask("NativeGetCompanyLogo", "company"),
                    ask("NativeGetCompanyLogo", "home"), ask("NativeGetCompanyLogo", "about"),
                    ask("NativeGetCompanyLogo", "ad")));
        }
        assertEquals("img/ad.jpg", ask("NativeGetAdInfo", ""));
    }

    @Test
    public void demoStepsThroughEveryStepAndStops() {
        start();
        web.connectSeat("Seat");
        web.call("NativeToDemo", "");
        View panel = web.activity.findViewById(R.id.layout_demo);
        assertEquals(View.VISIBLE, panel.getVisibility());
        String[] steps = {"3C6906AE01BFFF8000", "3C6906AE01BFFF4000", "3C6906AE01EFFF2000", "3C6906AE01EFFF1000",
                "3C6906AE03FEFF0100", "3C6906AE03FEFF0200", "3C6906AE03FEFF0400", "3C6906AE03FEFF2000",
                "3C6906AE03FBFF0001", "3C6906AE03FBFF0002", "3C6906AE03FBFF0004", "3C6906AE03FBFF0020",
                "3C6806AE01FFFE0001", "3C6806AE01FFF70000"};
        for (int i = 0; i < steps.length; i++) {
            // The first step comes after 1000 ms, the next four each after 6500 ms and the
            // remaining nine each after 3000 ms, which puts the fourteenth step at 1000 + 4×6500 +
            // 9×3000 = 54000 ms.
            WebApp.idle(i == 0 ? 1000 : i <= 4 ? 6500 : 3000);
            assertEquals("step " + i, steps[i], web.lastWritten());
            web.notifyFrame(getHexBytes("3D6906AE01BFFF0000")); // the seat's status keeps the heartbeat quiet
        }
        WebApp.idle(6500);
        // No step follows the fourteenth; the latest write stays the echo of the frame sent after
        // it.
        assertEquals("3D6906AE01BFFF0000", web.lastWritten());

        connectAndRecord();
        web.call("NativeToDemo", "");
        WebApp.idle(1000);
        web.activity.findViewById(R.id.tv_demo_state).performClick();
        // Stopping after the first step writes three more commands in this order, and the panel
        // closes.
        assertEquals(Arrays.asList("3C6906AE01BFFF8000", "3C6906AE03FEFF2000", "3C6906AE03FBFF0020",
                "3C6806AE01FFF70000"), mWrites);
        assertEquals(View.GONE, panel.getVisibility());
        WebApp.idle(6500);
        assertEquals("3C6906AE01BFFF0000", mWrites.get(mWrites.size() - 1));
        // One more write comes within 6500 ms of stopping, for five writes in all.
        assertEquals(5, mWrites.size());
    }

    @Test
    public void heartbeatRescansAndReconnectsASilentSeat() {
        start();
        web.connectSeat("Seat");
        // The frame arrives 29000 ms after connecting. No scan starts in the next 1500 ms, and the
        // GATT is closed by 11500 ms after that frame.
        WebApp.idle(29000);
        web.notifyFrame(getHexBytes("3D6906AE01BFFF0000"));
        WebApp.idle(1500);
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
        WebApp.idle(10000);
        assertTrue(shadowOf(web.gatt).isClosed());
        WebApp.idle(10000); // the seat is still out of range: its scan is made anew, not added to
        // After another 10000 ms, exactly one scan callback is registered.
        assertEquals(1, adapter().getLeScanCallbacks().size());
        BluetoothDevice seat = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SEAT);
        adapter().getLeScanCallbacks().iterator().next().onLeScan(seat, -60, new byte[0]);
        // Finding the seat in the scan opens a second GATT for it and stops the scan.
        assertEquals(2, shadowOf(seat).getBluetoothGatts().size());
        assertTrue(adapter().getLeScanCallbacks().isEmpty());
    }

    @Test
    public void disconnectAlertsOnceBeepsSpeaksAndReconnects() {
        start();
        web.connectSeat("Seat");
        shadowOf(web.gatt).notifyDisconnection(SEAT);
        WebApp.idle(0);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        Vibrator vibrator = (Vibrator) web.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The first disconnect shows a dialog, vibrates and speaks the disconnect message, while
        // the state still answers "1".
        assertEquals(web.app.getString(R.string.disconnect_bluetooth_msg), shadowOf(tts).getLastSpokenText());
        assertEquals("1", ask("NativeStateLanya", ""));
        shadowOf(web.gatt).notifyDisconnection(SEAT);
        WebApp.idle(0);
        // A second disconnect speaks nothing more and opens no new dialog.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertSame(alert, ShadowDialog.getLatestDialog());
        assertEquals("1", ask("NativeStateLanya", ""));
    }

    @Test
    public void pauseWritesTheStopCommands() {
        start();
        connectAndRecord();
        web.controller.pause();
        // Pausing writes these four commands in this order.
        assertEquals(Arrays.asList("3C6906AE01BFFF0000", "3C6906AE01BFFF0000", "3C6906AE01EFFF0000",
                "3C6906AE01EFFF0000"), mWrites);
        web.controller.resume();
        mWrites.clear();
        web.notifyFrame(getHexBytes("3D6906AE01BFFF0000")); // back in front, a frame is still echoed once
        // After resuming, a notified frame is written back to the seat exactly once.
        assertEquals(Arrays.asList("3D6906AE01BFFF0000"), mWrites);
    }

    @Test
    public void testButtonClicksHeat1OnThePage() {
        start();
        web.activity.findViewById(R.id.btn_test).performClick();
        // This load is not a "cb" reply, so answer would give null for it.
        assertEquals("javascript:performViewClick('heat_1')", shadowOf(web.page()).getLastLoadedUrl());
    }
}
