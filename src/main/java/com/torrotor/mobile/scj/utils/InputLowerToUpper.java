/*
 * Maps characters for display only. The framework replaces each character found in getOriginal
 * with the character at the same index in getReplacement.
 */
package com.torrotor.mobile.scj.utils;

import android.text.method.ReplacementTransformationMethod;

/**
 * 输入框显示时把小写字母显示为大写（只改变显示，不改变输入框里的文字）。
 */
public class InputLowerToUpper extends ReplacementTransformationMethod {

	/**
	 * Position i here pairs with position i in UPPER, so both arrays have to keep the same length
	 * and alphabetical order.
	 */
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
