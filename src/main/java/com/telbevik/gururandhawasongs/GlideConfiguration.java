/*
 * A Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide's default components stay in place.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
