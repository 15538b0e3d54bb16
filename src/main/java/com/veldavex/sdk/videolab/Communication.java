/*
 * Sends one request, a GET or a form-encoded POST of body, and retries on any IOException or
 * non-200 answer until a reply arrives, which goes whole to onSuccess. Each failure is logged
 * through the listener; the try that reaches shortIterationTimes also calls onFail, after which
 * giveUp ends the loop and otherwise retries go on at longWait. execute blocks its thread, and
 * ExecuteNext chains instances so each link runs in written order when its condition holds.
 */
package com.veldavex.sdk.videolab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Communication
{
    private final String url, body;
    private final AsyncResponse onSuccess, onFail;
    private final int shortWait, longWait, shortIterationTimes;
    private final boolean giveUp, post; // giveUp: the offer-feed fetch, whose failure falls back to the backfill offer
    private final VideolabListener videolabListener;

    public Communication(String url, AsyncResponse onSuccess, AsyncResponse onFail) // only heads a chain, never executed
    {
        this(url, onSuccess, onFail, "", 0, 0, 0, null);
    }

    public Communication(String url, AsyncResponse onSuccess, AsyncResponse onFail, String body, int shortWait, int longWait, int shortIterationTimes, VideolabListener videolabListener)
    {
        this(url, onSuccess, onFail, body, shortWait, longWait, shortIterationTimes, false, false, videolabListener);
    }

    public Communication(String url, AsyncResponse onSuccess, AsyncResponse onFail, String body, int shortWait, int longWait, int shortIterationTimes, boolean giveUp, boolean post, VideolabListener videolabListener)
    {
        this.url = url;
        this.onSuccess = onSuccess;
        this.onFail = onFail;
        this.body = body;
        this.shortWait = shortWait;
        this.longWait = longWait;
        this.shortIterationTimes = shortIterationTimes;
        this.giveUp = giveUp;
        this.post = post;
        this.videolabListener = videolabListener;
    }

    // tries shortIterationTimes times shortWait apart, then calls onFail once and, unless giveUp, keeps trying longWait apart;
    // an interrupted thread makes no more tries and calls no callback
    public Communication execute()
    {
        int tries = 0;
        while (!Thread.currentThread().isInterrupted())
        {
            String reply = null, reason = "";
            try
            {
                reply = request();
            }
            catch (IOException e)
            {
                reason = e.toString();
            }
            // Checked again after the request, so an interrupt arriving mid-request drops the
            // reply and calls no callback.
            if (Thread.currentThread().isInterrupted())
                break;
            if (reply != null)
            {
                onSuccess.processFinish(reply);
                break;
            }
            tries++;
            videolabListener.onOTVideolabLog("request to " + url + " failed, try " + tries + ": " + reason);
            // With shortIterationTimes 2, shortWait 10 and longWait 20: try 1 fails and waits 10
            // ms, try 2 fails, calls onFail and waits 20 ms, and every later failure waits 20 ms;
            // with 0, tries never equals it, so onFail never fires.
            if (tries == shortIterationTimes)
            {
                onFail.processFinish(reason);
                if (giveUp)
                    break;
            }
            try
            {
                Thread.sleep(tries < shortIterationTimes ? shortWait : longWait);
            }
            catch (InterruptedException e)
            {
                // sleep clears the interrupt flag when it throws; setting it again lets the loop
                // condition stop before another request.
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /**
     * Returns next whether or not it ran, so the chain goes on; in a.ExecuteNext(b,
     * x).ExecuteNext(c, y), y is evaluated only after b has run, so it can reflect b's callbacks.
     */
    public Communication ExecuteNext(Communication next, boolean condition)
    {
        if (condition)
            next.execute();
        return next;
    }

    private String request() throws IOException
    {
        // A malformed URL throws MalformedURLException, an IOException, so it counts as a failed
        // try.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (post)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any other status, other 2xx codes included, is a failure.
            if (connection.getResponseCode() != 200)
                throw new IOException("response code " + connection.getResponseCode());
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            // readLine strips line endings and a newline is added after each line, so a reply
            // always ends with one; an empty body gives an empty, non-null reply that counts as
            // success.
            while ((line = reader.readLine()) != null)
                reply.append(line).append("\n");
            reader.close();
            return reply.toString();
        }
        finally
        {
            connection.disconnect();
        }
    }
}
