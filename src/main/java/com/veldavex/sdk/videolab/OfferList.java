/*
 * Queue of offers, parsed from a JSON array feed or copied from an array, handed out head first,
 * with getOffer removing each one it returns.
 */
package com.veldavex.sdk.videolab;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferList
{
    private final LinkedList<VL_Offer> offers = new LinkedList<VL_Offer>();

    public OfferList(String json) // throws on JSON that is not a list of offers
    {
        JSONArray feed = new JSONArray(json);
        for (int i = 0; i < feed.length(); i++)
        {
            // Every key below must be present: org.json's get throws JSONException, a
            // RuntimeException, for a missing key, and toString turns numbers into text, so a tos
            // of 30 becomes "30".
            JSONObject item = feed.getJSONObject(i);
            VL_Offer offer = new VL_Offer();
            offer.id = item.get("id").toString();
            offer.title = item.get("title").toString();
            offer.body = item.get("body").toString();
            offer.clickURL = item.get("click_url").toString();
            offer.imgURL = item.get("image_url").toString();
            offer.domain = item.get("domain").toString();
            offer.bidP = item.get("bid_price").toString();
            offer.tos = item.get("tos").toString();
            offer.h = item.get("h").toString();
            offers.add(offer);
        }
    }

    public OfferList(VL_Offer[] offers)
    {
        this.offers.addAll(Arrays.asList(offers));
    }

    public int getSize()
    {
        return offers.size();
    }

    public VL_Offer getOffer()
    {
        // poll gives null once the list is empty rather than throwing.
        return offers.poll();
    }

    public void empty()
    {
        offers.clear();
    }
}
