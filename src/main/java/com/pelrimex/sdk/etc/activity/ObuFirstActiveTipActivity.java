/*
 * Shows a tip screen in the OBU first-activation flow with three actions: submit, back and a help
 * image. onCreate inflates its own layout, switches the status bar to light mode and then wires
 * the click listeners. Submit opens ObuFirstActiveActivity with the phone and plateNo extras this
 * screen was started with. The help image opens ObuFirstActiveHelpActivity, and back finishes this
 * activity.
 */
package com.pelrimex.sdk.etc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.gyf.barlibrary.ImmersionBar;
import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.base.BaseActivity;
import com.pelrimex.sdk.etc.utils.StatusBarUtil;

import io.reactivex.annotations.NonNull;

public class ObuFirstActiveTipActivity extends BaseActivity {

    /**
     * 沉浸式状态栏
     */
    protected ImmersionBar mImmersionBar;

    Button submit_btn;
    ImageButton imagebtn_back;
    ImageView help_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initView, since each findViewById there would otherwise
        // return null and the setOnClickListener calls would throw.
        setContentView(R.layout.module_etc_activity_obu_active_tip);
        StatusBarUtil.setStatusBarLightMode(getWindow(), this);
        initView();
    }

    private void initView() {
        submit_btn = findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitBtnClick();
            }
        });

        imagebtn_back = findViewById(R.id.imagebtn_back);
        imagebtn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        help_image = findViewById(R.id.help_image);
        help_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help screen on top of this one, and this activity stays in the back
                // stack because it is not finished here.
                Intent intent = new Intent();
                intent.setClass(ObuFirstActiveTipActivity.this, ObuFirstActiveHelpActivity.class);
                startActivity(intent);
            }
        });

    }

    private void onBackClick() {
        finish();
    }

    private void  onSubmitBtnClick() {
        Intent intent = new Intent();
        intent.setClass(ObuFirstActiveTipActivity.this, ObuFirstActiveActivity.class);
        // Both values are read from the launching intent's extras bundle, so this screen must be
        // started with one; a key that is absent from it is passed on as null.
        intent.putExtra("phone", getIntent().getExtras().getString("phone"));
        intent.putExtra("plateNo", getIntent().getExtras().getString("plateNo"));
        startActivity(intent);
    }

    /**
     * 初始化沉浸式
     */
    private void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    @NonNull
    @Override
    public MvpPresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useOwnContentView() {
        return true;
    }
}
