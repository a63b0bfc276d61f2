/*
 * Lets the user pick one of three action-bar colours. Each tap paints this screen's bar at once,
 * saves the matching IConstant skin value under SP_SKIN and posts ChangeSkinEvent, so the
 * registered screens repaint through showSkin. This activity has no subscriber and never registers
 * with EventBus, which is why it colours its own bar directly instead of waiting for the event.
 */
package com.drasavia.etzy.globalKids;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;

import org.greenrobot.eventbus.EventBus;

public class GlobalKidsSkinActivity extends GlobalBaseActivity {
    private ImageView vSkinPink;
    private ImageView vSkinBlue;
    private ImageView vSkinGreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_skin);
        findViews();
        setViewListener();
        initData();
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);

        vSkinPink = findViewById(R.id.gb_skin1);
        vSkinBlue = findViewById(R.id.gb_skin2);
        vSkinGreen = findViewById(R.id.gb_skin3);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vSkinPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The steps run in order: colour first for immediate feedback, then persist, then
                // notify. Writing before posting means a subscriber that reads SP_SKIN in showSkin
                // sees the new choice.
                vActionRootView.setBackgroundColor(
                        getResources().getColor(R.color.global_kids_action_bar_pink));

                SharedPrefUtil.instance(GlobalKidsSkinActivity.this)
                        .putString(IConstant.SP_SKIN, IConstant.SKIN_PINK);

                EventBus.getDefault().post(new ChangeSkinEvent(IConstant.SKIN_PINK));
            }
        });

        vSkinBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three steps as the pink option, using the blue colour and SKIN_BLUE.
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_blue));

                SharedPrefUtil.instance(GlobalKidsSkinActivity.this).putString(IConstant.SP_SKIN, IConstant.SKIN_BLUE);

                EventBus.getDefault().post(new ChangeSkinEvent(IConstant.SKIN_BLUE));
            }
        });

        vSkinGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps again, using green and SKIN_GREEN.
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_green));

                SharedPrefUtil.instance(GlobalKidsSkinActivity.this).putString(IConstant.SP_SKIN, IConstant.SKIN_GREEN);

                EventBus.getDefault().post(new ChangeSkinEvent(IConstant.SKIN_GREEN));
            }
        });

    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_skin));

        // Paints the bar from the saved skin when the screen opens; later changes on this screen
        // are applied by the click handlers.
        showSkin();
    }
}
