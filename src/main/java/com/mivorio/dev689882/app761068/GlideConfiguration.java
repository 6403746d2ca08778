package com.mivorio.dev689882.app761068;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	/**
	 * ARGB_8888 stores four bytes per pixel, trading memory for colour quality.
	 */
	@Override
	public final void a(f_2 builder) {
		// Prefer 8888 quality for images
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
