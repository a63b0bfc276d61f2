/*
 * Base for the screens in this package: declares the action-bar views and the three setup steps
 * that each screen fills in. It also colours the action bar from the skin saved under SP_SKIN.
 */
package com.drasavia.etzy.globalKids;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.utils.SharedPrefUtil;

/**
 * base界面，复用皮肤
 */
public abstract class GlobalBaseActivity extends Activity {

    protected RelativeLayout vActionRootView;
    protected ImageView vBack;
    protected TextView vActionTitle;

    /**
     * Must assign vActionRootView before showSkin runs. The subclasses shown call findViews, then
     * setViewListener, then initData.
     */
    protected abstract void findViews();

    protected abstract void setViewListener();

    protected abstract void initData();

    /**
     * 顶部的皮肤切换
     */
    protected void showSkin() {
        // An empty or unrecognised skin value matches no case and leaves the layout's own
        // background in place.
        switch (SharedPrefUtil.instance(this).getString(IConstant.SP_SKIN, "")) {
            case IConstant.SKIN_PINK:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_pink));
                break;
            case IConstant.SKIN_BLUE:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_blue));
                break;
            case IConstant.SKIN_GREEN:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_green));
                break;
        }
    }
}
