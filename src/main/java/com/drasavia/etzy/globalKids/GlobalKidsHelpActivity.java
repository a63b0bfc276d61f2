/*
 * Help screen listing three questions whose answers expand and collapse when their rows are
 * tapped, with the arrow icon switched to match. Answer visibility is the only state: each tap
 * checks whether the answer is VISIBLE and flips it. Tapping the first answer opens a remote
 * document through ACTION_VIEW, and the screen follows skin-change events while it exists.
 */
package com.drasavia.etzy.globalKids;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.utils.LanguageUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsHelpActivity extends GlobalBaseActivity {

    private RelativeLayout vQuestion1;
    private RelativeLayout vQuestion2;
    private RelativeLayout vQuestion3;

    private ImageView vQuestionArrow1;
    private ImageView vQuestionArrow2;
    private ImageView vQuestionArrow3;

    private TextView vAnswer1;
    private TextView vAnswer2;
    private TextView vAnswer3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_help);
        // Views are found first because setViewListener and initData both use them.
        findViews();
        setViewListener();
        initData();
        // Paired with unregister in onDestroy, so skin events stop once the screen is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);
        vQuestion1 = findViewById(R.id.rl_question1);
        vQuestion2 = findViewById(R.id.rl_question2);
        vQuestion3 = findViewById(R.id.rl_question3);

        vQuestionArrow1 = findViewById(R.id.iv_question_arrow1);
        vQuestionArrow2 = findViewById(R.id.iv_question_arrow2);
        vQuestionArrow3 = findViewById(R.id.iv_question_arrow3);

        vAnswer1 = findViewById(R.id.tv_answer1);
        vAnswer2 = findViewById(R.id.tv_answer2);
        vAnswer3 = findViewById(R.id.tv_answer3);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A visible answer is set to GONE, which also frees its space in the layout, and the arrow
        // points down; otherwise the answer is shown and the arrow points up.
        vQuestion1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vAnswer1.getVisibility() == View.VISIBLE) {
                    vQuestionArrow1.setImageResource(R.mipmap.help_down);
                    vAnswer1.setVisibility(View.GONE);
                } else {
                    vQuestionArrow1.setImageResource(R.mipmap.help_up);
                    vAnswer1.setVisibility(View.VISIBLE);
                }
            }
        });
        // Only the first answer is clickable; it hands the document link to whichever installed
        // app handles ACTION_VIEW for that uri.
        vAnswer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                //要跳转的网页
                Uri uri = Uri.parse("http://www.seatmaker.example/uploadfile/file/20190829/201908291058370.pdf");
                intent.setData(uri);
                startActivity(intent);
            }
        });
        // Same toggle as the first question, using the second answer and arrow.
        vQuestion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vAnswer2.getVisibility() == View.VISIBLE) {
                    vQuestionArrow2.setImageResource(R.mipmap.help_down);
                    vAnswer2.setVisibility(View.GONE);
                } else {
                    vQuestionArrow2.setImageResource(R.mipmap.help_up);
                    vAnswer2.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same toggle for the third question, whose answer has no link.
        vQuestion3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vAnswer3.getVisibility() == View.VISIBLE) {
                    vQuestionArrow3.setImageResource(R.mipmap.help_down);
                    vAnswer3.setVisibility(View.GONE);
                } else {
                    vQuestionArrow3.setImageResource(R.mipmap.help_up);
                    vAnswer3.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Sets the title and applies the current skin; this relies on findViews having already
        // filled vActionTitle.
        vActionTitle.setText(getResources().getText(R.string.menu_help));
        showSkin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 换肤事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        // Runs on the main thread, as the annotation requires, so showSkin can touch views.
        showSkin();
    }
}
