/* Stand-in for the game server of the card and board game client (framed packets over MINA, the
 * client's own framing: int length, int command, body): it answers what the client sends for login,
 * lobby, rooms, tables, private rooms, match, ranking, statistics, records, store, bag, points,
 * CDK, personal info and broadcasts, keeping players, tables and robots in memory, with its data
 * (store, rules, broadcasts, codes, help texts) from game.json. It deals and plays a 斗地主 hand, three- or
 * two-player (bids, plays, trustee), with robots that pass the bid and play singles. It also serves the help
 * list over HTTP (/cardgame3028/api/clientHelpList). */
package standin.game;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;
import net.renvatec.PacketDecoder;
import net.renvatec.PacketEncoder;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer extends IoHandlerAdapter {
    private static final int TABLES = 10;
    /** Entry minimum per room 1..6 (新手, 初级, 高级, 匿名, 会员, 比赛) and game: 斗地主 base x4, 扎金花 x20. */
    private static final int[] DDZ_BASE = {100, 200, 500, 0, 500, 200};
    private static final int[] ZJH_BASE = {20, 50, 100, 0, 100, 50};

    private final JSONObject data;
    private final ZhajinhuaHand zhajinhua;
    private final Map<String, Player> accounts = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();
    private final Map<Integer, PrivateRoom> privateRooms = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final XiangqiHand xiangqi = new XiangqiHand(this);
    private NioSocketAcceptor acceptor;
    private HttpServer help;
    private int nextPlayerId = 5001;
    private int nextTempRoom = 50001;
    private int nextPermanentRoom = 101;
    /** The command ids the server received, in order. */
    public final List<Integer> received = new ArrayList<>();
    /** The 麻将 hands (MahjongHand.java). */
    private final MahjongHand mahjong = new MahjongHand(this);

    public static class Player {
        public int id;
        public String account;
        public String name;
        public boolean anonymous;
        public int sex = 2;
        public boolean vip;
        public int coin;
        public int plays, wins, streak, runaways;
        public int gameId;
        public int room;
        public Table table;
        public int seat = -1;
        public boolean ready;
        public boolean robot;
        public boolean rulesAccepted;
        public int ackedBroadcast;
        public int cdkUsed;
        public int pointsUsedToday;
        public int pointsUsedMonth;
        public int ownRoom = -1;
        public boolean prizeClaimed;
        public final Map<Integer, Integer> bag = new HashMap<>();
        public IoSession session;
    }

    static class Table {
        final int index;
        final Player[] seats;
        int owner = -1;
        /** 斗地主 hand: cards held per seat, turn, landlord, highest bid, last play. */
        List<List<Integer>> hands;
        int[] bottom;
        boolean[] trustee;
        int turn, landlord = -1, bid, bids, lastSeat = -1, lastType, lastCount, lastRank;

        Table(int index, int size) {
            this.index = index;
            this.seats = new Player[size];
        }

        int count() {
            int n = 0;
            for (Player p : seats) {
                if (p != null) n++;
            }
            return n;
        }
    }

    static class PrivateRoom {
        int number;
        int owner;
        String name;
        String password;
        boolean permanent;
    }

    static class Record {
        int playerId;
        String title;
        String text;
        int amount;
        int balance;
    }

    public GameServer(File dataFile) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        zhajinhua = new ZhajinhuaHand(data.getJSONArray("robots"));
    }

    /**
     * Serves the game on port and the help list on helpPort (none when 0) at the game host's address
     * (game.server.host: stubs/hosts gives it a loopback address of its own, so the cloud keeps 127.0.0.1:8080).
     */
    public GameServer start(int port, int helpPort) throws IOException {
        InetAddress host = InetAddress.getByName(System.getProperty("game.server.host", "127.0.0.1"));
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new PacketEncoder(), new PacketDecoder()));
        acceptor.setHandler(this);
        acceptor.setReuseAddress(true);
        acceptor.bind(new InetSocketAddress(host, port));
        if (helpPort <= 0) {
            return this;
        }
        help = HttpServer.create(new InetSocketAddress(host, helpPort), 0);
        help.createContext("/cardgame3028/api/clientHelpList", ex -> {
            String query = ex.getRequestURI().getQuery();
            int gameId = Integer.parseInt(query.substring(query.indexOf("gameid=") + 7));
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("help")) {
                if (((JSONObject) o).getIntValue("gameId") == gameId) list.add(o);
            }
            JSONObject reply = new JSONObject();
            reply.put("result", "success");
            reply.put("list", list);
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        help.start();
        return this;
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
        if (help != null) {
            help.stop(0);
        }
    }

    /** Closes every client connection, as a network drop does. */
    public void dropConnections() {
        for (IoSession session : acceptor.getManagedSessions().values()) {
            session.closeNow();
        }
    }

    /** The player logged in under this account, for checking what the server holds. */
    public Player player(String account) {
        return accounts.get(account);
    }

    // ---- packet building ----

    static class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body b(int v) {
            out.write(v);
            return this;
        }

        Body i(int v) {
            out.write(ByteUtil.toBytes(v), 0, 4);
            return this;
        }

        Body s(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            i(bytes.length);
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Body le(long v) {
            for (int k = 0; k < 8; k++) out.write((int) (v >> (8 * k)));
            return this;
        }

        /** A count byte, then one byte each. */
        Body tiles(List<Integer> values) {
            b(values.size());
            for (int v : values) b(v);
            return this;
        }

        Body raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** To a person at the table; robots and the departed get nothing. */
    static void send(Player p, int cmd, Body body) {
        if (p != null && !p.robot) send(p.session, cmd, body);
    }

    private static void send(IoSession session, int cmd, Body body) {
        byte[] bytes = body == null ? new byte[0] : body.bytes();
        if (session != null && session.isConnected()) {
            session.write(new Packet(cmd, bytes.length, bytes));
        }
    }

    private static String str(byte[] b, int off) {
        int len = ByteUtil.readIntAt(b, off);
        return new String(b, off + 4, len, StandardCharsets.UTF_8);
    }

    private Body seatRecord(Body body, Player p, int seat) {
        return body.b(seat).s(p.name).i(p.id).b(p.sex).i(p.plays).i(p.wins).i(p.streak).i(p.runaways)
                .b(p.ready ? 1 : 0).b(p.robot ? 0 : 1);
    }

    private Body seatBlock(Body body, Table table) {
        body.b(table.count());
        for (int s = 0; s < table.seats.length; s++) {
            if (table.seats[s] != null) seatRecord(body, table.seats[s], s);
        }
        return body;
    }

    private Body rewards(Body body, Player p) {
        JSONArray list = data.getJSONArray("rewards");
        body.b(list.size());
        for (Object o : list) {
            JSONObject r = (JSONObject) o;
            byte[] title = r.getString("title").getBytes(StandardCharsets.UTF_8);
            body.b(r.getIntValue("id")).b(p.prizeClaimed ? 2 : 0).b(title.length >> 8).b(title.length).raw(title)
                    .i(r.getIntValue("money")).b(p.prizeClaimed ? 1 : 3).i(0);
        }
        return body;
    }

    private void record(Player p, String title, String text, int amount) {
        Record r = new Record();
        r.playerId = p.id;
        r.title = title;
        r.text = text;
        r.amount = amount;
        r.balance = p.coin;
        records.add(0, r);
    }

    private int seatsFor(int gameId) {
        switch (gameId) {
            case 1: return 3;
            case 2: case 3: return 2;
            case 21: return 6;
            default: return 4;
        }
    }

    private int minCoin(int gameId, int room) {
        if (room < 1 || room > 6) return 0;
        return gameId == 21 ? ZJH_BASE[room - 1] * 20 : DDZ_BASE[room - 1] * 4;
    }

    private Table table(Player p, int index) {
        return tables.computeIfAbsent(p.gameId + ":" + p.room + ":" + index, k -> new Table(index, seatsFor(p.gameId)));
    }

    private void toOthers(Table table, Player except, int cmd, Body body) {
        for (Player q : table.seats) {
            if (q != null && q != except && !q.robot) send(q.session, cmd, body);
        }
    }

    private byte[] tableCounts(Player p) {
        Body body = new Body().b(0).i(TABLES);
        for (int t = 0; t < TABLES; t++) {
            Table table = tables.get(p.gameId + ":" + p.room + ":" + t);
            body.b(table == null ? 0 : table.count());
        }
        return body.bytes();
    }

    private void leaveTable(Player p) {
        Table table = p.table;
        if (table == null) return;
        xiangqi.left(p);
        if (p.seat >= 0 && table.seats[p.seat] == p) {
            table.seats[p.seat] = null;
            toOthers(table, p, 615, new Body().b(p.seat));
        }
        p.table = null;
        p.seat = -1;
        p.ready = false;
        boolean humans = false;
        for (int s = 0; s < table.seats.length; s++) {
            if (table.seats[s] != null && !table.seats[s].robot) humans = true;
        }
        if (!humans) {
            for (int s = 0; s < table.seats.length; s++) table.seats[s] = null;
        }
    }

    // ---- MINA ----

    @Override
    public void sessionClosed(IoSession session) {
        Player p = (Player) session.getAttribute("player");
        if (p != null && p.session == session) {
            leaveTable(p);
            p.session = null;
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        session.closeNow();
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        Packet packet = (Packet) message;
        synchronized (this) {
            received.add(packet.cmdId);
            Player p = (Player) session.getAttribute("player");
            if (packet.cmdId == 501) {
                login(session, packet.body);
            } else if (packet.cmdId == 567) {
                if (p != null) {
                    leaveTable(p);
                    p.session = null;
                }
                session.closeNow();
            } else if (p != null) {
                handle(session, p, packet.cmdId, packet.body == null ? new byte[0] : packet.body);
            }
        }
    }

    private void login(IoSession session, byte[] b) {
        int off = 0;
        String token = str(b, off);
        off += 4 + ByteUtil.readIntAt(b, off);
        String loginName = str(b, off);
        off += 4 + ByteUtil.readIntAt(b, off);
        String nickname = str(b, off);
        off += 4 + ByteUtil.readIntAt(b, off) + 2;
        off += 4 + ByteUtil.readIntAt(b, off);
        off += 4 + ByteUtil.readIntAt(b, off);
        int cloudId = ByteUtil.readIntAt(b, off);
        int sex = b[off + 4];
        if (token.isEmpty() || "debugLogin".equals(token)) {
            // no test right on this server
            send(session, 502, new Body().b(6));
            session.closeOnFlush();
            return;
        }
        boolean anonymous = "anonymous".equals(token);
        String account = anonymous ? "anonymous:" + session.getId() : (cloudId > 0 ? "cloud:" + cloudId : loginName);
        Player p = accounts.get(account);
        if (p != null && p.session != null && p.session.isConnected() && p.session != session) {
            send(session, 502, new Body().b(1));
            session.closeOnFlush();
            return;
        }
        if (p == null) {
            p = new Player();
            p.id = cloudId > 0 ? cloudId : nextPlayerId++;
            p.account = account;
            p.name = anonymous ? "游客" + p.id : nickname;
            p.anonymous = anonymous;
            p.sex = sex;
            p.coin = data.getIntValue(anonymous ? "anonymousCoin" : "startCoin");
            accounts.put(account, p);
        }
        p.session = session;
        session.setAttribute("player", p);
        Body body = new Body().b(0).i(p.id).s(p.name).b(p.sex).b(p.vip ? 1 : 0);
        if (p.vip) body.le(30L * 24 * 3600 * 1000);
        body.i(p.coin);
        send(session, 502, rewards(body, p));
    }

    private void handle(IoSession session, Player p, int cmd, byte[] b) {
        if (xiangqi.handle(p, cmd, b)) return;
        if (zhajinhua.handle(p, cmd, b)) return;
        if (mahjong.handle(p, cmd, b)) return;
        switch (cmd) {
            case 21: {
                // the client pings again on every lobby reply: a session's first ping gets one, later
                // ones only 10 s after the last, so the keep-alive (3 s) still hears within 13 s
                long now = System.currentTimeMillis();
                if (now - (Long) session.getAttribute("lobby", 0L) < 10000) break;
                session.setAttribute("lobby", now);
                int mask = (1 << 1) | (1 << 2) | (1 << 3) | (1 << 6) | (1 << 21);
                send(session, 21, rewards(new Body().i(mask).i(0), p));
                break;
            }
            case 544:
                send(session, 603, new Body().b(0));
                break;
            case 672:
                if (!p.rulesAccepted) {
                    p.rulesAccepted = true;
                    send(session, 673, new Body().raw(data.getString("rules").getBytes(StandardCharsets.UTF_8)));
                }
                break;
            case 670:
                broadcasts(session, p, ByteUtil.readInt(b));
                break;
            case 735:
                p.ackedBroadcast = Math.max(p.ackedBroadcast, ByteUtil.readInt(b));
                break;
            case 608:
                p.gameId = b[0];
                send(session, 609, new Body().b(0).i(p.gameId));
                break;
            case 644:
                send(session, 645, null);
                break;
            case 503: {
                int room = b[0];
                int min = minCoin(p.gameId, room);
                if ((room == 4) != p.anonymous || p.coin < min || (room == 5 && !p.vip)) {
                    send(session, 504, new Body().b(-1).i(min));
                } else {
                    p.room = room;
                    send(session, 504, new Body().raw(tableCounts(p)));
                }
                break;
            }
            case 618: {
                byte[] counts = tableCounts(p);
                send(session, 619, new Body().raw(Arrays.copyOfRange(counts, 1, counts.length)));
                break;
            }
            case 551:
                leaveTable(p);
                send(session, 552, null);
                break;
            case 610: {
                Table table = table(p, ByteUtil.readInt(b));
                p.table = table;
                Body body = new Body();
                if (p.gameId == 21) body.b(table.owner);
                send(session, 611, seatBlock(body, table));
                break;
            }
            case 559: {
                Table table = table(p, ByteUtil.readIntAt(b, 0));
                int seat = ByteUtil.readIntAt(b, 4);
                if (seat < 0 || seat >= table.seats.length || table.seats[seat] != null) {
                    Body body = new Body().b(1);
                    if (seat >= 0 && seat < table.seats.length) seatRecord(body, table.seats[seat], seat);
                    send(session, 560, body);
                    break;
                }
                p.table = table;
                p.seat = seat;
                p.ready = false;
                table.seats[seat] = p;
                if (table.owner < 0) table.owner = seat;
                Body body = new Body().b(0);
                if (p.gameId == 21) body.b(table.owner);
                send(session, 560, seatBlock(body, table));
                toOthers(table, p, 614, seatRecord(new Body(), p, seat));
                break;
            }
            case 658: {
                // quick start: the first table with a free seat
                for (int t = 0; t < TABLES; t++) {
                    Table table = table(p, t);
                    for (int seat = 0; seat < table.seats.length; seat++) {
                        if (table.seats[seat] == null) {
                            p.table = table;
                            p.seat = seat;
                            p.ready = false;
                            table.seats[seat] = p;
                            send(session, 659, seatBlock(new Body().b(0).b(t), table));
                            toOthers(table, p, 614, seatRecord(new Body(), p, seat));
                            return;
                        }
                    }
                }
                send(session, 659, new Body().b(-1));
                break;
            }
            case 513:
            case 514:
                if (p.table != null && p.seat >= 0) {
                    p.ready = cmd == 513;
                    send(session, cmd == 513 ? 515 : 516, new Body().i(p.seat));
                    toOthers(p.table, p, cmd == 513 ? 616 : 617, new Body().i(p.seat));
                    if (cmd == 513) xiangqi.ready(p);
                }
                break;
            case 593: {
                int seat = b[0];
                Table table = p.table;
                if (table == null || seat < 0 || seat >= table.seats.length || table.seats[seat] != null) {
                    send(session, 594, new Body().b(1));
                    break;
                }
                Player robot = new Player();
                robot.robot = true;
                robot.id = nextPlayerId++;
                JSONArray names = data.getJSONArray("robots");
                robot.name = names.getString(seat % names.size());
                robot.ready = true;
                robot.plays = 20;
                robot.wins = 10;
                table.seats[seat] = robot;
                Body body = new Body().b(0).b(seat).s(robot.name).i(robot.plays).i(robot.wins).i(robot.runaways).i(robot.streak);
                send(session, 594, body);
                toOthers(table, p, 614, seatRecord(new Body(), robot, seat));
                break;
            }
            case 517: {
                int seat = b[0];
                Table table = p.table;
                Player target = table == null || seat < 0 || seat >= table.seats.length ? null : table.seats[seat];
                if (target == null || !p.vip) break;
                if (target.robot) {
                    send(session, 518, new Body().b(2));
                } else if (target.vip) {
                    send(session, 518, new Body().b(1));
                } else {
                    send(session, 518, new Body().b(0).b(p.seat));
                    send(target.session, 518, new Body().b(0).b(p.seat));
                    send(target.session, 520, new Body().b(0).i(target.coin));
                    leaveTable(target);
                }
                break;
            }
            case 519:
                leaveTable(p);
                send(session, 520, new Body().b(0).i(p.coin));
                break;
            case 9:
                if (p.table != null) {
                    for (Player q : p.table.seats) {
                        if (q != null && !q.robot) send(q.session, 9, new Body().raw(b));
                    }
                }
                break;
            case 587:
                ranking(session, p, b[1]);
                break;
            case 589: {
                Body body = new Body().i(p.id).s(p.name).b(p.sex).b(p.vip ? 1 : 0).i(p.coin);
                if (p.vip) {
                    PrivateRoom room = privateRooms.get(p.ownRoom);
                    body.le(System.currentTimeMillis() + 30L * 24 * 3600 * 1000).i(room == null ? -1 : room.number);
                    if (room != null) body.s(room.name).s(room.password);
                }
                send(session, 590, body.i(p.plays).i(p.wins).i(p.runaways).i(p.streak).i(0));
                break;
            }
            case 634:
                history(session, p, b.length >= 4 ? ByteUtil.readInt(b) : 0);
                break;
            case 100: {
                String name = str(b, 4);
                boolean ok = !name.trim().isEmpty() && name.length() <= 6 && !p.anonymous;
                if (ok) p.name = name;
                send(session, 101, new Body().i(ok ? 0 : 1));
                break;
            }
            case 632:
                p.sex = b[0];
                send(session, 633, new Body().b(0));
                break;
            case 591: {
                JSONArray store = data.getJSONArray("store");
                Body body = new Body().i(store.size());
                for (Object o : store) {
                    JSONObject item = (JSONObject) o;
                    body.s(item.getString("name")).b(item.getIntValue("prop")).i(item.getIntValue("price"));
                }
                send(session, 592, body);
                break;
            }
            case 521:
                buy(session, p, b[0], ByteUtil.readIntAt(b, 1));
                break;
            case 579:
                claimPrize(session, p, b[0]);
                break;
            case 547: {
                Body body = new Body().i(p.bag.size());
                for (Map.Entry<Integer, Integer> e : p.bag.entrySet()) {
                    body.s(propName(e.getKey())).b(e.getKey()).i(e.getValue());
                }
                send(session, 548, body);
                break;
            }
            case 612: {
                int prop = b[0];
                Integer count = p.bag.get(prop);
                if (count == null || count <= 0) {
                    send(session, 613, new Body().b(1).b(0));
                } else if (prop == 9 && p.runaways == 0) {
                    send(session, 613, new Body().b(1).b(1));
                } else {
                    if (prop == 7) {
                        p.bag.remove(prop);
                    } else if (count == 1) {
                        p.bag.remove(prop);
                    } else {
                        p.bag.put(prop, count - 1);
                    }
                    if (prop == 9) p.runaways = 0;
                    send(session, 613, new Body().b(0));
                }
                break;
            }
            case 730:
                zones(session, p);
                break;
            case 732:
                exchange(session, p, b[0], ByteUtil.readIntAt(b, 1));
                break;
            case 702:
                cdk(session, p, str(b, 0));
                break;
            case 630:
                send(session, 631, new Body().b(p.anonymous || ownsTemp(p) ? 1 : 0).b(p.ownRoom >= 0 ? 1 : 0));
                break;
            case 505:
            case 507:
                createRoom(session, p, cmd == 507, str(b, 0), str(b, 4 + ByteUtil.readInt(b)));
                break;
            case 509: {
                PrivateRoom room = privateRooms.get(p.ownRoom);
                if (room == null) {
                    send(session, 510, new Body().b(4));
                } else {
                    enterPrivate(p, room);
                    send(session, 510, new Body().b(0).s(room.name).b(1));
                    Table table = table(p, 0);
                    p.table = table;
                    send(session, 611, seatBlock(p.gameId == 21 ? new Body().b(table.owner) : new Body(), table));
                }
                break;
            }
            case 511: {
                PrivateRoom room = privateRooms.get(ByteUtil.readInt(b));
                String password = str(b, 4);
                if (room == null) {
                    send(session, 512, new Body().b(4));
                } else if (!room.password.equals(password)) {
                    send(session, 512, new Body().b(6));
                } else if (p.coin < 200) {
                    send(session, 512, new Body().b(7));
                } else {
                    enterPrivate(p, room);
                    send(session, 512, new Body().b(0).s(room.name).b(room.permanent ? 1 : 0));
                    Table table = table(p, 0);
                    p.table = table;
                    send(session, 611, seatBlock(p.gameId == 21 ? new Body().b(table.owner) : new Body(), table));
                }
                break;
            }
            case 686: {
                PrivateRoom room = privateRooms.get(p.ownRoom);
                if (room != null) room.password = str(b, 0);
                send(session, 687, new Body().b(room == null ? 1 : 0));
                break;
            }
            case 688: {
                if (p.coin < minCoin(p.gameId, 6)) {
                    send(session, 689, new Body().b(-1));
                    break;
                }
                p.room = 6;
                Table table = table(p, 0);
                int seat = -1;
                for (int s = 0; s < table.seats.length && seat < 0; s++) {
                    if (table.seats[s] == null) seat = s;
                }
                if (seat < 0) {
                    send(session, 689, new Body().b(3));
                    break;
                }
                table.seats[seat] = p;
                p.table = table;
                p.seat = seat;
                send(session, 689, seatBlock(new Body().b(0).i(table.index), table));
                break;
            }
            case 641:
                if ((p.gameId == 1 || p.gameId == 3) && p.table != null && p.table.hands == null && p.table.count() == p.table.seats.length) {
                    boolean ready = true;
                    for (Player q : p.table.seats) ready &= q.ready;
                    if (ready) ddzDeal(p.table);
                }
                break;
            case 105:
                if (p.table != null && p.table.hands != null && p.table.landlord < 0 && p.table.turn == p.seat) ddzBid(p.table, b[8]);
                break;
            case 107:
                if (p.table != null && p.table.hands != null && p.table.landlord >= 0 && p.table.turn == p.seat) {
                    int[] cards = new int[b[10]];
                    for (int k = 0; k < cards.length; k++) cards[k] = b[11 + k] & 0xff;
                    if (!ddzPlay(p.table, b[8], cards)) send(session, 107, ddzHeader(p.table).b(0).b(p.seat).b(0));
                }
                break;
            case 639:
            case 646:
                if (p.table != null && p.table.hands != null) {
                    p.table.trustee[p.seat] = cmd == 639;
                    for (Player q : p.table.seats) {
                        if (!q.robot) send(q.session, cmd, new Body().b(p.seat));
                    }
                    ddzRobots(p.table);
                }
                break;
            case 692:
                send(session, 693, new Body().b(0).i(p.coin).i(p.plays).i(p.wins).i(p.runaways).i(p.streak));
                break;
            default:
                break;
        }
    }

    private Body ddzHeader(Table t) {
        int room = 0;
        for (Player q : t.seats) room = Math.max(room, q.room);
        return new Body().i(room).i(t.index);
    }

    private void ddzAll(Table t, int cmd, Body body) {
        for (Player q : t.seats) {
            if (!q.robot) send(q.session, cmd, body);
        }
    }

    private static int ddzRank(int card) {
        int value = card == 53 ? 15 : card / 4 + 1;
        return value == 1 ? 14 : value == 2 ? 15 : value >= 14 ? value + 2 : value;
    }

    private void ddzDeal(Table t) {
        List<Integer> deck = new ArrayList<>();
        for (int c = 0; c < 54; c++) deck.add(c);
        java.util.Collections.shuffle(deck);
        t.hands = new ArrayList<>();
        for (int s = 0; s < t.seats.length; s++) t.hands.add(new ArrayList<>(deck.subList(s * 17, s * 17 + 17)));
        t.bottom = new int[] {deck.get(51), deck.get(52), deck.get(53)};
        t.trustee = new boolean[t.seats.length];
        t.turn = 0;
        t.landlord = -1;
        t.bid = 0;
        t.bids = 0;
        t.lastSeat = -1;
        for (int s = 0; s < t.seats.length; s++) {
            Player q = t.seats[s];
            q.ready = false;
            if (q.robot) continue;
            Body body = new Body().b(s).b(17);
            for (int c : t.hands.get(s)) body.b(c);
            send(q.session, 103, body.b(t.turn));
        }
        ddzRobots(t);
    }

    /** Each seat bids once from seat 0: 0 passes, 3 ends it; with no bid the first seat takes it for 1. */
    private void ddzBid(Table t, int bid) {
        int seat = t.turn;
        if (bid > t.bid && bid <= 3) {
            t.bid = bid;
            t.landlord = -2 - seat;
        }
        t.bids++;
        t.turn = (seat + 1) % t.seats.length;
        if (t.bids == t.seats.length || t.bid == 3) {
            int landlord = t.bid == 0 ? 0 : -2 - t.landlord;
            t.bid = Math.max(t.bid, 1);
            t.landlord = landlord;
            t.turn = landlord;
            for (int c : t.bottom) t.hands.get(landlord).add(c);
            ddzAll(t, 105, ddzHeader(t).b(bid).b(seat).b(t.turn).b(landlord).b(t.bottom[0]).b(t.bottom[1]).b(t.bottom[2]));
        } else {
            t.landlord = t.bid == 0 ? -1 : t.landlord;
            ddzAll(t, 105, ddzHeader(t).b(bid).b(seat).b(t.turn).b(-1));
        }
        ddzRobots(t);
    }

    /** A play of type (the client's play types: 1 rocket, 2 bomb, 3 single ...) or a pass (no cards). */
    private boolean ddzPlay(Table t, int type, int[] cards) {
        int seat = t.turn;
        boolean leading = t.lastSeat < 0 || t.lastSeat == seat;
        List<Integer> hand = t.hands.get(seat);
        if (cards.length == 0 && leading) return false;
        int rank = 0;
        if (cards.length > 0) {
            List<Integer> left = new ArrayList<>(hand);
            int[] counts = new int[18];
            for (int c : cards) {
                if (!left.remove((Integer) c)) return false;
                counts[ddzRank(c)]++;
            }
            for (int r = 3; r < 18; r++) {
                if (counts[r] > 0 && counts[r] >= counts[rank]) rank = r;
            }
            boolean beats = leading || type == 1 || (type == 2 && t.lastType != 1 && t.lastType != 2)
                    || (type == t.lastType && cards.length == t.lastCount && rank > t.lastRank);
            if (!beats) return false;
            hand.removeAll(java.util.Arrays.asList(java.util.Arrays.stream(cards).boxed().toArray(Integer[]::new)));
            t.lastSeat = seat;
            t.lastType = type;
            t.lastCount = cards.length;
            t.lastRank = rank;
        }
        t.turn = (seat + 1) % t.seats.length;
        Body body = ddzHeader(t).b(cards.length == 0 ? -1 : type).b(seat).b(cards.length);
        for (int c : cards) body.b(c);
        ddzAll(t, 107, body.b(t.turn).b(hand.size()));
        if (hand.isEmpty()) {
            ddzAll(t, 565, new Body().b(seat).b(t.landlord).i(t.bid));
            t.hands = null;
            return true;
        }
        ddzRobots(t);
        return true;
    }

    /** Robots and trustee seats pass the bid and play their lowest single that beats the last single. */
    private void ddzRobots(Table t) {
        if (t.hands == null) return;
        int seat = t.turn;
        if (!t.seats[seat].robot && !t.trustee[seat]) return;
        if (t.landlord < 0) {
            ddzBid(t, 0);
            return;
        }
        boolean leading = t.lastSeat < 0 || t.lastSeat == seat;
        List<Integer> hand = new ArrayList<>(t.hands.get(seat));
        hand.sort((a, c) -> ddzRank(a) - ddzRank(c));
        for (int c : hand) {
            if (leading || (t.lastType == 3 && ddzRank(c) > t.lastRank)) {
                ddzPlay(t, 3, new int[] {c});
                return;
            }
        }
        ddzPlay(t, -1, new int[0]);
    }

    private boolean ownsTemp(Player p) {
        for (PrivateRoom r : privateRooms.values()) {
            if (!r.permanent && r.owner == p.id) return true;
        }
        return false;
    }

    private void enterPrivate(Player p, PrivateRoom room) {
        leaveTable(p);
        p.room = room.number;
    }

    private void createRoom(IoSession session, Player p, boolean permanent, String name, String password) {
        int cmd = permanent ? 508 : 506;
        if (p.anonymous) {
            send(session, cmd, new Body().b(5));
        } else if (permanent ? (!p.vip || p.ownRoom >= 0) : ownsTemp(p)) {
            send(session, cmd, new Body().b(4));
        } else if (p.coin < 200) {
            send(session, cmd, new Body().b(7));
        } else {
            PrivateRoom room = new PrivateRoom();
            room.number = permanent ? nextPermanentRoom++ : nextTempRoom++;
            room.owner = p.id;
            room.name = name;
            room.password = password;
            room.permanent = permanent;
            privateRooms.put(room.number, room);
            if (permanent) p.ownRoom = room.number;
            send(session, cmd, new Body().b(0).i(room.number));
        }
    }

    private void broadcasts(IoSession session, Player p, int since) {
        JSONArray list = data.getJSONArray("broadcasts");
        if (since >= list.size()) {
            send(session, 671, new Body().i(0));
            return;
        }
        Body body = new Body().i(list.size()).b(list.size());
        List<Integer> unread = new ArrayList<>();
        for (int k = 0; k < list.size(); k++) {
            JSONObject m = list.getJSONObject(k);
            int id = k + 1;
            body.b(m.getIntValue("type")).s(m.getString("name")).s(m.getString("text")).le(0).i(id);
            if (m.getIntValue("type") == 1) {
                body.le(0);
                if (id > p.ackedBroadcast) unread.add(id);
            }
        }
        body.i(unread.size());
        for (int id : unread) body.i(id);
        send(session, 671, body);
    }

    private void ranking(IoSession session, Player p, int type) {
        List<Player> players = new ArrayList<>();
        for (Player q : accounts.values()) {
            if (!q.anonymous) players.add(q);
        }
        players.sort((x, y) -> rankValue(y, type) - rankValue(x, type));
        int n = Math.min(10, players.size());
        Body body = new Body().b(n);
        for (int k = 0; k < n; k++) body.s(players.get(k).name).i(rankValue(players.get(k), type));
        body.i(players.indexOf(p) + 1).i(rankValue(p, type));
        send(session, 588, body);
    }

    private static int rankValue(Player p, int type) {
        switch (type) {
            case 1: return p.streak;
            case 2: return p.wins;
            case 3: return p.plays;
            default: return p.coin;
        }
    }

    private void history(IoSession session, Player p, int offset) {
        List<Record> mine = new ArrayList<>();
        for (Record r : records) {
            if (r.playerId == p.id) mine.add(r);
        }
        Body body = new Body();
        int n = Math.max(0, Math.min(10, mine.size() - offset));
        body.i(n);
        for (int k = offset; k < offset + n; k++) {
            Record r = mine.get(k);
            body.s(r.title).s(r.text).b(0).i(r.amount).i(r.balance);
        }
        send(session, 635, body);
    }

    private String propName(int prop) {
        for (Object o : data.getJSONArray("store")) {
            if (((JSONObject) o).getIntValue("prop") == prop) return ((JSONObject) o).getString("name");
        }
        return "道具" + prop;
    }

    private void buy(IoSession session, Player p, int prop, int count) {
        for (Object o : data.getJSONArray("store")) {
            JSONObject item = (JSONObject) o;
            if (item.getIntValue("prop") != prop) continue;
            int cost = item.getIntValue("price") * count;
            if (p.anonymous || count < 1 || cost > p.coin) return;
            p.coin -= cost;
            if (prop == 10) {
                p.vip = true;
            } else {
                p.bag.merge(prop, count, Integer::sum);
            }
            record(p, "购买道具", "购买" + count + "个" + item.getString("name") + "，失去点明豆" + cost, cost);
            send(session, 522, new Body().i(p.coin).b(prop).i(count).i(0));
            return;
        }
    }

    private void claimPrize(IoSession session, Player p, int id) {
        for (Object o : data.getJSONArray("rewards")) {
            JSONObject r = (JSONObject) o;
            if (r.getIntValue("id") != id || p.prizeClaimed) continue;
            p.prizeClaimed = true;
            p.coin += r.getIntValue("money");
            record(p, r.getString("title"), "获得点明豆" + r.getIntValue("money"), r.getIntValue("money"));
            send(session, 580, new Body().b(id).i(r.getIntValue("money")).i(p.coin));
        }
    }

    private void zones(IoSession session, Player p) {
        JSONArray zones = data.getJSONArray("zones");
        Body body = new Body().b(zones.size());
        for (Object o : zones) {
            JSONObject z = (JSONObject) o;
            body.b(z.getIntValue("type")).i(z.getIntValue("rate")).i(z.getIntValue("beanThreshold"))
                    .i(z.getIntValue("monthlyLimit")).i(z.getIntValue("dailyLimit")).i(p.pointsUsedMonth)
                    .i(p.pointsUsedToday).i(z.getIntValue("points") - p.pointsUsedMonth).i(0);
        }
        send(session, 731, body);
    }

    private void exchange(IoSession session, Player p, int type, int points) {
        for (Object o : data.getJSONArray("zones")) {
            JSONObject z = (JSONObject) o;
            if (z.getIntValue("type") != type) continue;
            int left = Math.min(z.getIntValue("dailyLimit") - p.pointsUsedToday, z.getIntValue("points") - p.pointsUsedMonth);
            String message;
            if (z.getIntValue("rate") <= 0 || points < 1 || points > left) {
                message = "兑换失败，积分或额度不足";
            } else {
                p.pointsUsedToday += points;
                p.pointsUsedMonth += points;
                int beans = points * z.getIntValue("rate");
                p.coin += beans;
                record(p, "积分兑换", "获得点明豆" + beans, beans);
                message = "兑换成功，获得" + beans + "个点明豆";
            }
            send(session, 733, new Body().b(0).i(z.getIntValue("dailyLimit") - p.pointsUsedToday).i(p.coin).i(0).s(message));
            return;
        }
    }

    private void cdk(IoSession session, Player p, String code) {
        Integer beans = data.getJSONObject("cdk").getInteger(code.trim().toUpperCase());
        String message;
        if (beans == null) {
            message = "兑换码无效";
        } else if (p.cdkUsed > 0) {
            message = "该兑换码已使用";
        } else {
            p.cdkUsed = 1;
            p.coin += beans;
            record(p, "兑换码", "获得点明豆" + beans, beans);
            message = "兑换成功，获得" + beans + "个点明豆";
        }
        send(session, 703, new Body().b(0).i(0).i(beans == null ? -1 : p.coin).s(message));
    }
}
