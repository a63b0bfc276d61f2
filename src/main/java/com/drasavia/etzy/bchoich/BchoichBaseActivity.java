/*
 * Abstract base for these screens. Subclasses supply the view lookup, data setup and listener
 * hooks, and showSkin tints the top bar from the skin name stored in shared preferences.
 */
package com.drasavia.etzy.bchoich;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.utils.SharedPrefUtil;

public abstract class BchoichBaseActivity extends Activity {

    protected ImageView vBack;
    protected TextView vActionTitle;
    /*top bar*/
    protected RelativeLayout vActionRootView;


    protected abstract void findViews();

    protected abstract void initData();

    protected abstract void setViewListener();

    /*更换肤色*/
    protected void showSkin() {
        // vActionRootView must be assigned before this runs. A stored skin that matches none of
        // the three cases, including the empty default, leaves the bar's colour unchanged.
        switch (SharedPrefUtil.instance(this).getString(IConstant.SP_SKIN, "")) {
            case IConstant.SKIN_GREEN:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_green));
                break;
            case IConstant.SKIN_PINK:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_pink));
                break;
            case IConstant.SKIN_BLUE:
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_blue));
                break;
        }
    }


}
