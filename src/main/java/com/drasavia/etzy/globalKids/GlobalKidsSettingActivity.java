/*
 * A settings hub for the connected seat: it shows the seat's avatar and name, lets the name be
 * edited inline and opens the other settings screens. Tapping the name swaps its TextView for an
 * EditText. dispatchTouchEvent commits the edit when a touch lands outside the focused EditText:
 * it hides the keyboard, swaps the views back, saves the new name into the connected SeatInfo
 * through DeviceHistoryManager and posts ChangeNameEvent. While registered, the avatar and skin
 * refresh on ChangeAvatarEvent and ChangeSkinEvent.
 */
package com.drasavia.etzy.globalKids;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.etzy.R;
import com.drasavia.etzy.eventbus.ChangeAvatarEvent;
import com.drasavia.etzy.eventbus.ChangeNameEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.widget.CircleImageView;
import com.drasavia.etzy.zxing.ScanActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsSettingActivity extends GlobalBaseActivity {
    private LinearLayout vRootView;

    private CircleImageView vUserPhoto;
    private TextView vUserName;
    private EditText vUserNameEdit;

    private LinearLayout vChangePhoto;
    private LinearLayout vManageSeat;
    private LinearLayout vBabyInfo;
    private LinearLayout vSkin;
    private LinearLayout vLanguage;
    private LinearLayout vHelp;
    private LinearLayout vAbout;
    private LinearLayout vAddSeat;
    private LinearLayout vScan;

    private String mUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_setting);
        findViews();
        setViewListener();
        initData();

        // Registered after initData has filled the views, and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void findViews() {
        // vRootView takes focus away from the EditText once a name edit is committed.
        vRootView = findViewById(R.id.root_view);
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        vUserPhoto = findViewById(R.id.civ_user_photo);
        vUserName = findViewById(R.id.tv_user_name);
        vUserNameEdit = findViewById(R.id.et_user_name);
        vAddSeat = findViewById(R.id.ll_add_chair);
        vChangePhoto = findViewById(R.id.ll_change_photo);
        vManageSeat = findViewById(R.id.ll_manage_seat);
        vBabyInfo = findViewById(R.id.ll_baby_info);
        vSkin = findViewById(R.id.ll_skin);
        vLanguage = findViewById(R.id.ll_language);
        vHelp = findViewById(R.id.ll_help);
        vAbout = findViewById(R.id.ll_about);
        vScan = findViewById(R.id.ll_scan);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the views are swapped here; the new name is committed later in
                // dispatchTouchEvent, not by this listener or the text watcher.
                vUserName.setVisibility(View.GONE);
                vUserNameEdit.setVisibility(View.VISIBLE);
            }
        });

        vUserNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vAddSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsAddSeatActivity.class);
                startActivity(intent);
            }
        });

        vChangePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo screen needs a connected seat; TextUtils.isEmpty treats null and ""
                // alike, and either one shows a toast instead.
                String deviceAddress = DeviceHistoryManager.getConnectedDeviceAddress();
                if (!TextUtils.isEmpty(deviceAddress)) {
                    Intent intent = new Intent();
                    intent.setClass(GlobalKidsSettingActivity.this,
                                    GlobalKidsChangePhotoActivity.class);
                    startActivity(intent);

                }
                else {
                    Toast.makeText(GlobalKidsSettingActivity.this,
                                   getResources().getString(R.string.no_device_connect),
                                   Toast.LENGTH_SHORT).show();
                }
            }
        });

        vManageSeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsManageSeatActivity.class);
                startActivity(intent);
            }
        });

        vBabyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this,
                                GlobalKidsChairPackageActivity.class);
                startActivity(intent);
            }
        });

        vSkin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsSkinActivity.class);
                startActivity(intent);
            }
        });

        vLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsLanguageActivity.class);
                startActivity(intent);
            }
        });

        vHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsHelpActivity.class);
                startActivity(intent);
            }
        });

        vAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, GlobalKidsAboutActivity.class);
                startActivity(intent);
            }
        });

        vScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GlobalKidsSettingActivity.this, ScanActivity.class);
                // Tells ScanActivity which flow opened it. This screen then finishes, so it is no
                // longer in the back stack behind the scanner.
                intent.putExtra("FROM_PACKAGE", "GLOBAL");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN can commit a name edit, and it always continues into the normal
        // Activity dispatch so the touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (shouldHideInput(v, ev)) {

                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here, because shouldHideInput returns false for null.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Making the root focusable in touch mode and requesting focus pulls focus off
                    // the EditText, so the next touch does not find it focused and commit again.
                    vRootView.setClickable(true);
                    vRootView.setFocusable(true);
                    vRootView.setFocusableInTouchMode(true);
                    vRootView.requestFocusFromTouch();

                    vUserName.setVisibility(View.VISIBLE);
                    vUserNameEdit.setVisibility(View.GONE);

                    // For example, typing "Seat A" and tapping outside the field shows "Seat A" in
                    // the TextView. With no connected seat (seatInfo null) the label changes, but
                    // nothing is saved and no ChangeNameEvent is sent.
                    vUserName.setText(vUserNameEdit.getText().toString());
                    SeatInfo seatInfo = DeviceHistoryManager.getConnectedSeatInfo(this);
                    if (seatInfo != null) {
                        seatInfo.setName(vUserNameEdit.getText().toString());
                        // The rename is stored by replacing the seat's record in the device
                        // history, then announced so other screens can reload the name.
                        DeviceHistoryManager.replaceDevice(this, seatInfo);

                        EventBus.getDefault().post(new ChangeNameEvent());
                    }

                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window's view hierarchy and fall back to onTouchEvent
        // when no view consumes them, which matches Activity's default handling of non-down
        // events.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its on-screen rectangle;
     * null or any other view gives false. For example, an EditText at (100, 400) sized 300×80
     * spans x 100–400 and y 400–480, so a touch at (250, 450) gives false and one at (250, 500)
     * gives true. The comparisons are strict, so a touch exactly on an edge counts as outside.
     */
    public boolean shouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // The view's position in window coordinates is compared below with the event's getX
            // and getY.
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int left = leftTop[0];
            int right = left + v.getWidth();
            return !((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom));
        }
        return false;
    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_setting));

        DeviceHistoryManager.showBleAvatar(this, vUserPhoto);

        showSkin();

        // The name falls back to the default chair name string when the connected device reports
        // none. Both views get it, so an edit starts from the text already shown.
        mUsername = DeviceHistoryManager.getConnectedDeviceName(this);
        if (TextUtils.isEmpty(mUsername)) {
            mUsername = getResources().getString(R.string.default_chair_name);
        }
        vUserName.setText(mUsername);
        vUserNameEdit.setText(mUsername);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeAvatarEvent avatarEvent) {
        DeviceHistoryManager.showBleAvatar(this, vUserPhoto);
    }
}
