/*
 * Shows the outcome of an OBU activation, read from the launching intent's extras. A "result" of 0
 * shows the success image and text. Any other value shows failure, with the "desc" string as the
 * error code. The complete button and the title bar's back control both call setReturn, which
 * returns the user to ObuH5Activity through ActivityCollector.
 */
package com.pelrimex.sdk.etc.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.common.utils.ActivityCollector;
import com.pelrimex.sdk.etc.ObuH5Activity;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.base.BaseActivity;
import com.pelrimex.sdk.etc.utils.LogUtil;

public class ObuActiveResultActivity extends BaseActivity {
    Button complete_btn;
    TextView active_result,active_error;
    ImageView active_flag;
    private boolean isSuccess = false;


    @Override
    @NonNull
    public MvpPresenter createPresenter() {
        return null;
    }


    /**
     * setStatusBarColor in initView needs API 21, so the annotation is also needed on onCreate,
     * which calls it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_etc_obu_active_result);
        setDefaultTitle("激活结果");
        initView();
        initData();

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView(){
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        complete_btn = findViewById(R.id.complete_btn);
        active_error = findViewById(R.id.active_error);
        active_flag = findViewById(R.id.active_flag);
        active_result = findViewById(R.id.active_result);

    }

    private void initData(){
        // getExtras must not be null here. A missing "result" key reads as 0 and so counts as
        // success.
        if(getIntent().getExtras().getInt("result")==0){
                active_flag.setBackgroundResource(R.mipmap.module_etc_obu_recharge_success);
                active_result.setText("恭喜您,已安装激活成功!");
                isSuccess =true;
        }else{
                active_result.setText("安装激活失败!");
                active_flag.setBackgroundResource(R.mipmap.module_etc_obu_active_fail);
                active_error.setText("错误码:"+getIntent().getExtras().getString("desc"));
                isSuccess =false;
        }
        LogUtil.error(isSuccess+"");

        complete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReturn();
            }
        });

        getBackMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReturn();
            }
        });

    }

    /**
     * Asks ActivityCollector to finish every tracked activity except ObuH5Activity, so both exit
     * paths end on that screen.
     */
    private void setReturn(){
        ActivityCollector.finishAllActivityExceptOne(ObuH5Activity.class);


    }


}
