/*
 * Shows the splash layout, then after two seconds opens the main screen and closes itself.
 * onCreate posts a delayed message to the handler held in a field, and the handler's message code
 * picks which screen to start. onDestroy clears pending messages so the jump cannot fire after
 * leaving. The handler reaches the activity only through a weak reference.
 */
package com.drasavia.etzy.bchoich;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drasavia.etzy.BaseActivity;
import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.globalKids.GlobalKidsChairPackageActivity;
import com.drasavia.etzy.globalKids.GlobalKidsMainActivity;
import com.drasavia.etzy.utils.SharedPrefUtil;

import java.lang.ref.WeakReference;

/**
 * 说明：贝乔宝宝的启动广告页
 */
public class BchoichAdActivity extends BaseActivity {

    private final StartJumpHandler mHandler = new StartJumpHandler(this);
    private static final int GO_BCHOICH_HOME = 1001;
    private static final int GO_BCHOICH_CHAIRPACKAGE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bchoich_activity_ad);
        String babyInfoInSp = SharedPrefUtil.instance(this).getString(IConstant.SP_BABY_INFO, "");
        TextUtils.isEmpty(babyInfoInSp);
        //无论是否有宝宝信息，都延时跳转到主页
        mHandler.sendEmptyMessageDelayed(GO_BCHOICH_HOME, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the jump drops it, so the main screen does not open after the user left.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * It is static and holds only a weak reference, so a queued message does not keep the activity
     * alive during the delay.
     */
    private static class StartJumpHandler extends Handler {
        private final WeakReference<BaseActivity> mActivity;

        public StartJumpHandler(BaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            // The activity has already been collected, so the jump is dropped.
            if (activity == null) {
                return;
            }
            if (msg.what == GO_BCHOICH_HOME) {
                activity.startActivity(new Intent(activity, GlobalKidsMainActivity.class));
                activity.finish();
            } else if (msg.what == GO_BCHOICH_CHAIRPACKAGE) {
                Intent intent = new Intent(activity, GlobalKidsChairPackageActivity.class);
                intent.putExtra("TO_HOME", true);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

}
