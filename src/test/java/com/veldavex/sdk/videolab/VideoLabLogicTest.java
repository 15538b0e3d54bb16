/*
 * Each test gets its own server and App, starts a session the way an app would, and waits with
 * await for events and requests, since these arrive after start returns. The constructor registers
 * a reply for every path the session requests; tests then override single replies or inject
 * failures to steer it. The App records callbacks in arrival order, so assertions check both which
 * events came and their sequence, and close stops the session and server after each test.
 */
package com.veldavex.sdk.videolab;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.veldavex.sdk.videolab.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Drives VideoLabLogic_v2 as an app does, against a loopback server reached through the JVM's proxy settings.
class VideoLabLogicTest
{
    /**
     * With HTTP routed through the proxy settings below, this host never has to resolve; the
     * request reaches the loopback server, which matches only its path.
     */
    static final String FEED_URL = "http://videos.example/feed/U1";
    /**
     * A successful create reply; theClickFollowsThePacingRules swaps its seconds value per case.
     */
    static final String CREATED = "{\"status\":\"ok\",\"session_key\":\"K1\",\"vok\":\"V1\",\"cm\":150,\"seconds\":15}";

    private final TestServer server = new TestServer();
    private final App app = new App();
    private VideoLabLogic_v2 logic;

    VideoLabLogicTest() throws IOException
    {
        // These properties are JVM-wide, so every HttpURLConnection in the run goes to this test's
        // server, and each new instance points them at its own port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        // track_url stays percent-encoded; the first test expects it unchanged inside the index
        // URL handed to the tp callback.
        server.replies.put("/videolab/get_data_sdk/", "{\"uid\":\"U1\",\"pubuid\":\"P1\",\"track_url\":\"http%3A%2F%2Foffers.example%2Fclick%2FU1\",\"x_period\":\"24\"}");
        server.replies.put("/ws/2/videolab/index/", "<html><body>offers</body></html>");
        server.replies.put("/ws/2/videolab/get_feed_url/", FEED_URL);
        // Three offers, each with a tos of 1.
        server.replies.put("/feed/", "[" + offer(1) + "," + offer(2) + "," + offer(3) + "]");
        server.replies.put("/ws/2/videolab/create/", CREATED);
        server.replies.put("/click/", "ok");
        // vok empty and seconds equal to cm; the counting test expects fulfill:100 and completed
        // after this reply.
        server.replies.put("/ws/2/videolab/fulfill/", "{\"vok\":\"\",\"seconds\":150,\"cm\":150,\"refill\":0}");
    }

    static String offer(int id)
    {
        // Each click_url ends in the offer's id, so a changeURL event shows which offer is
        // current.
        return "{\"id\":\"" + id + "\",\"title\":\"Offer " + id + "\",\"body\":\"\",\"click_url\":\"http://videos.example/watch/" + id
                + "\",\"image_url\":\"\",\"domain\":\"videos.example\",\"bid_price\":\"0.05\",\"tos\":\"1\",\"h\":\"h" + id + "\"}";
    }

    // what the app receives: every callback as "name:value", and its stored dates
    static class App implements VideolabListener, ReadWriteProxy
    {
        /**
         * Concurrent collections, since callbacks write them while the test thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final Map<String, String> dates = new ConcurrentHashMap<>();

        /**
         * Results are recorded unchanged, so reply text keeps any trailing newline, as the
         * expected error strings show.
         */
        AsyncResponse callback(String name)
        {
            return result -> events.add(name + ":" + result);
        }

        boolean got(String event)
        {
            return events.contains(event);
        }

        /**
         * Log lines are dropped; every other event is recorded with its code or progress.
         */
        public void onOTVideolabLog(String message) {}
        public void onOTVideolabFatalError(int code, String message) { events.add("fatal:" + code); }
        public void onOTVideolabSessionCreateSuccess(int progress) { events.add("created:" + progress); }
        public void onOTVideolabSessionCreateFail() { events.add("createFail"); }
        public void onOTVideolabSessionCompleted() { events.add("completed"); }
        public void onOTVideolabFulfill(int progress) { events.add("fulfill:" + progress); }
        public String read(String key) { return dates.getOrDefault(key, ""); }
        public void write(String key, String value) { dates.put(key, value); }
    }

