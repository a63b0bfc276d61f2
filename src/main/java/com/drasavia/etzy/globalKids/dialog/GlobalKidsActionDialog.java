/*
 * A two-button confirm dialog. setTitle stores the title text before the dialog is shown, and
 * onCreate applies it when it builds the view. Each button runs its optional listener and then
 * dismisses. Inside onCreate, the layout must be inflated before initView looks up views, and
 * initView must run before initData and setViewListener use them.
 */
package com.drasavia.etzy.globalKids.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.drasavia.etzy.R;

public class GlobalKidsActionDialog extends Dialog {

    private String mTitle;

    private TextView vTitle;
    private TextView vConfirm;
    private TextView vCancel;

    private OnAlertDialogClickListener mConfirmListener;
    private OnAlertDialogClickListener mCancelListener;

    public GlobalKidsActionDialog(Context context) {
        super(context);
    }

    public GlobalKidsActionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected GlobalKidsActionDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.globalkids_dialog_alert);
        // Outside touches don't close it, but by Dialog's default the back key can still cancel
        // it, and that path does not call mCancelListener.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        setViewListener();
    }

    private void initView() {
        vTitle = findViewById(R.id.alert_title);
        vConfirm = findViewById(R.id.alert_button_confirm);
        vCancel = findViewById(R.id.alert_button_cancel);
    }

    private void initData() {
        // A null or empty title leaves whatever text the layout provides.
        if (!TextUtils.isEmpty(mTitle)) {
            vTitle.setText(mTitle);
        }
    }

    private void setViewListener() {
        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirmListener != null) {
                    mConfirmListener.onClick();
                }
                dismiss();
            }
        });

        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick();
                }
                dismiss();
            }
        });
    }

    /**
     * Overloads Dialog.setTitle for String arguments and only stores the text. Because onCreate
     * runs once, at first show, a call made after that does not change the visible title.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnConfirmClickListener(OnAlertDialogClickListener listener) {
        mConfirmListener = listener;
    }

    public void setOnCancelClickListener(OnAlertDialogClickListener listener) {
        mCancelListener = listener;
    }
}
