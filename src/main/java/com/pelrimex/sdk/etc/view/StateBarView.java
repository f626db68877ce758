/*
 * A bar view that inflates a fixed layout into itself and sizes its inner view. The inner view
 * fills the width, and its height comes from the ConfigUtil key state_bar_height, defaulting to
 * 30. setBackground colours that inner view rather than this layout.
 */
package com.pelrimex.sdk.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.utils.ConfigUtil;

/**
 * 自定义状态栏
 */

public class StateBarView extends LinearLayout {
    private Context mContext;
    private View mStateBarView;


    public StateBarView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public StateBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        initView();
    }

    private void initView() {
        mStateBarView = LayoutInflater.from(mContext).
                inflate(R.layout.layout_statebar, this).findViewById(R.id.mStateBarView);
        LayoutParams params = (LayoutParams)mStateBarView.getLayoutParams();
        // The stored value is cast to Integer and used as a raw pixel height in the layout params.
        params.height = (Integer) ConfigUtil.getInstance().get("state_bar_height", 30);
        params.width = LayoutParams.MATCH_PARENT;

        mStateBarView.setLayoutParams(params);
    }

    /**
     * 设置背景色
     * @param color 颜色
     */
    public void setBackground(int color) {
        mStateBarView.setBackgroundColor(color);
    }
}
