/*
 * A transparent button whose top drawable shows a play icon, a pause icon or a looping six-frame
 * download animation. animStart posts AnimRunner to the view's Handler, and each run reposts
 * itself every 200 ms until animEnd removes it and restores the play icon. On each tick, if
 * mIsPlay is true the pause icon is set once, guarded by mIsUpdate; otherwise the next download
 * frame is shown.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.torrotor.mobile.scj.R;

public class VoiceButton extends Button {

	/**
	 * Six frames, indexed by mCount from 0 to 5.
	 */
	private static final int[] DOWN_RES = { R.drawable.ic_download_0,
		R.drawable.ic_download_1, R.drawable.ic_download_2,
		R.drawable.ic_download_3, R.drawable.ic_download_4,
		R.drawable.ic_download_5 };
	
	private Handler mHandler = new Handler();

	private AnimRunner mAnimRunner;

	/**
	 * control ic_download image content
	 */
	private int mCount = 0;

	private boolean mIsPlay;

	/**
	 * Ensures the pause icon is set only once per play period; animEnd clears it so the next
	 * animStart sets it again.
	 */
	private boolean mIsUpdate;


	public VoiceButton(Context context) {
		super(context);
		init();
	}

	public VoiceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoiceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mAnimRunner = new AnimRunner();
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.drawable.ic_play), null, null);
		this.setCompoundDrawablePadding(5);
	}

	/**
	 * The animation started
	 */
	public void animStart() {
		// Each call starts another self-reposting chain; animEnd's removeCallbacks cancels every
		// pending post of this runner.
		mHandler.post(mAnimRunner);
	}

	/**
	 * The animation is over
	 */
	public void animEnd() {
		mHandler.removeCallbacks(mAnimRunner);
		this.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.drawable.ic_play), null, null);
		mIsUpdate = false;
	}

	/**
	 * Set whether the play
	 * 
	 * @param isPlay
	 */
	public void setIsPlay(boolean isPlay) {
		mIsPlay = isPlay;
	}

	public void setPause() {
		this.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.drawable.ic_play), null, null);
	}

	public void setPlay() {
		this.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
				.getDrawable(R.drawable.ic_pause), null, null);
	}

	class AnimRunner implements Runnable {

		@Override
		public void run() {
			// After frame 5, mCount is 6 and resets here, so frames run 0 to 5 and repeat; mCount
			// also advances while playing, so the frames resume at a shifted position.
			if (mCount > 5) {
				mCount = 0;
			}

			if (mIsPlay) {
				if (!mIsUpdate) {
					setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(R.drawable.ic_pause),
							null, null);
					mIsUpdate = true;
				}
			} else {
				setCompoundDrawablesWithIntrinsicBounds(null, getResources()
						.getDrawable(DOWN_RES[mCount]), null, null);
			}
			mCount++;
			// At 200 ms per frame, one full six-frame cycle takes 1.2 s.
			mHandler.postDelayed(this, 200);
		}

	}

}
