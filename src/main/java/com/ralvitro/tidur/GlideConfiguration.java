package com.ralvitro.tidur;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Global configuration for Glide's image loading library
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 as the default decode format
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
