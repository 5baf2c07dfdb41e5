package com.luck.picture.lib.config;

/**
 * Stand-in for com.luck.picture.lib.config.PictureConfig (PictureSelector, not served):
 * the selection modes and request code the callers use.
 */
public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
}
