/*
 * Base for centred dialog fragments: a subclass supplies its layout through getLayoutId, binds it
 * in initView, and may override the back-key, outside-touch and size hooks. onCreateView applies
 * the title, touch and key settings to the dialog before inflating. onStart runs once the window
 * exists, and there it clears the window background, dims what lies behind and sizes and centres
 * the window from getWidth and getHeight.
 */
package com.pelrimex.sdk.etc.base;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseCenterDialog extends DialogFragment {

    private String TAG = "Base_Center_Dialog";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window features can only be requested before content is added, and onCreateView runs
        // before the fragment's view is placed in the dialog.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//设置无标题
        getDialog().setCanceledOnTouchOutside(getCancelOutside());//点击dialog外部取消dialog
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {// 监听Back键按下事件,方便拦截物理返回按键
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the key, so a false getCancelBack stops back from
                    // closing the dialog; the default true lets back dismiss it.
                    return !getCancelBack();
                } else {
                    return false;
                }
            }
        });
        // Not attached here because the fragment puts the view into the dialog itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.dimAmount = 0.6f;//设置对话框背景变暗程度
        // Only positive sizes count as explicit. The default MATCH_PARENT is negative, so width
        // falls back to MATCH_PARENT and height to WRAP_CONTENT; a subclass returning 600 gets 600
        // pixels.
        if (getWidth() > 0) {
            params.width = getWidth();
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (getHeight() > 0) {
            params.height = getHeight();
        } else {
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        params.gravity = Gravity.CENTER;//设置位于中央
        dialogWindow.setAttributes(params);
    }


    public void show(FragmentManager manager) {
        try {
            // Exceptions, such as IllegalStateException once the host has saved its state, are
            // swallowed and the dialog then does not appear; every instance uses the same tag.
            show(manager, TAG);
        }catch (Exception e){

        }

    }

    public boolean getCancelBack() {
        return true;
    }

    public boolean getCancelOutside() {
        return false;
    }

    public int getHeight() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    public int getWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view);
}
