/*
 * Splash screen that waits two seconds, then opens either the main screen or the chair-package
 * screen and closes itself. The choice depends on whether baby info has been saved. The delay runs
 * through a static Handler that holds the activity only weakly, and onDestroy removes any pending
 * message.
 */
package com.drasavia.etzy.globalKids;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drasavia.etzy.BaseActivity;
import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.utils.SharedPrefUtil;

import java.lang.ref.WeakReference;

/**
 * 全球儿童中间广告页，作用是判断区分跳转主页还是配件一页
 */
public class GlobalKidsAdActivity extends BaseActivity {

    /**
     * Holds the activity weakly, so a pending delayed message does not keep a finished screen in
     * memory.
     */
    private final StartJumpHandler mHandler = new StartJumpHandler(this);
    /**
     * Message codes for the two jump targets; handleMessage ignores any other code.
     */
    private static final int GO_GLOBALKIDS_HOME = 1001;
    private static final int GO_GLOBALKIDS_CHAIRPACKAGE = 1002;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.globalkids_activity_ad);

        // With no saved baby info the user goes to the chair-package screen first; any saved value
        // goes straight to the main screen.
        if(TextUtils.isEmpty(SharedPrefUtil.instance(this).getString( IConstant.SP_BABY_INFO,""))){
            //去配件界面
            mHandler.sendEmptyMessageDelayed(GO_GLOBALKIDS_CHAIRPACKAGE, 2000);
        }else{
            mHandler.sendEmptyMessageDelayed(GO_GLOBALKIDS_HOME, 2000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the jump drops it, so the next screen does not open after the user left.
        mHandler.removeCallbacksAndMessages(null);
    }


    private static class StartJumpHandler extends Handler {

        private final WeakReference<BaseActivity> mActivity;

        public StartJumpHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message does nothing.
            final BaseActivity activity = mActivity.get();

            if (activity != null) {
                if(msg.what == GO_GLOBALKIDS_HOME){
                    Intent intent = new Intent(activity, GlobalKidsMainActivity.class);
                    activity.startActivity(intent);
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    activity.finish();
                }else if(msg.what == GO_GLOBALKIDS_CHAIRPACKAGE){
                    Intent intent = new Intent(activity, GlobalKidsChairPackageActivity.class);
                    // Only this branch adds the TO_HOME extra, set to true.
                    intent.putExtra("TO_HOME", true);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }
    }
}
