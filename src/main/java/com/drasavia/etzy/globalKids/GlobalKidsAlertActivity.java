/*
 * Alert screen that inflates a layout holding a title and confirm and cancel buttons. findViews
 * looks up those three views and setViewListener attaches click listeners to both buttons, so
 * findViews must run first or the button fields are still null.
 */
package com.drasavia.etzy.globalKids;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.etzy.R;

public class GlobalKidsAlertActivity extends GlobalBaseActivity {

    private TextView vTitle;
    private TextView vConfirm;
    private TextView vCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only inflates the layout; none of the view lookups happen here.
        setContentView(R.layout.globalkids_dialog_alert);
    }

    @Override
    protected void findViews() {
        vTitle = findViewById(R.id.alert_title);
        vConfirm = findViewById(R.id.alert_button_confirm);
        vCancel = findViewById(R.id.alert_button_cancel);
    }

    @Override
    protected void setViewListener() {
        vConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    protected void initData() {

    }
}
