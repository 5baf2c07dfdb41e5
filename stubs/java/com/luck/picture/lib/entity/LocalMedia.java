package com.luck.picture.lib.entity;

/**
 * Stand-in for com.luck.picture.lib.entity.LocalMedia (PictureSelector, not served): one picked
 * image, copied into a file of the app's cache dir; no crop or compression is made, so path,
 * compressPath and cutPath name that same file.
 */
public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return path;
    }

    public String getCutPath() {
        return path;
    }
}
