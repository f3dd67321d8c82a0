// Stand-in for the app's backend server, which can't be had here: a small working replacement on
// the JDK's HTTP server that keeps everything in memory. It serves exactly what BackendService and
// MailService call: profiles, matching by opposite gender and distance, likes and mutual matches,
// reports, pictures under new keys, profiles by GCM id and quality messages. Each chat message is
// kept as the push GCM would deliver to the recipient's GCM id; takePushes hands them out.
// Run alone: java -cp target/classes backend.BackendServer [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendServer {

    private final HttpServer server;
    private final Map<String, Map<String, String>> profiles = new LinkedHashMap<>();
    /** Who likes whom: liker's unique_id to the unique_ids liked. */
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final List<String> qualityMessages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.url());
    }

    /** The base URL for the backend.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, String> profile(String uniqueId) {
        return profiles.get(uniqueId);
    }

    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<String> qualityMessages() {
        return new ArrayList<>(qualityMessages);
    }

    /** The pushes waiting for this GCM id (keys "sender", "message", "name"), removed as handed out. */
    public synchronized List<Map<String, String>> takePushes(String gcmId) {
        List<Map<String, String>> waiting = pushes.remove(gcmId);
        return waiting != null ? waiting : new ArrayList<Map<String, String>>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params, body);
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null && answer.length > 0 ? answer.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) out.write(answer);
        }
    }

    /** The answer to one request, or null for 404. */
    private byte[] answer(String path, Map<String, String> p, byte[] body) {
        String id = p.get("unique_id");
        String text = "OK";
        switch (path) {
            case "/profile/store":
                profiles.put(id, p);
                break;
            case "/profile/delete":
                if (profiles.remove(id) == null) return null;
                likes.remove(id);
                for (Set<String> liked : likes.values()) liked.remove(id);
                break;
            case "/profile/report":
                reports.add(id);
                break;
            case "/profile/gcm":
                text = null;
                for (Map<String, String> profile : profiles.values()) {
                    if (profile.get("gcm_id") != null && profile.get("gcm_id").equals(p.get("gcm_id"))) {
                        text = json(profile, null, 0);
                    }
                }
                break;
            case "/profiles":
                text = profilesForMatching(id, Integer.parseInt(p.get("distance")));
                break;
            case "/likes":
                int count = 0;
                for (Set<String> liked : likes.values()) if (liked.contains(id)) count++;
                text = "{\"likes\":" + count + "}";
                break;
            case "/match/toggle":
                Set<String> liked = likes.computeIfAbsent(id, k -> new HashSet<>());
                if (!liked.remove(p.get("match_id"))) liked.add(p.get("match_id"));
                break;
            case "/matches":
                StringBuilder matches = new StringBuilder();
                for (String other : likes.getOrDefault(id, new HashSet<String>())) {
                    if (likes.getOrDefault(other, new HashSet<String>()).contains(id) && profiles.containsKey(other)) {
                        matches.append(matches.length() > 0 ? "," : "").append(json(profiles.get(other), null, 1));
                    }
                }
                text = "[" + matches + "]";
                break;
            case "/file/upload":
                String key = "#PIC" + (files.size() + 1);
                files.put(key, body);
                text = key;
                break;
            case "/file":
                return files.get(p.get("key"));
            case "/message/send":
                Map<String, String> push = new HashMap<>();
                push.put("sender", p.get("from"));
                push.put("message", p.get("message"));
                push.put("name", p.get("name"));
                pushes.computeIfAbsent(p.get("to"), k -> new ArrayList<>()).add(push);
                break;
            case "/mail/qualityMessage":
                qualityMessages.add(p.get("message"));
                break;
            default:
                return null;
        }
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
    }

    /** The other profiles of the opposite gender within distance km (0: any), as a JSON array. */
    private String profilesForMatching(String id, int distance) {
        Map<String, String> me = profiles.get(id);
        if (me == null) return null;
        String wanted = "m".equalsIgnoreCase(me.get("gender")) ? "w" : "m";
        Set<String> liked = likes.getOrDefault(id, new HashSet<String>());
        StringBuilder found = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> entry : profiles.entrySet()) {
            Map<String, String> other = entry.getValue();
            if (entry.getKey().equals(id) || !wanted.equalsIgnoreCase(other.get("gender"))) continue;
            Long km = km(me, other);
            if (distance > 0 && (km == null || km > distance)) continue;
            found.append(found.length() > 0 ? "," : "").append(json(other, km, liked.contains(entry.getKey()) ? 1 : 0));
        }
        return "[" + found + "]";
    }

    /** Great-circle distance in whole km, or null when a position is missing. */
    private static Long km(Map<String, String> a, Map<String, String> b) {
        if (a.get("position_lat") == null || a.get("position_long") == null
                || b.get("position_lat") == null || b.get("position_long") == null) return null;
        double lat1 = Math.toRadians(Double.parseDouble(a.get("position_lat")));
        double lat2 = Math.toRadians(Double.parseDouble(b.get("position_lat")));
        double dLong = Math.toRadians(Double.parseDouble(b.get("position_long")) - Double.parseDouble(a.get("position_long")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLong / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(h)));
    }

    private static String json(Map<String, String> profile, Long km, int match) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> field : profile.entrySet()) {
            out.append('"').append(field.getKey()).append("\":\"");
            for (char c : field.getValue().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append("\",");
        }
        if (km != null) out.append("\"distance\":").append(km).append(',');
        return out.append("\"match\":").append(match).append('}').toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
