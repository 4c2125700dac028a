/*
 * Gets HttpUtil.post's reply body, or null, on the worker thread.
 */
package com.lansabex;

public interface HttpUtilCallback {
    void call(String str);
}
