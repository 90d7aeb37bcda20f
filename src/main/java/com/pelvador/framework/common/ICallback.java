package com.pelvador.framework.common;

/**
 * Result of an asynchronous SDK call: onSuccess, or onFailure with a code and a message.
 */
public interface ICallback {
    void onSuccess();

    /**
     * code and msg are whatever the failing call passes.
     */
    void onFailure(int code, String msg);
}
