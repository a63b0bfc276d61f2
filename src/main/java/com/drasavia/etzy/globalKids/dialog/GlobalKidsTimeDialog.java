/*
 * Asks the user to pick one of three options, "15", "45" or "90", then confirm or cancel. Tapping
 * an option stores its string in mSelectTime and repaints all three option backgrounds so only the
 * chosen one is yellow. Confirm refuses to close until something is chosen, then hands the string
 * to the confirm listener. The title is read only in onCreate, so setTitle must come before the
 * first show.
 */
package com.drasavia.etzy.globalKids.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.etzy.R;

public class GlobalKidsTimeDialog extends Dialog {

    private String mTitle;
    /**
     * Null until an option is tapped. It is not reset on dismiss, so reopening the same instance
     * keeps the earlier choice and its highlight.
     */
    private String mSelectTime;

    private TextView vTitle;
    private TextView vTime15;
    private TextView vTime45;
    private TextView vTime90;
    private TextView vConfirm;
    private TextView vCancel;

    private OnAlertTimeDialogClickListener mConfirmListener;
    private OnAlertTimeDialogClickListener mCancelListener;

    public GlobalKidsTimeDialog(Context context) {
        super(context);
    }

    public GlobalKidsTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected GlobalKidsTimeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.globalkids_dialog_time);
        // Outside touches don't dismiss it, so only the buttons or the back key close it.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        setViewListener();
    }

    private void initView() {
        vTitle = findViewById(R.id.alert_title);
        vTime15 = findViewById(R.id.action_time_15min);
        vTime45 = findViewById(R.id.action_time_45min);
        vTime90 = findViewById(R.id.action_time_90min);
        vConfirm = findViewById(R.id.alert_button_confirm);
        vCancel = findViewById(R.id.alert_button_cancel);
    }

    private void initData() {
        if (!TextUtils.isEmpty(mTitle)) {
            vTitle.setText(mTitle);
        }
    }

    private void setViewListener() {
        vTime15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three backgrounds are set on each tap, so that switching, for example from
                // 15 to 45, turns the 15 option back to white.
                mSelectTime = "15";
                vTime15.setBackgroundResource(R.drawable.shape_button_round_bg_yellow_for_time);
                vTime45.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
                vTime90.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
            }
        });

        vTime45.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectTime = "45";
                vTime15.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
                vTime45.setBackgroundResource(R.drawable.shape_button_round_bg_yellow_for_time);
                vTime90.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
            }
        });

        vTime90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectTime = "90";
                vTime15.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
                vTime45.setBackgroundResource(R.drawable.shape_button_round_bg_white_for_time);
                vTime90.setBackgroundResource(R.drawable.shape_button_round_bg_yellow_for_time);
            }
        });

        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no option chosen, a toast is shown, the dialog stays open and the listener
                // is not called. Example: tap 90 then confirm, and the listener receives "90"
                // before dismiss.
                if (TextUtils.isEmpty(mSelectTime)) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.action_time_is_null),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mConfirmListener != null) {
                    mConfirmListener.onClick(mSelectTime);
                }
                dismiss();
            }
        });

        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receives the current choice, which is null if no option was tapped.
                if (mCancelListener != null) {
                    mCancelListener.onClick(mSelectTime);
                }
                dismiss();
            }
        });
    }

    /**
     * Stores the text only; it shows only if it is set before onCreate runs at first show.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnConfirmClickListener(OnAlertTimeDialogClickListener listener) {
        mConfirmListener = listener;
    }

    public void setOnCancelClickListener(OnAlertTimeDialogClickListener listener) {
        mCancelListener = listener;
    }
}
