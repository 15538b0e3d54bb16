/*
 * Checks that offers come out in feed order with every field as text, and that three kinds of bad
 * feed throw.
 */
package com.veldavex.sdk.videolab;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OfferListTest
{
    @Test
    void parsesTheFeedInOrder()
    {
        // tos is a number in the first offer and a string in the second; both read back as text.
        OfferList list = new OfferList("[{\"id\":\"7\",\"title\":\"T\",\"body\":\"B\",\"click_url\":\"http://c/7\",\"image_url\":\"http://i/7\","
                + "\"domain\":\"d\",\"bid_price\":\"0.1\",\"tos\":30,\"h\":\"x\"},"
                + "{\"id\":\"8\",\"title\":\"\",\"body\":\"\",\"click_url\":\"http://c/8\",\"image_url\":\"\",\"domain\":\"\",\"bid_price\":\"\",\"tos\":\"5\",\"h\":\"\"}]");
        assertEquals(2, list.getSize());
        VL_Offer first = list.getOffer();
        assertEquals("7 T B http://c/7 http://i/7 d 0.1 30 x", String.join(" ", first.id, first.title, first.body, first.clickURL,
                first.imgURL, first.domain, first.bidP, first.tos, first.h));
        assertEquals("8", list.getOffer().id);
        // Two getOffer calls leave the list empty.
        assertEquals(0, list.getSize());
    }

    @Test
    void throwsOnJsonThatIsNotAListOfOffers()
    {
        // Not JSON, a JSON object instead of an array, and an array whose item lacks most keys all
        // throw.
        assertThrows(RuntimeException.class, () -> new OfferList("<html>not json</html>"));
        assertThrows(RuntimeException.class, () -> new OfferList("{\"id\":\"7\"}"));
        assertThrows(RuntimeException.class, () -> new OfferList("[{\"id\":\"7\"}]"));
    }
}
