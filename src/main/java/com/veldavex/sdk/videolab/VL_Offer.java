/*
 * One offer's fields, all strings that start empty rather than null.
 */
package com.veldavex.sdk.videolab;

public class VL_Offer
{
    public String id = "", title = "", body = "", clickURL = "", imgURL = "", domain = "", bidP = "", tos = "", h = "";
}
