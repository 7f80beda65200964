package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app runtime: hands a module's result back to the calling page.
 */
public interface JSCallback {
    void invoke(Object data);
}
