/*
 * Visibility states passed to UIChanged; the tests expect both non-visible states to pause the
 * count.
 */
package com.veldavex.sdk.videolab;

public enum UIVisibility
{
    visible,
    unvisible,
    demi
}
