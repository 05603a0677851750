/* Part of the game-server stand-in (GameServer.java): the 扎金花 hand. When the table owner, alone at
 * the table, asks to start (662), two robots sit down ready; then 663, the owner's start (523) deals
 * three cards each after the ante (524), and the stand-in answers look (529 -> 530), follow (525 ->
 * 526), raise (527 -> 528), compare (540 -> 541) and fold (542 -> 543) until one player is left or
 * the table reaches its cap (623, every hand shown), then the result (565). Also the coin and table
 * queries (642 -> 643, 624 -> 625), the ante level of a private room (649 -> 650) and the offline
 * option (626 -> 627): a player who has left plays his turns by it (7 follow, 8 fold). A robot follows
 * blind on its first turn, then looks, folds a high card below a king, follows anything better, and
 * compares when only two players remain or on its fifth turn. A card byte is (rank - 1) * 4 + suit. */
package standin.game;

import com.alibaba.fastjson.JSONArray;

import net.renvatec.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.game.GameServer.Body;
import standin.game.GameServer.Player;
import standin.game.GameServer.Table;

public class ZhajinhuaHand {
    /** Base bet per room 1..6 (新手, 初级, 高级, 匿名, 会员, 比赛); private rooms by their ante level 1..3. */
    private static final int[] BASE = {20, 50, 100, 0, 100, 50};

    private final JSONArray robotNames;
    private final Map<Table, Hand> hands = new HashMap<>();
    private final Map<Table, Integer> levels = new HashMap<>();
    private final Map<Table, Integer> winners = new HashMap<>();
    private final Map<Player, Integer> offline = new HashMap<>();
    private int nextRobotId = 9001;

    static class Hand {
        final Table table;
        final Player[] players;
        final int[][] cards;
        final boolean[] seen, out;
        final int[] stake, turns;
        int dealer, turn, base, cap, total;

        Hand(Table table) {
            this.table = table;
            int n = table.seats.length;
            players = new Player[n];
            cards = new int[n][];
            seen = new boolean[n];
            out = new boolean[n];
            stake = new int[n];
            turns = new int[n];
        }

        boolean playing(int s) {
            return players[s] != null && !out[s];
        }

        int active() {
            int n = 0;
            for (int s = 0; s < players.length; s++) {
                if (playing(s)) n++;
            }
            return n;
        }

        /** The next seat still playing after seat. */
        int after(int seat) {
            for (int k = 1; k <= players.length; k++) {
                int s = (seat + k) % players.length;
                if (playing(s)) return s;
            }
            return seat;
        }

        /** A player who left the table or lost the connection. */
        boolean gone(int s) {
            Player p = players[s];
            return !p.robot && (table.seats[s] != p || p.session == null || !p.session.isConnected());
        }
    }


    public ZhajinhuaHand(JSONArray robotNames) {
        this.robotNames = robotNames;
    }


    private static void toTable(Table t, int cmd, Body body) {
        for (Player q : t.seats) GameServer.send(q, cmd, body);
    }

    /** Answers a 扎金花 command; false leaves it to GameServer (519 is also seen here: leaving folds). */
    public boolean handle(Player p, int cmd, byte[] b) {
        Table t = p.table;
        if (p.gameId != 21 || t == null) return false;
        Hand h = hands.get(t);
        boolean running = h != null && !stale(h);
        int seat = p.seat;
        boolean inHand = running && seat >= 0 && h.players[seat] == p && !h.out[seat];
        switch (cmd) {
            case 662:
                if (seat == t.owner && !running) {
                    if (t.count() == 1) seatRobots(t);
                    toTable(t, 663, new Body());
                }
                return true;
            case 523:
                if (seat == t.owner && !running) deal(t, p);
                return true;
            case 649:
                if (seat == t.owner && p.room > 100 && b[0] >= 1 && b[0] <= 3) {
                    levels.put(t, (int) b[0]);
                    toTable(t, 650, new Body().b(0).b(b[0]));
                }
                return true;
            case 626:
                offline.put(p, (int) b[0]);
                GameServer.send(p, 627, new Body().b(0));
                return true;
            case 642:
                GameServer.send(p, 643, new Body().i(p.coin));
                return true;
            case 624:
                if (running) GameServer.send(p, 625, new Body().i(h.base).i(h.total).i(h.cap).b(h.active()));
                else GameServer.send(p, 629, new Body());
                return true;
            case 529:
                if (inHand) look(h, seat);
                else GameServer.send(p, 629, new Body());
                return true;
            case 525:
            case 527:
            case 540:
            case 542:
                if (!inHand || h.turn != seat) {
                    GameServer.send(p, 629, new Body());
                } else if (cmd == 525) {
                    follow(h);
                } else if (cmd == 527) {
                    int amount = ByteUtil.readInt(b);
                    if (amount > h.base && (h.cap == 0 || amount <= h.cap / 20)) raise(h, amount);
                    else GameServer.send(p, 629, new Body());
                } else if (cmd == 540) {
                    if (b[0] >= 0 && b[0] < h.players.length && b[0] != seat && h.playing(b[0])) compare(h, b[0]);
                    else GameServer.send(p, 629, new Body());
                } else {
                    fold(h, seat);
                }
                if (inHand) robots(h);
                return true;
            case 519:
                if (inHand) {
                    fold(h, seat);
                    robots(h);
                }
                return false;
            default:
                return false;
        }
    }

