/*
 * Lists the remembered seats from DeviceHistoryManager and lets the user switch to one. Tapping a
 * seat marks it in the adapter and posts a BleConnectDeviceEvent carrying its name and BLE address
 * for whichever subscriber handles the connection. It then opens GlobalKidsMainActivity and closes
 * this screen. While registered, it follows skin changes through ChangeSkinEvent.
 */
package com.drasavia.etzy.globalKids;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drasavia.etzy.R;
import com.drasavia.etzy.eventbus.BleConnectDeviceEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.globalKids.adapter.SeatListAdapter;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.LanguageUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsManageSeatActivity extends GlobalBaseActivity {
    private RecyclerView mRecyclerView;
    private SeatListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As on the other settings screens, this runs before setContentView so its effect is in
        // place when the layout inflates.
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_manage_seat);
        findViews();
        setViewListener();
        initData();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        mRecyclerView = findViewById(R.id.recycler_view);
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
        vActionTitle.setText(getResources().getText(R.string.menu_manage_seat));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new SeatListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        // The listener is attached before the list is filled; how selection is drawn is left to
        // the adapter.
        mAdapter.setOnItemClickListener(new SeatListAdapter.OnItemClickListener() {
            @Override
            public void onClick(SeatInfo item) {
                mAdapter.selectSeat(item);

                // Posted before this screen finishes, so the event goes to subscribers registered
                // at that moment; this class has no subscriber for it.
                EventBus.getDefault().post(new BleConnectDeviceEvent(item.getName(),
                                                                     item.getBleAddress()));

                Intent intent = new Intent(GlobalKidsManageSeatActivity.this, GlobalKidsMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The list is loaded once, at creation, so later changes to the history show only after
        // the screen is reopened.
        mAdapter.addSeatList(DeviceHistoryManager.getDeviceList(this));

        showSkin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate; without it EventBus would keep a reference to
        // the destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }
}
