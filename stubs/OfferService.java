// A plain stand-in for the VideoLab offer service (an ad service, not rebuilt here): it answers the library's
// seven requests by path, whatever host they name, from its own state. Run: java [-Dcm=150 -Dtos=20 -Doffers=3
// -Dcap=3] stubs/OfferService.java PORT, and point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OfferService
{
    static final int CM = Integer.getInteger("cm", 150), TOS = Integer.getInteger("tos", 20);
    static final int OFFERS = Integer.getInteger("offers", 3), CAP = Integer.getInteger("cap", 3);
    static final Map<String, Integer> sessionsPerUid = new HashMap<>(), secondsPerSession = new HashMap<>();
    static int created, clicks;

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", OfferService::handle);
        server.start();
        System.out.println("offer service stand-in on port " + args[0] + ": cm " + CM + ", tos " + TOS + ", cap " + CAP);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        String[] part = path.split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        if (path.startsWith("/videolab/get_data_sdk/"))
        {
            String uid = part[3] + "-" + part[5];
            String track = URLEncoder.encode("http://offers.example/click/" + uid, StandardCharsets.UTF_8);
            reply = "{\"uid\":\"" + uid + "\",\"pubuid\":\"" + part[5] + "\",\"track_url\":\"" + track + "\",\"x_period\":\"24\"}";
        }
        else if (path.startsWith("/ws/2/videolab/index/"))
            reply = capped(part[5]) ? "Offer not available, please try again later!" : "<html><body>VideoLab</body></html>";
        else if (path.startsWith("/ws/2/videolab/get_feed_url/"))
            reply = "http://videos.example/feed/" + part[5];
        else if (path.startsWith("/feed/"))
        {
            StringBuilder feed = new StringBuilder("[");
            for (int i = 1; i <= OFFERS; i++)
                feed.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"title\":\"Offer ").append(i)
                        .append("\",\"body\":\"Video ").append(i).append("\",\"click_url\":\"http://videos.example/watch/").append(i)
                        .append("\",\"image_url\":\"http://videos.example/img/").append(i).append(".png\",\"domain\":\"videos.example\"")
                        .append(",\"bid_price\":\"0.05\",\"tos\":\"").append(TOS).append("\",\"h\":\"h").append(i).append("\"}");
            reply = feed.append("]").toString();
        }
        else if (path.startsWith("/ws/2/videolab/create/"))
        {
            String uid = part[5], key = "";
            if (!capped(uid))
            {
                sessionsPerUid.merge(uid, 1, Integer::sum);
                key = "S" + (++created);
                secondsPerSession.put(key, 0);
            }
            reply = "{\"status\":\"ok\",\"session_key\":\"" + key + "\",\"vok\":\"" + (key.isEmpty() ? "" : "V" + key + "-0")
                    + "\",\"cm\":" + CM + ",\"seconds\":0}";
        }
        else if (path.startsWith("/ws/2/videolab/fulfill/") && !secondsPerSession.containsKey(part[6]))
            reply = "3";
        else if (path.startsWith("/ws/2/videolab/fulfill/"))
        {
            Map<String, String> offer = new HashMap<>();
            for (String pair : body.split("&"))
            {
                String[] field = pair.split("=", 2);
                offer.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            int seconds = secondsPerSession.merge(part[6], Integer.parseInt(offer.get("tos")), Integer::sum);
            String vok = "V" + part[6] + "-" + seconds;
            if (seconds >= CM)
            {
                secondsPerSession.remove(part[6]);
                vok = "";
            }
            int id = offer.get("id").matches("\\d+") ? Integer.parseInt(offer.get("id")) : 0;
            reply = "{\"vok\":\"" + vok + "\",\"seconds\":" + seconds + ",\"cm\":" + CM + ",\"refill\":" + (id >= 1 && id <= OFFERS ? 0 : 1) + "}";
        }
        else if (path.startsWith("/click/"))
            reply = "click " + (++clicks) + " for " + part[2];
        else
            reply = null;
        System.out.println(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " [" + body + "]") + " -> " + reply);
        byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static boolean capped(String uid)
    {
        return sessionsPerUid.getOrDefault(uid, 0) >= CAP;
    }
}
