/*
 * Lets the user choose or type a server address and a web page address, and on confirm stores them
 * in preferences. onCreate runs findViews, addListeners and initViews in that order, because the
 * later two use the fields the first one fills. Each preset button copies its own label into the
 * matching edit box, while the two edit buttons only turn on editing. Confirm writes both trimmed
 * values and an "sh" flag through PrefUtils, then returns RESULT_OK. Cancel closes the screen
 * without setting a result.
 */
package com.torrotor.mobile.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrotor.mobile.scj.utils.PrefUtils;

public class SettingIPActivity extends BaseActivity implements View.OnClickListener {

	// 设置IP的请求码
	public static final int SETTING_IP_REQUEST = 990;

	// 服务器及地址默认按钮
	private Button mServerEdtBtn;
	private Button mServer1Btn;
	private Button mServer2Btn;
	private Button mServer3Btn;
	private Button mPageEdtBtn;
	private Button mPage1Btn;
	private Button mPage2Btn;
	private Button mPage3Btn;

	// 服务器及页面自定义编辑框
	private EditText mServerEdt;
	private EditText mPageEdt;

	// 取消&确定
	private Button mCancelBtn;
	private Button mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_ip);

		// This order is required: addListeners and initViews dereference the view fields, which
		// stay null until findViews has run.
		findViews(); // 查找所有控件
		addListeners(); // 添加监听事件
		initViews(); // 初始化控件
	}

	// 查找所有控件
	private void findViews() {
		mServerEdtBtn = (Button) findViewById(R.id.ip_server_btn);
		mServer1Btn = (Button) findViewById(R.id.ip_server_1_btn);
		mServer2Btn = (Button) findViewById(R.id.ip_server_2_btn);
		mServer3Btn = (Button) findViewById(R.id.ip_server_3_btn);

		mPageEdtBtn = (Button) findViewById(R.id.ip_web_page_btn);
		mPage1Btn = (Button) findViewById(R.id.ip_web_page_1_btn);
		mPage2Btn = (Button) findViewById(R.id.ip_web_page_2_btn);
		mPage3Btn = (Button) findViewById(R.id.ip_web_page_3_btn);

		mServerEdt = (EditText) findViewById(R.id.ip_server_edt);
		mPageEdt = (EditText) findViewById(R.id.ip_web_page_edt);

		mCancelBtn = (Button) findViewById(R.id.ip_cancel_btn);
		mConfirmBtn = (Button) findViewById(R.id.ip_confirm_btn);
	}

	// 添加监听事件
	private void addListeners() {
		mServerEdtBtn.setOnClickListener(this);
		mPageEdtBtn.setOnClickListener(this);

		mServer1Btn.setOnClickListener(this);
		mServer2Btn.setOnClickListener(this);
		mServer3Btn.setOnClickListener(this);
		mPage1Btn.setOnClickListener(this);
		mPage2Btn.setOnClickListener(this);
		mPage3Btn.setOnClickListener(this);

		mCancelBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
	}

	// 初始化控件
	private void initViews() {
		// The boxes always start with these fixed addresses, not with any stored ones, so
		// confirming without edits saves exactly these two values.
		mServerEdt.setText("http://service.app.example");
		mPageEdt.setText("http://mp.app.example/");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ip_server_btn:
			// This only turns editing on; no case in this switch turns it off again.
			mServerEdt.setEnabled(true);
			break;
		case R.id.ip_server_1_btn:
			// The preset's value is the button's own visible label, so changing a preset only
			// means changing that button's text.
			mServerEdt.setText(mServer1Btn.getText().toString());
			break;
		case R.id.ip_server_2_btn:
			mServerEdt.setText(mServer2Btn.getText().toString());
			break;
		case R.id.ip_server_3_btn:
			mServerEdt.setText(mServer3Btn.getText().toString());
			break;
		case R.id.ip_web_page_btn:
			mPageEdt.setEnabled(true);
			break;
		case R.id.ip_web_page_1_btn:
			mPageEdt.setText(mPage1Btn.getText().toString());
			break;
		case R.id.ip_web_page_2_btn:
			mPageEdt.setText(mPage2Btn.getText().toString());
			break;
		case R.id.ip_web_page_3_btn:
			mPageEdt.setText(mPage3Btn.getText().toString());
			break;
		case R.id.ip_cancel_btn:
			finish();
			break;
		case R.id.ip_confirm_btn:
			// The values are written before the result is set and the screen closes.
			saveServerAndHost();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	// 保存数据
	private void saveServerAndHost() {
		// trim drops surrounding whitespace; an empty box is saved as an empty string, since
		// nothing is validated.
		String server = mServerEdt.getText().toString().trim();
		String page = mPageEdt.getText().toString().trim();

		// The flag is set to true on every confirm, together with the two strings.
		PrefUtils.writeBoolean(application, "sh", true);
		PrefUtils.writeString(application, "server", server);
		PrefUtils.writeString(application, "page", page);
	}

}
