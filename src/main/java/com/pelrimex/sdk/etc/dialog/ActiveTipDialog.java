/*
 * Shows a centred message dialog and hands close and submit taps to a Listener supplied by the
 * caller; its divider and button colours follow the stored brandType. The argument constructor
 * puts the message into the fragment arguments. onAttach reads it back along with the attach
 * context. initView then binds the views, applies the brand styling and wires both buttons.
 */
package com.pelrimex.sdk.etc.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.base.BaseCenterDialog;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

/**
 * Lint's ValidFragment check is silenced because the constructor takes arguments. A dialog the
 * framework recreates (rotation, process restore) comes through the no-argument constructor with
 * its text from the arguments and the context it is attached to; its listener is not restored.
 */
@SuppressLint("ValidFragment")
public class ActiveTipDialog extends BaseCenterDialog {

    private TextView mSubmit,contentTv,titleTv;
    private String mContentStr="";
    private Context mContext;
    /**
     * Every click handler checks this for null because the no-argument constructor leaves it
     * unset.
     */
    private Listener mListener;
    private ImageView dialog_close,imageLine;
    private RelativeLayout dialog_bg;

    public ActiveTipDialog() {
    }

    /**
     * The context passed here is replaced by the attach context in onAttach. The message is stored
     * under "content", the key onAttach reads, so the two must change together.
     */
    public ActiveTipDialog(Context mContext,String mContentStr,Listener mListener) {
        this.mContext=mContext;
        this.mContentStr=mContentStr;
        this.mListener = mListener;
        Bundle args = new Bundle();
        args.putString("content", mContentStr);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Requires arguments that hold "content", which the argument constructor always sets.
        // Filling the fields here lets initView use them, since attach runs before the view is
        // built.
        mContentStr = getArguments().getString("content");
    }

    @Override
    protected void initView(View view) {
        // Keeps the display on while this dialog's window is showing.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSubmit=(TextView) view.findViewById(R.id.mSubmit);
        contentTv=(TextView) view.findViewById(R.id.contentTv);
        dialog_bg=(RelativeLayout) view.findViewById(R.id.dialog_bg);
        titleTv=(TextView) view.findViewById(R.id.titleTv);
        contentTv.setText(mContentStr);
        imageLine=(ImageView) view.findViewById(R.id.image_line);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               getDialog().dismiss();
            }
        });

        dialog_close=(ImageView) view.findViewById(R.id.dialog_close);
        // brand-specific styling
        if(SDkSharedPrefUtil.getString("brandType").equals("0")){
            // brandType 0 gives the divider a plain colour, where 1 and 2 use drawables. Any other
            // value, 3, 4 and 5 included, keeps the layout's own styling. The preference is read
            // again for each comparison.
            imageLine.setBackgroundColor(mContext.getResources().getColor(R.color.qr_title_blue));
            mSubmit.setBackground(mContext.getResources().getDrawable(R.drawable.bg_qr_active_btn));
            dialog_bg.setBackground(mContext.getResources().getDrawable(R.drawable.bg_dialog_white_corner));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("1")){
            imageLine.setBackground(mContext.getResources().getDrawable(R.drawable.bg_xt_dialog_btn));
            mSubmit.setBackground(getResources().getDrawable(R.drawable.bg_xt_active_btn));
            dialog_bg.setBackground(mContext.getResources().getDrawable(R.drawable.bg_dialog_white_corner));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("2")){
            imageLine.setBackground(mContext.getResources().getDrawable(R.drawable.bg_jt_dialog_btn));
            mSubmit.setBackground(mContext.getResources().getDrawable(R.drawable.bg_jt_active_btn));
            dialog_bg.setBackground(mContext.getResources().getDrawable(R.drawable.bg_dialog_white_corner));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("3")|| SDkSharedPrefUtil.getString("brandType").equals("4")){
        }else if(SDkSharedPrefUtil.getString("brandType").equals("5")){

        }
        // The close icon only notifies the listener, so closing the dialog on this tap is up to
        // the listener.
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.dialogSubmit();
                }
            }
        });
        // Submit sends the same dialogSubmit callback as the close icon, so the listener cannot
        // tell the two taps apart.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.dialogSubmit();
                }
            }
        });


    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_active_tip;
    }

    @Override
    public boolean getCancelBack() {
        return true;
    }

    @Override
    public boolean getCancelOutside() {
        return false;
    }

    public interface Listener {
        void dialogSubmit();
    }

}
