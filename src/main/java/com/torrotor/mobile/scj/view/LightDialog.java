/*
 * Builder collects a title, a message and up to three button texts with their listeners. create()
 * inflates R.layout.dialog_light, fills the views and hides the title and any button left without
 * text, then sets the layout as the content. setButton wires each visible button and passes its
 * DialogInterface constant to the listener.
 */
package com.torrotor.mobile.scj.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

/**
 * 应用统一的提示框：标题、内容，以及最多三个按钮（提示、取消、确定）。
 * 由Builder设置内容后create()生成；点击按钮先回调对应的监听，再关闭提示框。
 */
public class LightDialog extends Dialog {

	public LightDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		/**
		 * Resolves string resource ids in the int setters, and create() uses it again to build the
		 * dialog and inflate its layout.
		 */
		private Context context;

		private CharSequence title;

		private CharSequence message;

		private CharSequence positiveButtonText;

		private CharSequence negativeButtonText;

		/**
		 * Shown on the tips button; its listener receives BUTTON_NEUTRAL as which.
		 */
		private CharSequence tipsButtonText;

		private DialogInterface.OnClickListener positiveButtonClickListener;

		private DialogInterface.OnClickListener negativeButtonClickListener;

		private DialogInterface.OnClickListener tipsButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			// The resource is resolved here, not in create(), so the Context must already be
			// usable when the setter is called.
			this.title = context.getText(title);
			return this;
		}

		/**
		 * String overloads store the text as given; passing null makes create() hide the title or
		 * button again.
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getText(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * A null listener still shows the button, which then only dismisses the dialog.
		 */
		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 第三个按钮，如“不再提醒”
		 */
		public Builder setTipsButton(String tipsButtonText, DialogInterface.OnClickListener listener) {
			this.tipsButtonText = tipsButtonText;
			this.tipsButtonClickListener = listener;
			return this;
		}

		/**
		 * Each call builds a fresh dialog from the current fields, so one Builder can produce
		 * several identical dialogs.
		 */
		public LightDialog create() {
			final LightDialog dialog = new LightDialog(context, R.style.lightDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_light, null);

			// 没有标题时隐藏标题栏
			TextView titleView = (TextView) layout.findViewById(R.id.TitleText);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.message)).setText(message);

			// 只显示设置了文字的按钮
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			// The tips button reports BUTTON_NEUTRAL, so one listener shared by several buttons
			// can tell them apart by which.
			setButton(dialog, (Button) layout.findViewById(R.id.tips), tipsButtonText,
					tipsButtonClickListener, DialogInterface.BUTTON_NEUTRAL);

			dialog.setContentView(layout);
			// The dialog is returned without being shown; the caller calls show().
			return dialog;
		}

		private void setButton(final LightDialog dialog, Button button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Null text means no setter gave this button a label. GONE removes the button from the
			// layout instead of leaving a blank gap.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					// Dismissal runs after the listener and also when no listener was set, so
					// every visible button closes the dialog.
					dialog.dismiss();
				}
			});
		}
	}
}
