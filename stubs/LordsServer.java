/*
 * Runs an in-memory game server for the client, keeping accounts, lords, zones, battles, mail,
 * chat and clans in fields guarded by the object's lock. Each incoming packet, from a socket frame
 * or an HTTP query, is parsed into In and dispatched by handle inside locked(). Replies go through
 * Session.send: a SocketSession writes a length-prefixed frame, while an HttpSession queues it for
 * the next poll. A one-second timer moves patrolling bots, drops silent HTTP sessions and times
 * out challenges and battle rounds.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * LordsServer: a plain stand-in for the game's server, which is not rebuilt.
 *
 * It keeps everything in memory (accounts, lords and their armies, mail, chat rooms, clans), listens
 * on the loopback interface only, and speaks the client's own packet protocol (as MainCanvas,
 * PollingConnection and Packet read and write it) over both of the client's transports: socket frames (127.0.0.1:7700)
 * and HTTP polling (http://127.0.0.1:7701/lords). Every answer is computed from what the client sent
 * and from the state, so every screen of the client can be reached. The opponent in a battle is a
 * bot that this server plays (or another player). Nothing paid for by SMS is ever granted: the
 * server never sees a payment.
 *
 * Run: java stubs/LordsServer.java [--socket-port N] [--http-port N] [--no-socket] [--moderator]
 * [--update]. A test starts it in-process with start(...) and ends it with stop().
 */
public final class LordsServer {

    // ---------------------------------------------------------------- world constants

    static final int ORDER = 1, CHAOS = -1;
    static final int SPAWN = 135, SHUTTLE_ARRIVAL = 50, PORTAL_ARRIVAL = 211, CACHE_CELL = 183, MARKER_CELL = 167;
    static final int ORDER_BOT_CELL = 150, CHAOS_BOT_CELL = 152; // in sight of the spawn cell
    static final int[] PATROL = {68, 69, 70, 71, 72, 73, 74, 75}; // the raider bot walks here
    /** Building type and the bottom-right cell of its 2x2 block (cell >= 17, column >= 1). */
    static final int[][] BUILDINGS = {{2, 34}, {4, 45}, {8, 99}, {16, 108}, {32, 195}, {64, 204}};

    static final String[] PLANET = {"", "ЭДЕМ", "ГЕЕННА", "ТЕРРА", "ОАЗИС"};
    static final String[] PLANET_TEXT = {"", "Родная планета Порядка.", "Родная планета Хаоса.",
        "Нейтральная планета, три зоны.", "Нейтральная планета в поясе астероидов, три зоны."};
    static final int[] ZONES = {0, 1, 1, 3, 3};
    static final int[] HOME_OF = {0, ORDER, CHAOS, 0, 0}; // side whose home the planet is
    static final int[] GROUND = {0, 1, 11, 21, 31};

    /** Unit types 1..6 (class (type+1)/2, even = veteran): attack, defence, hit points. */
    static final int[][] UNIT = {{0, 0, 0}, {6, 3, 20}, {8, 4, 26}, {8, 2, 16}, {10, 3, 20}, {5, 5, 30}, {7, 6, 36}};
    static final int MAX_ARMY = 6;

    static final String[] SUPER_NAME = {"", "ЛЕЧЕНИЕ", "ЩИТ", "ЯРОСТЬ", "УДАР"};
    static final String[] SUPER_TEXT = {"", "Восстанавливает 10 жизни своему бойцу.",
        "Твой боец не получает урона в этом раунде.", "Твой боец наносит двойной урон в этом раунде.",
        "Наносит 15 урона бойцу противника."};
    static final int[] SUPER_LEVEL = {0, 1, 1, 2, 1}, SUPER_PRICE = {0, 15, 20, 25, 30};
    static final int SUPER_QTY = 3;

    static final String[] GUILD = {"", "ГИЛЬДИЯ НАЕМНИКОВ", "ГИЛЬДИЯ ТОРГОВЦЕВ", "ГИЛЬДИЯ УЧЕНЫХ"};
    static final int[] GUILD_COST = {0, 20, 30, 40};

    static final String[] ORDER_NAMES = {"СВЕТОЗАР", "ЯРОМИР", "ДОБРЫНЯ", "РАТИБОР", "ВСЕСЛАВ", "МИРОСЛАВ",
        "ЛЮБОМИР", "ВЛАДИМИР", "БОГДАН", "ИЗЯСЛАВ", "ГРАДИМИР", "СЛАВОМИР", "ВОЛЬГА"};
    static final String[] CHAOS_NAMES = {"МОРОК", "ЧЕРНОБОГ", "КОЩЕЙ", "ВИЙ", "МАРА", "ЛИХО", "УПЫРЬ",
        "НАВЬ", "МОРАНА", "ЧУМА", "МРАКОБОР", "ЗЛОДЕЙ", "ОКАЯННЫЙ"};

    static final long TRAIN_MS = 30000, MINE_MS = 60000, DIG_MS = 30000, CAPTURE_MS = 60000;
    static final int ROUND_MS = 120000, MAX_ROUNDS = 15;

    // ---------------------------------------------------------------- text and packets

    /** The client's single-byte table (Packet.encodeChar/decodeChar): bytes 0x83..0xC4. */
    static final String CYR = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";

