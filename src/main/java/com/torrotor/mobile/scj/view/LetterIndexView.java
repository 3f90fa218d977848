/*
 * Adds no behaviour of its own: drawing, touch mapping and the letter listener all come from
 * SideBar.
 */
package com.torrotor.mobile.scj.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 选车型页右侧的字母索引条，与城市列表的 SideBar 相同：按到哪个字母就通知监听者。
 */
public class LetterIndexView extends SideBar {

	public LetterIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
