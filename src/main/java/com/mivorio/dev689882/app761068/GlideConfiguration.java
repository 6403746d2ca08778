/*
 * Glide module that sets Glide to prefer ARGB_8888 when decoding images and registers no extra
 * components.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefer 8888 quality for images
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its own loaders and decoders.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
