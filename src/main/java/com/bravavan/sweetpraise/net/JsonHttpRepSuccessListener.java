package com.bravavan.sweetpraise.net;

public interface JsonHttpRepSuccessListener<T> {
    /**
     * 服务器返回成功，data 为 DATA 转换后的对象，msg 为 MSG
     */
    void onRequestSuccess(T data, String msg);

    /**
     * 服务器返回失败，code 为 CODE，msg 为 MSG
     */
    void onRequestFail(String code, String msg);
}
