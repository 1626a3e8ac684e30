package com.valdanix.dto;

/**
 * The JSON body answered by the ACS services: a code, a message and the data.
 */
public class Result<T> {
    /**
     * Boxed types, so a field missing from the JSON reads back as null rather than 0.
     */
    private Integer code;
    private String msg;
    private T data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
