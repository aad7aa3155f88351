package com.mivorio.dev375438.app350786;

/**
 * Resource ids that the views read under their own names.
 */
final class ResourceIds {
    static final class StyleableIds {
        /** Attrs in index order: mode, heightRatio, referenceView, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
