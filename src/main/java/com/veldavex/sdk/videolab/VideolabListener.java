/*
 * Session events pushed to the app: logs, coded fatal errors, creation success or failure,
 * completion and fulfill progress.
 */
package com.veldavex.sdk.videolab;

public interface VideolabListener
{
    void onOTVideolabLog(String message);

    void onOTVideolabFatalError(int code, String message);

    void onOTVideolabSessionCreateSuccess(int progress);

    void onOTVideolabSessionCreateFail();

    void onOTVideolabSessionCompleted();

    void onOTVideolabFulfill(int progress);
}
