package com.evbetra.qorimerduinternasionalmp3offline;

/** Attribute sets read by the app's custom views, in the order their TypedArray indexes expect. */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = {R.attr.adjust, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio};
    }
}
