/*
 * Operations the app calls on a session; the example and tests call setListener, UIChanged, click
 * and create, then UIChanged and closing.
 */
package com.veldavex.sdk.videolab;

public interface VideoLabLogic
{
    void click();

    void create(AsyncResponse tp, AsyncResponse changeURL, AsyncResponse error, AsyncResponse connProblem, AsyncResponse connBack, ReadWriteProxy readWriteProxy);

    void setListener(VideolabListener videolabListener);

    void UIChanged(UIVisibility visibility);

    void closing();
}
