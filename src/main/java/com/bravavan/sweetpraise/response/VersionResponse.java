package com.bravavan.sweetpraise.response;

/**
 * 版本检测（ischange 为 1 时有新版本）
 */
public class VersionResponse {
    public int ischange;
}
