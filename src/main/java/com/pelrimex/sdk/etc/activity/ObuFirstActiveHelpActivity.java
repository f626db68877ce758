/*
 * Shows a fixed help screen for OBU first activation. It sets the help layout, the help title and
 * a back action, then looks up the help image; it supplies no presenter.
 */
package com.pelrimex.sdk.etc.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.pelrimex.sdk.common.arch.mvp.MvpPresenter;
import com.pelrimex.sdk.etc.R;
import com.pelrimex.sdk.etc.base.BaseActivity;

public class ObuFirstActiveHelpActivity extends BaseActivity {

	ImageView help_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_etc_activity_recharge_help);
		setDefaultTitle(R.string.module_etc_obu_help_title);
		setBack();
		help_image = (ImageView) findViewById(R.id.help_image);
	}

	@NonNull
	@Override
	public MvpPresenter createPresenter() {
		return null;
	}

}
