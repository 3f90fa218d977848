/*
 * Shows one message passed as the Parcelable extra "message": its icon by type, title, content and
 * short creation date. The back image closes the screen.
 */
package com.torrotor.mobile.scj;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotor.mobile.scj.model.Message;
import com.torrotor.mobile.scj.utils.DataUtils;

public class MessageDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		initViews();
	}

	private void initViews() {
		
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Without extras the views keep their layout defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ImageView imgType = (ImageView) findViewById(R.id.img_type);
			
			Message message = extras.getParcelable("message");
			// Type 1 shows the system icon. Any other value shows the business icon.
			if (message.getType() == 1)
				imgType.setImageResource(R.drawable.ic_system);
			else
				imgType.setImageResource(R.drawable.ic_business);
			((TextView)findViewById(R.id.txt_title)).setText(message.getTitle());
			((TextView)findViewById(R.id.txt_content)).setText(message.getContent());
			((TextView)findViewById(R.id.txt_time)).setText(DataUtils.getShortDate(message.getCreated()));
		}
	}
}
