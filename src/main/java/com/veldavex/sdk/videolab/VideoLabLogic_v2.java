/*
 * Runs a viewing session over a queue of video offers: it fetches account data, an offer feed and
 * a session from remote endpoints, counts the seconds the user watches the current offer, and
 * posts a fulfill when that offer's watch time (tos) is reached. create starts a background chain
 * of Communication steps (get data, index, get feed, offer list, create, click), and a Timer task
 * scheduled by click then credits one second per tick and calls fulfill_async, which advances the
 * queue and may open a new session. Session values and flags such as isFetchingOffer, isError and
 * isConnProblem are shared by the caller's thread, the worker threads and the Timer thread without
 * locks. setListener must come first because almost every method logs through the listener, and
 * UIChanged(visible) must create the timer before click can schedule the counter on it.
 */
package com.veldavex.sdk.videolab;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoLabLogic_v2 implements VideoLabLogic
{
    /**
     * Seconds counted for the current offer; created by the first click, incremented once per
     * counted tick, and reset to 0 after a successful fulfill or when a create response reports
     * zero session seconds.
     */
    private AtomicInteger offerSeconds;
    /**
     * Queue of upcoming offers, replaced as a whole by fillList; getNextOffer takes from it, and
     * an empty queue triggers a refill.
     */
    private OfferList offerList = null;
    /**
     * True while init, fulfill or refill is working; counter ticks are not counted while it is
     * set, so no seconds are credited to an offer that is being replaced.
     */
    private boolean isFetchingOffer = false;
    /**
     * Session values filled from responses: uid, pubuid, trackURL and xPeriod from get data or the
     * second constructor, feed_url from get feed, session_key and vok from create and fulfill;
     * clickDate and conversionDate hold the last values read from datesFile.
     */
    private String session_key, vok, uid, trackURL, xPeriod, feed_url, pubuid, clickDate, conversionDate, appid, secretKey;
    private boolean isUserWatching, isError, isInitialized, isConnProblem, isCounting;
    /**
     * reSession asks fulfill_async to run a new create after the fulfill response; needGetData
     * decides whether init runs the get-data step and is true only for the credential constructor.
     */
    private Boolean reSession = false, needGetData;
    /**
     * tos of the offer that was current when the queue ran out, kept so refill can give its
     * placeholder offer the same watch length.
     */
    private String last_tos = "";
    /**
     * Retry settings handed unchanged to each Communication.
     */
    private int shortIterationTimes, longWait,  shortWait;
    /**
     * seconds is how many session seconds the server has already credited and cm the session
     * total; cm stays -1 until a create response is parsed. Progress sent to the listener is
     * seconds * 100 / cm, e.g. 30 of 60 gives 50.
     */
    private int seconds = 0, cm = 0;
    private Timer timer;
    final String GET_DATA_URL = "http://offers.example/videolab/get_data_sdk/";
    final String INDEX_URL = "http://videos.example/ws/2/videolab/index/";
    final String GET_FEED_URL = "http://videos.example/ws/2/videolab/get_feed_url/";
    final String CREATE_URL = "http://videos.example/ws/2/videolab/create/";
    final String FULFILL_URL = "http://videos.example/ws/2/videolab/fulfill/";
    /**
     * Keys under which datesFile stores the timestamps produced by now().
     */
    final String LAST_CLICK = "last_click", LAST_CONVERSION = "last_conversion";
    private VL_Offer currentOffer;
    private VideolabListener videolabListener;
    private ReadWriteProxy datesFile;
    /**
     * UI callbacks given to create: changeURL receives a new offer URL, error, connProblem and
     * connBack receive status text, tp receives the index URL, and timerSync receives the seconds
     * left on each counted tick.
     */
    private AsyncResponse tp, changeURL, error, connProblem, connBack, timerSync;
    /**
     * Kept so closing can interrupt the worker threads; each field holds only the most recent
     * thread of its kind.
     */
    private Thread initThread, fulfillThread, fillListThread, clickThread;

    /**
     * Starts counting watched seconds; the counter is scheduled only when none is running, since
     * isCounting is set by watchCounter and cleared by cancelTimer. The timer must already exist,
     * as watchCounter schedules on it.
     */
    @Override
    public void click()
    {
        videolabListener.onOTVideolabLog("UI click");
        if (offerSeconds == null)
            offerSeconds = new AtomicInteger(0);
        videolabListener.onOTVideolabLog("calling watchCounter");
        if (!isCounting)
            watchCounter();
    }

    /**
     * Moves to the next offer or, when the queue is empty, saves the current offer's tos, clears
     * currentOffer and starts refillList_async. The empty branch reads currentOffer.tos, so it
     * needs a current offer, and offerList must already exist.
     */
    private void getNextOffer()
    {
        videolabListener.onOTVideolabLog("getting next Offer, list size is: " + offerList.getSize());
        if (offerList.getSize() == 0)
        {
            last_tos = currentOffer.tos;
            currentOffer = null;
            videolabListener.onOTVideolabLog("offerList is empty, refilling");
            refillList_async();
        }
        else
        {
            currentOffer = offerList.getOffer();
            videolabListener.onOTVideolabLog("the currentOffer is: " + currentOffer.id + " " + currentOffer.title);
        }
    }

    /**
     * The first call stores the callbacks and storage and runs the whole setup through init_async;
     * later calls, as after the UI returns from a pause, only restore a missing current offer and
     * try a click. isFetchingOffer is raised at once so the counter pauses; in the first case the
     * init thread lowers it.
     */
    @Override
    public void create(AsyncResponse tp, AsyncResponse changeURL, AsyncResponse error, AsyncResponse connProblem, AsyncResponse connBack, ReadWriteProxy readWriteProxy)
    {
        isFetchingOffer = true;
        this.changeURL = changeURL;
        this.error = error;
        this.connProblem = connProblem;
        this.connBack = connBack;
        this.tp = tp;
        this.datesFile = readWriteProxy;
        videolabListener.onOTVideolabLog("create function");
        if (!isInitialized)
        {
            videolabListener.onOTVideolabLog("initializing");
            init_async();
        }
        else
        {
            videolabListener.onOTVideolabLog("create was called as a result of onPause/ out of focus");
            // An offer can be missing here after a failed refill, which leaves currentOffer null
            // while a fallback list is ready.
            if (currentOffer == null && offerList != null && offerList.getSize() > 0)
            {
                videolabListener.onOTVideolabLog("currentOffer is null, getting next one");
                getNextOffer();
                updateUI(updateReason.newURL, "");
            }
            videolabListener.onOTVideolabLog("calling sendClick");
            sendClick();
            isFetchingOffer = false;
        }
    }
    @Override
    public void setListener(VideolabListener videolabListener)
    {
        this.videolabListener = videolabListener;
        videolabListener.onOTVideolabLog("listener set");
    }

    /**
     * Unvisible stops crediting and discards the timer; visible resumes crediting and creates a
     * timer if none exists; demi stops crediting but leaves the timer scheduled, so its ticks keep
     * running and are skipped.
     */
    @Override
    public void UIChanged(UIVisibility visibility)
    {
		    if (visibility == UIVisibility.unvisible)
		    {
			    setVisibility(false);
			    cancelTimer();
		    }
        if (visibility == UIVisibility.visible)
		    {
			    setVisibility(true);
			    initTimer();
		    }
		    if (visibility == UIVisibility.demi)
			    setVisibility(false);
    }

    /**
     * Only requests interruption of the most recent worker threads; it neither waits for them nor
     * cancels the counter timer.
     */
    @Override
    public void closing()
    {
        videolabListener.onOTVideolabLog("the UI is closing");
        try
        {
            if (initThread != null)
            {
                videolabListener.onOTVideolabLog("the init thread is going to be interrupted");
                initThread.interrupt();
            }
            if (fulfillThread != null)
            {
                videolabListener.onOTVideolabLog("the fulfill thread is going to be interrupted");
                fulfillThread.interrupt();
            }
            if (fillListThread != null)
            {
                videolabListener.onOTVideolabLog("the fill list thread is going to be interrupted");
                fillListThread.interrupt();
            }
            if (clickThread != null)
            {
                videolabListener.onOTVideolabLog("the click thread is going to be interrupted");
                clickThread.interrupt();
            }
        }
        catch (Exception e)
        {
            videolabListener.onOTVideolabLog("catch exception in closing function: " + e.toString());
        }
    }

    /**
     * Selects which UI callback updateUI calls and with what text; a reason that has no branch
     * there produces no call.
     */
    public enum updateReason
    {
        newURL,
        dailyCap,
        connProblem,
        getConnProblem,
        connBack,
        error, //general error
        fulfillErr,
        createErr,
        indexErr,
        getDataErr
    }

    /**
     * The ordinals of these constants are passed as error codes to onOTVideolabFatalError, so
     * reordering or inserting constants changes the codes the listener receives.
     */
    public enum FATAL_ERROR
    {
        general,
        getDataFailed,
        index,
        getFeed,
        create,
        click,
        fulfill
    }

    /**
     * Schedules one repeating task on timer, first run after 1 ms and then every 1000 ms. A tick
     * is credited only while the user is watching, no fetch, error or connection problem is active
     * and an offer is current.
     */
    private void watchCounter() // counts the watched seconds of the current offer once a second
    {
        videolabListener.onOTVideolabLog("initialize counter");
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                if (isUserWatching && !isFetchingOffer &&  !isError && !isConnProblem && currentOffer != null) //try to not add second if waiting for new offer
                {
                    offerSeconds.addAndGet(1);
                    videolabListener.onOTVideolabLog("added 1 to watched seconds");

                    // Seconds left are cm - seconds minus this offer's counted seconds capped at
                    // its tos; with cm 60, seconds 29, tos 45 and 10 seconds watched, 31 - 10 = 21
                    // is sent to timerSync.
                    int sec = cm - seconds; // i.e. 60 - 29 = 31 [seconds left without this offer]

					if (offerSeconds.get() >= Integer.valueOf(currentOffer.tos))
						sec = sec - Integer.valueOf(currentOffer.tos);// i.e. 31 - 45 (tos) = -14... 0 !!!
					else
					    sec = sec - offerSeconds.get();

                    // After watched seconds reach tos the subtraction can go negative, so the
                    // value is clamped to 0 before it is reported.
                    if (sec < 0)
                        sec = 0;
                    timerSync.processFinish(String.valueOf(sec));

                    // Fulfill fires three seconds past tos (tos 45 fires on the 48th credited
                    // second) or exactly when the session total is reached, e.g. cm 60 and seconds
                    // 55 fire on the fifth second. fulfill_async raises isFetchingOffer before
                    // returning, so the following ticks are skipped until it finishes.
                    if (offerSeconds.get() >= (Integer.parseInt(currentOffer.tos) + 3) || (cm == seconds + offerSeconds.get()))
                    {
                        videolabListener.onOTVideolabLog("calling fulfill");
                        fulfill_async();
                    }
                }
                else
                {
	                videolabListener.onOTVideolabLog("timer not counting, vars are: " + isUserWatching + " " + isFetchingOffer + " " + isError + " " + isConnProblem + " " +
		                currentOffer);
                }
            }
	    }, 1, 1000);
        // Set after scheduling so that a repeated click does not schedule a second task on the
        // same timer.
        isCounting = true;
    }

    /**
     * Runs the setup requests in order on a new thread: get data, index, get feed, offer list,
     * create and click, each passed to ExecuteNext with a condition. The closing lines push the
     * offer URL, report progress and mark the instance initialized whether or not the steps
     * succeeded.
     */
    private void init_async()
    {
        videolabListener.onOTVideolabLog("starting init function");
        isFetchingOffer = true;
        //get data
        initThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Java evaluates the arguments of each chained ExecuteNext only after the previous
                // call returns, so every URL, body and condition in this chain reads the fields as
                // the earlier steps' callbacks left them.
                new Communication("", null, null)
                        .ExecuteNext(
                                new Communication(GET_DATA_URL + appid + "/" + secretKey + "/" + pubuid,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                setConnProblem(false);
                                                videolabListener.onOTVideolabLog("getData results are: " + result);
                                                if (checkGetDataResult(result))
                                                {
                                                    // Values are taken by position, so the response's
                                                    // key order matters; for a body starting
                                                    // {"uid":"u1","pubuid":"p2", splitting on
                                                    // quote-colon-quote gives pieces 1 and 2 beginning
                                                    // with u1 and p2, and cutting each at the next quote
                                                    // leaves u1 and p2.
                                                    String[] results = result.split("\":\"");
                                                    uid = results[1].split("\"")[0];
                                                    pubuid = results[2].split("\"")[0];
                                                    trackURL = results[3].split("\"")[0];
                                                    xPeriod = results[4].split("\"")[0];
                                                    // Hands tp the index URL built from the parsed
                                                    // values; the chain's own index step builds the same
                                                    // URL.
                                                    tp.processFinish(INDEX_URL + uid + "/" + pubuid + "/" + trackURL + "/" + xPeriod);
                                                }
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.getDataFailed.ordinal(), "get data call failed" + result);
                                                setConnProblem(true);
                                            }
                                        }, "", shortWait, longWait, shortIterationTimes, videolabListener), needGetData)
                        .ExecuteNext(
                                new Communication(INDEX_URL + uid + "/" + pubuid + "/" + trackURL + "/" + xPeriod, new AsyncResponse()
                                {
                                    public void processFinish(String result)
                                    {
		                                    setConnProblem(false);
		                                    // Logs at most the first 30 characters; a shorter body
		                                    // is logged whole, so substring never runs past its
		                                    // end.
		                                    int print_length = 30;
		                                    if (result.length() < print_length)
			                                    print_length = result.length();
                                        videolabListener.onOTVideolabLog("index response arrived: " + result.substring(0, print_length));
                                        if (checkIndexResult(result))
                                        {
                                            try
                                            {
                                                // trackURL arrives URL-encoded; decoding it here
                                                // lets the click step and later sendClick_async
                                                // request it directly.
                                                trackURL = URLDecoder.decode(trackURL, "UTF-8");
                                                videolabListener.onOTVideolabLog("the decoded trackURL is:" + trackURL);
                                            }
                                            catch (UnsupportedEncodingException e)
                                            {
                                                videolabListener.onOTVideolabLog("failed on encoding trackURL");
                                                invokeErr("url encoding failed " + trackURL);
                                            }
                                        }
                                    }
                                },
                                new AsyncResponse()
                                {
                                    public void processFinish(String result)
                                    {
                                        videolabListener.onOTVideolabFatalError(FATAL_ERROR.index.ordinal(), "index failed");
                                        setConnProblem(true);
                                    }
                                }, "", shortWait, longWait, shortIterationTimes, videolabListener), !isError)
                        .ExecuteNext(
                                new Communication(GET_FEED_URL + uid,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                setConnProblem(false);
                                                videolabListener.onOTVideolabLog("the getFeed respone is: " + result);
                                                try
                                                {
                                                    // Building a URL only checks that the text is well
                                                    // formed; a malformed feed address sets isError
                                                    // through invokeErr and leaves feed_url unchanged.
                                                    new URL(result);
                                                }
                                                catch (MalformedURLException e)
                                                {
                                                    invokeErr("get feed result: " + result);
                                                    return;
                                                }
                                                feed_url = result;
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.getFeed.ordinal(), "getFeed failed" + result);
                                                setConnProblem(true);
                                            }
                                        }, "", shortWait, longWait, shortIterationTimes, videolabListener), !isError)
                        .ExecuteNext(
                                new Communication(feed_url,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabLog("response of getOfferList is: " + result);
                                                // Builds the queue, using the fallback offer on bad
                                                // input, then takes its first offer so the create
                                                // body and the UI have one.
                                                fillList(result);
                                                getNextOffer();
                                                isFetchingOffer = false;
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.general.ordinal(), "getOfferList failed");
                                                // A failed list request still installs the one-offer
                                                // fallback list, but currentOffer is left as it was.
                                                fillList("");
                                            }
                                        }, "", shortWait, longWait, 1, true, false, videolabListener), !isError)
                        .ExecuteNext(
                                new Communication(CREATE_URL + uid + "/" + pubuid,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                setConnProblem(false);
                                                videolabListener.onOTVideolabLog("post create response is: " + result);
                                                if (checkCreateResult(result))
                                                {
                                                    // The session key is the value after the second
                                                    // quote-colon-quote separator; an empty key is the
                                                    // daily-cap answer, which is reported to the UI and
                                                    // sets isError so the click condition below is
                                                    // false.
                                                    session_key = result.split("\":\"")[2].split("\"")[0];
                                                    if (session_key.equals(""))
                                                    {
                                                        updateUI(updateReason.dailyCap, "");
                                                        isError = true;
                                                    }
                                                    else
                                                    {
                                                        // cm, vok and seconds are read by position from the
                                                        // same body: cm from the fifth piece split on
                                                        // quote-colon up to the next comma, vok after the
                                                        // third quote-colon-quote separator, seconds from
                                                        // the sixth piece split on colon up to the closing
                                                        // brace.
                                                        cm = Integer.parseInt(result.split("\":")[4].split(",")[0]);
                                                        vok = result.split("\":\"")[3].split("\"")[0];
                                                        seconds = Integer.parseInt(result.split(":")[5].split("\\}")[0]);
                                                        // A session with no credited seconds also restarts
                                                        // this offer's counter.
                                                        if (seconds == 0)
                                                            offerSeconds.set(0);
                                                        videolabListener.onOTVideolabLog("end of POST create");
                                                    }
                                                }
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.create.ordinal(), "create failed");
                                                setConnProblem(true);
                                            }
                                        }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener), !isError)
                        .ExecuteNext(
                                new Communication(trackURL,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                setConnProblem(false);
                                                videolabListener.onOTVideolabLog("click sent succeed: " + result);
					                                      // Records the click time, which shouldSendClick and
					                                      // twoMinPassed later compare against.
					                                      datesFile.write(LAST_CLICK, now());
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.click.ordinal(), "click failed");
                                                setConnProblem(true);
                                            }
                                        }, "", shortWait, longWait, shortIterationTimes, videolabListener), shouldSendClick() && !isError);
                // Runs after the chain returns; updateUI skips the URL push when no offer with a
                // click URL is current.
                updateUI(updateReason.newURL, "");
                // Integer percentage of the session already credited, e.g. seconds 29 and cm 60
                // give 2900 / 60 = 48.
                videolabListener.onOTVideolabSessionCreateSuccess(seconds * 100 / cm);
                // Set even after a failed step, so a later create only resumes instead of
                // repeating setup.
                isInitialized = true;
                videolabListener.onOTVideolabLog("end of init");
                isFetchingOffer = false;
            }
        });
        initThread.start();
    }

    /**
     * Advances the queue before posting, so the fulfill body and any create body describe the
     * offer that just became current, not the one just watched. If the queue was empty, refill has
     * started and nothing is posted; the flag is cleared here, yet ticks stay skipped because
     * currentOffer is null until the refill callback sets its placeholder.
     */
    private void fulfill_async()
    {
        isFetchingOffer = true;
        videolabListener.onOTVideolabLog("inside  fulfill, get next offer");
        getNextOffer();
        if (currentOffer == null)
        {
            isFetchingOffer = false;
            videolabListener.onOTVideolabLog("the list is empty, out of fulfill, refilling");
            return;
        }
        videolabListener.onOTVideolabLog("the Offer being sent in body is: " + currentOffer.id + " " + currentOffer.title);
        fulfillThread = new Thread(new Runnable()
        {
            public void run()
            {
                // The fulfill path carries uid, session_key, vok and feed_url. After execute
                // returns, the create below receives reSession && !isError, evaluated only then,
                // so it reflects this fulfill response.
                new Communication(
                        FULFILL_URL + uid + "/" + session_key + "/" + vok + "/" + feed_url,
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                setConnProblem(false);
                                videolabListener.onOTVideolabLog("fulfill response arrived: " + result);
                                // A body starting with 3 requests a new session and is not parsed
                                // further.
                                if (result.startsWith("3"))
                                {
                                    videolabListener.onOTVideolabFatalError(FATAL_ERROR.fulfill.ordinal(), "fulfill returned 3, resession");
	                                  reSession = true;
                                }
                                else if (checkFulfillResult(result))
                                {
                                    // A fifth quote-colon piece equal to 1 up to the closing brace
                                    // empties the queue, so the next getNextOffer starts a refill.
                                    if (result.split("\":")[4].split("\\}")[0].equals("1"))
                                    {
                                        offerList.empty();
                                        videolabListener.onOTVideolabLog("server asked to refill list");
                                    }
                                    // vok is the text between the first pair of quotes after the
                                    // first quote-colon separator; an empty vok marks a completed
                                    // conversion, which is dated, reported and followed by a new
                                    // session.
                                    vok = result.split("\":")[1].split("\"")[1];
                                    if (vok.equals(""))
                                    {
	                                      videolabListener.onOTVideolabLog("a conversion was made, updating last date");
                                        datesFile.write(LAST_CONVERSION, now());
                                        videolabListener.onOTVideolabSessionCompleted();
                                        reSession = true;
                                    }

	                                  // The server's new credited total replaces seconds and the
	                                  // offer counter restarts at zero, so the next tick counts
	                                  // toward the new current offer.
	                                  seconds = Integer.parseInt(result.split("\":")[2].split(",")[0]);
                                    offerSeconds.set(0);
                                    videolabListener.onOTVideolabFulfill(seconds * 100 / cm);
                                }
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.fulfill.ordinal(), "fulfill failed " + result);
                                setConnProblem(true);
                            }
                        }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener)
                        .execute()
                        .ExecuteNext(
                                new Communication(CREATE_URL + uid + "/" + pubuid,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                setConnProblem(false);
                                                videolabListener.onOTVideolabLog("post create response is: " + result);
                                                if (checkCreateResult(result))
                                                {
                                                    // Same parsing as the init create; here the new
                                                    // session is also reported to the listener and a
                                                    // click is attempted for it.
                                                    session_key = result.split("\":\"")[2].split("\"")[0];
                                                    if (session_key.equals(""))
                                                    {
                                                        updateUI(updateReason.dailyCap, "");
                                                        isError = true;
                                                    }
                                                    else
                                                    {
	                                                      cm = Integer.parseInt(result.split("\":")[4].split(",")[0]);
	                                                      vok = result.split("\":\"")[3].split("\"")[0];
	                                                      seconds = Integer.parseInt(result.split(":")[5].split("\\}")[0]);
                                                        if (seconds == 0)
	                                                          offerSeconds.set(0);
                                                        videolabListener.onOTVideolabSessionCreateSuccess(seconds * 100 / cm);
                                                        videolabListener.onOTVideolabLog("calling sendClick");
                                                        sendClick();
                                                    }
                                                }
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.create.ordinal(), "create at resession failed" + result);
                                                // The only place the listener is told that a session
                                                // could not be created.
                                                videolabListener.onOTVideolabSessionCreateFail();
                                                setConnProblem(true);
                                            }
                                        }, encodedOffer(), shortWait, longWait, shortIterationTimes, false, true, videolabListener)
                        , reSession && !isError);

					// Cleared after the chain so the next fulfill starts with no pending new
					// session; the new offer's URL is then pushed and counting may resume.
					reSession = false;
					updateUI(updateReason.newURL, "");
					isFetchingOffer = false;
	        videolabListener.onOTVideolabLog("end of fulfill");
            }
        });
        fulfillThread.start();
    }

    /**
     * Fetches a fresh feed address and then the offer list on a new thread, keeping
     * isFetchingOffer raised until both steps have returned.
     */
    private void refillList_async()
    {
        isFetchingOffer = true;
        videolabListener.onOTVideolabLog("start refillList function");
        fillListThread = new Thread(new Runnable()
        {
            public void run()
            {
                new Communication(GET_FEED_URL + uid,
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                videolabListener.onOTVideolabLog("getFeed in refill response is: " + result);
                                // A body containing CODE is treated as an error response and sets
                                // isError, which makes the following list step's condition false.
                                if (result.contains("CODE"))
                                    invokeErr("get feed res: " + result);
                                else
                                {
                                    // feed_url is stored before the well-formedness check; a
                                    // malformed value also sets isError through invokeErr.
                                    feed_url = result;
                                    setConnProblem(false);
                                    try
                                    {
                                        new URL(result);
                                    }
                                    catch (MalformedURLException e)
                                    {
                                        invokeErr("get feed res: " + result);
                                    }
                                }
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.getFeed.ordinal(), "getFeed in refill failed " + result);
                                setConnProblem(true);
                            }
                        }, "", shortWait, longWait, shortIterationTimes, videolabListener)
                        .execute()
                        .ExecuteNext(
                                new Communication(feed_url,
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabLog("response of getOfferList in refill is: " + result);
                                                fillList(result);
                                                // The placeholder carries only the previous offer's
                                                // tos and no click URL: the counter keeps running
                                                // against that tos, updateUI does not push it, and
                                                // the next fulfill takes a real offer from the new
                                                // queue.
                                                currentOffer = new VL_Offer();
                                                currentOffer.tos = last_tos;
                                            }
                                        },
                                        new AsyncResponse()
                                        {
                                            public void processFinish(String result)
                                            {
                                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.general.ordinal(), "getOfferList in refill failed" + result);
                                                // On failure the fallback list is installed but
                                                // currentOffer stays null, so ticks are skipped
                                                // until create's resume branch picks an offer.
                                                fillList("");
                                            }
                                        }, "", shortWait, longWait, 1, true, false, videolabListener), !isError);
                // Lowered after the chain regardless of how the steps ended.
                isFetchingOffer = false;
            }
        });
        fillListThread.start();
    }

    private void setVisibility(Boolean isUserWatching)
    {
        videolabListener.onOTVideolabLog("setting visibility " + isUserWatching);
        this.isUserWatching = isUserWatching;
    }

    /**
     * Creates a timer only when none exists; cancelTimer nulls the field, so each visible that
     * follows an unvisible gets a fresh timer.
     */
    private void initTimer()
    {
      videolabListener.onOTVideolabLog("initializing timer");
		  if (timer == null)
        timer = new Timer();
		  else
			  videolabListener.onOTVideolabLog("the timer was not null. nothing was done");
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is nulled for initTimer to replace,
     * and isCounting is cleared so the next click schedules the counter again.
     */
    private void cancelTimer()
    {
	    videolabListener.onOTVideolabLog("canceling timer");
	    if (timer != null)
	      timer.cancel();
	    timer = null;
	    isCounting = false;
    }

    /**
     * Sends the click now if shouldSendClick allows it; otherwise checks once more after 120000 ms
     * (2 * 60 * 1000) on a one-off timer and gives up if it is still not allowed.
     */
    private void sendClick()
    {
	    videolabListener.onOTVideolabLog("checking if the click can be sent now");
	    if (shouldSendClick())
	    {
		    videolabListener.onOTVideolabLog("the click can be sent now");
		    sendClick_async();
	    }
		  else
	    {
	    	  videolabListener.onOTVideolabLog("click will may be sent in 2 minutes");
		      final Timer clickTimer = new Timer();
		      clickTimer.schedule(new TimerTask()
		      {
		      	  @Override
			      public void run()
			      {
			      	  videolabListener.onOTVideolabLog("checking if the click can be sent now");
			      	  if (shouldSendClick())
				      {
				      	  videolabListener.onOTVideolabLog("after 2 minutes sending click");
					      sendClick_async();
				      }
			      	  else
			              videolabListener.onOTVideolabLog("click still can not be sent");
			          // Cancels the one-off timer after its single run so its thread ends.
			          clickTimer.cancel();
			      }
		      }, 2*60*1000);
	    }
    }

    /**
     * Reports whether at least two minutes have passed since the stored conversion time; an empty
     * stored value counts as passed. Both times use the year#month#day#hour#minute#second text
     * written by now().
     */
    private Boolean twoMinPassed()
    {
        videolabListener.onOTVideolabLog("inside twoMinPassed");
        Boolean passed;
        conversionDate = datesFile.read(LAST_CONVERSION);
        if (conversionDate.equals(""))
            passed = true;
        else
        {
            String[] splitConversionDay = conversionDate.split("#");
            String[] splitNow = now().split("#");
            // Seconds since midnight, e.g. 10:15:30 becomes 10*3600 + 15*60 + 30 = 36930.
            int conversionSeconds = Integer.parseInt(splitConversionDay[3]) * 3600 + Integer.parseInt(splitConversionDay[4]) * 60 + Integer.parseInt(splitConversionDay[5]);
            int nowSeconds = Integer.parseInt(splitNow[3]) * 3600 + Integer.parseInt(splitNow[4]) * 60 + Integer.parseInt(splitNow[5]);
            videolabListener.onOTVideolabLog("the nowSeconds: " + nowSeconds + " the conversionSeconds: " + conversionSeconds);

            // Same day when day, year and month all match; e.g. conversion at 36930 and now at
            // 37040 gives 37040 - 120 = 36920, below 36930, so not yet passed.
            if (splitConversionDay[2].equals(splitNow[2]) && splitConversionDay[0].equals(splitNow[0]) && splitConversionDay[1].equals(splitNow[1])) //were in same day
                passed = (nowSeconds - 2 * 60) >= conversionSeconds;
            else
            {
                videolabListener.onOTVideolabLog("not the same day");

                // Calendar.set takes a zero-based month, which matches the stored value because
                // now() writes Calendar.MONTH; adding one DATE rolls over month and year ends.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Integer.valueOf(splitConversionDay[0]), Integer.valueOf(splitConversionDay[1]), Integer.valueOf(splitConversionDay[2]));
                calendar.add(Calendar.DATE, 1);

                passed = !(splitNow[2].equals(calendar.get(Calendar.DATE)) && splitNow[1].equals(calendar.get(Calendar.MONTH)) && splitNow[0].equals(calendar.get(Calendar.YEAR))
                             && splitConversionDay[3].equals("23") && splitConversionDay[4].equals("59") && splitNow[3].equals("00") && splitNow[4].equals("01") && Integer.valueOf(splitConversionDay[5]) <= Integer.valueOf(splitNow[5]));
            }
        }
        return passed;
    }

    /**
     * Fields are written without zero padding, month zero-based, hour in 24-hour form, separated
     * by #; twoMinPassed splits on # and reads them by position 0 to 5.
     */
    private String now()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "#" + calendar.get(Calendar.MONTH) + "#" + calendar.get(Calendar.DAY_OF_MONTH) + "#" +
        calendar.get(Calendar.HOUR_OF_DAY) + "#" + calendar.get(Calendar.MINUTE) + "#" + calendar.get(Calendar.SECOND);
    }

    /**
     * Rules apply in order: no create yet (cm -1) refuses; a stored conversion with no stored
     * click refuses and is reported as an error; 120 seconds or fewer left refuses, e.g. cm 300
     * and seconds 190 leave 110; a missing click or conversion date allows; otherwise twoMinPassed
     * decides. datesFile.read must return non-null text, since results are compared with equals.
     */
    private Boolean shouldSendClick()
    {
        videolabListener.onOTVideolabLog("checking if click is possible");
        Boolean canSend;
        if (cm == -1)
        {
            videolabListener.onOTVideolabLog("cm is not initialized yet");
            canSend = false;
        }
        else
        {
            clickDate = datesFile.read(LAST_CLICK);
            conversionDate = datesFile.read(LAST_CONVERSION);

            videolabListener.onOTVideolabLog("last dates are: " + clickDate + " " + conversionDate);
            if (clickDate.equals("") && !conversionDate.equals(""))
            {
                videolabListener.onOTVideolabLog("conversion without click, false");
                videolabListener.onOTVideolabFatalError(FATAL_ERROR.general.ordinal(), "a conversion was made with no click");
                canSend = false;
            }
            else if (cm - seconds <= 120)
            {
                videolabListener.onOTVideolabLog("less than 2 min to conversion, false");
                canSend = false;
            }
            else if (clickDate.equals("") || conversionDate.equals(""))
            {
                videolabListener.onOTVideolabLog("first click ever, true");
                canSend = true;
            }
            else
            {
                videolabListener.onOTVideolabLog("calling twoMinPassed function");
                canSend = twoMinPassed();
            }
        }
        return canSend;
    }

    /**
     * Requests trackURL once on a new thread; only a successful response updates the stored click
     * time, and a failure raises the connection-problem state.
     */
    private void sendClick_async()
    {
        videolabListener.onOTVideolabLog("sending click request");
        clickThread = new Thread(new Runnable()
        {
            public void run()
            {
                new Communication(trackURL,
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                setConnProblem(false);
                                videolabListener.onOTVideolabLog("result of click arrived: " + result);
                                videolabListener.onOTVideolabLog("editing last click date");
                                datesFile.write(LAST_CLICK, now());
                            }
                        },
                        new AsyncResponse()
                        {
                            public void processFinish(String result)
                            {
                                videolabListener.onOTVideolabFatalError(FATAL_ERROR.click.ordinal(), "click failed");
                                setConnProblem(true);
                            }
                        }, "", shortWait, longWait, shortIterationTimes, videolabListener)
                        .execute();
            }
        });
        clickThread.start();
    }

    /**
     * Recovery is edge-triggered: connBack is sent only when a success follows a recorded problem.
     * A failure sends connProblem on every call, even when the problem was already recorded.
     */
    private void setConnProblem(boolean connProblem)
    {
        if (!connProblem && isConnProblem) //last time we had connection problem
        {
            isConnProblem = false;
            videolabListener.onOTVideolabLog("connection is back");
            updateUI(updateReason.connBack, "");
        }
        if (connProblem)
        {
            isConnProblem = true;
            videolabListener.onOTVideolabLog("connection problem");
            updateUI(updateReason.connProblem, "");
        }
    }

    /**
     * Only the first matching branch runs; a newURL request is dropped when no offer is current or
     * its click URL is null or empty, which covers the refill placeholder.
     */
    private void updateUI(updateReason reason, String details)
    {
        if (reason == updateReason.newURL && currentOffer != null && currentOffer.clickURL != null && !currentOffer.clickURL.equals(""))
        {
            videolabListener.onOTVideolabLog("calling CB to update UI");
            videolabListener.onOTVideolabLog("the new URL is: " + currentOffer.clickURL + " the new tos is: " + currentOffer.tos);
            changeURL.processFinish(currentOffer.clickURL);
        }
        else if (reason == updateReason.error)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error, details are: " + details);
            error.processFinish(details);
        }
	    else if (reason == updateReason.dailyCap)
        {
	          videolabListener.onOTVideolabLog("calling CB to inform reached daily cap");
            error.processFinish("you reached your daily cap, please try again in a couple of minutes");
        }
        else if (reason == updateReason.connProblem)
        {
            videolabListener.onOTVideolabLog("calling CB to inform there is a connection problem");
            connProblem.processFinish(details);
        }
	    else if (reason == updateReason.connBack)
        {
            videolabListener.onOTVideolabLog("calling CB to inform the connection is back");
            connBack.processFinish(details);
        }
	    else if (reason == updateReason.fulfillErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on fulfill");
            error.processFinish("fulfill error: " + details);
        }
	    else if (reason == updateReason.createErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on create");
            error.processFinish("create error: " + details);
        }
	    else if (reason == updateReason.indexErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on index");
            error.processFinish("index error: " + details);
        }
        else if (reason == updateReason.getDataErr)
        {
            videolabListener.onOTVideolabLog("calling CB to inform error on getData");
            error.processFinish("get data error: " + details);
        }
    }

    /**
     * Reports the text through the error callback and sets isError; after construction nothing in
     * this class clears isError, so every later !isError condition stays false for this instance.
     */
    private void invokeErr(String error)
    {
	    updateUI(updateReason.error, error);
	    isError = true;
    }

    /**
     * On rejection reports the raw body as getDataErr and sets isError, so the later !isError
     * steps of init see the failure; the caller parses the body only when this returns true.
     */
    private boolean checkGetDataResult(String res)
    {
		    boolean valid = true;
		    if (res == null || res.equals("") || !res.startsWith("{") || res.endsWith("}"))
		    {
          updateUI(updateReason.getDataErr, res);
			    isError = true;
			    valid = false;
		    }
		    return valid;
    }

	/**
	 * Same check for fulfill bodies, reported as fulfillErr; a rejected body leaves seconds, vok
	 * and the offer counter unchanged.
	 */
	private boolean checkFulfillResult(String res)
	{
		boolean valid = true;
		if (res == null || res.equals("") || !res.startsWith("{") || res.endsWith("}"))
		{
			updateUI(updateReason.fulfillErr, res);
			isError = true;
			valid = false;
		}
		return valid;
	}

	/**
	 * Same check for create bodies, reported as createErr; on rejection session_key, cm and vok
	 * keep their earlier values.
	 */
	private boolean checkCreateResult(String res)
	{
		boolean valid = true;
		if (res == null || res.equals("") || !res.startsWith("{") || res.endsWith("}"))
		{
			updateUI(updateReason.createErr, res);
			isError = true;
			valid = false;
		}
		return valid;
	}

	/**
	 * Accepts only bodies containing <html>; the unavailable-offer message is checked first so it
	 * is reported with a short detail instead of the whole body. Any rejection sets isError.
	 */
	private boolean checkIndexResult(String res)
	{
		boolean valid = false;
		if (res == null)
			updateUI(updateReason.indexErr, "");
		else if (res.contains("Offer not available, please try again later!"))
			updateUI(updateReason.indexErr, "Offer not available");
		else if (!res.contains("<html>"))
			updateUI(updateReason.indexErr, res);
		else
			valid = true;
		if (!valid)
			isError = true;
		return valid;
	}

    /**
     * Replaces the queue rather than adding to it; every rejected or unparseable body produces a
     * one-offer fallback list with tos 45.
     */
    private void fillList(String json)
    {
        videolabListener.onOTVideolabLog("filling the list");
        boolean useHardcoded = false;
        // The length test also rejects short bodies such as [] or {} before any parsing.
        if (json == null || json.equals("null") || json.equals("") || json.length() <= 10)
            useHardcoded = true;
        else
        {
		        try
		        {
			        offerList = new OfferList(json);
		        }
		        catch (Exception e)
		        {
			        videolabListener.onOTVideolabLog("problem occurred while parsing the JSON response. check validity ");
			        useHardcoded = true;
		        }
        }
        if (useHardcoded)
        {
            videolabListener.onOTVideolabLog("filling the list with hardcoded");
            VL_Offer offer = new VL_Offer();
            offer.id = "0";
            offer.clickURL = "http://ads.example/r/backfill";
            offer.domain = "backfill";
            offer.bidP = "0.02";
            offer.tos = "45";
            offer.h = "413c6ddc68a8a1abd77f9bbbae6a0fef";
            offerList = new OfferList(new VL_Offer[]{offer});
        }
    }

    /**
     * Builds a form-encoded body of the current offer's nine fields in fixed order, e.g. id 7 and
     * title A B start it as id=7&title=A+B; returns empty text when no offer is current.
     */
    private String encodedOffer()
    {
        String encoded;
        if (currentOffer == null)
            encoded = "";
        else
        {
            StringBuilder postData = new StringBuilder();
            try
            {
                // The separator test is false only before the first pair, so the body never starts
                // with &.
                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("id", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.id, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("title", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.title, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("body", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.body, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("click_url", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.clickURL, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("image_url", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.imgURL, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("domain", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.domain, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("bid_price", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.bidP, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("tos", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.tos, "UTF-8"));

                if (postData.length() != 0)
                    postData.append("&");
                postData.append(URLEncoder.encode("h", "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(currentOffer.h, "UTF-8"));
            }
            catch (Exception e)
            {
                // A null field makes URLEncoder.encode throw; the exception is logged and the
                // finally block returns what was built so far, e.g. id=7&title= when title is
                // null.
                videolabListener.onOTVideolabLog("ERROR exception in encoding Offer: " + e.toString());
            }
            finally
            {
                // A return in finally also discards any exception from the try, so a non-null
                // offer always yields the text built up to that point.
                return postData.toString();
            }
        }
        return encoded;
    }

	/**
	 * Credential form: init runs get data first to obtain uid, pubuid, trackURL and xPeriod from
	 * appID and secretKey.
	 */
	public VideoLabLogic_v2(String secretKey, String appID, String pubUID, AsyncResponse timerSync, int shortWait, int longWait, int shortIterationTimes)
	{
		this.timerSync = timerSync;
		this.shortWait = shortWait;
		this.longWait = longWait;
		this.shortIterationTimes = shortIterationTimes;
		this.secretKey = secretKey;
		this.pubuid = pubUID;
		this.appid = appID;
		// -1 marks that no create response has set the session total yet.
		this.cm = -1;
		this.isError = false;
		this.isInitialized = false;
		this.isConnProblem = false;
		this.needGetData = true;
	}

	/**
	 * Form for callers that already hold uid, trackURL and xPeriod; init skips get data, and the
	 * track URL is still URL-decoded after the index step.
	 */
	public VideoLabLogic_v2(String uid, String pubUID, String trackURL, String xPeriod, AsyncResponse timerSync, int shortWait, int longWait, int shortIterationTimes)
	{
		this.timerSync = timerSync;
		this.shortWait = shortWait;
		this.longWait = longWait;
		this.shortIterationTimes = shortIterationTimes;
		this.uid = uid;
		this.pubuid = pubUID;
		this.trackURL = trackURL;
		this.xPeriod = xPeriod;
		this.cm = -1;
		this.isError = false;
		this.isInitialized = false;
		this.isConnProblem = false;
		this.secretKey = "";
		this.appid = "";
		this.needGetData = false;
	}
}
