/*
 * Runs Communication against a TestServer whose root path answers two lines, collecting callback
 * results in thread-safe lists.
 */
package com.veldavex.sdk.videolab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommunicationTest
{
    private final TestServer server = new TestServer();
    private final List<String> successes = new CopyOnWriteArrayList<>(), failures = new CopyOnWriteArrayList<>();

    CommunicationTest() throws IOException
    {
        server.replies.put("/", "line one\nline two");
    }

    @AfterEach
    void stop()
    {
        server.server.stop(0);
    }

    private Communication communication(String path, boolean giveUp, boolean post)
    {
        // Waits of 10 and 20 ms with two short tries keep retries fast; the other test's App
        // serves as listener and drops log lines.
        return new Communication(server.url(path), successes::add, failures::add, "a=1&b=2", 10, 20, 2, giveUp, post, new VideoLabLogicTest.App());
    }

    @Test
    void failsOnceAfterTheShortTriesThenSucceedsWhenTheServiceAnswers()
    {
        // Four 503s: tries 1 and 2 fail and the second calls onFail, tries 3 and 4 fail, try 5
        // succeeds, giving five requests and one failure.
        server.failures.set(4);
        communication("/data", false, false).execute();
        assertEquals(5, server.requests.size());
        assertEquals(1, failures.size());
        assertEquals(List.of("line one\nline two\n"), successes);
    }

    @Test
    void theFeedFetchGivesUpAfterItsTries()
    {
        server.failures.set(100);
        // giveUp ends the loop after the second failure, the one that calls onFail.
        communication("/feed", true, false).execute();
        assertEquals(2, server.requests.size());
        assertEquals(1, failures.size());
        assertTrue(successes.isEmpty());
    }

    @Test
    void postCarriesItsBody()
    {
        communication("/create", false, true).execute();
        assertEquals(List.of("POST /create a=1&b=2"), server.requests);
    }

    @Test
    void anInterruptedThreadMakesNoRequest()
    {
        // The flag set before execute keeps the loop from starting; Thread.interrupted clears it
        // afterwards so it does not leak into later work on this thread.
        Thread.currentThread().interrupt();
        communication("/data", false, false).execute();
        Thread.interrupted();
        assertTrue(server.requests.isEmpty() && successes.isEmpty() && failures.isEmpty());
    }

    @Test
    void executeNextSkipsALinkWhoseConditionIsFalse()
    {
        // The head with null callbacks never runs; the false link is skipped, and the recorded GET
        // ends in a space because its body is empty.
        new Communication("", null, null)
                .ExecuteNext(communication("/skipped", false, false), false)
                .ExecuteNext(communication("/next", false, false), true);
        assertEquals(List.of("GET /next "), server.requests);
    }
}