    private VideoLabLogic_v2 fromAppCredentials()
    {
        // Secret key, app id and pub uid, in that order; the first test expects the app id ahead
        // of the secret key in the request path.
        return new VideoLabLogic_v2("secret", "app7", "P1", app.callback("timerSync"), 10, 50, 2);
    }

    /**
     * Same call order as the example app: listener, visibility, click, then create.
     */
    private void start(VideoLabLogic_v2 logic)
    {
        this.logic = logic;
        logic.setListener(app);
        logic.UIChanged(UIVisibility.visible);
        logic.click();
        create();
    }

    /**
     * Tests also call this on a running session to resume it, as the refill and resume tests do.
     */
    private void create()
    {
        logic.create(app.callback("tp"), app.callback("changeURL"), app.callback("error"), app.callback("connProblem"), app.callback("connBack"), app);
    }

    private void stop()
    {
        logic.UIChanged(UIVisibility.unvisible);
        logic.closing();
    }

    @AfterEach
    void close()
    {
        // logic stays null if a test never started a session.
        if (logic != null)
            stop();
        server.server.stop(0);
    }

    @Test
    void startsASessionFromAppCredentials() throws InterruptedException
    {
        start(fromAppCredentials());
        await(() -> app.got("created:10"), "the session");
        // Request 0 fetches the app data; request 4 is the create POST carrying offer 1
        // form-encoded, its space sent as +, and request 5 the click sent to the track URL's path.
        assertEquals("GET /videolab/get_data_sdk/app7/secret/P1 ", server.requests.get(0));
        assertTrue(app.got("tp:http://videos.example/ws/2/videolab/index/U1/P1/http%3A%2F%2Foffers.example%2Fclick%2FU1/24"));
        assertTrue(server.requests.get(4).startsWith("POST /ws/2/videolab/create/U1/P1 id=1&title=Offer+1&"));
        assertEquals("GET /click/U1 ", server.requests.get(5));
        // A value under last_click is expected once the click is sent.
        assertFalse(app.read("last_click").isEmpty());
        assertTrue(app.got("changeURL:http://videos.example/watch/1"));
    }

    @Test
    void startsASessionForAKnownUser() throws InterruptedException
    {
        // The constructor taking uid, pub uid, track URL and period skips the app-data fetch, so
        // the index page is request 0.
        start(new VideoLabLogic_v2("U1", "P1", "http%3A%2F%2Foffers.example%2Fclick%2FU1", "24", app.callback("timerSync"), 10, 50, 2));
        await(() -> app.got("changeURL:http://videos.example/watch/1"), "the first offer");
        assertEquals("GET /ws/2/videolab/index/U1/P1/http%3A%2F%2Foffers.example%2Fclick%2FU1/24 ", server.requests.get(0));
        assertEquals(0, server.count("GET /videolab/get_data_sdk/"));
        assertEquals(1, server.count("GET /click/U1"));
    }

    @Test
    void countsTheWatchedSecondsFulfillsAndStartsTheNextSession() throws InterruptedException
    {
        start(fromAppCredentials());
        // A second click while counting; the timing check below expects it not to speed up the
        // count.
        logic.click();
        await(() -> app.got("timerSync:134"), "the count");
        long counting = System.nanoTime();
        await(() -> app.got("completed"), "the conversion");
        // At least two seconds must pass between the first timerSync:134 and completed.
        assertTrue(System.nanoTime() - counting >= 2_000_000_000L, "a second click() counts each second twice");
        // Counts the timerSync:134 events before fulfill:100 and expects at least four.
        long ticks = app.events.subList(0, app.events.indexOf("fulfill:100")).stream().filter(e -> e.equals("timerSync:134")).count();
        assertTrue(ticks >= 4, "fulfilled after " + ticks + " seconds of an offer whose tos is 1");
        // Request 6 is the fulfill POST with uid, session key K1, vok V1 and the raw feed URL in
        // its path, carrying offer 2.
        assertTrue(server.requests.get(6).startsWith("POST /ws/2/videolab/fulfill/U1/K1/V1/" + FEED_URL + " id=2&title=Offer+2&"));
        assertFalse(app.read("last_conversion").isEmpty());
        // After the conversion a second session is created and the next offer shown.
        await(() -> app.got("changeURL:http://videos.example/watch/2"), "the next offer");
        assertEquals(2, server.count("POST /ws/2/videolab/create/"));
        assertEquals(2, app.events.stream().filter(e -> e.equals("created:10")).count());
    }

