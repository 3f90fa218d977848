/*
 * Builds a dialog that plays one audio clip and offers two buttons. Builder collects the clip
 * path, its length and two click listeners. create inflates the layout and shows the length in
 * whole seconds. It wires the audio button to play, pause or restart by its status, and wires both
 * buttons to call their listener and then dismiss. dismiss is overridden to destroy the audio
 * button, so closing by either button tears playback down.
 */
package com.torrotor.mobile.scj.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrotor.mobile.scj.R;

public class LightAuditionDialog extends Dialog {

	public LightAuditionDialog(Context context, int theme) {
		super(context, theme);
	}

	public LightAuditionDialog(Context context) {
		super(context);
	}
	
	/**
	 * Holds this dialog's own button, and dismiss destroys that one.
	 */
	private AudioProcessButton audioButton;

	/**
	 * audioButton is null for a dialog built with the constructors instead of Builder.create, in
	 * which case only the base dismiss runs.
	 */
	@Override
	public void dismiss() {
		if(audioButton!=null){
			audioButton.destroy();
		}
		super.dismiss();
	}

	public static class Builder {

		private Context context;

		private String audioPath;

		/**
		 * Clip length in milliseconds; time/1000 is integer division, so 65400 gives 65 and the
		 * label reads 65''.
		 */
		private int time;

		/**
		 * May stay null; then the button only dismisses. When set, it receives the dialog and
		 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
		 */
		private OnClickListener positiveButtonClickListener;

		private OnClickListener negativeButtonClickListener;
		

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setAudioPath(String path){
			audioPath = path;
			return this;
		}
		
		public Builder setTime(int time){
			this.time = time;
			return this;
		}
		
		public Builder setPositiveButtonClickListener(OnClickListener listener){
			this.positiveButtonClickListener = listener;
			return this;
		}
		
		public Builder setNegativeButtonClickListener(OnClickListener listener){
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		public LightAuditionDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each create() builds a new dialog with its own audioButton.
			final LightAuditionDialog dialog = new LightAuditionDialog(context, R.style.auditionDialog);
			View layout = inflater.inflate(R.layout.dialog_audition_light, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			TextView timeView = (TextView)layout.findViewById(R.id.txt_time);
			timeView.setText(Math.round(time/1000)+"''");
			
			final AudioProcessButton audioButton = (AudioProcessButton) layout.findViewById(R.id.btn_audio);
			dialog.audioButton = audioButton;
			// A status outside 0 to 2 makes a click do nothing.
			audioButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 0: idle, 1: playing, 2: paused
					switch(audioButton.getStatus()){
					case 0:
						audioButton.play(audioPath);
						break;
					case 1:
						audioButton.pause();
						break;
					case 2:
						audioButton.restart();
						break;
					}
				}
			});
			
			Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(negativeButtonClickListener!=null){
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
					// The listener runs before dismiss, so it sees the dialog still showing and
					// the audio not yet destroyed.
					dialog.dismiss();
				}
			});
			
			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(positiveButtonClickListener!=null){
						positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
					dialog.dismiss();
				}
			});

			dialog.setContentView(layout);

			return dialog;
		}

	}
}
