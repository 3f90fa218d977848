/*
 * Shows the help layout and closes when the back icon is tapped; it keeps no state of its own.
 */
package com.torrotor.mobile.scj;

import android.os.Bundle;
import android.view.View;

/**
 * 帮助页：从编辑车辆页的“什么是移车代码”打开，显示移车代码的说明，返回键关闭。
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		findViewById(R.id.act_help_back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
