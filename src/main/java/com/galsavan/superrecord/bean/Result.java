package com.galsavan.superrecord.bean;

import java.io.Serializable;

/**
 * 带状态码的结果封装，code 为 200 时表示成功
 * @param <T> 数据类型
 */
public class Result<T> implements Serializable {
    public int code;
    public String message;
    public T data;

    /**
     * Only exactly 200 counts as success; an unset code of 0 reads as failure.
     */
    public boolean isSuccessful() {
        return code == 200;
    }
}
