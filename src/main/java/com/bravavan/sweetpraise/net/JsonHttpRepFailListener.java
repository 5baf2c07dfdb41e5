package com.bravavan.sweetpraise.net;

import java.util.Map;

public interface JsonHttpRepFailListener {
    /**
     * 网络失败或解析数据错误
     *
     * @param isTimeout    没有收到响应
     * @param statusCode   HTTP 状态码，没有响应时为 0
     * @param responseBody 响应内容，没有时为 null
     * @param headers      响应头，没有时为 null
     */
    void onError(boolean isTimeout, int statusCode, byte[] responseBody, Map<String, String> headers);
}
