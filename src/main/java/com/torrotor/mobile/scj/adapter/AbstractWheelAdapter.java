package com.torrotor.mobile.scj.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮（WheelView、WheelViewCoupon）的适配器：给出条目数和每个位置的条目View。
 */
public abstract class AbstractWheelAdapter {

	/** 条目总数 */
	public abstract int getItemsCount();

	/** 第index个条目的View；convertView可复用，也可为null */
	public abstract View getItem(int index, View convertView, ViewGroup parent);
}
