// Stand-in for the feedback service that the app mails its reports to and keeps its feedback boards on
// (AssistUtil.sendMail, mapBoard, delBoard; README): a mail outbox that GET /mail reads back, and one board
// address for each key.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Feedback {
    private static final List<JSONObject> mails = new ArrayList<>();     // mails sent, oldest first
    private static final Map<String, String> boards = new LinkedHashMap<>(); // key -> board address

    /** /cgi-bin/mail/send.txt?subject, /cgi-bin/user/cache/{map,pop,del}.txt?key and /mail. */
    static synchronized void handle(HttpExchange ex, String path) throws Exception {
        String query = Backend.decode(String.valueOf(ex.getRequestURI().getRawQuery()));
        String answer;
        if (path.equals("/mail")) {
            Backend.send(ex, 200, "application/json; charset=UTF-8",
                    new JSONArray(mails).toString().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/cgi-bin/mail/send.txt")) {
            String text = new String(Backend.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            mails.add(new JSONObject().put("subject", query).put("text", text).put("time", Store.now()));
            answer = "sent " + mails.size();
        } else if (path.equals("/cgi-bin/user/cache/map.txt") || path.equals("/cgi-bin/user/cache/pop.txt")) {
            answer = boards.computeIfAbsent(query, k -> "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/board/" + Store.random(8));
            if (path.endsWith("/pop.txt")) boards.remove(query);
        } else if (path.equals("/cgi-bin/user/cache/del.txt")) {
            answer = boards.remove(query) != null ? "done" : "none";
        } else {
            Backend.send(ex, 404, null, null);
            return;
        }
        Backend.send(ex, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }
}
