// Stand-in for Glide's obfuscated GlideModule interface (com.bumptech.glide.d.a_2). Glide itself is
// not shipped: the app loads no image through it.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a_2 {
    void a(GlideBuilder builder);
}