    /** A hand left by every human (they left the table) is over. */
    private static boolean stale(Hand h) {
        for (int s = 0; s < h.players.length; s++) {
            Player p = h.players[s];
            if (p != null && !p.robot && h.table.seats[s] == p) return false;
        }
        return true;
    }

    private void seatRobots(Table t) {
        int added = 0;
        for (int s = 0; s < t.seats.length && added < 2; s++) {
            if (t.seats[s] != null) continue;
            Player robot = new Player();
            robot.robot = true;
            robot.id = nextRobotId++;
            robot.name = robotNames.getString(s % robotNames.size());
            robot.ready = true;
            robot.plays = 20;
            robot.wins = 10;
            robot.coin = 100000;
            robot.table = t;
            robot.seat = s;
            robot.gameId = 21;
            t.seats[s] = robot;
            toTable(t, 614, new Body().b(s).s(robot.name).i(robot.id).b(robot.sex).i(robot.plays).i(robot.wins).i(robot.streak)
                    .i(robot.runaways).b(1).b(0));
            added++;
        }
    }

    private int baseFor(Table t, Player owner) {
        if (owner.room >= 1 && owner.room <= 6) return BASE[owner.room - 1];
        return BASE[levels.getOrDefault(t, 2) - 1];
    }

    /** Deals to the owner and every ready player; the owner speaks first, the seat before him deals. */
    private void deal(Table t, Player owner) {
        Hand h = new Hand(t);
        for (int s = 0; s < t.seats.length; s++) {
            Player q = t.seats[s];
            if (q != null && (q == owner || q.ready)) h.players[s] = q;
        }
        if (h.active() < 2) {
            GameServer.send(owner, 524, new Body());
            return;
        }
        hands.put(t, h);
        List<Integer> deck = new ArrayList<>();
        for (int c = 0; c < 52; c++) deck.add(c);
        Collections.shuffle(deck);
        h.base = baseFor(t, owner);
        h.cap = h.base * 200;
        Integer winner = winners.get(t);
        if (winner != null && h.playing(winner)) {
            h.dealer = winner;
        } else {
            for (int s = 0; s < h.players.length; s++) {
                if (h.playing(s) && h.after(s) == owner.seat) h.dealer = s;
            }
        }
        h.turn = h.after(h.dealer);
        Body states = new Body();
        int k = 0;
        for (int s = 0; s < h.players.length; s++) {
            if (h.playing(s)) {
                h.cards[s] = new int[] {deck.get(k++), deck.get(k++), deck.get(k++)};
                h.stake[s] = h.base;
                h.total += h.base;
                h.players[s].coin -= h.base;
            }
            states.b(h.playing(s) ? 1 : 0);
        }
        Body body = new Body().b(h.dealer).b(h.turn).i(h.base);
        body.raw(states.bytes());
        toTable(t, 524, body.i(h.cap).b(levels.getOrDefault(t, 2)));
        robots(h);
    }

    private void look(Hand h, int seat) {
        h.seen[seat] = true;
        int[] c = h.cards[seat];
        for (Player q : h.table.seats) {
            GameServer.send(q, 530, q == h.players[seat] ? new Body().b(c[0]).b(c[1]).b(c[2]) : new Body().b(seat));
        }
    }

    /** Takes a bet from seat; false when the player cannot pay it (he folds). */
    private boolean pay(Hand h, int seat, int amount) {
        Player p = h.players[seat];
        if (!p.robot && p.coin < amount) {
            GameServer.send(p, 628, new Body().i(p.coin));
            fold(h, seat);
            return false;
        }
        p.coin -= amount;
        h.stake[seat] += amount;
        h.total += amount;
        h.turns[seat]++;
        return true;
    }

    private void follow(Hand h) {
        int seat = h.turn;
        if (!pay(h, seat, h.seen[seat] ? h.base * 2 : h.base)) return;
        h.turn = h.after(seat);
        toTable(h.table, 526, new Body().b(h.turn).b(seat).b(h.seen[seat] ? 0 : 1).i(h.total));
        capped(h);
    }

    private void raise(Hand h, int amount) {
        int seat = h.turn;
        if (!pay(h, seat, h.seen[seat] ? amount * 2 : amount)) return;
        h.base = amount;
        h.turn = h.after(seat);
        toTable(h.table, 528, new Body().b(h.turn).b(seat).i(amount).b(h.seen[seat] ? 0 : 1).i(h.total));
        capped(h);
    }

