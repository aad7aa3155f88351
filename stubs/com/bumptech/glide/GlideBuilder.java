// Stand-in for Glide's GlideBuilder: only the decode-format option (obfuscated field g) that
// GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
