package com.luck.picture.lib.config;

/**
 * Stand-in for com.luck.picture.lib.config.PictureMimeType (PictureSelector, not served):
 * only images are picked.
 */
public final class PictureMimeType {
    public static int ofImage() {
        return 1;
    }
}
