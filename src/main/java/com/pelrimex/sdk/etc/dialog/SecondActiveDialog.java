/*
 * Shows a centred confirmation dialog with an OBU id, a plate number and a plate colour, styled by
 * the stored brandType. A submit tap goes to a Listener supplied by the caller, while the close
 * icon only dismisses. The argument constructor packs the three texts into one string array in the
 * fragment arguments, and onAttach unpacks it with the attach context. initView then binds, styles
 * and fills the views, turning the numeric plate colour into a colour name.
 */
package com.pelrimex.sdk.etc.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.base.BaseCenterDialog;
import com.pelrimex.sdk.etc.utils.SDkSharedPrefUtil;

/**
 * Lint's ValidFragment check is silenced as in ActiveTipDialog. A recreated dialog gets its texts
 * back from the arguments; its listener is not restored.
 */
@SuppressLint("ValidFragment")
public class SecondActiveDialog extends BaseCenterDialog {

    private TextView mSubmit,plateNo,plateColor,obuId;
    private String mPlateNo="",mPlateColor="",mObuId="";
    private Context mContext;
    /**
     * The submit handler checks this for null because the no-argument constructor leaves it unset.
     */
    private Listener mListener;
    private ImageView dialog_close,imageLine;

    public SecondActiveDialog() {
    }

    public SecondActiveDialog(Context mContext, String mObuId,String mPlateNo,String mPlateColor,Listener mListener) {
        this.mContext=mContext;
        this.mObuId=mObuId;
        this.mPlateNo=mPlateNo;
        this.mPlateColor=mPlateColor;
        this.mListener = mListener;
        Bundle args = new Bundle();
        // The order is obuId, plateNo, plateColor. onAttach reads indices 0, 1 and 2 in that
        // order, so both places must change together.
        args.putStringArray("texts", new String[]{mObuId, mPlateNo, mPlateColor});
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Requires a "texts" array with at least three entries, as the argument constructor builds
        // it. The values read here replace the constructor's, so a re-created dialog shows the
        // same data.
        String[] texts = getArguments().getStringArray("texts");
        mObuId = texts[0];
        mPlateNo = texts[1];
        mPlateColor = texts[2];
    }

    @Override
    protected void initView(View view) {
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSubmit=(TextView) view.findViewById(R.id.mSubmit);
        plateNo=(TextView) view.findViewById(R.id.plateNo);
        plateColor=(TextView) view.findViewById(R.id.plateColor);
        obuId=(TextView) view.findViewById(R.id.obuId);
        imageLine=(ImageView) view.findViewById(R.id.image_line);
        // brand-specific styling
        if(SDkSharedPrefUtil.getString("brandType").equals("0")){
            // Unlike ActiveTipDialog, only the divider and the submit button are styled. brandType
            // values other than 0, 1 and 2 keep the layout's look.
            imageLine.setBackgroundColor(mContext.getResources().getColor(R.color.qr_title_blue));
            mSubmit.setBackground(mContext.getResources().getDrawable(R.drawable.bg_qr_active_btn));
        }else if(SDkSharedPrefUtil.getString("brandType").equals("1")){
            imageLine.setBackground(mContext.getResources().getDrawable(R.drawable.bg_xt_dialog_btn));
            mSubmit.setBackground(getResources().getDrawable(R.drawable.bg_xt_active_btn));

        }else if(SDkSharedPrefUtil.getString("brandType").equals("2")){
            imageLine.setBackground(mContext.getResources().getDrawable(R.drawable.bg_jt_dialog_btn));
            mSubmit.setBackground(mContext.getResources().getDrawable(R.drawable.bg_jt_active_btn));

        }else if(SDkSharedPrefUtil.getString("brandType").equals("3")|| SDkSharedPrefUtil.getString("brandType").equals("4")){
        }else if(SDkSharedPrefUtil.getString("brandType").equals("5")){

        }

        obuId.setText(mObuId);
        plateNo.setText(mPlateNo);
        //0 ： 蓝色 1 ： 黄色 2 ： 黑色 3 ： 白色 4 ： 渐变绿 5 ： 黄绿双拼
        if (Integer.parseInt(mPlateColor)==0){
            // mPlateColor must be a decimal integer string, since parseInt throws on anything
            // else. For example "03" parses to 3 and shows 白色, while a number outside 0 to 5
            // leaves the view's text as laid out.
            plateColor.setText("蓝色");
        }else if (Integer.parseInt(mPlateColor)==1){
            plateColor.setText("黄色");
        }else if (Integer.parseInt(mPlateColor)==2){
            plateColor.setText("黑色");
        }else if (Integer.parseInt(mPlateColor)==3){
            plateColor.setText("白色");
        }else if (Integer.parseInt(mPlateColor)==4){
            plateColor.setText("渐变绿");
        }else if (Integer.parseInt(mPlateColor)==5){
            plateColor.setText("黄绿双拼");
        }

        // Submit only notifies the listener, so closing the dialog after submit is left to the
        // caller.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                     mListener.activeSubmit();
                }
            }
        });
        dialog_close=(ImageView) view.findViewById(R.id.dialog_close);
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon dismisses directly and never reaches the listener, so the caller
                // gets no callback when the dialog is closed.
                getDialog().dismiss();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_second_active;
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
        void activeSubmit();
    }

}
