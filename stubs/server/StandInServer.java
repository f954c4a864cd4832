/*
 * Stand-in for the game's server, which cannot be had: the lobby and the game session over HTTP
 * as shared/PROTOCOL.md describes them. It keeps its users, rooms, tables and Mahjong rounds in
 * memory and answers from them.
 *
 * java -cp target/classes server.StandInServer [port] [--seed N] [--wall FILE] [--delay SECONDS]
 * The port defaults to 85, the one RoomConfig names. --wall deals from a file of tile codes
 * instead of a wall shuffled from the seed; --delay is the turn time sent to the client.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StandInServer implements HttpHandler {
    /** id, name, category tab (0 棋类, 1 牌类, 2 休闲), seats. The client holds 4 to 7. */
    static final int[][] GAMES = {{4, 1, 2}, {5, 1, 2}, {6, 1, 4}, {7, 1, 4}, {1, 0, 2}, {9, 2, 2}};
    static final String[] GAME_NAMES = {"二人麻将", "二人麻将(快)", "四人麻将", "四人麻将(快)", "中国象棋", "连连看"};
    static final String[] SERVERS = {"一区", "二区"};
    static final int ROOMS = 6;
    static final int ROOM_PAGE = 4;
    static final int TABLES = 6;
    static final int TABLE_BASE = 1;
    static final int LIST_PAGE = 5;
    static final String CHAT = "您好;快点出牌吧;再来一局";
    static final String BBS = "欢迎来到游戏大厅;请文明游戏";

    final int turnSeconds;
    private final Random shuffle;
    private final String wallFile;
    private final Random tokens = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Table[]> rooms = new HashMap<>();
    private final Map<String, String> kicked = new HashMap<>();
    private int nextUid = 10001;
    private HttpServer http;

    public StandInServer(long seed, String wallFile, int turnSeconds) {
        this.shuffle = new Random(seed);
        this.wallFile = wallFile;
        this.turnSeconds = turnSeconds;
    }

    public static void main(String[] args) throws IOException {
        int port = 85;
        long seed = 1;
        String wall = null;
        int delay = 15;
        for (int i = 0; i < args.length; i++) {
            if ("--seed".equals(args[i])) {
                seed = Long.parseLong(args[++i]);
            } else if ("--wall".equals(args[i])) {
                wall = args[++i];
            } else if ("--delay".equals(args[i])) {
                delay = Integer.parseInt(args[++i]);
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        StandInServer server = new StandInServer(seed, wall, delay);
        System.out.println("stand-in server on port " + server.start(port));
    }

    /** Listens on the port (0: a free one) and returns it. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this);
        http.start();
        return port();
    }

    public void stop() {
        http.stop(0);
    }

    int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
        String reply;
        synchronized (this) {
            reply = answer(new String(body.toByteArray(), StandardCharsets.UTF_8), host);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** One request: several messages joined with '|'; the session's uid and uiv ride on the last. */
    synchronized String answer(String body, String host) {
        String[] parts = body.split("\\|");
        List<Map<String, String>> messages = new ArrayList<>();
        Map<String, String> all = new HashMap<>();
        for (String part : parts) {
            Map<String, String> m = parse(part);
            messages.add(m);
            all.putAll(m);
        }
        int first = toInt(messages.get(0).get(""), -1);
        if (first == 0 || first == 1 || first == 2) {
            return lobby(first, messages.get(0), host);
        }
        String uiv = all.get("uiv");
        User u = users.get(all.get("uid"));
        if (uiv != null && kicked.containsKey(uiv)) {
            return kicked.remove(uiv);
        }
        StringBuilder out = new StringBuilder();
        for (Map<String, String> m : messages) {
            int cmd = toInt(m.get(""), -1);
            if (cmd == 27) {
                User.join(out, login(u, uiv, m));
            } else if (u != null && u.online && uiv != null && uiv.equals(u.session)) {
                User.join(out, session(u, cmd, m));
            }
        }
        if (u != null && u.online && uiv != null && uiv.equals(u.session)) {
            User.join(out, u.take());
        }
        return out.toString();
    }

    private String lobby(int cmd, Map<String, String> m, String host) {
        if (cmd == 0) {
            return "0&ok=1";
        }
        if (cmd == 1) {
            String name = m.get("uname");
            String pwd = m.get("pwd");
            if (name == null || name.trim().isEmpty() || pwd == null || pwd.isEmpty()) {
                return "1&ok=0&errinfo=用户名和密码不能为空&bbs=" + BBS;
            }
            for (User other : users.values()) {
                if (other.name.equals(name)) {
                    return "1&ok=0&errinfo=用户名[" + name + "]已被使用&bbs=" + BBS;
                }
            }
            User u = new User(String.valueOf(nextUid++), name, pwd, toInt(m.get("imgidx"), 0));
            users.put(u.uid, u);
            return "1&ok=1&uid=" + u.uid + "&pwd=" + pwd + "&uname=" + name + "&bbs=" + BBS;
        }
        User u = users.get(m.get("uid"));
        boolean ok = u != null && (m.containsKey("pwd") ? u.pwd.equals(m.get("pwd"))
                : u.token != null && u.token.equals(m.get("uiv")));
        if (!ok) {
            return "2&ok=0&errinfo=XO号或密码错误&bbs=" + BBS;
        }
        if (m.containsKey("pwd")) {
            u.token = Long.toString(tokens.nextLong() & Long.MAX_VALUE, 36);
            u.img = toInt(m.get("imgidx"), u.img);
        }
        StringBuilder b = new StringBuilder("2&ok=1");
        Table.kv(b, "uid", u.uid);
        Table.kv(b, "uiv", u.token);
        Table.kv(b, "uname", u.name);
        Table.kv(b, "ip", host);
        Table.kv(b, "hst", 1000);
        Table.kv(b, "chat", CHAT);
        Table.kv(b, "bbs", BBS);
        int game = game(toInt(m.get("pid"), -1));
        if (game >= 0) {
            Table.kv(b, "gameid", GAMES[game][0]);
            Table.kv(b, "gamecname", GAME_NAMES[game]);
            Table.kv(b, "gcount", playing(GAMES[game][0], -1));
            Table.kv(b, "glen", SERVERS.length);
            for (int i = 0; i < SERVERS.length; i++) {
                Table.kv(b, "g" + i, GAMES[game][0]);
                Table.kv(b, "g" + i + "_name", SERVERS[i]);
                Table.kv(b, "g" + i + "_count", playing(GAMES[game][0], i));
                Table.kv(b, "g" + i + "_bishaiflag", i);
                Table.kv(b, "g" + i + "_serverip", host);
                Table.kv(b, "g" + i + "_p1", port());
                Table.kv(b, "g" + i + "_p2", port());
            }
        } else {
            Table.kv(b, "glen", GAMES.length);
            for (int i = 0; i < GAMES.length; i++) {
                Table.kv(b, "g" + i, GAMES[i][0]);
                Table.kv(b, "g" + i + "_name", GAME_NAMES[i]);
                Table.kv(b, "g" + i + "_count", playing(GAMES[i][0], -1));
                Table.kv(b, "g" + i + "_type", GAMES[i][1]);
            }
        }
        return b.toString();
    }

    private static int game(int id) {
        for (int i = 0; i < GAMES.length; i++) {
            if (GAMES[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    private int playing(int game, int group) {
        int n = 0;
        for (User u : users.values()) {
            n += u.online && u.game == game && (group < 0 || u.group == group) ? 1 : 0;
        }
        return n;
    }

    private String login(User u, String uiv, Map<String, String> m) {
        if (u == null || uiv == null || !uiv.equals(u.token)) {
            return "27&ok=0&errinfo=登录验证失败，请重新登录";
        }
        if (u.online && u.session != null && !u.session.equals(uiv)) {
            kicked.put(u.session, "4");
        }
        boolean prior = "1".equals(m.get("prior")) && uiv.equals(u.session) && u.room >= 0;
        if (!prior) {
            leaveRoom(u);
            u.clear();
        }
        u.session = uiv;
        u.online = true;
        u.game = toInt(m.get("gameid"), 0);
        u.group = toInt(m.get("bishaiflag"), 0);
        u.img = toInt(m.get("imgidx"), u.img);
        StringBuilder b = new StringBuilder("27&ok=1");
        Table.kv(b, "score", u.score);
        Table.kv(b, "level", u.level());
        Table.kv(b, "prior", prior ? 1 : 0);
        if (prior) {
            Table.kv(b, "state", u.table == null ? -6 : u.table.playing ? 102 : -5);
            if (u.table != null && u.table.playing) {
                u.push(u.table.state(u.seat));
            }
        }
        return b.append(roomPage(u, 0)).toString();
    }

    private String roomPage(User u, int start) {
        if (start < 0 || start >= ROOMS) {
            start = 0;
        }
        int count = Math.min(ROOM_PAGE, ROOMS - start);
        StringBuilder b = new StringBuilder();
        Table.kv(b, "gameid", u.game);
        Table.kv(b, "roomcount", count);
        Table.kv(b, "startroomid", start);
        for (int k = start + 1; k <= start + count; k++) {
            Table.kv(b, "room" + k + "_name", "房间" + k);
            Table.kv(b, "room" + k + "_count", members(key(u, k - 1)).size());
        }
        return b.toString();
    }

    private static String key(User u, int room) {
        return u.game + ":" + u.group + ":" + room;
    }

    private Table[] tables(User u) {
        Table[] t = rooms.get(u.roomKey);
        if (t == null) {
            int g = game(u.game);
            t = new Table[TABLES];
            for (int i = 0; i < TABLES; i++) {
                t[i] = new Table(this, g < 0 ? 2 : GAMES[g][2]);
            }
            t[1].sitBot(1);
            rooms.put(u.roomKey, t);
        }
        return t;
    }

    private List<User> members(String roomKey) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.online && roomKey.equals(u.roomKey)) {
                list.add(u);
            }
        }
        return list;
    }

    private String roomState(User u) {
        Table[] tables = tables(u);
        StringBuilder b = new StringBuilder("19");
        Table.kv(b, "room", u.room);
        Table.kv(b, "roomname", "房间" + (u.room + 1));
        Table.kv(b, "tbcount", tables.length);
        Table.kv(b, "tbstart", TABLE_BASE);
        for (int t = 0; t < tables.length; t++) {
            int member = 0;
            for (int s = 0; s < tables[t].seats; s++) {
                String uid = tables[t].uids[s];
                if (uid != null) {
                    User seated = users.get(uid);
                    String p = "tb" + t + "_";
                    Table.kv(b, p + "upos" + member, s);
                    Table.kv(b, p + "uid" + member, uid);
                    Table.kv(b, p + "uname" + member, tables[t].names[s]);
                    Table.kv(b, p + "ulevel" + member, seated == null ? "电脑" : seated.level());
                    Table.kv(b, p + "uscore" + member, seated == null ? 0 : seated.score);
                    member++;
                }
            }
            Table.kv(b, "tb" + t + "_mcount", member);
        }
        return b.toString();
    }

    /** Tells the others in the room who sits where now. */
    private void roomChanged(User u) {
        if (u.roomKey == null) {
            return;
        }
        for (User other : members(u.roomKey)) {
            if (other != u && (other.table == null || !other.table.playing)) {
                other.push(roomState(other));
            }
        }
    }

    private void leaveTable(User u) {
        if (u.table != null) {
            u.table.leave(u);
            roomChanged(u);
        }
    }

    private void leaveRoom(User u) {
        leaveTable(u);
        u.roomKey = null;
        u.room = -1;
    }

    private String session(User u, int cmd, Map<String, String> m) {
        switch (cmd) {
            case 10:
                leaveRoom(u);
                u.online = false;
                return "";
            case 21:
                return "21" + roomPage(u, toInt(m.get("startroomid"), 0));
            case 3:
                if (m.containsKey("gameid")) {
                    leaveRoom(u);
                    u.room = Math.max(0, Math.min(ROOMS - 1, toInt(m.get("room"), 0)));
                    u.roomKey = key(u, u.room);
                } else {
                    leaveTable(u);
                }
                return u.roomKey == null ? "" : roomState(u);
            case 5: {
                int t = toInt(m.get("tbid"), -1) - TABLE_BASE;
                if (u.roomKey == null || t < 0 || t >= TABLES) {
                    return "5&ok=0&errinfo=没有这张桌子";
                }
                Table table = tables(u)[t];
                int seat = toInt(m.get("pos"), -1);
                if (table == u.table && seat == u.seat) {
                    return "5&ok=1";
                }
                Table old = u.table;
                int oldSeat = u.seat;
                leaveTable(u);
                String why = table.sit(u, seat);
                if (why != null) {
                    if (old != null) {
                        old.sit(u, oldSeat);
                    }
                    return "5&ok=0&errinfo=" + why;
                }
                roomChanged(u);
                u.push(roomState(u));
                return "5&ok=1";
            }
            case 20:
            case 14:
                if (u.table == null || u.table.playing) {
                    return cmd == 20 ? "20&ok=0" : "";
                }
                u.table.ready(u);
                return cmd == 20 ? "20&ok=1" : "";
            case 23:
                return list(u, toInt(m.get("type"), 2), toInt(m.get("start"), 0));
            case 24:
                return act(u, toInt(m.get("type"), -1), users.get(m.get("touid")));
            case 6:
                chat(u, m.get("text"), m.get("touid"));
                return "";
            default:
                if (u.table != null && (cmd == 25 || cmd >= 513 && cmd <= 519)) {
                    u.table.play(u.seat, cmd, m);
                }
                return "";
        }
    }

    private String list(User u, int type, int start) {
        List<User> list = new ArrayList<>();
        if (type == 2) {
            for (User other : users.values()) {
                if (other.online && other != u) {
                    list.add(other);
                }
            }
        } else {
            for (String uid : type == 3 ? u.friends : u.blacklist) {
                list.add(users.get(uid));
            }
        }
        if (start < 0 || start >= list.size()) {
            start = 0;
        }
        int count = Math.min(LIST_PAGE, list.size() - start);
        StringBuilder b = new StringBuilder("23");
        Table.kv(b, "type", type);
        Table.kv(b, "start", start);
        Table.kv(b, "ucount", count);
        for (int i = 1; i <= count; i++) {
            User other = list.get(start + i - 1);
            Table.kv(b, "u" + i + "_name", other.name);
            Table.kv(b, "u" + i + "_state", !other.online ? "离线" : other.table != null && other.table.playing
                    ? "游戏中" : other.room >= 0 ? "房间" + (other.room + 1) : "在线");
            Table.kv(b, "u" + i + "_id", other.uid);
        }
        return b.toString();
    }

    private String act(User u, int type, User to) {
        if (to == null) {
            return "11&msg=没有这个玩家";
        }
        List<String> list = type == 2 || type == 3 ? u.friends : u.blacklist;
        switch (type) {
            case 0:
                return "24&type=0&touid=" + to.uid + "&msg=用户名:" + to.name + " XO号:" + to.uid
                        + " 分数:" + to.score + " 级别:" + to.level() + (to.online ? " 在线" : " 离线");
            case 1:
                to.push("24&type=1&fromuid=" + u.uid + "&msg=" + u.name + "向您发起挑战！");
                return "11&msg=已向" + to.name + "发起挑战";
            case 2:
            case 7:
                if (!list.contains(to.uid)) {
                    list.add(to.uid);
                }
                return "11&msg=已将" + to.name + (type == 2 ? "加为好友" : "加入黑名单");
            case 3:
            case 8:
                list.remove(to.uid);
                return "11&msg=已将" + to.name + (type == 3 ? "从好友中删除" : "从黑名单删除");
            default:
                return "";
        }
    }

    private void chat(User u, String text, String touid) {
        List<User> to = new ArrayList<>();
        if (touid != null) {
            User target = users.get(touid);
            if (target != null && target.online) {
                to.add(target);
            }
        } else if (u.table != null) {
            for (User other : u.table.users) {
                if (other != null) {
                    to.add(other);
                }
            }
        } else if (u.roomKey != null) {
            to.addAll(members(u.roomKey));
        }
        for (User other : to) {
            if (other != u && !other.blacklist.contains(u.uid)) {
                other.push("6&uname=" + u.name + "&text=" + text + "&fromuid=" + u.uid);
            }
        }
    }

    /** A new wall: the file's tiles in order, read anew each round, or all 136 shuffled. */
    List<String> newWall() {
        if (wallFile != null) {
            try {
                String text = new String(Files.readAllBytes(Paths.get(wallFile)), StandardCharsets.UTF_8);
                return new ArrayList<>(Arrays.asList(text.trim().split("[\\s;,]+")));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        List<String> wall = new ArrayList<>();
        for (int suit = 0; suit < 5; suit++) {
            for (int rank = 0; rank < (suit < 3 ? 9 : suit == 3 ? 4 : 3); rank++) {
                wall.addAll(Collections.nCopies(4, "" + suit + rank));
            }
        }
        Collections.shuffle(wall, shuffle);
        return wall;
    }

    /** "cmd&key=value…" with %XX decoded; the command is under "". */
    static Map<String, String> parse(String text) {
        Map<String, String> m = new HashMap<>();
        String[] parts = text.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                m.put(parts[i].substring(0, eq), decode(parts[i].substring(eq + 1)));
            } else if (i == 0) {
                m.put("", parts[i].trim());
            }
        }
        return m;
    }

    private static String decode(String value) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length() && value.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                b.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
