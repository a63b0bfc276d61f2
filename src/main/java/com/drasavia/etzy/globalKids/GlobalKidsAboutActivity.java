/*
 * Shows the about screen with a title and the app version, coloured by the saved skin. It
 * recolours whenever a ChangeSkinEvent arrives while the screen is registered.
 */
package com.drasavia.etzy.globalKids;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SystemUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsAboutActivity extends GlobalBaseActivity {
    private TextView vVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_about);
        findViews();
        setViewListener();
        initData();
        // Registered after initData, so the first colouring comes from initData and later skin
        // changes arrive by event. onDestroy unregisters so a finished screen gets no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        vVersion = findViewById(R.id.gb_version);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_about));
        // Builds the label text, a full-width colon "：", and the version name returned by
        // SystemUtil.
        vVersion.setText(getResources().getString(R.string.version)+"："+ SystemUtil.getVersionName(this));
        showSkin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because showSkin changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }
}
