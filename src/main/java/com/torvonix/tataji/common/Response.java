package com.torvonix.tataji.common;

/**
 * The backend's answer: a message and, on success, a result.
 */
public class Response<T> {
    private T result;
    private String responseMessage;

    public T getResult() {
        return result;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
