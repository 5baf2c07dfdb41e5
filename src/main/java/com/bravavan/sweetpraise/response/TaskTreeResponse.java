package com.bravavan.sweetpraise.response;

/**
 * 我的赞树
 */
public class TaskTreeResponse {
    public String CODENAME;
}
