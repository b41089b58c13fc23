// ScoreServer: a stand-in of the game's online high-score server, for local runs and tests.
// Everything is kept in memory and lost on exit; this is not the real service.
// Written from the calls ScoreClient makes (src/main/java/ScoreClient.java).
// Run: java stubs/ScoreServer.java PORT   (listens on 127.0.0.1 only)
// Requests: GET <any prefix>/<Action>?g=<gameId>&key=value... (values URL-encoded).
// Replies: HTTP 200 text/plain, ISO-8859-1 lines "key = value", first "Status = <word>".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    record Player(String name, long id, String password) {}
    static final class Session { String player; int randomKey; boolean authed; }
    static final class Entry { String player; int score; long seq; }

    final Map<String, Player> players = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, List<Entry>> boards = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    long saves;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ScoreServer state = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", state::handle);
        server.start();
        System.out.println("ScoreServer (in-memory stand-in) listening on http://127.0.0.1:" + port + "/service/");
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String reply = answer(path.substring(path.lastIndexOf('/') + 1), ex.getRequestURI().getRawQuery());
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.ISO_8859_1); }

    static String line(String key, Object value) { return key + " = " + value + "\n"; }

    synchronized String answer(String action, String query) {
        Map<String, String> p = new HashMap<>();
        Session s = null;
        String status = "Ok";
        StringBuilder body = new StringBuilder();
        try {
            if (query != null) for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
            }
            if (p.get("sessionKey") != null) s = sessions.get(p.get("sessionKey"));
            switch (action) {
                case "Register" -> {
                    String name = p.get("Nickname"), password = p.get("password");
                    if (name == null || name.isBlank() || password == null || !printable(name)) status = "BadRequest";
                    else if (players.containsKey(name)) status = "NameTaken";
                    else players.put(name, new Player(name, Long.parseLong(p.getOrDefault("Id", "0")), password.toLowerCase()));
                }
                case "Login" -> {
                    String name = p.get("Nickname");
                    if (name == null || !players.containsKey(name)) status = "UnknownPlayer";
                    else {
                        String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                        s = new Session();
                        s.player = name;
                        s.randomKey = random.nextInt(1_000_000_000);
                        sessions.put(key, s);
                        body.append(line("sessionKey", key));
                    }
                }
                case "Auth" -> {
                    if (s == null) status = "NoSession";
                    else if (!hash(players.get(s.player).password() + s.randomKey).equals(p.get("randomKey"))) status = "WrongPassword";
                    else s.authed = true;
                }
                case "SaveScore" -> {
                    if (s == null || !s.authed) status = "NoSession";
                    else save(Long.parseLong(p.get("leaderBoardId")), s.player, Integer.parseInt(p.get("score")));
                }
                case "GetLeaderBoardRecords" -> {
                    List<Entry> rows = board(Long.parseLong(p.get("leaderBoardId")));
                    rows(body, rows, Integer.parseInt(p.get("startPos")), Integer.parseInt(p.get("count")));
                }
                case "GetNeighbors" -> {
                    if (s == null || !s.authed) status = "NoSession";
                    else {
                        List<Entry> rows = board(Long.parseLong(p.get("leaderBoardId")));
                        int count = Math.max(0, Integer.parseInt(p.get("count"))), mine = 0;
                        for (int i = 0; i < rows.size(); i++) if (rows.get(i).player.equals(s.player)) mine = i;
                        rows(body, rows, Math.min(mine - count / 2, rows.size() - count), count);
                    }
                }
                default -> status = "BadRequest";
            }
        } catch (IllegalArgumentException e) { // a missing or bad number, a bad %XX escape
            status = "BadRequest";
        }
        if (!status.equals("Ok")) body.setLength(0);
        // ScoreClient keeps the randomKey of every reply and hashes it into its next requests.
        if (s != null) body.append(line("randomKey", s.randomKey));
        return line("Status", status) + body;
    }

    // The client's proof of the password: |hash| of password + randomKey, in int arithmetic.
    static String hash(String text) {
        int hash = 0;
        for (char c : text.toCharArray()) hash = (hash << 5) + hash + c;
        return Long.toString(Math.abs(hash));
    }

    // Nicknames go back in trimmed "key = value" lines: no outer spaces, no control chars, ISO-8859-1 only.
    static boolean printable(String name) {
        return name.equals(name.trim()) && name.chars().allMatch(c -> c >= 0x20 && c <= 0xFF && c != 0x7F) && !name.contains("\u00FF\u00FF");
    }

    void save(long boardId, String player, int score) {
        List<Entry> rows = boards.computeIfAbsent(boardId, k -> new ArrayList<>());
        Entry e = rows.stream().filter(r -> r.player.equals(player)).findFirst().orElse(null);
        if (e == null) { e = new Entry(); e.player = player; rows.add(e); }
        else if (score <= e.score) return;
        e.score = score;
        e.seq = ++saves;
    }

    // Rows by score descending; equal scores: earlier save first.
    List<Entry> board(long boardId) {
        List<Entry> rows = new ArrayList<>(boards.getOrDefault(boardId, List.of()));
        rows.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.seq, b.seq));
        return rows;
    }

    static void rows(StringBuilder body, List<Entry> rows, int start, int count) {
        start = Math.max(0, start);
        int n = Math.max(0, Math.min(count, rows.size() - start));
        body.append(line("count", n));
        for (int i = 0; i < n; i++) {
            Entry e = rows.get(start + i);
            body.append(line("Pos." + i, start + i + 1)).append(line("Player." + i, e.player)).append(line("Score." + i, e.score));
        }
    }
}
