package com.telbevik.gururandhawasongs;

/**
 * The largest bitmap the hardware canvas can draw, written by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
	/**
	 * Both stay 0 until MaxTextureSizeLinearLayout has written them.
	 */
	public static int maxWidth;
	public static int maxHeight;
}