    /** The player on turn pays twice the base and shows hands with other; the lower hand (a tie: the challenger) is out. */
    private void compare(Hand h, int other) {
        int seat = h.turn;
        if (!pay(h, seat, h.base * 2)) return;
        boolean wins = strength(h.cards[seat]) > strength(h.cards[other]);
        int loser = wins ? other : seat;
        h.out[loser] = true;
        boolean over = h.active() == 1;
        h.turn = over ? -1 : h.after(seat);
        toTable(h.table, 541, new Body().b(h.turn).b(seat).b(other).b(wins ? 1 : 0).i(h.base).b(over ? 1 : 0)
                .i(h.stake[loser]).i(h.total));
        if (over) finish(h, wins ? seat : other);
        else capped(h);
    }

    private void fold(Hand h, int seat) {
        h.out[seat] = true;
        boolean over = h.active() == 1;
        boolean passes = !over && h.turn == seat;
        if (passes) h.turn = h.after(seat);
        Body body = new Body().b(seat).i(h.players[seat].coin).b(over ? 1 : 0).i(h.stake[seat]);
        if (passes) body.b(h.turn);
        toTable(h.table, 543, body);
        if (over) finish(h, h.after(seat));
    }

    /** At the table's cap every hand is shown and the best one wins. */
    private void capped(Hand h) {
        if (h.cap == 0 || h.total < h.cap || hands.get(h.table) != h) return;
        Body shown = new Body();
        int n = 0, best = -1;
        for (int s = 0; s < h.players.length; s++) {
            if (h.players[s] == null) continue;
            int[] c = h.cards[s];
            shown.b(s).b(c[0]).b(c[1]).b(c[2]).i(h.stake[s]);
            n++;
            if (h.playing(s) && (best < 0 || strength(c) > strength(h.cards[best]))) best = s;
        }
        Body body = new Body().b(n);
        body.raw(shown.bytes());
        toTable(h.table, 623, body);
        finish(h, best);
    }

    /** The winner takes the table; each player at the table hears the result with his own coins. */
    private void finish(Hand h, int winner) {
        hands.remove(h.table);
        winners.put(h.table, winner);
        Player w = h.players[winner];
        w.coin += h.total;
        for (Player q : h.players) {
            if (q == null || q.robot) continue;
            q.plays++;
            q.streak = q == w ? q.streak + 1 : 0;
            if (q == w) q.wins++;
        }
        int[] c = h.cards[winner];
        for (Player q : h.table.seats) {
            GameServer.send(q, 565, new Body().b(h.dealer).b(winner).i(q == null ? 0 : q.coin).i(h.total - h.stake[winner])
                    .b(c[0]).b(c[1]).b(c[2]).i(0));
        }
        for (int s = 0; s < h.table.seats.length; s++) {
            Player q = h.table.seats[s];
            if (q == null) continue;
            if (q.robot) toTable(h.table, 616, new Body().i(s));
            else if (s != h.table.owner) q.ready = false;
        }
    }

    /** Robots, and players who left (by their offline option), play their turns. */
    private void robots(Hand h) {
        while (hands.get(h.table) == h) {
            int seat = h.turn;
            Player p = h.players[seat];
            if (!p.robot) {
                if (!h.gone(seat)) return;
                if (offline.getOrDefault(p, 8) == 7) follow(h);
                else fold(h, seat);
                continue;
            }
            if (h.turns[seat] == 0) {
                follow(h);
                continue;
            }
            if (!h.seen[seat]) look(h, seat);
            if (h.active() == 2 || h.turns[seat] >= 4) {
                compare(h, h.after(seat));
            } else if (strength(h.cards[seat]) < 13 << 8) {
                fold(h, seat);
            } else {
                follow(h);
            }
        }
    }

    /** Orders hands: 豹子, 顺金, 金花, 顺子, 对子, 单张, then by ranks (ace high; A-2-3 the lowest straight). */
    static int strength(int[] cards) {
        int[] r = new int[3];
        boolean flush = true;
        for (int k = 0; k < 3; k++) {
            r[k] = cards[k] / 4 + 1 == 1 ? 14 : cards[k] / 4 + 1;
            flush &= cards[k] % 4 == cards[0] % 4;
        }
        java.util.Arrays.sort(r);
        int high = r[2], mid = r[1], low = r[0];
        boolean straight = high == mid + 1 && mid == low + 1;
        if (high == 14 && mid == 3 && low == 2) {
            straight = true;
            high = 3;
            mid = 2;
            low = 1;
        }
        int kind;
        if (high == low) {
            kind = 5;
        } else if (straight) {
            kind = flush ? 4 : 2;
        } else if (flush) {
            kind = 3;
        } else if (high == mid || mid == low) {
            kind = 1;
            if (mid == low) {
                low = high;
                high = mid;
            }
        } else {
            kind = 0;
        }
        return ((kind * 16 + high) * 16 + mid) * 16 + low;
    }
}
