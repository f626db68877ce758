/*
 * Modal loading dialog built from a fixed layout and style. The constructor applies the cancel
 * settings, finds the text and indicator views, starts the indicator animation and shows any
 * initial text. setContent can change the text later, and onStop hides the indicator animation
 * when the dialog stops.
 */
package com.pelrimex.sdk.etc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.view.LoadingIndicatorView.LoadingIndicatorView;

public class MyProgressDialog extends Dialog {
    private LoadingIndicatorView mLoadView;
    private TextView mContentTxt;

    public MyProgressDialog(@NonNull Context context, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
        // Passes null content, which the main constructor treats as empty, so setContent is not
        // called.
        this(context, null,cancelable,cancelListener);

    }

    public MyProgressDialog(@NonNull Context context, String content, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.SdkDialogLoadingStyle);
        setContentView(R.layout.etc_dialog_loading);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        setCanceledOnTouchOutside(false);
        mContentTxt = findViewById(R.id.txt_loading_content);
        mLoadView = findViewById(R.id.load_view);
        // The animation starts only if the layout contains the indicator and it is visible.
        if (mLoadView != null && mLoadView.getVisibility() == View.VISIBLE) {
            mLoadView.smoothToShow();
        }
        if(!TextUtils.isEmpty(content)) {
            setContent(content);
        }
    }


    public void setContent(String content) {
        if (mContentTxt != null) {
            mContentTxt.setText(content);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLoadView != null) {
            mLoadView.smoothToHide();
        }
    }
}
