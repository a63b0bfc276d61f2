/*
 * Starts each manifest entry activity and checks where it leads. The two timed starts must jump
 * between 1.9 and 2.1 seconds of main-looper time, and must not jump at all after back and
 * destroy. The web start is checked for its page and its bound Bluetooth service.
 */
package com.drasavia.etzy;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drasavia.etzy.bchoich.BchoichAdActivity;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.globalKids.GlobalKidsAdActivity;
import com.drasavia.etzy.globalKids.GlobalKidsChairPackageActivity;
import com.drasavia.etzy.globalKids.GlobalKidsMainActivity;
import com.drasavia.etzy.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three starts of the manifest, as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class StartsTest {

    private Intent startedAfterTwoSeconds(Class<? extends Activity> start) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Running 1.9 s and then 0.2 s more pins the jump into the 1.9 to 2.1 s window: a jump
        // that is too early fails the first check, one that is too late fails the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(controller.get().isFinishing());
        // Reading the application's started-activity queue also removes the intent from it.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bchoichStartOpensTheSeatHome() {
        Intent next = startedAfterTwoSeconds(BchoichAdActivity.class);
        assertEquals(GlobalKidsMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void globalKidsStartOpensThePackagePageUntilBabyInfoIsSaved() {
        Intent next = startedAfterTwoSeconds(GlobalKidsAdActivity.class);
        assertEquals(GlobalKidsChairPackageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("TO_HOME", false));

        // With SP_BABY_INFO saved, the same start opens GlobalKidsMainActivity instead of the
        // package page.
        SharedPrefUtil.instance(RuntimeEnvironment.getApplication())
                .putString(IConstant.SP_BABY_INFO, "age:2,height:90,weight:13,gender:男孩");
        next = startedAfterTwoSeconds(GlobalKidsAdActivity.class);
        assertEquals(GlobalKidsMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backBeforeTheJumpOpensNothing() {
        for (Class<? extends Activity> start : Arrays.asList(BchoichAdActivity.class, GlobalKidsAdActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(start).setup();
            // Back comes before the timer fires, then the full teardown follows. The 2.1 s idle
            // would run any jump that was still posted.
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void webStartLoadsItsPageAndBindsTheBluetoothService() {
        WebApp web = new WebApp();
        // WebApp builds MainActivity, whose first load is the bundled page.
        assertEquals("file:///android_asset/index.html", shadowOf(web.page()).getLastLoadedUrl());
        assertEquals(1, shadowOf(web.app).getBoundServiceConnections().size());
        // The activity's private field holds the service instance that the binding returned.
        assertEquals(web.service, ReflectionHelpers.getField(web.activity, "mBluetoothLeService"));
    }
}
