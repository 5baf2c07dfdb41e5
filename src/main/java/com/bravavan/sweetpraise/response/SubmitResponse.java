package com.bravavan.sweetpraise.response;

/**
 * 提交结果（只用返回的提示）
 */
public class SubmitResponse {
}
