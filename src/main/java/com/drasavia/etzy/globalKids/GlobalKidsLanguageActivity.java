/*
 * Lets the user pick the app language from a fixed list and keep the choice. initData builds the
 * adapter rows from the code saved in SharedPrefUtil under IConstant.SP_LANGUAGE and marks the
 * matching row as selected. A row tap only updates mSelectLanguageCode. The Save button alone
 * writes it back, reopens GlobalKidsMainActivity and posts ChangeLanguageEvent. While alive, the
 * screen listens for ChangeSkinEvent and repaints through showSkin.
 */
package com.drasavia.etzy.globalKids;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.eventbus.ChangeLanguageEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.globalKids.adapter.LanguageListAdapter;
import com.drasavia.etzy.models.LanguageInfo;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsLanguageActivity extends GlobalBaseActivity {
    private RecyclerView mRecyclerView;
    private LanguageListAdapter mAdapter;
    private Button vSave;

    private SharedPreferences sp;
    /**
     * Starts as the saved code (set in initData), so saving without tapping a row keeps the saved
     * language.
     */
    private String mSelectLanguageCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initLanguage runs before setContentView, so whatever locale it applies is already in
        // effect when the layout and its strings are inflated.
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_language);
        // findViews has to run first, because setViewListener and initData dereference the view
        // fields it assigns.
        findViews();
        setViewListener();
        initData();

        // Registered here and unregistered in onDestroy, so the ChangeSkinEvent subscriber is only
        // reached while this activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        mRecyclerView = findViewById(R.id.recycler_view);
        vSave = findViewById(R.id.btn_save);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the event is posted, so a subscriber that reads
                // SP_LANGUAGE on receipt sees the new code. Choosing the follow-system row saves
                // an empty code.
                SharedPrefUtil.instance(GlobalKidsLanguageActivity.this).putString(IConstant.SP_LANGUAGE,
                                                                                   mSelectLanguageCode);

                Intent intent = new Intent();
                intent.setClass(GlobalKidsLanguageActivity.this, GlobalKidsMainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing main screen in
                // the task, so the settings screens are dropped when returning.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                EventBus.getDefault().post(new ChangeLanguageEvent());
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_language));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new LanguageListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new LanguageListAdapter.OnItemClickListener() {
            @Override
            public void onClick(LanguageInfo item) {
                // The adapter marks the tapped row; nothing is persisted until Save is pressed.
                mAdapter.selectLanguage(item);

                mSelectLanguageCode = item.getCode();
            }
        });

        // The empty default means that, with nothing saved yet, the follow-system row (whose code
        // is "") comes up selected.
        String selectLanguageCode = SharedPrefUtil.instance(this)
                .getString(IConstant.SP_LANGUAGE, "");
        mSelectLanguageCode = selectLanguageCode;
        String systemLanguageCode = getResources().getConfiguration().locale.getLanguage();
        // The follow-system label is English for an English system language, matched
        // case-insensitively, and Chinese otherwise. The other three labels are fixed in their own
        // language.
        if (systemLanguageCode.equalsIgnoreCase("US")
                || systemLanguageCode.equalsIgnoreCase("EN")) {
            mAdapter.addLanguage(new LanguageInfo("Follow system", "",
                                                  TextUtils.equals(
                                                          selectLanguageCode, "")));
        }
        else {
            mAdapter.addLanguage(new LanguageInfo("跟随系统", "",
                                                  TextUtils.equals(selectLanguageCode, "")));
        }
        // A row is selected only when its code equals the saved one. For example, a saved "TW"
        // marks only the TW row, and a saved code matching no row leaves every row unmarked.
        mAdapter.addLanguage(new LanguageInfo("简体中文", "CN",
                TextUtils.equals(selectLanguageCode, "CN")));
        mAdapter.addLanguage(new LanguageInfo("繁體中文", "TW",
                TextUtils.equals(selectLanguageCode, "TW")));
        mAdapter.addLanguage(new LanguageInfo("English", "EN",
                TextUtils.equals(selectLanguageCode, "EN")));

        showSkin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-applies the skin when another screen changes it; MAIN thread mode lets showSkin touch
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }
}
