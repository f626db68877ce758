package com.pelrimex.sdk.etc.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.common.arch.mvp.MvpView;
import com.pelrimex.sdk.common.event.BleEvent;
import com.pelrimex.sdk.common.event.TokenExpireEvent;
import com.pelrimex.sdk.common.utils.ActivityCollector;
import com.pelrimex.sdk.common.utils.ToastUtil;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.utils.LogUtil;
import com.pelrimex.sdk.etc.view.MyProgressDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens: attaches the screen's presenter, keeps the screen in the activity
 * stack, listens to the app's events, and gives a title bar (unless the screen brings its own
 * layout), a loading dialog and toasts.
 */
public abstract class BaseActivity extends FragmentActivity implements MvpView {

    private MvpPresenter mPresenter;
    private MyProgressDialog mLoading;
    private TextView mTitleView;
    private View mBackMenu;

    public abstract MvpPresenter createPresenter();

    /** True when the screen sets its whole layout itself, without the title bar. */
    public boolean useOwnContentView() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
        mPresenter = createPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(this, this);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        dismissLoading();
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        if (useOwnContentView()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.module_etc_base_title);
        mTitleView = findViewById(R.id.base_title);
        mBackMenu = findViewById(R.id.base_back);
        FrameLayout content = findViewById(R.id.base_content);
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    public void setDefaultTitle(String title) {
        mTitleView.setText(title);
    }

    public void setDefaultTitle(int titleRes) {
        mTitleView.setText(titleRes);
    }

    /** The back menu closes the screen. */
    public void setBack() {
        mBackMenu.setOnClickListener(v -> finish());
    }

    public View getBackMenu() {
        return mBackMenu;
    }

    public void showLoading(String text, boolean cancelable) {
        showLoading(text, cancelable, null);
    }

    /** One loading dialog per screen, its text updated when shown again. */
    public void showLoading(String text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        if (mLoading == null) {
            mLoading = new MyProgressDialog(this, text, cancelable, cancelListener);
        } else {
            mLoading.setContent(text);
            mLoading.setCancelable(cancelable);
            mLoading.setOnCancelListener(cancelListener);
        }
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
    }

    public void showObuLoading(String text, boolean cancelable) {
        showLoading(text, cancelable);
    }

    public void dismissLoading() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    public void showToast(String message) {
        ToastUtil.showToast(this, message);
    }

    public void showToast(int messageRes) {
        showToast(getString(messageRes));
    }

    /** The account's token has expired: the user is told on the open screen. */
    @Subscribe
    public void onTokenExpireEvent(TokenExpireEvent event) {
        showToast(event.message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBleDeviceEvent(BleEvent event) {
        LogUtil.error("ble status:" + event.status);
    }
}
