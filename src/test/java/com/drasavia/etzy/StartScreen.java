/*
 * Works as a tool rather than a check. It builds the activity named by -Dstart, runs main-looper
 * time so timed jumps happen, and follows each activity a screen starts, up to four in all. It
 * then prints the last screen's visible texts and draws its window into target/screen.png. Before
 * the first activity, the app is given granted permissions, an enabled Bluetooth LE adapter and a
 * bindable BluetoothLeService.
 */
package com.drasavia.etzy;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the activity named by -Dstart (relative to com.drasavia.etzy) in Robolectric
 * with the real application, follows the screens it opens, prints the one that shows and its texts, and saves
 * target/screen.png. Not a test: surefire runs it only when named with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dstart, MainActivity is shown; a class in a subpackage is named like
        // globalKids.GlobalKidsAdActivity.
        String name = System.getProperty("start", "MainActivity");
        // The phone: the user allows what the app asks, Bluetooth LE is on, and bindService reaches the real service.
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted at once, so no permission dialog holds
        // a screen back.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The binder comes from a BluetoothLeService built by Robolectric, so a binding activity
        // talks to the service's own code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        Intent intent = new Intent().setClassName("com.drasavia.etzy", "com.drasavia.etzy." + name);
        Activity activity = null;
        // At most four hops. A longer chain ends on the fourth activity even if that activity
        // started another.
        for (int i = 0; i < 4 && intent != null; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Three seconds of main-looper time cover delayed starts such as the two-second jump
            // that StartsTest checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            // An intent without a component is an implicit one; it ends the loop and is only
            // printed.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("Opened outside the app: " + intent);
                intent = null;
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // The qualifiers give 360x640 dp at xhdpi, which is 2 pixels per dp, so the picture is
        // about 720x1280. NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view returns at once, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
