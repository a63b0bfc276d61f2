/*
 * Collects a baby's age, height, weight and gender, highlights one of two chair packages by
 * weight, and on confirm stores the four values as one string in shared preferences. onCreate does
 * all view lookup and listener wiring itself, so findViews, setViewListener and initData stay
 * empty. calculatePackageType is the one place that reads the inputs into the m-fields and picks a
 * package; it runs after each weight edit and again on confirm. The TO_HOME extra decides whether
 * leaving by confirm or back first opens GlobalKidsMainActivity.
 */
package com.drasavia.etzy.globalKids;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.etzy.R;
import com.drasavia.etzy.constant.IConstant;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.ParseUtil;
import com.drasavia.etzy.utils.SharedPrefUtil;
import com.drasavia.etzy.utils.SystemUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsChairPackageActivity extends GlobalBaseActivity {

    private EditText vBabyAge;
    private EditText vBabyHeight;
    private EditText vBabyWeight;
    private RadioGroup vBabyGender;
    private RadioButton vBabyGenderBoy;
    private RadioButton vBabyGenderGirl;

    private ImageView vPackageTypeImage1;
    private ImageView vPackageTypeSelect1;
    private TextView vPackageTypeDirection1;
    private TextView vPackageTypePoint1;

    private ImageView vPackageTypeImage2;
    private ImageView vPackageTypeSelect2;
    private TextView vPackageTypeDirection2;
    private TextView vPackageTypePoint2;

    private Button vPackageConfirm;

    /**
     * These hold the last values read by calculatePackageType; 0 stands for an empty or unparsed
     * field, since 0 is the fallback passed to ParseUtil.parseInt.
     */
    private int mAge = 0;
    private int mHeight = 0;
    private int mWeight = 0;
    /**
     * Text of the checked gender radio button, or empty when none is checked; because it is
     * display text, it follows the layout's labels.
     */
    private String mGender = "";

    /**
     * Read from the TO_HOME extra; when true, both confirm and back start GlobalKidsMainActivity
     * before finishing.
     */
    private boolean mToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_chair_package);

        // Asks for storage write access with request code 148, which onRequestPermissionsResult
        // matches to handle a refusal.
        if (!SystemUtil.checkNeedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            SystemUtil.requestPermission(this, 148, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        mToHome = getIntent().getBooleanExtra("TO_HOME", false);
        // Views are looked up here, not in findViews, and must be assigned before the listeners
        // below dereference them.
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        vBabyAge = findViewById(R.id.et_age);
        vBabyHeight = findViewById(R.id.et_height);
        vBabyWeight = findViewById(R.id.et_weight);
        vBabyGender = findViewById(R.id.baby_gender);
        vBabyGenderBoy = findViewById(R.id.gender_boy);
        vBabyGenderGirl = findViewById(R.id.gender_girl);
        vPackageTypeImage1 = findViewById(R.id.package_type_image1);
        vPackageTypeSelect1 = findViewById(R.id.package_type_select1);
        vPackageTypeDirection1 = findViewById(R.id.package_type_direction1);
        vPackageTypePoint1 = findViewById(R.id.package_type_point1);
        vPackageTypeImage2 = findViewById(R.id.package_type_image2);
        vPackageTypeSelect2 = findViewById(R.id.package_type_select2);
        vPackageTypeDirection2 = findViewById(R.id.package_type_direction2);
        vPackageTypePoint2 = findViewById(R.id.package_type_point2);
        vPackageConfirm = findViewById(R.id.package_type_confirm);

        // Only weight edits recalculate at once, because only weight picks the package; age,
        // height and gender are re-read on confirm.
        vBabyWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                calculatePackageType();
            }
        });

        vPackageConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-reads every field so that edits to age, height or gender, which trigger no
                // watcher, are included before validation.
                calculatePackageType();
                // All four values must be set: any number at or below 0, including empty or
                // unparsed input, or no gender choice shows the toast and keeps the screen open.
                if (mAge <= 0 || mHeight <= 0 || mWeight <= 0 || TextUtils.isEmpty(mGender)) {
                    Toast.makeText(GlobalKidsChairPackageActivity.this, "请输入宝宝信息", Toast.LENGTH_SHORT).show();
                } else {
                    // For age 3, height 95, weight 15 and a checked button labelled Boy this gives
                    // age:3,height:95,weight:15,gender:Boy, overwriting any earlier SP_BABY_INFO
                    // value.
                    String info = "age:" + mAge + ",height:" + mHeight + ",weight:" + mWeight + ",gender:" + mGender;
                    SharedPrefUtil.instance(GlobalKidsChairPackageActivity.this).putString(IConstant.SP_BABY_INFO, info);

                    if (mToHome) {
                        Intent intent = new Intent(GlobalKidsChairPackageActivity.this, GlobalKidsMainActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });

        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mToHome) {
                    Intent intent = new Intent(GlobalKidsChairPackageActivity.this, GlobalKidsMainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        vActionTitle.setText(getResources().getText(R.string.menu_baby_info));

        // Paired with unregister in onDestroy, so skin events stop reaching this screen once it is
        // gone.
        EventBus.getDefault().register(this);
        showSkin();
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void setViewListener() {

    }

    @Override
    protected void initData() {

    }

    /**
     * Weights from 1 to 17 select package 1 and 18 or more select package 2, so 17 gives 1 and 18
     * gives 2; a weight of 0 or below leaves the previous highlight as it was.
     */
    private void calculatePackageType() {
        mAge = ParseUtil.parseInt(vBabyAge.getText().toString(), 0);
        mHeight = ParseUtil.parseInt(vBabyHeight.getText().toString(), 0);
        mWeight = ParseUtil.parseInt(vBabyWeight.getText().toString(), 0);
        // With no button checked, getCheckedRadioButtonId returns -1, findViewById then returns
        // null and the gender becomes empty.
        RadioButton rb = findViewById(vBabyGender.getCheckedRadioButtonId());
        mGender = rb != null ? rb.getText().toString() : "";

        if (mWeight > 0 && mWeight < 18) {
            selectPackageType(1);
        } else if (mWeight >= 18) {
            selectPackageType(2);
        }
    }

    /**
     * Type 1 shows the first package in red with its selection mark and greys the second; type 2
     * does the reverse; any other value changes nothing.
     */
    private void selectPackageType(int type) {
        switch (type) {
            case 1:
                vPackageTypeImage1.setImageResource(R.mipmap.gb_icon_package_red_1);
                vPackageTypeSelect1.setVisibility(View.VISIBLE);
                vPackageTypeDirection1.setTextColor(getResources().getColor(R.color.red));
                vPackageTypePoint1.setTextColor(getResources().getColor(R.color.red));
                vPackageTypeImage2.setImageResource(R.mipmap.gb_icon_package_gray_2);
                vPackageTypeSelect2.setVisibility(View.INVISIBLE);
                vPackageTypeDirection2.setTextColor(getResources().getColor(R.color.black));
                vPackageTypePoint2.setTextColor(getResources().getColor(R.color.black));
                break;
            case 2:
                vPackageTypeImage1.setImageResource(R.mipmap.gb_icon_package_gray_1);
                vPackageTypeSelect1.setVisibility(View.INVISIBLE);
                vPackageTypeDirection1.setTextColor(getResources().getColor(R.color.black));
                vPackageTypePoint1.setTextColor(getResources().getColor(R.color.black));
                vPackageTypeImage2.setImageResource(R.mipmap.gb_icon_package_red_2);
                vPackageTypeSelect2.setVisibility(View.VISIBLE);
                vPackageTypeDirection2.setTextColor(getResources().getColor(R.color.red));
                vPackageTypePoint2.setTextColor(getResources().getColor(R.color.red));
                break;
            default:
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 换肤事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request made in onCreate is handled here; a refusal opens the
        // permission dialog with the storage message.
        if (requestCode == 148) {
            if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                SystemUtil.showSetPermissionDialog(this, getResources().getString(R.string.open_storage_permission), false, true);
            }
        }
    }
}
