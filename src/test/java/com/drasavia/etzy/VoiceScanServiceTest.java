/*
 * Exercises three features: the BLE service behind the web app, the voice assistant of the web
 * home and of GlobalKidsMainActivity, and ScanActivity's QR company scan. Bluetooth traffic is
 * read from shadow GATT writes. Speech is fed in through say and read back with spoken. QR frames
 * are built by qrFrame and pushed into the scan's camera by frame. Each step idles the main looper
 * so posted work and timers run before the next assertion.
 */
package com.drasavia.etzy;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.blakequ.bluetooth_manager_lib.connect.BluetoothConnectManager;
import com.drasavia.etzy.asr.manager.TtsManager;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.globalKids.DeviceHistoryManager;
import com.drasavia.etzy.globalKids.GlobalKidsAdActivity;
import com.drasavia.etzy.globalKids.GlobalKidsMainActivity;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.zxing.ScanActivity;
import com.drasavia.etzy.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE service, the voice assistant of both homes, and the QR company scan. */
@RunWith(RobolectricTestRunner.class)
public class VoiceScanServiceTest {

    /**
     * The application shared by the permission, broadcast, toast and preference checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceConnectsFindsCharacteristicsEchoesDataAndReportsDisconnect() {
        WebApp web = new WebApp();
        web.connectSeat("Seat");
        // A frame the seat notifies is written back unchanged, as the hex of the same nine bytes
        // shows.
        web.notifyFrame(new byte[]{0x3D, 0x68, (byte) 0xAA, 1, 2, 3, 4, 5, 6});
        assertEquals("3D68AA010203040506", web.lastWritten());
        // The notify characteristic's first descriptor holds the enable-notification value, so
        // notifications were switched on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, web.notify.getDescriptors().get(0).getValue());
        shadowOf(web.gatt).notifyDisconnection(WebApp.SEAT);
        WebApp.idle(0);
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The action prefix is stripped so the list compares short names.
            actions.add(intent.getAction().replace("com.example.bluetooth.le.", ""));
        }
        // after the disconnect MainActivity connects again
        assertEquals(Arrays.asList("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE",
                "ACTION_GATT_DISCONNECTED", "ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED"), actions);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.disconnect_bluetooth_msg), spoken());
    }

    @Test
    public void webAppAssistantAnswersAndSetsTheSeat() {
        WebApp web = new WebApp();
        View panel = web.activity.findViewById(R.id.layout_assistant);
        // Each command below follows this phrase, which opens the assistant panel.
        say("小沃小沃");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("主人，在的", spoken());
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("加热")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);
        WebApp.idle(0);
        assertEquals("加热", ((TextView) web.activity.findViewById(R.id.tv_assistant_message)).getText().toString());
        // Before connectSeat, this command gets its own spoken reply instead of a seat write.
        say("加热一档");
        assertEquals("主人，请连接蓝牙！", spoken());

        web.connectSeat("Seat");
        say("小沃小沃");
        say("加热一档");
        // Once connected, the same command writes a frame, speaks a confirmation and clicks heat_1
        // on the page.
        assertEquals("3C6906AE03FEFF0100", web.lastWritten());
        assertEquals("主人，已经为您调节到加热一档", spoken());
        assertEquals("javascript:performViewClick('heat_1')", shadowOf(web.page()).getLastLoadedUrl());

        say("小沃小沃");
        // An unmatched phrase and then the cancel phrase each get a fixed reply.
        say("今天天气");
        assertEquals("主人，没有听明白您的意思", spoken());
        say("取消");
        assertEquals("主人，再见", spoken());

        // After pause, stop and 20 s, the first phrase no longer opens the panel, and the last
        // spoken text is still the reply to the cancel phrase.
        web.controller.pause().stop();
        WebApp.idle(20000);
        say("小沃小沃");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("主人，再见", spoken());
    }

    @Test
    public void globalKidsAssistantSetsVentAndClosesHeat() {
        // Clears the library's singleton so this test's home builds a fresh manager instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "sInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A saved device and last address give the home a seat to connect to on start. Five
        // seconds of idling let that connection attempt begin.
        DeviceHistoryManager.replaceDevice(app, new SeatInfo("Seat", WebApp.SEAT));
        SharedPrefUtil.instance(app).putString(IConstant.SP_LAST_BLE_ADDRESS, WebApp.SEAT);
        GlobalKidsMainActivity home = Robolectric.buildActivity(GlobalKidsMainActivity.class).setup().get();
        WebApp.idle(5000);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WebApp.SEAT);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT for the seat is the one the home opened.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // RECEIVE_UUID notifies and SEND_UUID takes writes without response; the service UUID
        // itself is random.
        service.addCharacteristic(new BluetoothGattCharacteristic(GlobalKidsMainActivity.RECEIVE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(GlobalKidsMainActivity.SEND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(WebApp.SEAT);
        WebApp.idle(0);

        say("小沃小沃");
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_assistant).getVisibility());
        say("通风二档");
        assertEquals("主人，已经为您调节到通风二档", spoken());
        assertEquals("3C6906AE03FBFF0002", hex(shadowOf(gatt).getLatestWrittenBytes()));
        // After 14 minutes the vent frame is still the last write, and by 15 it has been replaced.
        // So a timer between 14 and 15 minutes sends a second frame.
        WebApp.idle(14 * 60000);
        assertEquals("3C6906AE03FBFF0002", hex(shadowOf(gatt).getLatestWrittenBytes()));
        WebApp.idle(60000);
        assertEquals("3C6906AE03FBFF0020", hex(shadowOf(gatt).getLatestWrittenBytes()));

        say("小沃小沃");
        // The alternate character and the trailing full stop still match the heat command, which
        // writes the same frame as before.
        say("加热一挡。");
        assertEquals("3C6906AE03FEFF0100", hex(shadowOf(gatt).getLatestWrittenBytes()));
        say("小沃小沃");
        say("关闭加热");
        WebApp.idle(120000); // the close button also ended the heat countdown
        assertEquals("3C6906AE03FEFF2000", hex(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void qrCompanyCodeOpensItsStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WebApp web = new WebApp();
        // The page's scan call starts ScanActivity; the camera permission granted above lets its
        // onResume open the camera.
        web.call("NativeToScanQRCode", "");
        ActivityController<ScanActivity> scan = startScan(shadowOf(app).getNextStartedActivity());
        // A code that is not a company's is toasted and scanning goes on; the company code then
        // ends the scan.
        frame("HELLO");
        assertEquals(app.getString(R.string.scan_not_company), ShadowToast.getTextOfLatestToast());
        frame(IConstant.COMPANY_A);
        assertTrue(scan.get().isFinishing());
        // The teardown closes the camera through onPause before the next scan opens it again.
        scan.pause().stop().destroy();
        assertEquals(IConstant.COMPANY_A, SharedPrefUtil.instance(app).getString(IConstant.SP_COMPANY, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        web = new WebApp();
        // A new WebApp reads the saved company, and its logo answer depends on the page name
        // passed.
        assertEquals("img/hp_logo_a.png", WebApp.answer(web.call("NativeGetCompanyLogo", "home")));
        assertEquals("img/ab_logo_a.png", WebApp.answer(web.call("NativeGetCompanyLogo", "about")));

        startScan(new Intent(app, ScanActivity.class).putExtra("FROM_PACKAGE", "GLOBAL"));
        frame(IConstant.COMPANY_GLOBALKIDS);
        assertEquals(IConstant.COMPANY_GLOBALKIDS, SharedPrefUtil.instance(app).getString(IConstant.SP_COMPANY, ""));
        assertEquals(GlobalKidsAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static ActivityController<ScanActivity> startScan(Intent intent) {
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs onCreate and onResume, which open the camera and request the first frame.
        return Robolectric.buildActivity(ScanActivity.class, intent).setup();
    }

    /** The scan's camera previews a frame holding the QR code of text. */
    private static void frame(String text) throws Exception {
        // Reads CameraManager's private camera; invoking its preview callback delivers the frame
        // to the one-shot callback ScanActivity requested.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "mCamera");
        // qrFrame's 640x480 layout has to match the preview size that onPreviewFrame reads from
        // the camera parameters, or the bytes are read with the wrong layout.
        shadowOf(camera).invokePreviewCallback(qrFrame(text));
    }

    /** The recognizer hears this text; the reply is left time to come. */
    private static void say(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // One second of main-looper time lets the reply, and any write it posts, run.
        WebApp.idle(1000);
    }

    private static String spoken() {
        // Reads TtsManager's private engine; the shadow keeps only the last text spoken.
        TextToSpeech tts = ReflectionHelpers.getField(TtsManager.getInstance(), "mTts");
        return shadowOf(tts).getLastSpokenText();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte unsigned, so (byte) 0xAA gives AA and not a negative value.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** A 640x480 NV21 preview frame holding the QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        // The encoder puts its default quiet-zone margin inside the 300x300 matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 size: 640*480 = 307200 luminance bytes plus half as many chroma bytes, 460800 in
        // all. The 0xFF fill makes every luminance byte white, and the luminance source never
        // reads the chroma bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The offsets 170 = (640 - 300) / 2 and 90 = (480 - 300) / 2 centre the code.
                // Matrix pixel (0,0) lands at 90 * 640 + 170 = 57770, and dark modules become
                // luminance 0.
                frame[(y + 90) * 640 + x + 170] = matrix.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        return frame;
    }
}
