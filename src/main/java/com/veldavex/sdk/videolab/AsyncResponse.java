/*
 * Callback with one string result, so a lambda or method reference can serve as one.
 */
package com.veldavex.sdk.videolab;

public interface AsyncResponse
{
    void processFinish(String result);
}
