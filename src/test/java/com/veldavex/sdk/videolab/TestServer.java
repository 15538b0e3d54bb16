/*
 * Shared by both test classes, the server binds a free loopback port that url builds addresses
 * from. Its handler reads the replies map and failures counter, which tests change between and
 * during runs, and appends to requests, so all three use concurrent types. count and await let
 * tests assert on recorded requests and on results that arrive after the calling code returns.
 */
package com.veldavex.sdk.videolab;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

// The tests' HTTP server on loopback: answers each path by the reply of its prefix in replies (404 without one),
// the next `failures` requests with 503, and records every request as "METHOD path body".
class TestServer
{
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final AtomicInteger failures = new AtomicInteger();
    final HttpServer server;

    TestServer() throws IOException
    {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getRawPath();
            // The body is read and the request recorded before the reply is chosen, so 503 and 404
            // answers are recorded too.
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The first matching prefix wins in unspecified map order, so registered keys should
            // not be prefixes of one another.
            String reply = replies.entrySet().stream().filter(e -> path.startsWith(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
            // The counter drops by one per request but never below 0: with 3, the first three
            // requests see 3, 2 and 1 and get 503, the fourth sees 0; a 503 overrides 404 and 200.
            int code = failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 503 : reply == null ? 404 : 200;
            byte[] bytes = (code == 200 ? reply : "failed").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    long count(String prefix)
    {
        // Recorded strings begin with the method, so prefixes name it, as in GET /click/.
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException
    {
        // Polls every 50 ms up to 400 times, about 20 seconds, then checks once more so a
        // condition met on the last wait still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
    }
}
