/*
 * Drives the GlobalKids screens under Robolectric the way a user would, with the seat simulated by
 * shadowed Bluetooth GATT objects. open() builds and resumes an activity and records its
 * controller so that close() and a later recreate can reach it. connect() records the seat in
 * DeviceHistoryManager and posts a BleConnectDeviceEvent, and seatAnswers() then supplies the GATT
 * service the app discovers and writes to. Every value the app sets on the send characteristic
 * lands in mWritten, and seatNotifies() feeds frames back through the captured GATT callback.
 * setUp() must run first in every test, and time moves only through idle(), so the app's timers
 * fire only when a test idles past them.
 */
package com.drasavia.etzy.globalKids;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.blakequ.bluetooth_manager_lib.connect.BluetoothConnectManager;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;
import com.blakequ.bluetooth_manager_lib.util.BluetoothUtils;
import com.drasavia.etzy.R;
import com.drasavia.etzy.bleCommunication.constant.CommandHex;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.eventbus.BleConnectDeviceEvent;
import com.drasavia.etzy.eventbus.BleConnectResultEvent;
import com.drasavia.etzy.globalKids.dialog.GlobalKidsActionDialog;
import com.drasavia.etzy.globalKids.dialog.GlobalKidsTimeDialog;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.ParseUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.zxing.ScanActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the native GlobalKids screens, run as a user does, with the seat behind Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GlobalKidsScreensTest {

    /**
     * The address used by most tests; gattOf() and last() look up the shadowed device by this
     * exact string.
     */
    private static final String SEAT = "00:11:22:33:44:55";
    /**
     * UUID of the service that seatAnswers() builds; only the characteristic UUIDs inside it come
     * from GlobalKidsMainActivity.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * The application of the current test run; shadowOf(mApp) is where started activities and
     * granted permissions are read and set.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** Every command the app wrote to the seat, as hex, and every connect result it posted. */
    private final List<String> mWritten = new ArrayList<>();
    /**
     * Filled by onEvent(), one entry per BleConnectResultEvent posted while this test is
     * registered, in posting order.
     */
    private final List<Boolean> mResults = new ArrayList<>();
    /**
     * Controllers of every activity built by open(), in order; close() searches it by identity,
     * and the change-photo test recreates its last entry.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    /**
     * Replaced by each seatAnswers() call, so seatNotifies() always passes the newest notify
     * characteristic, even when it delivers a frame to an older gatt.
     */
    private BluetoothGattCharacteristic mNotify;

    /**
     * Runs before each test, resetting shared state in this order so that nothing from an earlier
     * test's connection or bus reaches this one.
     */
    @Before
    public void setUp() {
        // the app's statics outlive a test's application: fresh managers and bus, no connected seat
        ReflectionHelpers.setStaticField(BluetoothConnectManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothScanManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BluetoothUtils.class, "sInstance", null);
        // Clearing the default bus must come before the register() call below; otherwise this test
        // would subscribe to the old bus, and the next EventBus.getDefault() would build a new bus
        // without this subscriber.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        DeviceHistoryManager.setConnectedDeviceAddress("");
        // Enabled adapter and BLE feature let the app's Bluetooth checks pass; tests that need
        // Bluetooth off switch the adapter off themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every runtime permission the screens ask for is granted up front, so no request
        // interrupts a flow; the permission test denies four of them again.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered so that onEvent() collects the connect results the app posts during the test.
        EventBus.getDefault().register(this);
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread, so a result is already
     * in mResults when post() returns.
     */
    @Subscribe
    public void onEvent(BleConnectResultEvent event) {
        mResults.add(event.isSuccess);
    }

    // ---- helpers

    private static String hex(byte[] data) {
        // Two uppercase hex digits per byte, with no separators; for a negative byte the formatter
        // adds 256, so (byte) -1 becomes "FF" and {0x3D, -1} becomes "3DFF", matching the form of
        // the CommandHex constants and frames it is compared against.
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due up to then;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup() carries the activity through create, start, resume and visible before the
        // controller is recorded.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        mOpened.add(controller);
        // Runs tasks the activity posted with no delay while starting, so callers see the settled
        // screen.
        idle(0);
        return controller.get();
    }

    private void close(Activity activity) {
        // Matches by identity and runs pause, stop and destroy; the controller stays in mOpened
        // afterwards.
        for (ActivityController<?> controller : mOpened) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    private Intent next() {
        // Removes and returns the oldest started intent not yet read, or null if none; each call
        // consumes one, so calls must follow the order of the starts.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int resOf(View view) {
        // The resource id the background drawable was inflated from, so tests compare it with
        // R.drawable ids rather than colours.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static int imageOf(ImageView view) {
        // Same as resOf() but for an ImageView's image, compared with R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action) {
        // Down time and event time 0, point (1, 1), no meta state: only the action matters to the
        // listeners under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private BluetoothGatt gattOf(String address) {
        // Each connectGatt on a device adds another gatt to its shadow list, so the newest one is
        // taken after a reconnect; null means no connect was attempted, which the assertNotNull
        // checks rely on.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The seat answers a connect: it is there, with its notify and write characteristics. */
    private BluetoothGatt seatAnswers(String address) {
        // The app must already have called connectGatt for this address; otherwise gatt is null
        // and the shadow calls below throw.
        BluetoothGatt gatt = gattOf(address);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mNotify = new BluetoothGattCharacteristic(GlobalKidsMainActivity.RECEIVE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn notifications on.
        mNotify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        // Overriding setValue records every value set on the send characteristic in order, whereas
        // last() gives only the newest bytes written.
        service.addCharacteristic(new BluetoothGattCharacteristic(GlobalKidsMainActivity.SEND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // the app sets each command's bytes, then writes them
                mWritten.add(hex(value));
                return super.setValue(value);
            }
        });
        // The service and the notification permission are registered before notifyConnection, so
        // whatever the app does when told it is connected finds them in place.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(mNotify);
        shadowOf(gatt).notifyConnection(address);
        // Lets the app's work in reaction to the connection run before the test goes on.
        idle(0);
        return gatt;
    }

    /** The home, with the seat chosen (as the add-seat list does) and connected. */
    private GlobalKidsMainActivity connectedHome() {
        // Opens a fresh home and connects it to SEAT through connect().
        return connect(open(GlobalKidsMainActivity.class));
    }

    private GlobalKidsMainActivity connect(GlobalKidsMainActivity home) {
        // The seat is put into history first, as the add-seat list does, so the home treats it as
        // a known seat when the connect event arrives.
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Seat", SEAT));
        // Posting the event makes the home start the GATT connect that seatAnswers() then
        // completes.
        EventBus.getDefault().post(new BleConnectDeviceEvent("Seat", SEAT));
        seatAnswers(SEAT);
        // Gives any work the app schedules within 3 s of connecting time to run before the log is
        // cleared.
        idle(3000);
        // Cleared last, so a test's assertions on mWritten see only the commands its own actions
        // caused.
        mWritten.clear();
        return home;
    }

    private void seatNotifies(BluetoothGatt gatt, String frame) {
        // Parses the hex text into bytes, so frames are written in the same form that hex()
        // produces.
        byte[] value = ParseUtil.getHexBytes(frame);
        // Calls the app's own GATT callback as the seat's notification would, then lets posted UI
        // work run.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mNotify, value);
        idle(0);
    }

    /** What the seat last received. */
    private String last() {
        // Reads the newest gatt for SEAT, so a gatt for that address must exist or the shadow
        // lookup fails.
        return hex(shadowOf(gattOf(SEAT)).getLatestWrittenBytes());
    }

    // ---- chair package

    @Test
    public void chairPackageMarksTheTypeAndSavesTheBabyThenOpensTheHome() {
        // TO_HOME set to true; the test later expects the home screen to be started after saving.
        Intent intent = new Intent(mApp, GlobalKidsChairPackageActivity.class).putExtra("TO_HOME", true);
        Activity page = Robolectric.buildActivity(GlobalKidsChairPackageActivity.class, intent).setup().get();
        EditText weight = page.findViewById(R.id.et_weight);
        // Typing 17 and then 18 shows that the marked package type switches between those two
        // weights as the text changes.
        weight.setText("17");
        assertEquals(View.VISIBLE, page.findViewById(R.id.package_type_select1).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.package_type_select2).getVisibility());
        weight.setText("18");
        assertEquals(View.INVISIBLE, page.findViewById(R.id.package_type_select1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.package_type_select2).getVisibility());

        // With only the weight filled in, confirming shows the zh-rCN prompt toast and saves
        // nothing, so the stored value is still the default.
        page.findViewById(R.id.package_type_confirm).performClick();
        assertEquals("请输入宝宝信息", ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPrefUtil.instance(mApp).getString(IConstant.SP_BABY_INFO, ""));

        ((EditText) page.findViewById(R.id.et_age)).setText("2");
        ((EditText) page.findViewById(R.id.et_height)).setText("95");
        ((RadioButton) page.findViewById(R.id.gender_girl)).setChecked(true);
        // With age, height and girl chosen, the saved text joins each field as key:value,
        // separated by commas, with the gender stored as its displayed label.
        page.findViewById(R.id.package_type_confirm).performClick();
        assertEquals("age:2,height:95,weight:18,gender:女孩",
                SharedPrefUtil.instance(mApp).getString(IConstant.SP_BABY_INFO, ""));
        // After saving, the home is started and the page finishes.
        assertEquals(GlobalKidsMainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    // ---- seat moves

    @Test
    public void seatButtonsMoveTheSeatOrAskToAddOne() {
        // With no seat connected, pressing a seat button shows an action dialog instead of sending
        // anything.
        GlobalKidsMainActivity home = open(GlobalKidsMainActivity.class);
        touch(home.findViewById(R.id.gb_home_seat_left), MotionEvent.ACTION_DOWN);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GlobalKidsActionDialog && dialog.isShowing());
        // Confirming that dialog starts the add-seat screen.
        dialog.findViewById(R.id.alert_button_confirm).performClick();
        assertEquals(GlobalKidsAddSeatActivity.class.getName(), next().getComponent().getClassName());

        // Once connected, each press sends the move command on ACTION_DOWN and its matching stop
        // command on ACTION_UP.
        connect(home);
        int[] buttons = {R.id.gb_home_seat_left, R.id.gb_home_seat_right};
        String[][] commands = {{CommandHex.SEAT_LEFT, CommandHex.SEAT_LEFT_STOP}, {CommandHex.SEAT_RIGHT, CommandHex.SEAT_RIGHT_STOP}};
        for (int i = 0; i < 2; i++) {
            touch(home.findViewById(buttons[i]), MotionEvent.ACTION_DOWN);
            assertEquals(commands[i][0], last());
            touch(home.findViewById(buttons[i]), MotionEvent.ACTION_UP);
            assertEquals(commands[i][1], last());
        }
    }

    // ---- heating and ventilation

    private void levelsRunOnTheirTimer(int[] levels, String[] commands, int close, String stop, int onColour) {
        GlobalKidsMainActivity home = connectedHome();
        for (int i = 0; i < 3; i++) {
            home.findViewById(levels[i]).performClick();
            GlobalKidsTimeDialog dialog = (GlobalKidsTimeDialog) ShadowDialog.getLatestDialog();
            // Confirming with no time chosen shows the action_time_is_null toast and leaves the
            // dialog open.
            dialog.findViewById(R.id.alert_button_confirm).performClick();
            assertEquals(mApp.getString(R.string.action_time_is_null), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            // After picking 15 minutes and confirming, the level's command is the latest write and
            // its button takes the lit colour.
            dialog.findViewById(R.id.action_time_15min).performClick();
            dialog.findViewById(R.id.alert_button_confirm).performClick();
            idle(0);
            assertEquals(commands[i], last());
            assertEquals(onColour, resOf(home.findViewById(levels[i])));
        }
        // the third level keeps going: once a minute, then the stop at 15 minutes
        mWritten.clear();
        // 14 min 59 s after the third level started, the command has been repeated once per
        // minute, at minutes 1 through 14, which gives 14 writes, and no stop yet.
        idle(14 * 60 * 1000 + 59 * 1000);
        assertEquals(14, Collections.frequency(mWritten, commands[2]));
        assertFalse(mWritten.contains(stop));
        // One more second reaches the 15-minute mark, when the stop command is sent.
        idle(1000);
        assertEquals(stop, last());

        mWritten.clear();
        // Level one with 45 minutes, then the off button: stop is sent at once.
        home.findViewById(levels[0]).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_time_45min).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_confirm).performClick();
        idle(0);
        home.findViewById(close).performClick();
        assertEquals(stop, last());
        // Within 800 ms of the click three stop writes are expected, the click's own included.
        idle(400);
        idle(400);
        assertEquals(3, Collections.frequency(mWritten, stop));
        // Ten more minutes show the level-one timer no longer sends its command, since stop stays
        // the latest write.
        idle(10 * 60 * 1000);
        assertEquals(stop, last());
        // After stopping, every level button is back to the white background.
        for (int level : levels) {
            assertEquals(R.drawable.shape_button_round_bg_white, resOf(home.findViewById(level)));
        }
    }

    @Test
    public void heatingLevelsRunOnTheirTimer() {
        // Heating levels are lit in red.
        levelsRunOnTheirTimer(new int[] {R.id.iv_heat_1, R.id.iv_heat_2, R.id.iv_heat_3},
                new String[] {CommandHex.HEAT_ONE, CommandHex.HEAT_TWO, CommandHex.HEAT_THREE},
                R.id.iv_heat_close, CommandHex.HEAT_STOP, R.drawable.shape_button_round_bg_red);
    }

    @Test
    public void ventilationLevelsRunOnTheirTimer() {
        // Ventilation levels are lit in blue.
        levelsRunOnTheirTimer(new int[] {R.id.iv_vent_1, R.id.iv_vent_2, R.id.iv_vent_3},
                new String[] {CommandHex.VENT_ONE, CommandHex.VENT_TWO, CommandHex.VENT_THREE},
                R.id.iv_vent_close, CommandHex.VENT_STOP, R.drawable.shape_button_round_bg_blue);
    }

    // ---- status

    @Test
    public void seatStatusFramesShowPowerAndLevels() {
        // Each frame below is passed in as the seat would send it; only the screen's reaction is
        // checked.
        GlobalKidsMainActivity home = connectedHome();
        BluetoothGatt gatt = gattOf(SEAT);
        seatNotifies(gatt, "3D68AA000002FF0104");
        assertEquals("50%", text(home, R.id.tv_power));
        TextView power = home.findViewById(R.id.tv_power);
        assertEquals(R.mipmap.gb_icon_power_yellow, shadowOf(power.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.shape_button_round_bg_blue, resOf(home.findViewById(R.id.iv_vent_1)));
        assertEquals(R.drawable.shape_button_round_bg_red, resOf(home.findViewById(R.id.iv_heat_3)));
        // The app writes the same frame back to the seat after handling it.
        assertEquals("3D68AA000002FF0104", last());

        // A second frame of a different form leaves both the power text and heat level three
        // unchanged.
        seatNotifies(gatt, "3D68AA000003000202");
        assertEquals("50%", text(home, R.id.tv_power));
        assertEquals(R.drawable.shape_button_round_bg_red, resOf(home.findViewById(R.id.iv_heat_3)));

        // After the ventilation off button, a frame arriving at once leaves the power text as it
        // was.
        home.findViewById(R.id.iv_vent_close).performClick();
        seatNotifies(gatt, "3D68AA000003FF0202");
        assertEquals("50%", text(home, R.id.tv_power));
        // After 3 s the same frame is shown: power becomes 100% and heat level two lights up.
        idle(3000);
        seatNotifies(gatt, "3D68AA000003FF0202");
        assertEquals("100%", text(home, R.id.tv_power));
        assertEquals(R.drawable.shape_button_round_bg_red, resOf(home.findViewById(R.id.iv_heat_2)));
    }

    // ---- connection

    @Test
    public void homeConnectsReconnectsAndWarnsOnDisconnect() {
        // Posting the connect event starts a GATT connect at once, saves the last address and
        // name, and posts exactly one successful result.
        GlobalKidsMainActivity home = open(GlobalKidsMainActivity.class);
        EventBus.getDefault().post(new BleConnectDeviceEvent("Seat", SEAT));
        assertNotNull(gattOf(SEAT));
        assertEquals(SEAT, SharedPrefUtil.instance(mApp).getString(IConstant.SP_LAST_BLE_ADDRESS, ""));
        assertEquals("Seat", SharedPrefUtil.instance(mApp).getString(IConstant.SP_LAST_BLE_NAME, ""));
        assertEquals(Collections.singletonList(true), mResults);
        close(home);

        // a later start finds the saved, known seat and connects it after 5 s
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Seat", SEAT));
        // The gatt count before the new start, so the check below can tell whether a connect has
        // been made yet.
        int gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SEAT)).getBluetoothGatts().size();
        home = open(GlobalKidsMainActivity.class);
        // At 4.9 s no connect has been made; 0.1 s later one has, and the seat answering shows its
        // name.
        idle(4900);
        assertEquals(gatts, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SEAT)).getBluetoothGatts().size());
        idle(100);
        BluetoothGatt gatt = seatAnswers(SEAT);
        assertEquals("Seat", text(home, R.id.tv_user_name));

        // The disconnect is notified through the shadow and then again through the callback
        // directly.
        shadowOf(gatt).notifyDisconnection(SEAT);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED); // told twice, warned once
        idle(0);
        // Only one alert is shown for both notices, with the disconnect message, together with a
        // tone, vibration and the same message spoken aloud.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(1, Collections.frequency(ShadowDialog.getShownDialogs(), alert));
        assertEquals(mApp.getString(R.string.disconnect_bluetooth_msg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertTrue(shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(mApp.getString(R.string.disconnect_bluetooth_msg),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The name label switches to the disconnected text.
        assertEquals(mApp.getString(R.string.ble_disconnected_desc), text(home, R.id.tv_user_name));

        // Tapping the label connects again, and the name comes back once the seat answers.
        home.findViewById(R.id.tv_user_name).performClick();
        seatAnswers(SEAT);
        assertEquals("Seat", text(home, R.id.tv_user_name));
    }

    @Test
    public void firstStartAsksForEachPermissionInTurn() {
        String[][] asked = {{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                {Manifest.permission.RECORD_AUDIO}, {Manifest.permission.WRITE_EXTERNAL_STORAGE}};
        // Only these four are denied; CAMERA and READ_EXTERNAL_STORAGE stay granted from setUp().
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GlobalKidsMainActivity home = open(GlobalKidsMainActivity.class);
        ShadowActivity.PermissionsRequest request = null;
        int[] codes = {147, 149, 148};
        // Each request is checked for its request code and its permission set in the order listed
        // here.
        for (int i = 0; i < codes.length; i++) { // each is asked once the one before is answered
            request = shadowOf(home).getLastRequestedPermission();
            assertEquals(codes[i], request.requestCode);
            assertArrayEquals(asked[i], request.requestedPermissions);
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
            // next() is the intent the permission request started; answering it with an all-zero
            // results array reports every permission granted, since PERMISSION_GRANTED is 0.
            shadowOf(home).receiveResult(next(), Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]));
        }
        // The third answer is not followed by another request, and no dialog is shown.
        assertSame(request, shadowOf(home).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- mute

    @Test
    public void muteFlipsTheIconAndSilencesTheGreeting() {
        GlobalKidsMainActivity home = open(GlobalKidsMainActivity.class);
        ImageView mute = home.findViewById(R.id.gb_mute);
        // Muting switches the icon to mute-on and stores true under GB_VoiceMute.
        mute.performClick();
        assertEquals(R.mipmap.gb_icon_mute_on, imageOf(mute));
        assertTrue(SharedPrefUtil.instance(mApp).getBoolean("GB_VoiceMute", false));
        // One second after muting, nothing has been spoken.
        idle(1000);
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Unmuting flips the icon and flag back, and a home opened afterwards speaks the greeting
        // within one second.
        mute.performClick();
        assertEquals(R.mipmap.gb_icon_mute_off, imageOf(mute));
        assertFalse(SharedPrefUtil.instance(mApp).getBoolean("GB_VoiceMute", true));
        close(home);
        open(GlobalKidsMainActivity.class);
        idle(1000);
        assertEquals("主人，您好！我们又见面啦，小沃很开心为您服务！",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    // ---- add seat

    private static ScanResult advert(String address, String name) {
        // Without a name the record is a single three-byte structure; with one it is a length byte
        // counting the type byte plus the name, the type byte 9, then the name's bytes, so "GK-2"
        // gives {5, 9, 'G', 'K', '-', '2'}.
        byte[] record = name == null ? new byte[] {2, 1, 6} : new byte[2 + name.length()];
        if (name != null) {
            record[0] = (byte) (1 + name.length());
            record[1] = 9;
            System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        }
        // parseFromBytes is hidden from the SDK, so it is called by reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        // Fixed signal strength of -50 and the current elapsed time as the timestamp.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), scanRecord, -50,
                SystemClock.elapsedRealtimeNanos());
    }

    /** Seats in reach: the scan that starts next finds them. */
    private static void advertising(ScanResult... results) {
        // Queued results are handed out by the shadow scanner when the app's next scan starts.
        for (ScanResult result : results) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        }
    }

    private static List<String> rows(RecyclerView list, int textId) {
        // Measuring and laying out make the RecyclerView bind its rows; only rows that fit within
        // 1000 by 2000 become children and are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    @Test
    public void addSeatListsScannedSeatsAndConnectsTheTappedOne() {
        // The first address is already in history as "Car seat" while it advertises "GK-1"; the
        // list shows the history name.
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Car seat", "AA:BB:CC:DD:EE:01"));
        // The seat with no name in its advert does not appear in the list.
        advertising(advert("AA:BB:CC:DD:EE:01", "GK-1"), advert("AA:BB:CC:DD:EE:02", null), advert(SEAT, "GK-2"));
        open(GlobalKidsMainActivity.class);
        GlobalKidsAddSeatActivity add = open(GlobalKidsAddSeatActivity.class);
        RecyclerView list = add.findViewById(R.id.recycler_view);
        // the scanner finds them in any order
        assertEquals(new TreeSet<>(Arrays.asList("Car seat", "GK-2")), new TreeSet<>(rows(list, R.id.tv_bluetooth_name)));

        advertising(advert("AA:BB:CC:DD:EE:03", "GK-3"));
        SwipeRefreshLayout swipe = add.findViewById(R.id.swipe_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // After 2 s the new seat is listed and the refresh indicator is off.
        idle(2000);
        assertEquals(new TreeSet<>(Arrays.asList("Car seat", "GK-2", "GK-3")),
                new TreeSet<>(rows(list, R.id.tv_bluetooth_name)));
        assertFalse(swipe.isRefreshing());

        // With the adapter off, tapping a seat shows the connecting_fail toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        list.getChildAt(rows(list, R.id.tv_bluetooth_name).indexOf("GK-2")).performClick();
        assertEquals(mApp.getString(R.string.connecting_fail), ShadowToast.getTextOfLatestToast());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on, the tap connects, saves the advertised name for the address, starts
        // the home and finishes the page.
        list.getChildAt(rows(list, R.id.tv_bluetooth_name).indexOf("GK-2")).performClick();
        assertNotNull(gattOf(SEAT));
        assertEquals("GK-2", DeviceHistoryManager.getDeviceName(mApp, SEAT));
        assertEquals(GlobalKidsMainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(add.isFinishing());

        // Opening the add-seat page with the adapter off shows a dialog asking to turn Bluetooth
        // on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(GlobalKidsAddSeatActivity.class);
        Dialog enable = ShadowDialog.getLatestDialog();
        assertTrue(enable.isShowing());
        assertEquals(mApp.getString(R.string.open_bluetooth),
                ((TextView) enable.findViewById(android.R.id.message)).getText().toString());
    }

    // ---- manage seats

    @Test
    public void manageSeatsListsTheHistoryAndConnectsTheTappedSeat() {
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Car seat", "AA:BB:CC:DD:EE:01"));
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Seat", SEAT));
        open(GlobalKidsMainActivity.class);
        GlobalKidsManageSeatActivity manage = open(GlobalKidsManageSeatActivity.class);
        RecyclerView list = manage.findViewById(R.id.recycler_view);
        // Rows follow the order seats were added, each name shown after a zh-rCN prefix.
        assertEquals(Arrays.asList("座椅：Car seat", "座椅：Seat"), rows(list, R.id.tv_seat_name));
        // Tapping the second row connects SEAT, starts the home and finishes the page.
        list.getChildAt(1).findViewById(R.id.rl_seat).performClick();
        assertNotNull(gattOf(SEAT));
        assertEquals(GlobalKidsMainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void switchingSeatsKeepsOnlyTheNewSeat() {
        String other = "AA:BB:CC:DD:EE:01";
        GlobalKidsMainActivity home = connectedHome();
        // Kept so frames and a disconnect can later be sent from the seat that was let go.
        BluetoothGatt first = gattOf(SEAT);
        DeviceHistoryManager.replaceDevice(mApp, new SeatInfo("Car seat", other));
        GlobalKidsManageSeatActivity manage = open(GlobalKidsManageSeatActivity.class);
        RecyclerView list = manage.findViewById(R.id.recycler_view);
        // Picking the other seat in the manage list connects it.
        list.getChildAt(rows(list, R.id.tv_seat_name).indexOf("座椅：Car seat")).findViewById(R.id.rl_seat).performClick();
        BluetoothGatt second = seatAnswers(other);
        idle(3000);
        // A frame from the new seat updates the home.
        seatNotifies(second, "3D68AA000002FF0104");
        assertEquals("50%", text(home, R.id.tv_power));
        idle(3000);

        // the seat let go: its frames and its disconnect no longer reach the home
        mWritten.clear();
        // A frame and a disconnect from the old seat change nothing: power text, writes and name
        // all stay as they were.
        seatNotifies(first, "3D68AA000003FF0202");
        shadowOf(first).notifyDisconnection(SEAT);
        idle(0);
        assertEquals("50%", text(home, R.id.tv_power));
        assertEquals(Collections.emptyList(), mWritten);
        assertEquals("Car seat", text(home, R.id.tv_user_name));
        // A seat move goes to the new seat's gatt.
        touch(home.findViewById(R.id.gb_home_seat_left), MotionEvent.ACTION_DOWN);
        assertEquals(CommandHex.SEAT_LEFT, hex(shadowOf(second).getLatestWrittenBytes()));

        // Only the new seat's disconnect switches the name label to the disconnected text.
        shadowOf(second).notifyDisconnection(other);
        idle(0);
        assertEquals(mApp.getString(R.string.ble_disconnected_desc), text(home, R.id.tv_user_name));
    }

    // ---- settings

    @Test
    public void settingsShowsTheSeatRenamesItAndOpensEachScreen() {
        // With no seat connected, the change-photo row shows a toast instead of opening its
        // screen.
        GlobalKidsSettingActivity settings = open(GlobalKidsSettingActivity.class);
        settings.findViewById(R.id.ll_change_photo).performClick();
        assertEquals(mApp.getString(R.string.no_device_connect), ShadowToast.getTextOfLatestToast());
        settings.finish();

        GlobalKidsMainActivity home = connectedHome();
        settings = open(GlobalKidsSettingActivity.class);
        // With a connected seat, its saved name and the default picture are shown.
        assertEquals("Seat", text(settings, R.id.tv_user_name));
        assertEquals(R.mipmap.gb_default_image, imageOf((ImageView) settings.findViewById(R.id.civ_user_photo)));

        // Tapping the name shows an edit box; the new text is saved when the user touches the
        // title outside the focused box.
        settings.findViewById(R.id.tv_user_name).performClick();
        EditText edit = settings.findViewById(R.id.et_user_name);
        edit.setText("Car seat");
        idle(0);
        shadowOf(settings).setCurrentFocus(edit);
        View title = settings.findViewById(R.id.action_title);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        // The touch lands two pixels inside the title's top-left corner in window coordinates.
        settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        // The new name is stored for the seat and shown on the already-open home.
        assertEquals("Car seat", DeviceHistoryManager.getDeviceName(mApp, SEAT));
        assertEquals("Car seat", text(home, R.id.tv_user_name));

        int[] rows = {R.id.ll_add_chair, R.id.ll_change_photo, R.id.ll_manage_seat, R.id.ll_baby_info, R.id.ll_skin,
                R.id.ll_language, R.id.ll_help, R.id.ll_about};
        Class<?>[] screens = {GlobalKidsAddSeatActivity.class, GlobalKidsChangePhotoActivity.class,
                GlobalKidsManageSeatActivity.class, GlobalKidsChairPackageActivity.class, GlobalKidsSkinActivity.class,
                GlobalKidsLanguageActivity.class, GlobalKidsHelpActivity.class, GlobalKidsAboutActivity.class};
        // Each row starts its screen, in the same order as the two arrays.
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // The scan row starts the scan screen with the GLOBAL extra and finishes settings.
        settings.findViewById(R.id.ll_scan).performClick();
        Intent scan = next();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("GLOBAL", scan.getStringExtra("FROM_PACKAGE"));
        assertTrue(settings.isFinishing());
    }

    // ---- change photo

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void changePhotoCropsAnAlbumPickOrACameraPhotoIntoTheSeatAvatar() throws Exception {
        // Mounted storage lets the screen write its image files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GlobalKidsMainActivity home = connectedHome();
        GlobalKidsSettingActivity settings = open(GlobalKidsSettingActivity.class);
        GlobalKidsChangePhotoActivity photo = open(GlobalKidsChangePhotoActivity.class);
        // Two rounds, album then camera, each ending with the avatar shown on all three open
        // screens.
        for (int button : new int[]{R.id.select_photo, R.id.select_camera}) {
            photo.findViewById(button).performClick();
            ShadowActivity.IntentForResult started = shadowOf(photo).getNextStartedActivityForResult();
            Intent pick = started.intent;
            assertEquals(button == R.id.select_photo ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE,
                    pick.getAction());
            // The album returns a content Uri; the camera writes to the Uri the screen passed in
            // EXTRA_OUTPUT.
            Uri picture = button == R.id.select_photo ? Uri.parse("content://media/external/images/media/7")
                    : (Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (button == R.id.select_camera) { // the system makes the screen anew while the camera is in front
                photo = (GlobalKidsChangePhotoActivity) mOpened.get(mOpened.size() - 1).recreate().get();
            }
            // The result goes to the recreated screen in the camera round, and the crop must still
            // receive the same picture Uri.
            photo.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picture));

            Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            assertEquals(picture, crop.getData());
            Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The test writes the crop output itself, as a JPEG of a distinct size for each round.
            FileOutputStream out = new FileOutputStream(new File(output.getPath()));
            int size = button == R.id.select_photo ? 20 : 30;
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            shadowOf(photo).receiveResult(crop, Activity.RESULT_OK, null);
            idle(0);

            // The crop file's path is saved as the seat's image.
            assertEquals(output.getPath(), DeviceHistoryManager.getSeatInfo(mApp, SEAT).getImageUrl());
            // Each screen's avatar has the new width, 20 after the album round and 30 after the
            // camera round, so the second round proves the update.
            for (Activity screen : new Activity[]{photo, settings, home}) {
                Drawable avatar = ((ImageView) screen.findViewById(R.id.civ_user_photo)).getDrawable();
                assertEquals(size, ((BitmapDrawable) avatar).getBitmap().getWidth());
            }
        }
    }

    // ---- skin

    @Test
    public void skinBlueColoursTheBarsOfOpenScreens() {
        GlobalKidsSettingActivity settings = open(GlobalKidsSettingActivity.class);
        GlobalKidsSkinActivity skin = open(GlobalKidsSkinActivity.class);
        // Choosing the second skin saves "blue" and colours the bar of both the skin screen and
        // the already-open settings screen.
        skin.findViewById(R.id.gb_skin2).performClick();
        assertEquals("blue", SharedPrefUtil.instance(mApp).getString(IConstant.SP_SKIN, ""));
        int blue = mApp.getResources().getColor(R.color.global_kids_action_bar_blue);
        assertEquals(blue, ((ColorDrawable) skin.findViewById(R.id.action_root).getBackground()).getColor());
        assertEquals(blue, ((ColorDrawable) settings.findViewById(R.id.action_root).getBackground()).getColor());
    }

    // ---- language

    @Test
    public void languageSavesEnglishAndScreensSpeakIt() {
        // Traditional Chinese is preset, so its row shows the check mark and English does not.
        SharedPrefUtil.instance(mApp).putString(IConstant.SP_LANGUAGE, "TW");
        GlobalKidsMainActivity home = open(GlobalKidsMainActivity.class);
        GlobalKidsLanguageActivity language = open(GlobalKidsLanguageActivity.class);
        RecyclerView list = language.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("跟随系统", "简体中文", "繁體中文", "English"), rows(list, R.id.tv_name));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.iv_select).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.iv_select).getVisibility());

        // Choosing English and saving stores "EN" and starts the home.
        list.getChildAt(3).findViewById(R.id.rl_item).performClick();
        language.findViewById(R.id.btn_save).performClick();
        assertEquals("EN", SharedPrefUtil.instance(mApp).getString(IConstant.SP_LANGUAGE, ""));
        assertEquals(GlobalKidsMainActivity.class.getName(), next().getComponent().getClassName());
        // A screen opened afterwards shows English text.
        assertEquals("Settings", text(open(GlobalKidsSettingActivity.class), R.id.action_title));
        idle(0);
        // The home that was already open is destroyed once posted work runs.
        assertTrue(home.isDestroyed()); // the home is made anew in the new language
        assertEquals("Settings", text(open(GlobalKidsMainActivity.class), R.id.tv_setting));
        // Saving again with no row tapped keeps "EN".
        open(GlobalKidsLanguageActivity.class).findViewById(R.id.btn_save).performClick(); // no row tapped
        assertEquals("EN", SharedPrefUtil.instance(mApp).getString(IConstant.SP_LANGUAGE, ""));
    }

    // ---- help

    @Test
    public void helpOpensAndClosesAnswersAndTheManual() {
        GlobalKidsHelpActivity help = open(GlobalKidsHelpActivity.class);
        View answer = help.findViewById(R.id.tv_answer1);
        // Opening a question shows its answer and the up arrow.
        help.findViewById(R.id.rl_question1).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(R.mipmap.help_up, imageOf((ImageView) help.findViewById(R.id.iv_question_arrow1)));
        // Tapping the answer opens a PDF through ACTION_VIEW.
        answer.performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith(".pdf"));

        // Tapping the question again hides the answer and shows the down arrow.
        help.findViewById(R.id.rl_question1).performClick();
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals(R.mipmap.help_down, imageOf((ImageView) help.findViewById(R.id.iv_question_arrow1)));
    }

    // ---- about

    @Test
    public void aboutShowsTheVersion() {
        // The version is shown after a zh-rCN label.
        assertEquals("版本：1.0.0", text(open(GlobalKidsAboutActivity.class), R.id.gb_version));
    }

    // ---- alert

    @Test
    public void alertScreenOpensWithItsLayout() {
        // The alert screen inflates a layout with a title and a confirm button.
        GlobalKidsAlertActivity alert = open(GlobalKidsAlertActivity.class);
        assertNotNull(alert.findViewById(R.id.alert_title));
        assertNotNull(alert.findViewById(R.id.alert_button_confirm));
    }
}
