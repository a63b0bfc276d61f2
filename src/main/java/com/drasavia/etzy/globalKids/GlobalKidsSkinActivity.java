package com.drasavia.etzy.globalKids;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Picks one of three action bar colours, saves the choice under "skin" and tells the other open
 * screens.
 */
public class GlobalKidsSkinActivity extends GlobalBaseActivity {
    private ImageView vSkin1;
    private ImageView vSkin2;
    private ImageView vSkin3;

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
        vBack = (ImageView) findViewById(R.id.action_back);
        vActionTitle = (TextView) findViewById(R.id.action_title);
        vActionRootView = (RelativeLayout) findViewById(R.id.action_root);

        vSkin1 = (ImageView) findViewById(R.id.gb_skin1);
        vSkin2 = (ImageView) findViewById(R.id.gb_skin2);
        vSkin3 = (ImageView) findViewById(R.id.gb_skin3);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vSkin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colours this screen's bar directly because this activity does not subscribe to
                // ChangeSkinEvent.
                vActionRootView.setBackgroundColor(
                        getResources().getColor(R.color.global_kids_action_bar_pink));

                // Saved before posting so screens that call showSkin on the event read the new
                // value.
                SharedPrefUtil.instance(GlobalKidsSkinActivity.this)
                        .putString("skin", "pink");

                // The event carries the same key that is stored: "pink", "blue" or "green".
                EventBus.getDefault().post(new ChangeSkinEvent("pink"));
            }
        });

        vSkin2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_blue));

                SharedPrefUtil.instance(GlobalKidsSkinActivity.this).putString("skin", "blue");

                EventBus.getDefault().post(new ChangeSkinEvent("blue"));
            }
        });

        vSkin3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vActionRootView.setBackgroundColor(getResources().getColor(R.color.global_kids_action_bar_green));

                SharedPrefUtil.instance(GlobalKidsSkinActivity.this).putString("skin", "green");

                EventBus.getDefault().post(new ChangeSkinEvent("green"));
            }
        });

    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_skin));

        // Shows the saved skin when the screen opens; later taps recolour the bar directly.
        showSkin();
    }
}
