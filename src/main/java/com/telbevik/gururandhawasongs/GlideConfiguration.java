package com.telbevik.gururandhawasongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Bitmaps are decoded as ARGB_8888 for every load built from this configuration.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