    @Test
    void visibilityStopsAndResumesTheCount() throws InterruptedException
    {
        // Without a fulfill reply every fulfill gets 404, so no conversion ends the session
        // mid-test.
        server.replies.remove("/ws/2/videolab/fulfill/");
        start(fromAppCredentials());
        await(() -> app.got("timerSync:134"), "the count");
        for (UIVisibility visibility : new UIVisibility[]{UIVisibility.demi, UIVisibility.unvisible})
        {
            logic.UIChanged(visibility);
            // 100 ms lets an event already under way land before the count is taken.
            Thread.sleep(100);
            int counted = app.events.size();
            // Expects 1.5 seconds without a new event in each non-visible state.
            Thread.sleep(1500);
            assertEquals(counted, app.events.size(), visibility + " stops the count");
            // Visible plus a click is expected to resume the count.
            logic.UIChanged(UIVisibility.visible);
            logic.click();
            await(() -> app.events.size() > counted, "the count to resume");
        }
    }

    @Test
    void refillsTheOffersWhenTheListRunsOutOrTheServiceAsks() throws InterruptedException
    {
        // refill 1 with a non-empty vok: the session is expected to fetch the feed again and carry
        // on.
        server.replies.put("/ws/2/videolab/fulfill/", "{\"vok\":\"V2\",\"seconds\":20,\"cm\":150,\"refill\":1}");
        start(fromAppCredentials());
        await(() -> server.count("POST /ws/2/videolab/fulfill/") == 1, "the fulfill that asks for a refill");
        // Removing the feed-URL reply makes the refill's fetch get 404, which the test expects to
        // surface as connProblem.
        String feedURL = server.replies.remove("/ws/2/videolab/get_feed_url/");
        await(() -> app.got("connProblem:"), "the refill's feed URL to fail");
        create(); // resumed while no offer is current and the list is empty
        // Restoring it lets the refill finish; the feed is then fetched a second time and the next
        // fulfill uses V2 and offer 1 of the new list.
        server.replies.put("/ws/2/videolab/get_feed_url/", feedURL);
        await(() -> server.count("POST /ws/2/videolab/fulfill/") == 2, "the fulfill after the refill");
        assertEquals(2, server.count("GET /feed/U1"));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("/V2/" + FEED_URL + " id=1&"));
    }

    @Test
    void aFeedThatIsNotJsonGivesTheBackfillOffer() throws InterruptedException
    {
        // OfferList throws on this feed; the test expects the backfill offer instead, with its
        // fields in the create POST at request 4.
        server.replies.put("/feed/", "<html>no offers today</html>");
        start(fromAppCredentials());
        await(() -> app.got("changeURL:http://ads.example/r/backfill"), "the backfill offer");
        assertTrue(server.requests.get(4).endsWith("&tos=45&h=413c6ddc68a8a1abd77f9bbbae6a0fef"));
    }

    @Test
    void resumingShowsTheNextOfferAndSendsTheClick() throws InterruptedException
    {
        // With no feed reply the feed fetch gets 404; the test expects no offer until create is
        // called again, which then shows the backfill and sends a second click.
        server.replies.remove("/feed/");
        start(fromAppCredentials());
        await(() -> app.got("created:10"), "the session");
        assertFalse(app.events.stream().anyMatch(e -> e.startsWith("changeURL:")));
        create();
        await(() -> server.count("GET /click/U1") == 2, "the second click");
        assertTrue(app.got("changeURL:http://ads.example/r/backfill"));
    }

    @Test
    void aServiceThatFailsThenAnswersReportsConnProblemThenConnBack() throws InterruptedException
    {
        // The three 503s fall on the first requests, starting with the app-data fetch; the test
        // expects connProblem before connBack, and fatal:1.
        server.failures.set(3);
        start(fromAppCredentials());
        await(() -> app.got("created:10"), "the session");
        assertTrue(app.events.indexOf("connProblem:") < app.events.indexOf("connBack:"));
        assertTrue(app.got("fatal:1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void errorRepliesReachTheErrorCallback() throws InterruptedException
    {
        // Each case overrides one reply and lists the error callback texts it expects.
        Object[][] cases = { // replies, errors expected
                {Map.of("/videolab/get_data_sdk/", "not json"), List.of("get data error: not json\n")},
                {Map.of("/ws/2/videolab/create/", "oops"), List.of("create error: oops\n")},
                {Map.of("/ws/2/videolab/index/", "Offer not available, please try again later!"), List.of("index error: Offer not available")},
                {Map.of("/ws/2/videolab/create/", "{\"status\":\"ok\",\"session_key\":\"\",\"vok\":\"\",\"cm\":0,\"seconds\":0}"),
                        List.of("you reached your daily cap, please try again in a couple of minutes")}};
        // Snapshot of the baseline replies, put back before each case so one case's override does
        // not carry into the next.
        Map<String, String> replies = Map.copyOf(server.replies);
        for (Object[] c : cases)
        {
            server.replies.putAll(replies);
            server.replies.putAll((Map<String, String>) c[0]);
            app.events.clear();
            start(fromAppCredentials());
            // Each case waits for a created event, which the test expects even after an error.
            await(() -> app.events.stream().anyMatch(e -> e.startsWith("created:")), "the end of init");
            for (String error : (List<String>) c[1])
                assertTrue(app.got("error:" + error), error + " in " + app.events);
            stop();
        }
        // No case is expected to send a click.
        assertEquals(0, server.count("GET /click/"), "no click after an error");
    }

    @Test
    void theClickFollowsThePacingRules() throws InterruptedException
    {
        Calendar now = Calendar.getInstance();
        // The current time as fields joined by #, the layout stored under last_click and
        // last_conversion; Calendar months count from 0.
        String justNow = now.get(Calendar.YEAR) + "#" + now.get(Calendar.MONTH) + "#" + now.get(Calendar.DAY_OF_MONTH) + "#"
                + now.get(Calendar.HOUR_OF_DAY) + "#" + now.get(Calendar.MINUTE) + "#" + now.get(Calendar.SECOND);
        // Only the fourth case, a recent click with an old conversion and no seconds watched yet,
        // expects a click.
        String[][] cases = { // last_click, last_conversion, seconds already watched, clicks expected
                {"", "", "30", "0"}, {"", justNow, "0", "0"}, {justNow, justNow, "0", "0"}, {justNow, "2020#0#1#10#0#0", "0", "1"}};
        for (String[] c : cases)
        {
            server.requests.clear();
            app.events.clear();
            app.dates.put("last_click", c[0]);
            app.dates.put("last_conversion", c[1]);
            // Swaps the seconds already watched reported at create.
            server.replies.put("/ws/2/videolab/create/", CREATED.replace("\"seconds\":15", "\"seconds\":" + c[2]));
            start(fromAppCredentials());
            await(() -> app.events.stream().anyMatch(e -> e.startsWith("created:")), "the session");
            assertEquals(Long.parseLong(c[3]), server.count("GET /click/"), String.join(" ", c));
            // fatal:0 is expected only when the conversion is recent and no click is stored, the
            // second case.
            assertEquals(c[1].equals(justNow) && c[0].isEmpty(), app.got("fatal:0"));
            stop();
        }
    }

    @Test
    void aFulfillReplyStartingWith3StartsANewSessionWithoutAConversion() throws InterruptedException
    {
        // A fulfill reply of 3 is expected to start a new session and report fatal:6, with no
        // completion and no stored conversion.
        server.replies.put("/ws/2/videolab/fulfill/", "3");
        start(fromAppCredentials());
        await(() -> server.count("POST /ws/2/videolab/create/") == 2, "the new session");
        assertTrue(app.got("fatal:6"));
        assertFalse(app.got("completed"));
        assertEquals("", app.read("last_conversion"));
    }

    @Test
    void closingStopsTheRunningRequests() throws InterruptedException
    {
        // Every request gets 503 for the whole test.
        server.failures.set(1000);
        start(fromAppCredentials());
        await(() -> app.got("connProblem:"), "the connection problem");
        logic.closing();
        // 200 ms lets requests already in flight finish; after that, 300 ms must pass with no new
        // request.
        Thread.sleep(200);
        int made = server.requests.size();
        Thread.sleep(300);
        assertEquals(made, server.requests.size());
    }
}