    static byte[] encode(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            int k = CYR.indexOf(c);
            b[i] = k >= 0 ? (byte) (0x83 + k) : c == '\r' ? 32 : c < 0x80 ? (byte) c : (byte) '?';
        }
        return b;
    }

    static String decode(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder(len);
        for (int i = off; i < off + len; i++) {
            int v = b[i] & 0xFF;
            s.append(v == 13 ? ' ' : v >= 0x83 && v <= 0xC4 ? CYR.charAt(v - 0x83) : (char) v);
        }
        return s.toString();
    }

    /** Splits a payload on '*' into decoded fields; an empty payload has none. */
    static List<String> parts(byte[] b, int off, int len) {
        List<String> p = new ArrayList<String>();
        for (int i = off, start = off; len > 0 && i <= off + len; i++) {
            if (i == off + len || b[i] == '*') {
                p.add(decode(b, start, i - start));
                start = i + 1;
            }
        }
        return p;
    }

    /** The fields of an outgoing packet (nested arrays and lists flattened), joined with '*'. */
    static byte[] body(Object[] fields) {
        List<String> out = new ArrayList<String>();
        flatten(out, fields);
        return encode(String.join("*", out));
    }

    static void flatten(List<String> out, Object f) {
        if (f instanceof Object[]) for (Object o : (Object[]) f) flatten(out, o);
        else if (f instanceof List) for (Object o : (List<?>) f) flatten(out, o);
        else out.add(String.valueOf(f).replace('*', 'x').replace('~', '-')); // separator and terminator
    }

    /** One incoming packet; p(k)/n(k) read field k (1-based, like Packet.getPart/getIntPart). */
    static final class In {
        final int type;
        final List<String> f;

        In(int type, List<String> f) {
            this.type = type;
            this.f = f;
        }

        String p(int k) {
            return k >= 1 && k <= f.size() ? f.get(k - 1) : "";
        }

        int n(int k) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    // ---------------------------------------------------------------- sessions (the two transports)

    abstract class Session {
        Lord lord;
        boolean closed;

        abstract void frame(int type, byte[] body);

        abstract void zoneMap(int planet, int zone);

        abstract void battleMap(int level);

        abstract void close();

        void send(int type, Object... fields) {
            if (!closed) frame(type, body(fields));
        }
    }

    /** Stream mode: int16 type, int16 length, body (no '~'), one write per frame. */
    final class SocketSession extends Session {
        final Socket socket;

        SocketSession(Socket socket) {
            this.socket = socket;
        }

        void frame(int type, byte[] body) {
            byte[] f = new byte[4 + body.length];
            f[0] = (byte) (type >> 8);
            f[1] = (byte) type;
            f[2] = (byte) (body.length >> 8);
            f[3] = (byte) body.length;
            System.arraycopy(body, 0, f, 4, body.length);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(f);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void zoneMap(int planet, int zone) {
            if (!closed) frame(-1, zoneMapBytes(planet, zone));
        }

        void battleMap(int level) {
            if (!closed) frame(-2, battleMapBytes(level));
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** HTTP mode: packets wait as "type*fields~" for the next ?r poll; maps go by 89 and ?map=N. */
    final class HttpSession extends Session {
        final String id;
        final ByteArrayOutputStream queue = new ByteArrayOutputStream();
        long lastSeen = System.currentTimeMillis();

        HttpSession(String id) {
            this.id = id;
        }

        void frame(int type, byte[] body) {
            if (type <= 0) return;
            byte[] t = (type + "*").getBytes(StandardCharsets.US_ASCII);
            queue.write(t, 0, t.length);
            queue.write(body, 0, body.length);
            queue.write('~');
        }

        void zoneMap(int planet, int zone) {
            send(89, 100 + planet * 10 + zone);
        }

        void battleMap(int level) {
            send(89, level);
        }

        void close() {
            closed = true;
            httpSessions.remove(id);
        }
    }

    // ---------------------------------------------------------------- model

    static final class Unit {
        final int id, type;
        final long readyAt;

        Unit(int id, int type, long readyAt) {
            this.id = id;
            this.type = type;
            this.readyAt = readyAt;
        }

        boolean ready() {
            return System.currentTimeMillis() >= readyAt;
        }
    }

    static final class Mail {
        final Object[] fields; // id, the other lord, his signed level, date, text

        Mail(int id, Lord other, String date, String text) {
            fields = new Object[]{id, other.name, other.side * other.level, date, text};
        }
    }

    static final class Lord {
        int id, side, level = 1, exp, energy = 100, planet, zone, cell;
        String name, password;
        boolean bot, raider, banned, hidden;
        final List<Unit> units = new ArrayList<Unit>();
        int wins, losses, draws, escapes, streak;
        final int[] dev = new int[9]; // development per class x stat
        int devUsed, superType, superCount, clanRole, donation, guild, unread, patrolPos, patrolDir = 1;
        final Map<Integer, Integer> techs = new TreeMap<Integer, Integer>(); // stat -> technology id
        Clan clan;
        final List<Mail> inbox = new ArrayList<Mail>(), outbox = new ArrayList<Mail>();
        final List<Object[]> log = new ArrayList<Object[]>(); // chronicles, fields of packet 40
        final List<String> mined = new ArrayList<String>(), dug = new ArrayList<String>(); // zone keys
        Session session;
        Battle battle;
        Lord pendingFrom; // who challenged this lord (S->21) and waits for 29/28
        long pendingSince, raidCooldown, digUntil, captureUntil;
        String room;

        boolean online() {
            return bot || session != null;
        }

        int ready() {
            int n = 0;
            for (Unit u : units) if (u.ready()) n++;
            return n;
        }

        int freeSlots() {
            return 3 * level - devUsed;
        }

        String zoneKey() {
            return planet + "." + zone;
        }
    }

    static final class Clan {
        int id, side, fee, treasury = 500;
        String tag, name, motto = "";
        boolean active;
        Lord master;
        final List<Lord> members = new ArrayList<Lord>(), requests = new ArrayList<Lord>();

        int rating() {
            int r = 0;
            for (Lord l : members) r += l.wins;
            return r;
        }
    }

    static final class Invite {
        final Clan clan;
        final Lord from, to;
        final String date = date();

        Invite(Clan clan, Lord from, Lord to) {
            this.clan = clan;
            this.from = from;
            this.to = to;
        }
    }

    static final class Zone {
        int planet, zone, portalOwner, markerId;
        final List<Lord> guards = new ArrayList<Lord>(), bots = new ArrayList<Lord>();
        Lord miner;
        long mineUntil;
    }

    /** One side of a battle: up to three units in slots 0..2 and this round's move (packet 24). */
    static final class Fighter {
        Lord lord;
        final int[] unitId = new int[3], type = new int[3], hp = new int[3], max = new int[3];
        final int[] atk = new int[3], def = new int[3], move = new int[5];
        boolean moved, done;

        boolean alive() {
            return hp[0] > 0 || hp[1] > 0 || hp[2] > 0;
        }
    }

    /** state 0: waiting for both 24s, 1: waiting for both 20s, 2: ended (waiting for 7). */
    static final class Battle {
        final Fighter[] f = new Fighter[2]; // 0 attacker, 1 defender
        int round, state, marker, planet, zone, cell, map;
        long deadline;
        boolean requested; // the defender was asked with S->21

        int side(Lord l) {
            return f[0].lord == l ? 0 : 1;
        }
    }

    // ---------------------------------------------------------------- state

    final boolean moderator, update;
    final Random rnd = new Random();
    final Map<String, Lord> lords = new LinkedHashMap<String, Lord>(); // by upper-case name
    final Map<Integer, Zone> zones = new TreeMap<Integer, Zone>(); // by planet*10+zone
    final List<Clan> clans = new ArrayList<Clan>();
    final List<Invite> invites = new ArrayList<Invite>();
    final Map<String, List<Lord>> rooms = new HashMap<String, List<Lord>>();
    final List<Battle> battles = new ArrayList<Battle>();
    final Map<String, HttpSession> httpSessions = new HashMap<String, HttpSession>();
    final List<SocketSession> socketSessions = new ArrayList<SocketSession>();
    int ticks, nextLordId = 1001, nextBotId = 101, nextUnitId = 1, nextMailId = 1, nextClanId = 1, nextMarker = 5001;
    final String started = date();
    ServerSocket socketServer, httpServer;
    ScheduledExecutorService timer;
    volatile boolean running;

    LordsServer(boolean moderator, boolean update) {
        this.moderator = moderator;
        this.update = update;
        seed();
    }

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws IOException, InterruptedException {
        int socketPort = 7700, httpPort = 7701;
        boolean mod = false, upd = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--socket-port") && i + 1 < args.length) socketPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--http-port") && i + 1 < args.length) httpPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--no-socket")) socketPort = -1;
            else if (args[i].equals("--moderator")) mod = true;
            else if (args[i].equals("--update")) upd = true;
            else {
                System.out.println("usage: java stubs/LordsServer.java [--socket-port N] [--http-port N] [--no-socket]"
                    + " [--moderator] [--update]");
                return;
            }
        }
        LordsServer s = start(socketPort, httpPort, mod, upd);
        System.out.println("LordsServer: socket " + (s.socketServer == null ? "off" : "127.0.0.1:" + s.socketPort())
            + ", http http://127.0.0.1:" + s.httpPort() + "/lords" + (mod ? ", moderator" : "") + (upd ? ", update" : ""));
        Thread.currentThread().join(); // the server's own threads are daemons
    }

    /**
     * Starts the server on 127.0.0.1. Port 0 picks a free port; a negative socket port opens no
     * socket listener, so the client falls back to HTTP.
     */
    public static LordsServer start(int socketPort, int httpPort, boolean moderator, boolean update) throws IOException {
        final LordsServer s = new LordsServer(moderator, update);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.running = true;
        s.timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "lords-timer"));
        if (socketPort >= 0) {
            s.socketServer = new ServerSocket(socketPort, 50, lo);
            daemon(() -> s.accept(s.socketServer, false), "lords-socket").start();
        }
        s.httpServer = new ServerSocket(httpPort, 50, lo);
        daemon(() -> s.accept(s.httpServer, true), "lords-http").start();
        s.timer.scheduleAtFixedRate(() -> s.locked(s::tick), 1000, 1000, TimeUnit.MILLISECONDS);
        return s;
    }

    public synchronized void stop() {
        running = false;
        timer.shutdownNow();
        try {
            if (socketServer != null) socketServer.close();
            httpServer.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (SocketSession ss : new ArrayList<SocketSession>(socketSessions)) ss.close();
    }

    public int socketPort() {
        return socketServer == null ? -1 : socketServer.getLocalPort();
    }

    public int httpPort() {
        return httpServer.getLocalPort();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** All game state is touched under the server's lock. */
    synchronized void locked(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    void later(long ms, Runnable r) {
        if (running) timer.schedule(() -> locked(r), ms, TimeUnit.MILLISECONDS);
    }

    void accept(ServerSocket server, boolean http) {
        while (running) {
            try {
                final Socket c = server.accept();
                daemon(() -> {
                    if (http) serveHttp(c);
                    else serveSocket(c);
                }, "lords-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- socket transport

    void serveSocket(Socket c) {
        final SocketSession s = new SocketSession(c);
        synchronized (this) {
            socketSessions.add(s);
        }
        try {
            c.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                int type = in.readShort();
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                final In p = new In(type, parts(b, 0, b.length));
                locked(() -> handle(s, p));
            }
        } catch (IOException e) {
            // the connection ended
        }
        synchronized (this) {
            socketSessions.remove(s);
            closeSession(s);
        }
    }

    // ---------------------------------------------------------------- HTTP transport

    static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') s.append((char) b);
        return b == -1 && s.length() == 0 ? null : s.toString();
    }

    /** A tiny HTTP/1.0 responder: GET only, the query decides, "Connection: close". */
    void serveHttp(Socket c) {
        try {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            String line = readLine(in), h;
            while ((h = readLine(in)) != null && h.length() > 0) {
                // headers are not needed
            }
            String target = "/";
            if (line != null) {
                int a = line.indexOf(' '), b = line.lastIndexOf(" HTTP/");
                target = a > 0 && b > a ? line.substring(a + 1, b) : line.substring(Math.max(a, 0));
            }
            int q = target.indexOf('?');
            String type = "application/octet-stream";
            final byte[][] out = new byte[1][];
            if (q < 0) { // the update URL of packet 17
                type = "text/html; charset=utf-8";
                out[0] = "<html><body><p>Lords: это заглушка сервера игры, новой версии нет.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            } else {
                final String query = target.substring(q + 1);
                locked(() -> out[0] = httpQuery(query));
            }
            byte[] body = out[0] == null ? new byte[0] : out[0];
            OutputStream o = c.getOutputStream();
            o.write(("HTTP/1.0 " + (out[0] == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            o.write(body);
            o.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** Percent-decodes to bytes: each %XX is one byte, any other char is its low byte. */
    static byte[] unpercent(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write((byte) c);
            }
        }
        return b.toByteArray();
    }

    static String cut(String s) {
        return s.indexOf('&') < 0 ? s : s.substring(0, s.indexOf('&'));
    }

    /** ?s, ?r&sid=, ?sid=..&c=.. and ?map=N (PollingConnection's HTTP form); null answers 404. */
    byte[] httpQuery(String q) {
        if (q.equals("s")) {
            String id;
            do id = Long.toString(rnd.nextInt(Integer.MAX_VALUE), 36); while (httpSessions.containsKey(id));
            httpSessions.put(id, new HttpSession(id));
            return id.getBytes(StandardCharsets.US_ASCII);
        }
        if (q.startsWith("r&sid=")) {
            HttpSession s = httpSessions.get(cut(q.substring(6)));
            if (s == null) return "11*~".getBytes(StandardCharsets.US_ASCII); // unknown session: log in again
            s.lastSeen = System.currentTimeMillis();
            byte[] b = s.queue.toByteArray();
            s.queue.reset();
            return b;
        }
        if (q.startsWith("sid=")) {
            int c = q.indexOf("&c="); // the packet is the rest: its text may hold '&'
            HttpSession s = c < 0 ? null : httpSessions.get(q.substring(4, c));
            if (s == null) return null;
            s.lastSeen = System.currentTimeMillis();
            byte[] b = unpercent(q.substring(c + 3));
            int star = 0;
            while (star < b.length && b[star] != '*') star++;
            try {
                int type = Integer.parseInt(new String(b, 0, star, StandardCharsets.US_ASCII).trim());
                handle(s, new In(type, parts(b, star + 1, b.length - star - 1)));
                return new byte[0];
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (q.startsWith("map=")) {
            try {
                int n = Integer.parseInt(cut(q.substring(4))), p = (n - 100) / 10, z = (n - 100) % 10;
                if (n < 100) return battleMapBytes(n);
                return p >= 1 && p < PLANET.length && z < ZONES[p] ? zoneMapBytes(p, z) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- maps

    /** 16x16 zone map (§1.6): ground, free edges, isolated rocks, six buildings on tile byte 0. */
    static byte[] zoneMapBytes(int planet, int zone) {
        byte[] m = new byte[256 + 3 * BUILDINGS.length];
        Random r = new Random(planet * 31 + zone);
        boolean[] keep = new boolean[256]; // cells that must stay walkable
        for (int i = 0; i < 256; i++) {
            m[i] = (byte) (GROUND[planet] + r.nextInt(3));
            keep[i] = i / 16 < 2 || i / 16 > 13 || i % 16 < 2 || i % 16 > 13;
        }
        for (int c : new int[]{SPAWN, SHUTTLE_ARRIVAL, PORTAL_ARRIVAL, CACHE_CELL, MARKER_CELL, ORDER_BOT_CELL, CHAOS_BOT_CELL})
            around(keep, c, 1);
        for (int c : PATROL) around(keep, c, 1);
        for (int k = 0; k < BUILDINGS.length; k++) {
            int c = BUILDINGS[k][1];
            for (int b : new int[]{c, c - 1, c - 16, c - 17}) {
                m[b] = 0;
                around(keep, b, 2);
            }
            m[256 + 3 * k] = (byte) BUILDINGS[k][0];
            m[257 + 3 * k] = (byte) (c >> 8);
            m[258 + 3 * k] = (byte) c;
        }
        for (int n = 0; n < 40; n++) {
            int c = r.nextInt(256);
            if (!keep[c]) {
                m[c] = (byte) -(56 + r.nextInt(5)); // a blocked rock (object layer)
                around(keep, c, 1); // rocks never touch, so they cannot wall anything in
            } else if (m[c] > 0 && r.nextInt(3) == 0) {
                m[c] = (byte) (51 + r.nextInt(5)); // walkable decoration
            }
        }
        return m;
    }

    static void around(boolean[] keep, int cell, int d) {
        for (int row = cell / 16 - d; row <= cell / 16 + d; row++)
            for (int col = cell % 16 - d; col <= cell % 16 + d; col++)
                if (row >= 0 && row < 16 && col >= 0 && col < 16) keep[row * 16 + col] = true;
    }

    /** 10x10 battle map (§1.6): ground with some rocks on the border. */
    static byte[] battleMapBytes(int level) {
        byte[] m = new byte[100];
        Random r = new Random(level);
        for (int i = 0; i < 100; i++) {
            boolean edge = i / 10 == 0 || i / 10 == 9 || i % 10 == 0 || i % 10 == 9;
            m[i] = (byte) (edge && r.nextInt(3) == 0 ? 60 + r.nextInt(5) : 1 + (level * 7) % 40 + r.nextInt(3));
        }
        return m;
    }

    // ---------------------------------------------------------------- the bots and their clans

    /** Per zone: an Order and a Chaos bot in sight of the spawn cell, and a raider on patrol. */
    void seed() {
        int o = 0, c = 0;
        for (int p = 1; p < PLANET.length; p++) {
            for (int z = 0; z < ZONES[p]; z++) {
                Zone zn = new Zone();
                zn.planet = p;
                zn.zone = z;
                zn.portalOwner = HOME_OF[p] != 0 ? HOME_OF[p] : z == 0 ? ORDER : z == 1 ? CHAOS : 0;
                zn.markerId = 9000 + p * 10 + z;
                zones.put(p * 10 + z, zn);
                int level = HOME_OF[p] != 0 ? 1 : 1 + (p + z) % 3;
                int raider = HOME_OF[p] != 0 ? -HOME_OF[p] : z % 2 == 0 ? CHAOS : ORDER;
                zn.bots.add(bot(ORDER_NAMES[o++], ORDER, level, zn, ORDER_BOT_CELL));
                zn.bots.add(bot(CHAOS_NAMES[c++], CHAOS, level, zn, CHAOS_BOT_CELL));
                zn.bots.add(bot(raider == ORDER ? ORDER_NAMES[o++] : CHAOS_NAMES[c++], raider, HOME_OF[p] != 0 ? 1 : 2, zn, PATROL[0]));
                zn.bots.get(2).raider = true;
            }
        }
        clan("LUX", "Орден Света", ORDER, ORDER_NAMES[0], ORDER_NAMES[3], ORDER_NAMES[5]);
        clan("NOX", "Братство Тьмы", CHAOS, CHAOS_NAMES[0], CHAOS_NAMES[3], CHAOS_NAMES[5]);
    }

    Lord bot(String name, int side, int level, Zone z, int cell) {
        Lord l = new Lord();
        l.bot = true;
        l.id = nextBotId++;
        l.name = name;
        l.side = side;
        l.level = level;
        l.exp = expBase(level);
        l.planet = z.planet;
        l.zone = z.zone;
        l.cell = cell;
        l.wins = 3 * level + name.length() % 4;
        l.losses = 1 + name.length() % 3;
        for (int t : level == 1 ? new int[]{1, 3} : level == 2 ? new int[]{1, 3, 5} : new int[]{2, 4, 6})
            l.units.add(new Unit(nextUnitId++, t, 0));
        lords.put(name, l);
        return l;
    }

    void clan(String tag, String name, int side, String master, String... members) {
        Clan k = new Clan();
        k.id = nextClanId++;
        k.tag = tag;
        k.name = name;
        k.side = side;
        k.fee = 10;
        k.active = true;
        k.motto = side == ORDER ? "Свет и порядок" : "Тьма и хаос";
        k.master = lords.get(master);
        joinClan(k, k.master, 2);
        for (String m : members) joinClan(k, lords.get(m), 1);
        clans.add(k);
    }

    // ---------------------------------------------------------------- helpers

    static String date() {
        return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ROOT).format(new Date());
    }

    static String key(String name) {
        return name.trim().toUpperCase(Locale.ROOT);
    }

    static int expBase(int level) {
        return 100 * (level - 1) * (level - 1);
    }

    static int expNext(int level) {
        return 100 * level * level;
    }

    Lord byName(String name) {
        return lords.get(key(name));
    }

    Lord byId(int id) {
        for (Lord l : lords.values()) if (l.id == id) return l;
        return null;
    }

    Zone zoneOf(Lord l) {
        return zones.get(l.planet * 10 + l.zone);
    }

    static int home(Lord l) {
        return l.side == ORDER ? 1 : 2;
    }

    void to(Lord l, int type, Object... f) {
        if (l != null && l.session != null) l.session.send(type, f);
    }

    /** Players on the map of a zone (online, not in a battle), but one. */
    List<Lord> inZone(int planet, int zone, Lord except) {
        List<Lord> r = new ArrayList<Lord>();
        for (Lord l : lords.values())
            if (l.session != null && l != except && l.battle == null && l.planet == planet && l.zone == zone) r.add(l);
        return r;
    }

    void zoneSend(Lord about, int type, Object... f) {
        for (Lord l : inZone(about.planet, about.zone, about)) to(l, type, f);
    }

    static int rankIcon(Lord l) {
        return l.wins == 0 ? 0 : Math.min(16, 1 + l.wins / 5);
    }

    static String tag(Lord l) {
        return l.clan == null ? "" : l.clan.tag;
    }

    static String unitName(Lord l, int type) {
        int c = (type + 1) / 2;
        String n = c == 1 ? (l.side == CHAOS ? "Десантник" : "Штурмовик") : c == 2 ? (l.side == CHAOS ? "Снайпер" : "Стрелок") : "Робот";
        return type % 2 == 0 ? n + "-ветеран" : n;
    }

    /** UNIT17 (§1.5): a lord on the map, in a panel or in a list. */
    static Object[] unit17(Lord l) {
        return new Object[]{l.id, l.side * l.level, l.name, l.cell, l.ready(), l.streak, l.wins, l.losses, l.draws,
            l.escapes, 0, rankIcon(l), Math.min(l.clanRole, 2), tag(l), "", l.hidden || !l.online() ? 0 : 1, 0};
    }

    /** LIST (§1.5): title, headers, style, n, then (name, text, signed level, icon) rows. */
    static Object[] list(String title, String left, String right, int style, List<Object[]> rows) {
        return new Object[]{title, left, right, style, rows.size(), rows};
    }

    static final Comparator<Lord> BY_WINS = (a, b) -> b.wins != a.wins ? b.wins - a.wins : b.level - a.level;
    static final Comparator<Lord> BY_EXP = (a, b) -> b.exp != a.exp ? b.exp - a.exp : b.wins - a.wins;
    static final Comparator<Lord> BY_STREAK = (a, b) -> b.streak != a.streak ? b.streak - a.streak : b.wins - a.wins;

    List<Lord> ranked(Comparator<Lord> by, int side, int guild, int max) {
        List<Lord> all = new ArrayList<Lord>();
        for (Lord l : lords.values()) if ((side == 0 || l.side == side) && (guild == 0 || l.guild == guild)) all.add(l);
        Collections.sort(all, by);
        return all.subList(0, Math.min(max, all.size()));
    }

    /** Rows of a LIST: name, the value, signed level, no icon. */
    static List<Object[]> rows(List<Lord> ls, String what) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (Lord l : ls) {
            int v = what.equals("wins") ? l.wins : what.equals("streak") ? l.streak : what.equals("exp") ? l.exp : l.level;
            r.add(new Object[]{l.name, v, l.side * l.level, 0});
        }
        return r;
    }

    /** Technology id = stat*100 + unit class*10 (0 = all units) + grade; the grade is the bonus. */
    static int techPrice(int id) {
        return (id / 10 % 10 == 0 ? 30 : 10) * (id % 10);
    }

    static int[] techBonus(Lord l) {
        int[] t = new int[9];
        for (int id : l.techs.values())
            for (int c = 0; c < 3; c++) if (id / 10 % 10 == 0 || id / 10 % 10 == c + 1) t[c * 3 + id / 100 - 1] += id % 10;
        return t;
    }

    // ---------------------------------------------------------------- state packets

    static Object[] p6(Lord l) {
        return new Object[]{l.id, l.side * l.level, l.name, l.cell, l.energy, l.exp, expBase(l.level), expNext(l.level),
            l.ready(), 0, rankIcon(l), 10, l.clanRole, tag(l)};
    }

    Object[] p9(Lord l) {
        Zone z = zoneOf(l);
        return new Object[]{l.planet, HOME_OF[l.planet] == l.side ? 1 : 0, Math.min(9, z.guards.size()), z.miner != null ? 1 : 0,
            l.dug.contains(l.zoneKey()) ? 0 : CACHE_CELL, z.portalOwner == l.side ? 1 : 0, HOME_OF[l.planet] == -l.side ? 1 : 0,
            l.captureUntil > System.currentTimeMillis() ? l.side : 0};
    }

    static Object[] p85(Lord l) {
        Object[] r = new Object[9];
        for (int i = 0; i < 9; i++) r[i] = l.dev[i];
        return r;
    }

    static Object[] p86(Lord l) {
        int[] t = techBonus(l);
        return new Object[]{t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], l.superCount > 0 ? l.superType : 0, l.superCount};
    }

    static Object[] marker(int id, int cell, String date, Lord a, Lord b) {
        return new Object[]{id, cell, date, 0, a.side * a.level, a.name, 0, 0, 0, 0, 0, b.side * b.level, b.name, 0, 0, 0, 0};
    }

    /** Packet 57: the bots' duel of the zone and the players' running battles there. */
    Object[] markers(Lord viewer) {
        Zone z = zoneOf(viewer);
        List<Object[]> recs = new ArrayList<Object[]>();
        recs.add(marker(z.markerId, MARKER_CELL, started, z.bots.get(0), z.bots.get(1)));
        for (Battle bt : battles)
            if (bt.planet == viewer.planet && bt.zone == viewer.zone && bt.f[0].lord != viewer && bt.f[1].lord != viewer)
                recs.add(marker(bt.marker, bt.cell, date(), bt.f[0].lord, bt.f[1].lord));
        return new Object[]{recs.size(), recs};
    }

    /** Packet 5: the other lords of the zone (bots and players). */
    Object[] others(Lord l) {
        List<Object[]> us = new ArrayList<Object[]>();
        for (Lord b : zoneOf(l).bots) us.add(unit17(b));
        for (Lord o : inZone(l.planet, l.zone, l)) us.add(unit17(o));
        return new Object[]{us.size(), us};
    }

    /** Map, planet state, lords and markers, then 7 [cell] (which switches to the map, §5.3). */
    void showZone(Lord l) {
        Session s = l.session;
        s.zoneMap(l.planet, l.zone);
        s.send(9, p9(l));
        s.send(5, others(l));
        s.send(57, markers(l));
        s.send(7, l.cell);
    }

    void enterZone(Lord l, int planet, int zone, int cell) {
        leaveZone(l);
        l.planet = planet;
        l.zone = zone;
        l.cell = cell;
        l.hidden = false;
        showZone(l);
        zoneSend(l, 5, 1, unit17(l));
    }

    void leaveZone(Lord l) {
        zoneSend(l, 4, l.id);
        zoneOf(l).guards.remove(l);
        l.captureUntil = 0;
    }

    // ---------------------------------------------------------------- dispatch

    void handle(Session s, In in) {
        if (s.closed) return;
        if (in.type == 1 || in.type == 1000) {
            account(s, in);
            return;
        }
        Lord me = s.lord;
        if (me == null) {
            if (in.type != 19) s.send(11); // "authorisation required"
            return;
        }
        switch (in.type) {
            case 2: step(me, in.n(1)); break;
            case 3: fly(me, in.n(1)); break;
            case 7: afterBattle(me); break;
            case 8: edge(me, in.n(1)); break;
            case 19: lordOffline(me); break; // the connection stays for the next login
            case 20: animDone(me); break;
            case 21: attack(me, in.n(1)); break;
            case 24: battleMove(me, in); break;
            case 28: case 29: challengeAnswer(me, in.type == 29, in.n(1)); break;
            case 30: flee(me); break;
            case 31: shuttle(me); break;
            case 32: barracks(me); break;
            case 33: army(me); break;
            case 34: lab(me, in.n(1), in.n(2), in.n(3)); break;
            case 37: to(me, 37, me.freeSlots(), Math.max(1, Math.min(3, in.n(1))), me.freeSlots() > 0 ? new Object[]{1, 1, 1} : new Object[]{0, 0, 0}); break;
            case 38: supers(me); break;
            case 39: profile(me); break;
            case 40: chronicles(me); break;
            case 41: lordList(me); break;
            case 42: case 43: case 44: case 45: rankings(me, in.type); break;
            case 53: me.hidden = true; zoneSend(me, 53, me.id); break;
            case 54: me.hidden = false; zoneSend(me, 54, me.id, me.cell); break;
            case 61: train(me, in.n(1)); break;
            case 63: dismiss(me, in.n(1)); break;
            case 64: case 65: dig(me, in.type == 64); break;
            case 71: case 72: portal(me); break;
            case 73: portalAction(me); break;
            case 74: teleport(me, in.n(1)); break;
            case 75: mine(me); break;
            case 76: startMine(me); break;
            case 77: stopMine(me); break;
            case 80: capture(me); break;
            case 81: buyTech(me, in.n(1)); break;
            case 82: sellTech(me, in.n(1)); break;
            case 83: buySuper(me, in.n(1)); break;
            case 84: develop(me, in.n(1), in.n(2)); break;
            case 87: techList(me); break;
            case 90: mail(me, in.p(1), in.p(2)); break;
            case 91: mailbox(me, in.n(1)); break;
            case 97: guildJoin(me, in.n(1)); break;
            case 98: guildLeave(me); break;
            case 99: commandCentre(me, in.n(1)); break;
            case 100: guilds(me); break;
            case 101: chatEnter(me, in.p(1)); break;
            case 102: chatLeave(me); break;
            case 103: chatSay(me, in.p(1)); break;
            case 111: moderate(me, in.n(1), in.p(2), in.p(3)); break;
            case 112: clanCreate(me, in); break;
            case 113: motto(me, in.p(1)); break;
            case 114: clanList(me); break;
            case 115: clanDetail(me, in.p(1)); break;
            case 116: clanLetters(me, in.n(1)); break;
            case 117: clanInvite(me, in.p(1)); break;
            case 118: case 119: inviteAnswer(me, in.p(1), in.type == 118); break;
            case 120: clanRequest(me, in.p(1)); break;
            case 121: case 122: requestAnswer(me, in.p(1), in.type == 121); break;
            case 123: clanLeave(me, in.p(1)); break;
            case 125: clanExclude(me, in.p(1)); break;
            case 126: clanActivate(me); break;
            default: to(me, 16); break; // a plain ack stops the loading bar
        }
    }

    // ---------------------------------------------------------------- accounts

    /** 1 (log in) and 1000 (register): field 5 is "login:password", 1000 field 6 the side. */
    void account(Session s, In in) {
        String cred = in.p(5);
        int colon = cred.indexOf(':');
        String name = key(colon < 0 ? cred : cred.substring(0, colon)), pass = colon < 0 ? "" : cred.substring(colon + 1);
        Lord l = lords.get(name);
        if (in.type == 1) {
            if (l == null || l.bot) s.send(18, "Лорд с таким именем не найден.");
            else if (!l.password.equalsIgnoreCase(pass)) s.send(18, "Неверный пароль.");
            else if (l.banned) s.send(18, "Лорд заблокирован модератором.");
            else enter(s, l);
            return;
        }
        if (name.length() == 0 || pass.length() == 0) {
            s.send(18, "Укажи имя и пароль Лорда.");
            return;
        }
        if (l != null || name.startsWith("RECIPIENT_")) {
            s.send(18, "Имя " + name + " уже занято. Выбери другое.");
            return;
        }
        l = new Lord();
        l.id = nextLordId++;
        l.name = name;
        l.password = pass;
        l.side = in.p(6).trim().equals("-1") ? CHAOS : ORDER;
        l.planet = home(l);
        l.cell = SPAWN;
        for (int t : new int[]{1, 3, 5}) l.units.add(new Unit(nextUnitId++, t, 0));
        lords.put(name, l);
        deliver(zones.get(home(l) * 10).bots.get(l.side == ORDER ? 0 : 1), l,
            "Добро пожаловать, " + name + "! Тренируй армию в бараках и побеждай врагов.");
        Clan k = clanByTag(l.side == ORDER ? "LUX" : "NOX");
        if (k != null) invites.add(new Invite(k, k.master, l)); // the side's bot clan invites newcomers
        enter(s, l);
        s.send(1000, 0, "Лорд " + name + " зарегистрирован.");
    }

    /** The login sequence (§5.1); an older session of the same lord is dropped. */
    void enter(Session s, Lord l) {
        if (s.lord != null && s.lord != l) lordOffline(s.lord);
        if (l.session != null && l.session != s) {
            Session old = l.session;
            lordOffline(l);
            old.close();
        }
        l.session = s;
        s.lord = l;
        l.hidden = false;
        l.raidCooldown = System.currentTimeMillis() + 20000;
        s.send(1, 0);
        s.send(15, l.name, moderator ? 1 : 0);
        s.send(6, p6(l));
        s.send(85, p85(l));
        s.send(86, p86(l));
        showZone(l);
        zoneSend(l, 5, 1, unit17(l));
        if (l.unread > 0) s.send(55, 1, "", 0, "", "Новых писем: " + l.unread + ". Загляни в Общение.");
        if (update) s.send(17, "http://127.0.0.1:" + httpPort() + "/update", "Доступна новая версия игры. Обновить?");
    }

    void closeSession(Session s) {
        if (s.lord != null) lordOffline(s.lord);
        s.close();
    }

    void lordOffline(Lord l) {
        Battle bt = l.battle;
        if (bt != null && bt.state != 2) finish(bt, 1 - bt.side(l), bt.side(l)); // leaving counts as fleeing
        l.battle = null;
        chatLeave(l);
        leaveZone(l);
        for (Lord o : lords.values()) if (o.pendingFrom == l) o.pendingFrom = null;
        if (l.session != null) l.session.lord = null;
        l.session = null;
        l.pendingFrom = null;
    }

    // ---------------------------------------------------------------- the map

    void step(Lord me, int cell) {
        if (cell < 0 || cell > 255 || me.battle != null) return;
        me.cell = cell;
        zoneSend(me, 2, me.id, cell);
        for (Lord b : zoneOf(me).bots) raid(b, me);
    }

    /** 8 [-1/1]: off the left or right edge into the next zone of the planet (wrapping). */
    void edge(Lord me, int dir) {
        int n = ZONES[me.planet], z = ((me.zone + (dir < 0 ? -1 : 1)) % n + n) % n;
        if (me.battle != null) to(me, 16);
        else enterZone(me, me.planet, z, me.cell / 16 * 16 + (dir < 0 ? 15 : 0));
    }

    void fly(Lord me, int planet) {
        if (planet < 1 || planet >= PLANET.length || planet == me.planet) to(me, 18, "Ты уже на этой планете.");
        else if (HOME_OF[me.planet] == me.side && me.ready() == 0) to(me, 18, "Для полета с родной планеты нужна армия.");
        else enterZone(me, planet, 0, SHUTTLE_ARRIVAL);
    }

    void shuttle(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (int p = 1; p < PLANET.length; p++) r.add(new Object[]{p, ZONES[p], ZONES[p], ZONES[p], PLANET[p], PLANET_TEXT[p]});
        to(me, 31, r.size(), r);
    }

    /** A raider challenges an enemy player who comes next to it; the client accepts with 29. */
    void raid(Lord b, Lord me) {
        long now = System.currentTimeMillis();
        if (b.raider && b.side != me.side && me.battle == null && me.pendingFrom == null && !me.hidden && me.room == null
            && me.ready() > 0 && now > me.raidCooldown && b.planet == me.planet && b.zone == me.zone
            && Math.abs(b.cell / 16 - me.cell / 16) <= 1 && Math.abs(b.cell % 16 - me.cell % 16) <= 1) {
            me.raidCooldown = now + 180000;
            me.pendingFrom = b;
            me.pendingSince = now;
            to(me, 21, b.id);
        }
    }

    /** Every second: raiders step every 2 s, silent HTTP sessions end, unanswered challenges and rounds time out. */
    void tick() {
        long now = System.currentTimeMillis();
        if (++ticks % 2 == 0) {
            for (Zone z : zones.values()) {
                Lord b = z.bots.get(2);
                if (b.patrolPos + b.patrolDir < 0 || b.patrolPos + b.patrolDir >= PATROL.length) b.patrolDir = -b.patrolDir;
                b.patrolPos += b.patrolDir;
                b.cell = PATROL[b.patrolPos];
                zoneSend(b, 2, b.id, b.cell);
                for (Lord l : inZone(b.planet, b.zone, null)) raid(b, l);
            }
        }
        for (HttpSession s : new ArrayList<HttpSession>(httpSessions.values())) if (now - s.lastSeen > 30000) closeSession(s);
        for (Lord l : lords.values()) {
            if (l.pendingFrom != null && now - l.pendingSince > 15000) {
                to(l.pendingFrom, 28, 0, "Лорд " + l.name + " не ответил на вызов.");
                l.pendingFrom = null;
            }
        }
        for (Battle bt : new ArrayList<Battle>(battles)) {
            if (bt.state == 0 && now > bt.deadline) {
                int idle = bt.f[0].moved ? 1 : 0; // no move in the round time: that side flees
                finish(bt, 1 - idle, idle);
            } else if (bt.state == 1 && now > bt.deadline) {
                bt.f[0].done = bt.f[1].done = true;
                roundEnd(bt);
            }
        }
    }

    // ---------------------------------------------------------------- battle (§5.7)

    void attack(Lord me, int id) {
        Lord t = byId(id);
        String err = null;
        if (me.battle != null || me.pendingFrom != null) err = "Ты уже в бою.";
        else if (t == null || t == me) err = "Лорд не найден.";
        else if (t.side == me.side) err = "Нельзя нападать на Лорда своей стороны.";
        else if (!t.bot && (t.session == null || t.battle != null || t.pendingFrom != null || t.hidden || t.planet != me.planet
            || t.zone != me.zone)) err = "Лорд " + t.name + " сейчас недоступен.";
        else if (me.ready() == 0) err = "У тебя нет готовых бойцов. Тренируй армию в бараках.";
        else if (t.ready() == 0) err = "У Лорда " + t.name + " нет армии.";
        if (err != null) to(me, 28, 0, err);
        else if (t.bot) startBattle(me, t, false);
        else {
            t.pendingFrom = me;
            t.pendingSince = System.currentTimeMillis();
            to(t, 21, me.id); // the other player's client answers 29 (accept) or 28 (busy)
        }
    }

    void challengeAnswer(Lord me, boolean accept, int token) {
        Lord a = me.pendingFrom;
        if (a == null || a.id != token || me.battle != null) return;
        me.pendingFrom = null;
        if (!accept) to(a, 28, 0, "Лорд " + me.name + " сейчас занят.");
        else if (a.bot || (a.session != null && a.battle == null && a.planet == me.planet && a.zone == me.zone)) startBattle(a, me, true);
    }

    /** The first three ready units, with development and technology bonuses. */
    static Fighter fighter(Lord l) {
        Fighter f = new Fighter();
        f.lord = l;
        int[] tech = techBonus(l);
        int k = 0;
        for (Unit u : l.units) {
            if (k == 3 || !u.ready()) continue;
            int c = (u.type - 1) / 2 * 3;
            f.unitId[k] = u.id;
            f.type[k] = u.type;
            f.atk[k] = UNIT[u.type][0] + l.dev[c] + tech[c];
            f.def[k] = UNIT[u.type][1] + l.dev[c + 1] + tech[c + 1];
            f.max[k] = f.hp[k] = UNIT[u.type][2] + l.dev[c + 2] + tech[c + 2];
            k++;
        }
        return f;
    }

    void startBattle(Lord a, Lord b, boolean requested) {
        Battle bt = new Battle();
        bt.f[0] = fighter(a);
        bt.f[1] = fighter(b);
        bt.requested = requested;
        bt.planet = b.planet;
        bt.zone = b.zone;
        bt.cell = b.cell;
        bt.map = 1 + rnd.nextInt(4);
        bt.marker = nextMarker++;
        for (Fighter x : bt.f) {
            if (x.lord.bot) continue; // bots stay on the map and may fight several battles
            zoneSend(x.lord, 4, x.lord.id);
            x.lord.battle = bt;
            x.lord.hidden = false;
        }
        battles.add(bt);
        for (Lord o : inZone(bt.planet, bt.zone, null)) to(o, 57, 1, marker(bt.marker, bt.cell, date(), a, b));
        for (int k = 0; k < 2; k++) {
            Session s = bt.f[k].lord.session;
            if (s == null) continue;
            s.send(27, k, unit17(bt.f[1 - k].lord));
            s.battleMap(bt.map);
        }
        newRound(bt);
    }

    /** 22 (own slots 0..2, enemy slots 3..5: type, hp, max hp, attack, defence) and 23 open a round. */
    void newRound(Battle bt) {
        bt.round++;
        bt.state = 0;
        bt.deadline = System.currentTimeMillis() + ROUND_MS + 10000;
        for (int k = 0; k < 2; k++) {
            Fighter x = bt.f[k], y = bt.f[1 - k];
            x.moved = x.done = false;
            Arrays.fill(x.move, 0);
            if (x.lord.bot) {
                botMove(x, y);
                continue;
            }
            List<Object> slots = new ArrayList<Object>();
            for (Fighter g : new Fighter[]{x, y})
                for (int j = 0; j < 3; j++) slots.add(new Object[]{g.type[j], g.hp[j], g.max[j], g.atk[j], g.def[j]});
            to(x.lord, 22, slots);
            to(x.lord, 23, ROUND_MS, ROUND_MS, x.lord.superCount > 0 ? x.lord.superType : 0, x.lord.superCount);
        }
    }

    /** The bot's 24: each living unit attacks a random living enemy unit, or now and then defends. */
    void botMove(Fighter x, Fighter y) {
        List<Integer> targets = new ArrayList<Integer>();
        for (int j = 0; j < 3; j++) if (y.hp[j] > 0) targets.add(j + 1);
        int living = (x.hp[0] > 0 ? 1 : 0) + (x.hp[1] > 0 ? 1 : 0) + (x.hp[2] > 0 ? 1 : 0);
        for (int i = 0; i < 3; i++)
            if (x.hp[i] > 0 && !targets.isEmpty() && (living == 1 || rnd.nextInt(5) > 0)) x.move[i] = targets.get(rnd.nextInt(targets.size()));
        x.moved = x.done = true;
    }

    /** The player's 24: attacks for own slots 0..2 (1..3 = enemy slot), super strike type and target. */
    void battleMove(Lord me, In in) {
        Battle bt = me.battle;
        if (bt == null || bt.state != 0 || bt.f[bt.side(me)].moved) return;
        Fighter x = bt.f[bt.side(me)], y = bt.f[1 - bt.side(me)];
        for (int i = 0; i < 3; i++) {
            int v = in.n(i + 1);
            x.move[i] = x.hp[i] > 0 && v >= 1 && v <= 3 && y.hp[v - 1] > 0 ? v : 0;
        }
        int st = in.n(4), tg = in.n(5);
        if (st >= 1 && st <= 4 && st == me.superType && me.superCount > 0
            && (st == 4 ? tg >= 4 && tg <= 6 && y.hp[tg - 4] > 0 : tg >= 1 && tg <= 3 && x.hp[tg - 1] > 0)) {
            x.move[3] = st;
            x.move[4] = tg;
            me.superCount--;
        }
        x.moved = true;
        if (bt.f[0].moved && bt.f[1].moved) resolve(bt);
    }

    /** The round from attack, defence and hit points; each side gets the other's 24, then 25 (hp of slots 0..5). */
    void resolve(Battle bt) {
        int[][] dmg = new int[2][3];
        boolean[][] shield = new boolean[2][3], rage = new boolean[2][3];
        for (int k = 0; k < 2; k++) {
            Fighter x = bt.f[k];
            int st = x.move[3], tg = x.move[4];
            if (st == 1) x.hp[tg - 1] = Math.min(x.max[tg - 1], x.hp[tg - 1] + 10);
            else if (st == 2) shield[k][tg - 1] = true;
            else if (st == 3) rage[k][tg - 1] = true;
            else if (st == 4) dmg[1 - k][tg - 4] += 15;
        }
        for (int k = 0; k < 2; k++) {
            Fighter x = bt.f[k], y = bt.f[1 - k];
            for (int i = 0; i < 3; i++) {
                int j = x.move[i] - 1;
                if (x.hp[i] <= 0 || j < 0 || y.hp[j] <= 0) continue;
                int d = x.atk[i] * (rage[k][i] ? 2 : 1) + rnd.nextInt(3) - y.def[j];
                dmg[1 - k][j] += Math.max(1, y.move[j] == 0 ? d / 2 : d); // a unit that does not attack defends
            }
        }
        for (int k = 0; k < 2; k++)
            for (int j = 0; j < 3; j++) if (!shield[k][j]) bt.f[k].hp[j] = Math.max(0, bt.f[k].hp[j] - dmg[k][j]);
        bt.state = 1;
        bt.deadline = System.currentTimeMillis() + 30000;
        for (int k = 0; k < 2; k++) {
            Fighter x = bt.f[k], y = bt.f[1 - k];
            to(x.lord, 24, y.move[0], y.move[1], y.move[2], y.move[3], y.move[4]);
            to(x.lord, 25, x.hp[0], x.hp[1], x.hp[2], y.hp[0], y.hp[1], y.hp[2]);
        }
    }

    /** 30: the fleeing side loses (its dead units stay lost); 26 ends the battle. */
    void flee(Lord me) {
        Battle bt = me.battle;
        if (bt == null) to(me, 16);
        else if (bt.state != 2) finish(bt, 1 - bt.side(me), bt.side(me));
    }

    /** 20: the client's round animation is over. */
    void animDone(Lord me) {
        Battle bt = me.battle;
        if (bt == null || bt.state != 1) return;
        bt.f[bt.side(me)].done = true;
        roundEnd(bt);
    }

    void roundEnd(Battle bt) {
        if (!bt.f[0].done || !bt.f[1].done) return;
        boolean a = bt.f[0].alive(), b = bt.f[1].alive();
        if (!a || !b || bt.round >= MAX_ROUNDS) finish(bt, a && !b ? 0 : b && !a ? 1 : -1, -1);
        else newRound(bt);
    }

    /** Ends a battle with 26: winner 0/1 (-1 draw); fled = the side that fled, or -1. */
    void finish(Battle bt, int winner, int fled) {
        bt.state = 2;
        battles.remove(bt);
        for (int k = 0; k < 2; k++) {
            Fighter x = bt.f[k];
            Lord l = x.lord, opp = bt.f[1 - k].lord;
            if (l.bot) continue;
            int lost = 0, exp = 0, trophies = 0, result;
            for (int i = 0; i < 3; i++) {
                if (x.type[i] == 0 || x.hp[i] > 0) continue;
                lost |= 1 << i; // the dead are gone: restoring the army by SMS grants nothing
                for (int u = l.units.size() - 1; u >= 0; u--) if (l.units.get(u).id == x.unitId[i]) l.units.remove(u);
            }
            String text;
            if (fled == k) {
                l.escapes++;
                l.streak = 0;
                result = 4;
                text = "Ты сбежал с поля боя.";
            } else if (winner == k) {
                l.wins++;
                l.streak++;
                result = 1;
                exp = 60 + 40 * opp.level;
                trophies = 5;
                text = (fled >= 0 ? "Противник сбежал. " : "") + "Победа!\nОпыт: +" + exp + "\nТрофеи: +5 ЭЕ";
            } else if (winner < 0) {
                l.draws++;
                result = 3;
                exp = 20;
                text = "Ничья.\nОпыт: +20";
            } else {
                l.losses++;
                l.streak = 0;
                result = 2;
                exp = 10;
                text = "Поражение.\nОпыт: +10";
            }
            if (lost != 0) text += "\nПотеряно бойцов: " + Integer.bitCount(lost);
            l.exp += exp;
            l.energy += trophies;
            while (l.level < 10 && l.exp >= expNext(l.level)) text += "\nНовый уровень: " + ++l.level + "!";
            l.log.add(0, new Object[]{date(), result, bt.planet, Math.max(1, Math.min(10, opp.level)), opp.name, exp, trophies, k == 0 ? 1 : 0});
            l.raidCooldown = System.currentTimeMillis() + 180000;
            if (l.session != null) to(l, 26, lost, 0, text);
            else l.battle = null;
        }
        for (Lord o : inZone(bt.planet, bt.zone, null)) to(o, 58, bt.marker);
    }

    /** 7 after the result dialog: back to the zone map (7 [-1] leaves the battle screen). */
    void afterBattle(Lord me) {
        Battle bt = me.battle;
        if (bt == null || bt.state != 2) {
            to(me, 16);
            return;
        }
        me.battle = null;
        Session s = me.session;
        s.zoneMap(me.planet, me.zone); // still in the battle screen: the client keeps it for exitBattle
        s.send(9, p9(me));
        s.send(7, -1);
        s.send(6, p6(me));
        s.send(85, p85(me));
        s.send(86, p86(me));
        s.send(5, others(me));
        s.send(57, markers(me));
        s.send(7, me.cell);
        if (bt.requested && bt.f[1].lord == me) s.send(28, 0, "Бой с Лордом " + bt.f[0].lord.name + " окончен."); // clears requestPending
        zoneSend(me, 5, 1, unit17(me));
    }

    // ---------------------------------------------------------------- barracks, army, development

    void barracks(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (int t = 1; t <= 6; t++) {
            boolean can = (me.level >= 3 ? t % 2 == 0 : t % 2 == 1) && me.units.size() < MAX_ARMY;
            r.add(new Object[]{t, UNIT[t][0], UNIT[t][1], UNIT[t][2], (TRAIN_MS + 59999) / 60000, can ? 1 : 0,
                me.freeSlots() > 0 ? 1 : 0, unitName(me, t) + (t % 2 == 0 ? " (с 3 ур.)" : "")});
        }
        to(me, 32, r.size(), r);
    }

    void army(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        long now = System.currentTimeMillis();
        for (Unit u : me.units) {
            int pct = u.ready() ? 100 : (int) Math.min(99, Math.max(0, 100 - (u.readyAt - now) * 100 / TRAIN_MS));
            r.add(new Object[]{u.id, u.type, UNIT[u.type][0], UNIT[u.type][1], UNIT[u.type][2], pct, unitName(me, u.type)});
        }
        if (r.isEmpty()) r.add(new Object[]{0, 0, 0, 0, 0, 0, ""}); // the "train in the barracks" panel
        to(me, 33, r.size(), r);
    }

    /** 61 [class]: trains the class's basic type, or its veteran from level 3; 62 when ready. */
    void train(Lord me, int cls) {
        if (cls < 1 || cls > 3) {
            to(me, 61, 1, "Неизвестный юнит.");
            return;
        }
        if (me.units.size() >= MAX_ARMY) {
            to(me, 61, 1, "Армия укомплектована: не больше " + MAX_ARMY + " бойцов.");
            return;
        }
        int type = me.level >= 3 ? cls * 2 : cls * 2 - 1;
        final Unit u = new Unit(nextUnitId++, type, System.currentTimeMillis() + TRAIN_MS);
        final Lord l = me;
        me.units.add(u);
        to(me, 61, 0, "Тренировка начата: " + unitName(me, type) + ". Боец будет готов через " + TRAIN_MS / 1000 + " сек.");
        later(TRAIN_MS, () -> {
            if (l.units.contains(u)) to(l, 62);
        });
    }

    /** 63 [unit]: dismisses a ready unit or stops its training. */
    void dismiss(Lord me, int unitId) {
        for (Unit u : me.units) {
            if (u.id != unitId) continue;
            me.units.remove(u);
            to(me, 63, 0, u.ready() ? unitName(me, u.type) + " выгнан из армии." : "Тренировка остановлена.");
            return;
        }
        to(me, 63, 1, "Такого бойца нет в армии.");
    }

    /** 84 [class, stat]: one development slot (3 per level) adds 1 to the stat of the class. */
    void develop(Lord me, int cls, int stat) {
        String text;
        if (cls < 1 || cls > 3 || stat < 1 || stat > 3) text = "Неизвестная характеристика.";
        else if (me.freeSlots() <= 0) text = "Нет свободных слотов. Новые слоты дает каждый уровень.";
        else {
            me.dev[(cls - 1) * 3 + stat - 1]++;
            me.devUsed++;
            to(me, 85, p85(me));
            text = unitName(me, cls * 2 - 1) + ": " + new String[]{"", "оружие", "защита", "жизнь"}[stat] + " +1. Свободных слотов: " + me.freeSlots();
        }
        to(me, 84, 2, me.energy, 0, text);
    }

    // ---------------------------------------------------------------- laboratory

    /** 34 [1, stat, 0]: unit types for the stat (36); 34 [2, stat, class]: its technologies (35). */
    void lab(Lord me, int mode, int stat, int cls) {
        stat = Math.max(1, Math.min(3, stat));
        cls = Math.max(0, Math.min(3, cls));
        if (mode == 1) {
            to(me, 36, stat, 1, 1, 1, 1);
            return;
        }
        List<Object[]> r = new ArrayList<Object[]>();
        for (int g = 1; g <= 3; g++) {
            int id = stat * 100 + cls * 10 + g;
            Integer own = me.techs.get(stat);
            r.add(new Object[]{id, stat, cls, g, techPrice(id), techPrice(id) * 8 / 10, own != null && own == id ? 1 : 0});
        }
        to(me, 35, r.size(), r);
    }

    /** A paid offer (56) when energy is short: the client sends the SMS itself, nothing is granted. */
    void offerEnergy(Lord me, int need) {
        to(me, 56, "ЭНЕРГИЯ", "Не хватает " + (need - me.energy) + " ЭЕ. Купить ЭЕ по SMS?", "$99", "LORDY MONEY " + me.id);
    }

    /** 81 [id]: one technology per stat; the one held before is sold for 80%. */
    void buyTech(Lord me, int id) {
        if (id / 100 < 1 || id / 100 > 3 || id / 10 % 10 > 3 || id % 10 < 1 || id % 10 > 3) {
            to(me, 81, 2, me.energy, 0, "Нет такой технологии.");
            return;
        }
        Integer old = me.techs.get(id / 100);
        int refund = old == null ? 0 : techPrice(old) * 8 / 10;
        if (me.energy + refund < techPrice(id)) {
            offerEnergy(me, techPrice(id) - refund);
            return;
        }
        me.energy += refund - techPrice(id);
        me.techs.put(id / 100, id);
        to(me, 86, p86(me));
        to(me, 81, 2, me.energy, 0, "Технология куплена за " + techPrice(id) + " ЭЕ" + (refund > 0 ? ", прежняя продана за " + refund + " ЭЕ." : "."));
    }

    void sellTech(Lord me, int stat) {
        Integer old = me.techs.remove(stat);
        if (old != null) {
            me.energy += techPrice(old) * 8 / 10;
            to(me, 86, p86(me));
        }
        to(me, 82, 2, me.energy, 0, old == null ? "Нет технологии для продажи." : "Технология продана за " + techPrice(old) * 8 / 10 + " ЭЕ.");
    }

    void techList(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (int id : me.techs.values()) r.add(new Object[]{id, id / 100, id / 10 % 10, id % 10, techPrice(id) * 8 / 10});
        if (r.isEmpty()) to(me, 111, "У тебя пока нет технологий. Их можно купить в Лаборатории.");
        else to(me, 87, r.size(), r);
    }

    void supers(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (int t = 1; t <= 4; t++)
            r.add(new Object[]{t, me.level >= SUPER_LEVEL[t] ? 1 : 0, SUPER_LEVEL[t], SUPER_PRICE[t], SUPER_QTY, SUPER_NAME[t], SUPER_TEXT[t]});
        to(me, 38, r.size(), r);
    }

    /** 83 [type]: the bought super strike replaces the one held (answered like 81). */
    void buySuper(Lord me, int t) {
        if (t < 1 || t > 4 || me.level < SUPER_LEVEL[t]) to(me, 81, 2, me.energy, 0, "Этот Суперудар тебе пока недоступен.");
        else if (me.energy < SUPER_PRICE[t]) offerEnergy(me, SUPER_PRICE[t]);
        else {
            me.energy -= SUPER_PRICE[t];
            me.superType = t;
            me.superCount = SUPER_QTY;
            to(me, 86, p86(me));
            to(me, 81, 2, me.energy, 0, "Суперудар " + SUPER_NAME[t] + " куплен: " + SUPER_QTY + " шт.");
        }
    }

    // ---------------------------------------------------------------- lord menu

    void profile(Lord me) {
        int st = me.superCount > 0 ? me.superType : 0;
        to(me, 39, me.id, me.name, me.side * me.level, 10, me.exp, expBase(me.level), expNext(me.level), me.energy,
            me.freeSlots(), me.streak, me.wins, me.losses, me.draws, me.escapes, 0, rankIcon(me), "", "", "",
            me.planet, me.zone + 1, ZONES[me.planet], ZONES[me.planet], PLANET[me.planet], st, me.superCount,
            SUPER_NAME[st], SUPER_TEXT[st]);
    }

    void chronicles(Lord me) {
        List<Object[]> r = me.log.subList(0, Math.min(10, me.log.size()));
        if (r.isEmpty()) to(me, 111, "Хроники пусты: ты еще не сражался.");
        else to(me, 40, r.size(), r);
    }

    void lordList(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (Lord l : ranked(BY_EXP, 0, 0, 20))
            r.add(new Object[]{l.id, l.name, "", l.side * l.level, l.wins, l.losses, l.draws, l.escapes, l.streak, 0,
                rankIcon(l), Math.min(2, l.clanRole), tag(l), "", l.online() ? 1 : 0});
        to(me, 41, r.size(), r);
    }

    /** 42: balance of power and both sides' best; 43 guilds; 44 the best; 45 clans. */
    void rankings(Lord me, int type) {
        if (type == 42) {
            int a = ranked(BY_WINS, ORDER, 0, 999).size(), b = ranked(BY_WINS, CHAOS, 0, 999).size();
            to(me, 42, "Лордов Порядка: " + a + ", Лордов Хаоса: " + b + ".", b, a,
                list("ПОРЯДОК", "Лорд", "Побед", 0, rows(ranked(BY_WINS, ORDER, 0, 10), "wins")),
                list("ХАОС", "Лорд", "Побед", 0, rows(ranked(BY_WINS, CHAOS, 0, 10), "wins")));
        } else if (type == 43) {
            List<Object> ls = new ArrayList<Object>();
            for (int g = 1; g <= 3; g++) ls.add(list(GUILD[g], "Лорд", "Опыт", -1, rows(ranked(BY_EXP, 0, g, 10), "exp")));
            ls.add(list("ОПЫТ", "Лорд", "Опыт", -1, rows(ranked(BY_EXP, 0, 0, 10), "exp")));
            ls.add(list("УРОВЕНЬ", "Лорд", "Уровень", -1, rows(ranked(BY_EXP, 0, 0, 10), "level")));
            to(me, 43, ls);
        } else if (type == 44) {
            to(me, 44, list("ПОБЕДЫ", "Лорд", "Побед", -1, rows(ranked(BY_WINS, 0, 0, 10), "wins")),
                list("СЕРИИ", "Лорд", "Подряд", -1, rows(ranked(BY_STREAK, 0, 0, 10), "streak")),
                list("ЛУЧШИЕ", "Лорд", "Уровень", -1, rows(ranked(BY_EXP, 0, 0, 10), "level")));
        } else {
            List<Clan> all = new ArrayList<Clan>(clans);
            Collections.sort(all, (x, y) -> y.rating() - x.rating());
            to(me, 45, list("КЛАНЫ", "Клан", "Рейтинг", -1, clanRows(all, 0)),
                list("КЛАНЫ ПОРЯДКА", "Клан", "Рейтинг", -1, clanRows(all, ORDER)),
                list("КЛАНЫ ХАОСА", "Клан", "Рейтинг", -1, clanRows(all, CHAOS)));
        }
    }

    static List<Object[]> clanRows(List<Clan> cs, int side) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (Clan k : cs)
            if (side == 0 || k.side == side) r.add(new Object[]{k.tag + " " + k.name, k.rating(), k.side * Math.max(1, Math.min(10, k.members.size())), 0});
        return r;
    }

    /** 99: the command centre of the zone (p1 0), or 99 [1] "my missions" (p1 1). */
    void commandCentre(Lord me, int mode) {
        List<Object> panels = new ArrayList<Object>();
        if (mode == 0) {
            Zone z = zoneOf(me);
            List<Lord> here = new ArrayList<Lord>(z.bots);
            here.addAll(inZone(me.planet, me.zone, null));
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Lord l : here.subList(0, Math.min(8, here.size())))
                rows.add(new Object[]{l.name, l.side == ORDER ? "Порядок" : "Хаос", l.side * l.level});
            String owner = z.portalOwner == ORDER ? "Порядок" : z.portalOwner == CHAOS ? "Хаос" : "никто";
            panels.add(new Object[]{1, me.level, "ПЛАНЕТА " + PLANET[me.planet] + ", ЗОНА " + (me.zone + 1), 0,
                "Портал зоны контролирует: " + owner + ". Лорды в зоне:", rows.size(), rows});
            panels.add(new Object[]{7, me.level, "СВЯЗЬ", 0, "Отправь сообщение захватчикам, защитникам или Верховным Лордам.", 0});
        } else {
            panels.add(mission("ПЕРВАЯ ПОБЕДА", "Победи Лорда противника.", "Побед", me.wins, 1));
            panels.add(mission("АРМИЯ", "Собери армию из трех бойцов.", "Бойцов", me.ready(), 3));
            panels.add(mission("ОПЫТ", "Достигни 3 уровня.", "Уровень", me.level, 3));
        }
        to(me, 99, mode == 0 ? 0 : 1, panels.size(), panels);
    }

    static Object[] mission(String title, String text, String what, int have, int need) {
        return new Object[]{4, 1, title, 0, text + (have >= need ? " Выполнено!" : ""), 1, what, Math.min(have, need) + " из " + need, 0};
    }

    void guilds(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (int g = 1; g <= 3; g++)
            r.add(new Object[]{g, me.guild == g ? 1 : me.guild == 0 ? 2 : 0, "", GUILD_COST[g], GUILD[g] + ". Взнос " + GUILD_COST[g] + " ЭЕ.", 0});
        to(me, 100, r.size(), r);
    }

    void guildJoin(Lord me, int g) {
        if (g < 1 || g > 3 || me.guild != 0) to(me, 18, me.guild != 0 ? "Ты уже состоишь в гильдии." : "Нет такой гильдии.");
        else if (me.energy < GUILD_COST[g]) offerEnergy(me, GUILD_COST[g]);
        else {
            me.energy -= GUILD_COST[g];
            me.guild = g;
            to(me, 84, 1, me.energy, 0, "");
            to(me, 111, "Ты вступил в " + GUILD[g].replace("ГИЛЬДИЯ", "ГИЛЬДИЮ") + ".");
        }
    }

    void guildLeave(Lord me) {
        if (me.guild == 0) to(me, 18, "Ты не состоишь в гильдии.");
        else to(me, 111, "Ты покинул " + GUILD[me.guild].replace("ГИЛЬДИЯ", "ГИЛЬДИЮ") + ".");
        me.guild = 0;
    }

    // ---------------------------------------------------------------- portal, mine, cache, capture

    /** 72 on the home planet (three texts), 71 elsewhere: guard own / capture enemy, teleport, guard lord. */
    void portal(Lord me) {
        if (HOME_OF[me.planet] == me.side) {
            to(me, 72, "Портал родной планеты " + PLANET[me.planet] + ".",
                "Через порталы нейтральных планет захватчики проникают на вражеские планеты.",
                "Охраняй порталы своей стороны и захватывай чужие.");
            return;
        }
        Zone z = zoneOf(me);
        boolean own = z.portalOwner == me.side;
        String text = own ? "Портал контролирует твоя сторона. Охраняй его или телепортируйся на вражескую планету."
            : z.portalOwner == 0 ? "Портал никем не контролируется. Захвати его!" : "Портал контролирует противник. Захвати его!";
        Lord guard = z.guards.isEmpty() ? null : z.guards.get(0);
        to(me, 71, own ? 3 : 4, own ? 2 : z.guards.contains(me) ? 1 : 0, text, guard == null ? 0 : 1, guard == null ? new Object[0] : unit17(guard));
    }

    /** 73: guard the own side's portal, or capture the other's. */
    void portalAction(Lord me) {
        Zone z = zoneOf(me);
        if (HOME_OF[me.planet] != 0) {
            to(me, 18, "Здесь нет портала для охраны.");
            return;
        }
        if (z.portalOwner != me.side) {
            for (Lord g : z.guards) to(g, 111, "Лорд " + me.name + " захватил портал, который ты охранял.");
            z.guards.clear();
            z.portalOwner = me.side;
            z.guards.add(me);
            to(me, 111, "Портал захвачен! Теперь ты его охраняешь.");
        } else if (!z.guards.contains(me)) {
            z.guards.add(me);
            to(me, 111, "Ты охраняешь портал.");
        } else {
            to(me, 111, "Ты уже охраняешь этот портал.");
        }
        for (Lord l : inZone(me.planet, me.zone, null)) to(l, 9, p9(l));
    }

    /** 74 [1]: through an own portal to the enemy's home planet; 74 [0]: back home. */
    void teleport(Lord me, int toEnemy) {
        if (toEnemy == 1 && zoneOf(me).portalOwner != me.side) to(me, 18, "Телепортироваться можно только через портал своей стороны.");
        else enterZone(me, toEnemy == 1 ? 3 - home(me) : home(me), 0, PORTAL_ARRIVAL);
    }

    /** 75: state 1 free (capture 76), 2 mining (stop 77), 3/4 another lord mines, 0 done today. */
    void mine(Lord me) {
        Zone z = zoneOf(me);
        if (z.miner == me) to(me, 75, "Идет разработка шахты. Осталось " + (z.mineUntil - System.currentTimeMillis() + 59999) / 60000 + " мин.", 2, 0, 0);
        else if (z.miner != null) to(me, 75, "Шахту разрабатывает Лорд " + z.miner.name + ".", z.miner.side == me.side ? 3 : 4, 0, 0, unit17(z.miner));
        else if (me.mined.contains(me.zoneKey())) to(me, 75, "Ты уже разрабатывал эту шахту сегодня.", 0, 0, 0);
        else to(me, 75, "Шахта свободна. Разработка займет " + MINE_MS / 60000 + " мин. и принесет 5 ЭЕ.", 1, 0, 0);
    }

    void startMine(Lord me) {
        final Zone z = zoneOf(me);
        final Lord l = me;
        if (z.miner != null || me.mined.contains(me.zoneKey())) {
            to(me, 18, "Шахту сейчас нельзя разрабатывать.");
            return;
        }
        z.miner = me;
        z.mineUntil = System.currentTimeMillis() + MINE_MS;
        me.mined.add(me.zoneKey());
        to(me, 76, MINE_MS, MINE_MS);
        to(me, 111, "Разработка шахты начата.");
        later(MINE_MS, () -> {
            if (z.miner != l) return;
            z.miner = null;
            l.energy += 5;
            to(l, 78, 5, l.energy);
        });
    }

    void stopMine(Lord me) {
        if (zoneOf(me).miner == me) zoneOf(me).miner = null;
        to(me, 76, 0, 0);
        to(me, 111, "Разработка шахты остановлена.");
    }

    /** 64: dig on the cache cell of the zone (once per lord), 65 with the prize; 65 from the client stops. */
    void dig(Lord me, boolean start) {
        final Lord l = me;
        final String zk = me.zoneKey();
        if (!start) {
            me.digUntil = 0;
            to(me, 64, 0, 0);
            to(me, 16);
            return;
        }
        if (me.cell != CACHE_CELL || me.dug.contains(zk)) {
            to(me, 18, "Здесь нечего копать.");
            return;
        }
        final long until = me.digUntil = System.currentTimeMillis() + DIG_MS;
        to(me, 64, DIG_MS, DIG_MS);
        to(me, 16);
        later(DIG_MS, () -> {
            if (l.digUntil != until || !l.zoneKey().equals(zk)) return;
            int prize = 3 + rnd.nextInt(8);
            l.digUntil = 0;
            l.dug.add(zk);
            l.energy += prize;
            to(l, 84, 1, l.energy, 0, "");
            to(l, 9, p9(l));
            to(l, 65, "Ты нашел в тайнике " + prize + " ЭЕ!");
        });
    }

    /** 80: capturing the command centre of the enemy's home planet takes a minute there. */
    void capture(Lord me) {
        final Lord l = me;
        final int planet = me.planet;
        if (HOME_OF[planet] != -me.side) {
            to(me, 18, "Захватывать можно только Командный центр вражеской планеты.");
            return;
        }
        me.captureUntil = System.currentTimeMillis() + CAPTURE_MS;
        to(me, 9, p9(me));
        to(me, 50, CAPTURE_MS, CAPTURE_MS);
        to(me, 111, "Захват Командного центра начат. Продержись " + CAPTURE_MS / 1000 + " сек.");
        later(CAPTURE_MS, () -> {
            if (l.captureUntil == 0 || l.planet != planet || l.session == null) return;
            l.captureUntil = 0;
            l.energy += 20;
            to(l, 9, p9(l));
            to(l, 84, 1, l.energy, 0, "");
            to(l, 111, "Командный центр планеты " + PLANET[planet] + " захвачен! Награда: 20 ЭЕ.");
        });
    }

    // ---------------------------------------------------------------- mail and chat

    /** A mail into the inbox (and a 90 if online); a bot answers a player's mail. */
    void deliver(final Lord from, final Lord to, final String text) {
        int id = nextMailId++;
        String d = date();
        Mail m = new Mail(id, from, d, text);
        to.inbox.add(0, m);
        from.outbox.add(0, new Mail(id, to, d, text));
        if (to.session != null) to(to, 90, m.fields);
        else if (!to.bot) to.unread++;
        if (to.bot && !from.bot)
            later(2000, () -> deliver(to, from, "Получил твое письмо: \"" + (text.length() > 40 ? text.substring(0, 40) + "..." : text) + "\""));
    }

    /** 90 [to, text]: a lord's name, or RECIPIENT_KLAN/MASTER (the clan) or RECIPIENT_* (the own side). */
    void mail(Lord me, String to, String text) {
        if (to.length() == 0 || text.length() == 0) return;
        List<Lord> rs = new ArrayList<Lord>();
        String k = key(to);
        if (k.equals("RECIPIENT_KLAN") || k.equals("RECIPIENT_MASTER")) {
            if (me.clan != null) rs.addAll(me.clan.members);
        } else if (k.startsWith("RECIPIENT_")) {
            for (Lord l : lords.values()) if (!l.bot && l.side == me.side) rs.add(l);
        } else if (byName(to) != null) {
            rs.add(byName(to));
        }
        if (rs.isEmpty()) {
            to(me, 18, k.startsWith("RECIPIENT_") ? "Некому отправить сообщение." : "Лорд " + to + " не найден.");
            return;
        }
        for (Lord r : rs) deliver(me, r, text);
        if (rs.size() > 1 || rs.get(0) != me) to(me, 111, "Сообщение отправлено.");
    }

    void mailbox(Lord me, int box) {
        List<Mail> ms = box == 0 ? me.inbox : me.outbox;
        List<Object[]> r = new ArrayList<Object[]>();
        for (Mail m : ms.subList(0, Math.min(20, ms.size()))) r.add(m.fields);
        if (box == 0) me.unread = 0;
        to(me, 91, box == 0 ? 0 : 1, r.size(), r);
        if (r.isEmpty()) to(me, 111, box == 0 ? "Входящих сообщений нет." : "Исходящих сообщений нет.");
    }

    /** 101 [room]: "0" common, "1" Order, "-1" Chaos, "KLAN" the own clan. */
    void chatEnter(Lord me, String room) {
        String r = key(room), name;
        if (r.equals("KLAN")) {
            if (me.clan == null) {
                to(me, 18, "Ты не состоишь в клане.");
                return;
            }
            r = "KLAN " + me.clan.tag;
            name = "КЛАН " + me.clan.tag;
        } else {
            r = r.equals("1") || r.equals("-1") ? r : "0";
            name = r.equals("1") ? "ПОРЯДОК" : r.equals("-1") ? "ХАОС" : "ОБЩАЯ";
        }
        chatLeave(me);
        if (!rooms.containsKey(r)) rooms.put(r, new ArrayList<Lord>());
        rooms.get(r).add(me);
        me.room = r;
        to(me, 101, 0, name);
        roomStatus(r);
    }

    void roomStatus(String r) {
        StringBuilder s = new StringBuilder();
        for (Lord l : rooms.get(r)) s.append(s.length() == 0 ? "" : ", ").append(l.name);
        for (Lord l : rooms.get(r)) to(l, 103, 0, "", "В комнате: " + s); // type 0 = the status line
    }

    void chatLeave(Lord me) {
        String r = me.room;
        if (r == null) return;
        rooms.get(r).remove(me);
        me.room = null;
        roomStatus(r);
    }

    /** 103 [text]: to everyone in the room, the speaker too (the client does not echo). */
    void chatSay(Lord me, String text) {
        if (me.room != null && text.length() > 0) for (Lord l : rooms.get(me.room)) to(l, 103, me.side, me.name, text);
    }

    /** 111 [action, name, text]: 1 ban, 4 kick, 5 warn, 6 unban (with --moderator). */
    void moderate(Lord me, int action, String name, String text) {
        Lord t = byName(name);
        if (!moderator) {
            to(me, 111, "У тебя нет прав модератора.");
        } else if (t == null) {
            to(me, 111, "Лорд " + name + " не найден.");
        } else if (action == 5) {
            to(t, 111, "Предупреждение модератора: " + text);
            to(me, 111, "Лорду " + t.name + " вынесено предупреждение.");
        } else {
            if (action == 1 || action == 6) t.banned = action == 1;
            if ((action == 1 || action == 4) && t.session != null) {
                Session s = t.session;
                s.send(11);
                closeSession(s);
            }
            to(me, 111, "Лорд " + t.name + (action == 4 ? " отключен от игры." : t.banned ? " забанен." : " разбанен."));
        }
    }

    // ---------------------------------------------------------------- clans (roles: 1 member, 2 master, 3 master of a clan to activate)

    Clan clanByTag(String tag) {
        for (Clan k : clans) if (k.tag.equalsIgnoreCase(tag.trim())) return k;
        return null;
    }

    void joinClan(Clan k, Lord l, int role) {
        k.members.add(l);
        k.requests.remove(l);
        l.clan = k;
        l.clanRole = role;
        for (int i = invites.size() - 1; i >= 0; i--) if (invites.get(i).to == l) invites.remove(i);
    }

    /** Joins a clan paying its fee into the treasury (as far as energy goes). */
    void enterClan(Clan k, Lord l) {
        int pay = Math.min(k.fee, l.energy);
        l.energy -= pay;
        l.donation = pay;
        k.treasury += pay;
        joinClan(k, l, 1);
    }

    void removeFromClan(Lord l) {
        Clan k = l.clan;
        k.members.remove(l);
        l.clan = null;
        l.clanRole = l.donation = 0;
        if (k.members.isEmpty()) {
            clans.remove(k);
        } else if (k.master == l) {
            k.master = k.members.get(0);
            k.master.clanRole = k.active ? 2 : 3;
            to(k.master, 6, p6(k.master));
        }
    }

    /** A fresh 6 (clan role and tag), then the notice. */
    void clanChanged(Lord l, String text) {
        to(l, 6, p6(l));
        to(l, 111, text);
    }

    /** 112 [tag, name, fee] (told apart by shape: the number is the fee, up to 3 letters the tag). */
    void clanCreate(Lord me, In in) {
        String tag = "", name = "";
        int fee = 100;
        for (String p : in.f) {
            String v = p.trim();
            if (v.matches("-?\\d+")) fee = Integer.parseInt(v);
            else if (tag.length() == 0 && v.length() >= 1 && v.length() <= 3) tag = key(v);
            else if (name.length() == 0) name = v;
        }
        if (me.clan != null) to(me, 18, "Ты уже состоишь в клане.");
        else if (me.level < 2) to(me, 18, "Создать клан можно со 2 уровня.");
        else if (tag.length() == 0 || name.length() == 0) to(me, 18, "Укажи тэг (до 3 букв) и имя клана.");
        else if (clanByTag(tag) != null) to(me, 18, "Тэг " + tag + " уже занят.");
        else {
            Clan k = new Clan();
            k.id = nextClanId++;
            k.tag = tag;
            k.name = name;
            k.side = me.side;
            k.fee = Math.max(0, Math.min(1000, fee));
            k.treasury = 0;
            k.master = me;
            clans.add(k);
            joinClan(k, me, 3);
            clanChanged(me, "Клан " + tag + " создан. Активируй его в меню Кланы.");
        }
    }

    /** 126: the clan becomes active; a clanless bot of the side asks to join (110, variant 2). */
    void clanActivate(Lord me) {
        if (me.clan == null || me.clanRole != 3) {
            to(me, 18, "Нечего активировать.");
            return;
        }
        Clan k = me.clan;
        k.active = true;
        me.clanRole = 2;
        clanChanged(me, "Клан " + k.tag + " активирован.");
        for (Lord b : lords.values()) {
            if (!b.bot || b.clan != null || b.side != k.side || b.raider) continue;
            k.requests.add(b);
            to(me, 110, 2, b.name, b.side * b.level, date(), "Прошу принять меня в клан " + k.tag + ".");
            return;
        }
    }

    void clanList(Lord me) {
        List<Object[]> r = new ArrayList<Object[]>();
        for (Clan k : clans) r.add(new Object[]{k.id, k.name, k.tag, k.side, k.rating(), k.members.size(), k.fee, k.master.name});
        to(me, 114, r.size(), r);
    }

    /** 115 (own clan) or 115 [tag]: 12 fields, the members LIST, the master's UNIT17. */
    void clanDetail(Lord me, String tag) {
        Clan k = tag.length() == 0 ? me.clan : clanByTag(tag);
        if (k == null) {
            to(me, 18, tag.length() == 0 ? "Ты не состоишь в клане." : "Клан " + tag + " не найден.");
            return;
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Lord l : k.members) rows.add(new Object[]{l.name, l.wins, l.side * l.level, 0});
        to(me, 115, k.id, me.clan != k ? "-" : me.clanRole >= 2 ? "Мастер" : "Член клана", me.clan == k ? me.donation : 0, k.name,
            k.tag, k.side, k.rating(), k.treasury, k.members.size(), k.fee, k.master.name, k.motto,
            list("ЧЛЕНЫ КЛАНА", "Лорд", "Побед", -1, rows), unit17(k.master));
    }

    /** 116 [0]: invitations to me; 116 [1]: requests to my clan. */
    void clanLetters(Lord me, int mode) {
        List<Object[]> r = new ArrayList<Object[]>();
        if (mode == 0) {
            for (Invite iv : invites)
                if (iv.to == me)
                    r.add(new Object[]{1, iv.from.name, iv.from.side * iv.from.level, iv.date, "Приглашение в клан " + iv.clan.tag
                        + " (" + iv.clan.name + "). Взнос " + iv.clan.fee + " ЭЕ."});
        } else if (me.clan != null && me.clanRole >= 2) {
            for (Lord l : me.clan.requests) r.add(new Object[]{2, l.name, l.side * l.level, date(), "Заявка на вступление в клан " + me.clan.tag + "."});
        }
        to(me, 116, mode == 0 ? 0 : 1, r.size(), r);
    }

    /** 117 [name]: the master invites a lord of the side (a bot accepts at once). */
    void clanInvite(Lord me, String name) {
        Lord t = byName(name);
        if (me.clan == null || me.clanRole != 2) to(me, 18, "Приглашать может только Мастер активного клана.");
        else if (t == null) to(me, 18, "Лорд " + name + " не найден.");
        else if (t.clan != null || t.side != me.side) to(me, 18, "Лорда " + t.name + " нельзя пригласить.");
        else if (t.bot) {
            enterClan(me.clan, t);
            to(me, 111, "Лорд " + t.name + " принял приглашение в клан.");
        } else {
            Invite iv = new Invite(me.clan, me, t);
            invites.add(iv);
            to(t, 110, 1, me.name, me.side * me.level, iv.date, "Приглашение в клан " + me.clan.tag + ".");
            to(me, 111, "Приглашение отправлено Лорду " + t.name + ".");
        }
    }

    /** 118/119 [inviter]: accept or decline an invitation. */
    void inviteAnswer(Lord me, String from, boolean accept) {
        Invite found = null;
        for (Invite iv : invites)
            if (iv.to == me && (iv.from.name.equalsIgnoreCase(from.trim()) || iv.clan.tag.equalsIgnoreCase(from.trim()))) found = iv;
        if (found != null) invites.remove(found);
        if (!accept) return;
        if (found == null) to(me, 18, "Приглашение не найдено.");
        else if (me.clan != null) to(me, 18, "Ты уже состоишь в клане.");
        else {
            enterClan(found.clan, me);
            to(found.clan.master, 111, "Лорд " + me.name + " вступил в клан.");
            clanChanged(me, "Ты вступил в клан " + found.clan.tag + ".");
        }
    }

    /** 120 [tag]: a join request (a bot master accepts at once). */
    void clanRequest(Lord me, String tag) {
        Clan k = clanByTag(tag);
        if (k == null) to(me, 18, "Клан " + tag + " не найден.");
        else if (me.clan != null) to(me, 18, "Ты уже состоишь в клане.");
        else if (k.side != me.side) to(me, 18, "Клан " + k.tag + " принадлежит другой стороне.");
        else if (k.master.bot) {
            enterClan(k, me);
            clanChanged(me, "Мастер " + k.master.name + " принял тебя в клан " + k.tag + ".");
        } else {
            if (!k.requests.contains(me)) k.requests.add(me);
            to(k.master, 110, 2, me.name, me.side * me.level, date(), "Заявка на вступление в клан " + k.tag + ".");
            to(me, 111, "Заявка отправлена Мастеру клана " + k.tag + ".");
        }
    }

    /** 121/122 [name]: the master accepts or declines a join request. */
    void requestAnswer(Lord me, String name, boolean accept) {
        Lord t = byName(name);
        Clan k = me.clan;
        if (k == null || me.clanRole < 2 || t == null || !k.requests.remove(t)) {
            if (accept) to(me, 18, "Заявка не найдена.");
        } else if (!accept) {
            to(t, 111, "Клан " + k.tag + " отклонил твою заявку.");
        } else if (t.clan != null) {
            to(me, 18, "Лорд " + t.name + " уже состоит в клане.");
        } else {
            enterClan(k, t);
            if (t.session != null) clanChanged(t, "Тебя приняли в клан " + k.tag + ".");
            to(me, 111, "Лорд " + t.name + " принят в клан.");
        }
    }

    /** 123 [heir]: leave the clan; a leaving master hands over to the heir (or the first member). */
    void clanLeave(Lord me, String heir) {
        Clan k = me.clan;
        Lord h = byName(heir);
        if (k == null) {
            to(me, 18, "Ты не состоишь в клане.");
            return;
        }
        if (k.master == me && h != null && h.clan == k && h != me) {
            k.members.remove(h);
            k.members.add(0, h);
        }
        removeFromClan(me);
        clanChanged(me, "Ты покинул клан " + k.tag + ".");
    }

    void clanExclude(Lord me, String name) {
        Lord t = byName(name);
        if (me.clan == null || me.clanRole != 2) to(me, 18, "Исключать может только Мастер клана.");
        else if (t == null || t.clan != me.clan || t == me) to(me, 18, "Лорд " + name + " не состоит в твоем клане.");
        else {
            String tag = me.clan.tag;
            removeFromClan(t);
            if (t.session != null) clanChanged(t, "Тебя исключили из клана " + tag + ".");
            to(me, 111, "Лорд " + t.name + " исключен из клана.");
        }
    }

    /** 113: the motto for the edit form; 113 [text]: the master sets it. */
    void motto(Lord me, String text) {
        if (me.clan == null) to(me, 18, "Ты не состоишь в клане.");
        else if (text.length() == 0) to(me, 113, me.clan.motto);
        else if (me.clanRole != 2) to(me, 18, "Девиз может менять только Мастер клана.");
        else {
            me.clan.motto = text.length() > 64 ? text.substring(0, 64) : text;
            to(me, 111, "Девиз клана сохранен.");
        }
    }
}
