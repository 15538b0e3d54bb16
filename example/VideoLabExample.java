// The app's part, and no more: runs one VideoLab session for a number of seconds, printing every callback.
// Usage: java -cp "target/classes:target/dependency/*" example/VideoLabExample.java APP_ID SECRET_KEY PUB_UID SECONDS
import com.veldavex.sdk.videolab.AsyncResponse;
import com.veldavex.sdk.videolab.ReadWriteProxy;
import com.veldavex.sdk.videolab.UIVisibility;
import com.veldavex.sdk.videolab.VideoLabLogic;
import com.veldavex.sdk.videolab.VideoLabLogic_v2;
import com.veldavex.sdk.videolab.VideolabListener;

import java.util.HashMap;
import java.util.Map;

public class VideoLabExample
{
    /**
     * Returns a callback printing the name and the result trimmed of surrounding whitespace, such
     * as the newline Communication adds after every reply line.
     */
    static AsyncResponse printing(String name)
    {
        return result -> System.out.println(name + ": " + result.trim());
    }

    public static void main(String[] args) throws InterruptedException
    {
        // Kept only in memory, so whatever the session stores is lost when the program exits; a
        // key never written reads as an empty string.
        Map<String, String> dates = new HashMap<>();
        ReadWriteProxy readWriteProxy = new ReadWriteProxy()
        {
            public String read(String key)
            {
                return dates.getOrDefault(key, "");
            }

            public void write(String key, String value)
            {
                System.out.println("write " + key + " = " + value);
                dates.put(key, value);
            }
        };
        VideolabListener listener = new VideolabListener()
        {
            public void onOTVideolabLog(String message)
            {
                // Boolean.getBoolean reads the system property log, so log lines print only when
                // run with -Dlog=true.
                if (Boolean.getBoolean("log"))
                    System.out.println("log: " + message);
            }

            public void onOTVideolabFatalError(int code, String message)
            {
                System.out.println("fatal error " + code + ": " + message);
            }

            public void onOTVideolabSessionCreateSuccess(int progress)
            {
                System.out.println("session created, progress " + progress + "%");
            }

            public void onOTVideolabSessionCreateFail()
            {
                System.out.println("session create failed");
            }

            public void onOTVideolabSessionCompleted()
            {
                System.out.println("session completed");
            }

            public void onOTVideolabFulfill(int progress)
            {
                System.out.println("fulfilled, progress " + progress + "%");
            }
        };
        // The constructor takes the secret key before the app id, hence args[1] ahead of args[0];
        // the tests build it the same way and expect the app id first in the request path.
        VideoLabLogic videoLab = new VideoLabLogic_v2(args[1], args[0], args[2], printing("seconds left"), 1000, 5000, 3);
        // Listener, visibility and click come before create, the same order the tests' start
        // method uses.
        videoLab.setListener(listener);
        videoLab.UIChanged(UIVisibility.visible);
        videoLab.click();
        videoLab.create(printing("index page"), printing("show offer"), printing("error"), printing("connection problem"),
                printing("connection back"), readWriteProxy);
        // The long literal keeps the product from overflowing: 3,000,000 seconds times 1000
        // exceeds Integer.MAX_VALUE.
        Thread.sleep(Integer.parseInt(args[3]) * 1000L);
        videoLab.UIChanged(UIVisibility.unvisible);
        videoLab.closing();
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
