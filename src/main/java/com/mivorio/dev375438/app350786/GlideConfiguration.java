/*
 * Implements a_2's a method by setting the builder's g field to PREFER_ARGB_8888.
 */
package com.mivorio.dev375438.app350786;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
