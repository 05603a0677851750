/* Part of the game-server stand-in (GameServer.java): the 麻将 hand. When the four seats of a mahjong
 * table (game ids 6, 26-31) are taken and ready, the client's 523 deals, and the hand runs with the
 * layouts MJGameActivity reads, every body after a 4-byte envelope (the table number) but those of
 * 624/640/647/724: 713 deal, 726/727/729 missing suit (四川), 714 draw, 728 flower, 715/716 discard,
 * 717 prompts answered by 718 (chow, pung, kong, win) or 721 (pass), 719 meld, 720 result (a win or a
 * drawn wall), 639/640 and 646/647 trustee, 724 trustee after two timeouts, 624 the state for a
 * restore. The first win ends the hand; coins and counts are settled. Robots, seats in trustee and
 * seats whose player has gone play at once: a missing-suit tile first, else the least connected
 * tile; they win when they can, and robots pung. A player who lets the time run out is played for. */
package standin.game;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.game.GameServer.Body;

final class MahjongHand {
    /** The table's 底分 in rooms 1..6 (the client's RoomType); private rooms play for 200. */
    private static final int[] BASE = {100, 200, 500, 0, 500, 200};
    private static final int MISSING = 0, TURN = 1, SELF = 2, CLAIM = 3, OVER = 4;
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mahjong-clock");
        t.setDaemon(true);
        return t;
    });

    private final Object lock;
    private final Map<GameServer.Table, Hand> hands = new HashMap<>();
    private final Map<GameServer.Table, Integer> dealers = new HashMap<>();

    /** lock: the server's, which every command is handled under. */
    MahjongHand(Object lock) {
        this.lock = lock;
    }

    /** Takes the hand's commands from a seated mahjong player; false for any other command. */
    boolean handle(GameServer.Player p, int cmd, byte[] b) {
        if (!(p.gameId == 6 || p.gameId >= 26 && p.gameId <= 31) || p.table == null || p.seat < 0) return false;
        Hand h = hands.get(p.table);
        switch (cmd) {
            case 523:
                if (h == null && p.table.count() == 4 && ready(p.table)) new Hand(p.table, p.gameId, p.room).deal();
                return true;
            case 624:
                GameServer.send(p, 624, h == null ? new Body().b(0).b(1).b(0) : h.state(p.seat));
                return true;
            case 639:
                if (h == null || !p.vip) {
                    GameServer.send(p, 640, new Body().b(h == null ? 2 : 1));
                } else {
                    h.trustee[p.seat] = true;
                    GameServer.send(p, 640, new Body().b(0));
                    h.run();
                }
                return true;
            case 646:
                GameServer.send(p, 647, new Body().b(h == null ? 1 : h.trustee[p.seat] ? 0 : 2));
                if (h != null) {
                    h.trustee[p.seat] = false;
                    h.timeouts[p.seat] = 0;
                }
                return true;
            case 715:
            case 718:
            case 721:
            case 727:
                if (h != null) h.act(p.seat, cmd, b);
                return true;
            default:
                return false;
        }
    }

    private static boolean ready(GameServer.Table table) {
        for (GameServer.Player q : table.seats) {
            if (!q.ready) return false;
        }
        return true;
    }



    private static final class Meld {
        int[] tiles;
        final boolean chow, hidden;

        Meld(int[] tiles, boolean chow, boolean hidden) {
            this.tiles = tiles;
            this.chow = chow;
            this.hidden = hidden;
        }
    }

    private static int count(List<Integer> tiles, int t) {
        int n = 0;
        for (int u : tiles) {
            if (u == t) n++;
        }
        return n;
    }

    private static void remove(List<Integer> tiles, int t, int n) {
        for (int k = 0; k < n; k++) tiles.remove((Integer) t);
    }

    /** Whether the counts split into sets (pungs, chows) and, with pair, one pair. */
    private static boolean complete(int[] c, boolean pair) {
        int t = 0;
        while (t < 34 && c[t] == 0) t++;
        if (t == 34) return !pair;
        boolean ok = false;
        if (pair && c[t] >= 2) {
            c[t] -= 2;
            ok = complete(c, false);
            c[t] += 2;
        }
        if (!ok && c[t] >= 3) {
            c[t] -= 3;
            ok = complete(c, pair);
            c[t] += 3;
        }
        if (!ok && t < 27 && t % 9 <= 6 && c[t + 1] > 0 && c[t + 2] > 0) {
            c[t]--;
            c[t + 1]--;
            c[t + 2]--;
            ok = complete(c, pair);
            c[t]++;
            c[t + 1]++;
            c[t + 2]++;
        }
        return ok;
    }

    private final class Hand {
        final GameServer.Table table;
        final GameServer.Player[] players;
        final boolean sichuan, chows;
        final int base, turnMillis;
        final LinkedList<Integer> wall = new LinkedList<>();
        final List<List<Integer>> held = new ArrayList<>(), flowers = new ArrayList<>(), discards = new ArrayList<>();
        final List<List<Meld>> melds = new ArrayList<>();
        final int[] missing = {-1, -1, -1, -1}, kongs = new int[4], kongScore = new int[4];
        final int[] timeouts = new int[4], stamps = new int[4], choice = new int[4];
        final boolean[] trustee = new boolean[4], picked = new boolean[4];
        final int[][] offers = new int[4][], chowPick = new int[4][];
        int phase, dealer, turn, discarder = -1, tile = -1;
        boolean afterKong;

        Hand(GameServer.Table table, int game, int room) {
            this.table = table;
            players = table.seats.clone();
            sichuan = game == 26;
            chows = game != 26 && game != 27;
            base = room >= 1 && room <= 6 ? BASE[room - 1] : 200;
            turnMillis = room == 1 || room == 4 ? 55000 : room == 3 || room == 5 ? 25000 : 35000;
            int kinds = game == 26 || game == 30 ? 27 : 34;
            for (int t = 0; t < kinds * 4; t++) wall.add(t / 4);
            if (game == 6 || game == 29) {
                for (int t = 34; t < 42; t++) wall.add(t);
            }
            Collections.shuffle(wall);
            for (int s = 0; s < 4; s++) {
                held.add(new ArrayList<>());
                flowers.add(new ArrayList<>());
                discards.add(new ArrayList<>());
                melds.add(new ArrayList<>());
            }
            dealer = dealers.getOrDefault(table, 0);
            turn = dealer;
            phase = sichuan ? MISSING : TURN;
            hands.put(table, this);
        }

        Body env() {
            return new Body().i(table.index);
        }

        void toAll(int cmd, Body body) {
            for (int s = 0; s < 4; s++) {
                if (present(s)) GameServer.send(players[s], cmd, body);
            }
        }

        boolean present(int s) {
            GameServer.Player p = players[s];
            return !p.robot && p.session != null && p.session.isConnected() && p.table == table && p.seat == s;
        }

        boolean auto(int s) {
            return trustee[s] || !present(s);
        }

        boolean pending(int s) {
            switch (phase) {
                case MISSING:
                    return missing[s] < 0;
                case TURN:
                case SELF:
                    return turn == s;
                case CLAIM:
                    return offers[s] != null && choice[s] < 0;
                default:
                    return false;
            }
        }

        /** Plays for the seats that play at once, until a player is waited for or the hand ends. */
        void run() {
            for (int s = 0; s < 4 && phase != OVER; s++) {
                if (pending(s) && auto(s)) {
                    play(s);
                    s = -1;
                }
            }
        }

        /** Plays for the seat when its player has not answered in time (the second time on, in trustee). */
        void await(int s, long millis) {
            int stamp = ++stamps[s];
            CLOCK.schedule(() -> {
                synchronized (lock) {
                    if (hands.get(table) != this || stamps[s] != stamp || !pending(s)) return;
                    if (++timeouts[s] >= 2 && !trustee[s]) {
                        trustee[s] = true;
                        if (present(s)) GameServer.send(players[s], 724, new Body().b(1));
                    }
                    play(s);
                    run();
                }
            }, millis + 5000, TimeUnit.MILLISECONDS);
        }

        void play(int s) {
            if (phase == MISSING) {
                int[] n = new int[3];
                for (int t : held.get(s)) n[t / 9]++;
                picked[s] = !players[s].robot;
                chooseMissing(s, n[0] <= n[1] && n[0] <= n[2] ? 0 : n[1] <= n[2] ? 1 : 2);
            } else if (phase == CLAIM) {
                decide(s, has(offers[s], 4) ? 4 : players[s].robot && has(offers[s], 2) ? 2 : 0, 0, 0);
            } else if (phase == SELF && has(offers[s], 4)) {
                win(s, true);
            } else {
                discard(s, pick(s));
            }
        }

        /** A tile of the missing suit, else the one with the fewest neighbours. */
        int pick(int s) {
            List<Integer> h = held.get(s);
            int best = h.get(0), least = Integer.MAX_VALUE;
            for (int t : h) {
                if (sichuan && t / 9 == missing[s]) return t;
                int links = -3;
                for (int u : h) {
                    int gap = Math.abs(u - t);
                    if (u == t) {
                        links += 3;
                    } else if (t < 27 && u / 9 == t / 9 && gap <= 2) {
                        links += 3 - gap;
                    }
                }
                if (links < least) {
                    least = links;
                    best = t;
                }
            }
            return best;
        }

        /** A human's 715 discard, 718 meld or win, 721 pass or 727 missing suit; 723 refuses it. */
        void act(int s, int cmd, byte[] b) {
            int v = b.length > 8 ? b[8] : -1;
            boolean offered = (phase == SELF || phase == CLAIM) && pending(s) && offers[s] != null;
            boolean ok;
            if (cmd == 727) {
                ok = phase == MISSING && pending(s) && v >= 0 && v <= 2;
            } else if (cmd == 715) {
                ok = (phase == TURN || phase == SELF) && turn == s && held.get(s).contains(v) && mayDiscard(s, v);
            } else if (cmd == 718) {
                ok = offered && b.length > 10 && has(offers[s], v);
            } else {
                ok = offered;
            }
            if (!ok) {
                if (present(s)) GameServer.send(players[s], 723, env());
                return;
            }
            timeouts[s] = 0;
            stamps[s]++;
            if (cmd == 727) {
                chooseMissing(s, v);
            } else if (cmd == 715) {
                discard(s, v);
            } else if (phase == CLAIM) {
                decide(s, cmd == 721 ? 0 : v, cmd == 718 ? b[9] : 0, cmd == 718 ? b[10] : 0);
            } else if (cmd == 721) {
                offers[s] = null;
                phase = TURN;
                toAll(714, env().b(s).b(-2).b(wall.size() >> 8).b(wall.size()));
                await(s, turnMillis);
            } else if (v == 4) {
                win(s, true);
            } else {
                selfKong(s);
            }
            run();
        }

        boolean mayDiscard(int s, int t) {
            if (!sichuan || t / 9 == missing[s]) return true;
            for (int u : held.get(s)) {
                if (u / 9 == missing[s]) return false;
            }
            return true;
        }

        /** Draws a tile, a flower making way for one from the back (told by 728 after the deal); -1 when the wall is empty. */
        int draw(int s, boolean back, boolean dealing) {
            while (!wall.isEmpty()) {
                int t = back ? wall.removeLast() : wall.removeFirst();
                if (t < 34) return t;
                flowers.get(s).add(t);
                if (!dealing) toAll(728, env().b(s).b(t).b(flowers.get(s).size()));
                back = true;
            }
            return -1;
        }

        void deal() {
            for (GameServer.Player q : players) {
                if (!q.robot) q.ready = false;
            }
            for (int s = 0; s < 4; s++) {
                for (int k = s == dealer ? 14 : 13; k > 0; k--) held.get(s).add(draw(s, false, true));
                Collections.sort(held.get(s));
            }
            Body flowerBlock = new Body();
            int withFlowers = 0;
            for (int s = 0; s < 4; s++) {
                if (flowers.get(s).isEmpty()) continue;
                withFlowers++;
                flowerBlock.b(s).tiles(flowers.get(s));
            }
            for (int s = 0; s < 4; s++) {
                if (!present(s)) continue;
                Body body = env().b(s).b(dealer).tiles(held.get(s)).b(wall.size() >> 8).b(wall.size()).b(0xFF).b(withFlowers);
                body.raw(flowerBlock.bytes());
                GameServer.send(players[s], 713, body);
            }
            if (sichuan) {
                for (int s = 0; s < 4; s++) {
                    if (auto(s)) continue;
                    GameServer.send(players[s], 726, env().b(s));
                    await(s, 30000);
                }
            } else {
                selfCheck(dealer, -1);
            }
            run();
        }

        void chooseMissing(int s, int suit) {
            missing[s] = suit;
            for (int m : missing) {
                if (m < 0) return;
            }
            for (int q = 0; q < 4; q++) toAll(729, env().b(q).b(missing[q]).b(picked[q] ? 1 : 0));
            toAll(714, env().b(dealer).b(-2).b(wall.size() >> 8).b(wall.size()));
            selfCheck(dealer, -1);
        }

        /** The seat's turn, after a draw (drawn) or at the start: a kong or a win offered (717), else a discard. */
        void selfCheck(int s, int drawn) {
            turn = s;
            phase = TURN;
            List<Integer> h = held.get(s);
            int kong = -1;
            for (int t : h) {
                if (count(h, t) == 4 && !(sichuan && t / 9 == missing[s])) kong = t;
                for (Meld m : melds.get(s)) {
                    if (!m.chow && m.tiles.length == 3 && m.tiles[0] == t) kong = t;
                }
            }
            List<Integer> o = new ArrayList<>();
            if (kong >= 0 && !wall.isEmpty()) o.add(3);
            if (wins(s, -1)) o.add(4);
            if (!o.isEmpty()) {
                phase = SELF;
                offers[s] = o.stream().mapToInt(Integer::intValue).toArray();
                tile = o.get(0) == 3 ? kong : drawn;
            }
            if (auto(s)) return;
            if (phase == SELF) GameServer.send(players[s], 717, prompt(s, 1));
            await(s, phase == SELF ? 30000 : turnMillis);
        }

        Body prompt(int s, int query) {
            Body o = env().b(s).b(offers[s].length);
            for (int a : offers[s]) o.b(a);
            List<int[]> pairs = query == 0 && has(offers[s], 1) ? combos(s) : new ArrayList<>();
            o.b(tile).b(pairs.size());
            for (int[] c : pairs) o.b(c[0]).b(c[1]);
            return o.b(query);
        }

        /** The pairs in the seat's hand that make a chow with the discard. */
        List<int[]> combos(int s) {
            List<int[]> list = new ArrayList<>();
            for (int low = tile - 2; tile < 27 && low <= tile; low++) {
                if (low < 0 || low / 9 != tile / 9 || (low + 2) / 9 != tile / 9) continue;
                int[] pair = new int[2];
                int k = 0;
                for (int u = low; u <= low + 2; u++) {
                    if (u != tile) pair[k++] = u;
                }
                if (held.get(s).contains(pair[0]) && held.get(s).contains(pair[1])) list.add(pair);
            }
            return list;
        }

        boolean wins(int s, int extra) {
            int[] c = new int[34];
            for (int t : held.get(s)) c[t]++;
            if (extra >= 0) c[extra]++;
            for (int t = 0; sichuan && t < 27; t++) {
                if (c[t] > 0 && t / 9 == missing[s]) return false;
            }
            return melds.get(s).isEmpty() && sevenPairs(c) || complete(c, true);
        }

        boolean sevenPairs(int[] c) {
            int pairs = 0;
            for (int n : c) {
                if (n % 2 != 0) return false;
                pairs += n / 2;
            }
            return pairs == 7;
        }

        void discard(int s, int t) {
            remove(held.get(s), t, 1);
            discards.get(s).add(t);
            offers[s] = null;
            afterKong = false;
            toAll(716, env().b(s).b(t));
            discarder = s;
            tile = t;
            phase = CLAIM;
            boolean any = false;
            for (int k = 1; k < 4; k++) {
                int q = (s + k) % 4;
                List<Integer> o = new ArrayList<>();
                boolean blocked = sichuan && t / 9 == missing[q];
                int n = count(held.get(q), t);
                if (!blocked && chows && k == 1 && !combos(q).isEmpty()) o.add(1);
                if (!blocked && n >= 2) o.add(2);
                if (!blocked && n == 3 && !wall.isEmpty()) o.add(3);
                if (wins(q, t)) o.add(4);
                choice[q] = -1;
                offers[q] = o.isEmpty() ? null : o.stream().mapToInt(Integer::intValue).toArray();
                if (offers[q] == null) continue;
                any = true;
                if (auto(q)) continue;
                GameServer.send(players[q], 717, prompt(q, 0));
                await(q, 30000);
            }
            if (!any) drawFor((s + 1) % 4, false);
        }

        /** A seat's answer to the discard; when all have answered, a win goes first, then a kong or pung, then a chow. */
        void decide(int s, int action, int p1, int p2) {
            choice[s] = action;
            chowPick[s] = new int[] {p1, p2};
            for (int q = 0; q < 4; q++) {
                if (offers[q] != null && choice[q] < 0) return;
            }
            for (int want = 4; want > 0; want--) {
                for (int k = 1; k < 4; k++) {
                    int q = (discarder + k) % 4;
                    if (offers[q] == null || choice[q] != want) continue;
                    java.util.Arrays.fill(offers, null);
                    if (want == 4) {
                        win(q, false);
                    } else {
                        meld(q, want, chowPick[q]);
                    }
                    return;
                }
            }
            java.util.Arrays.fill(offers, null);
            drawFor((discarder + 1) % 4, false);
        }

        void meld(int s, int type, int[] pick) {
            List<Integer> h = held.get(s);
            int t = tile;
            int[] tiles;
            if (type == 1) {
                List<int[]> pairs = combos(s);
                int[] use = pairs.get(0);
                for (int[] c : pairs) {
                    if (c[0] == pick[0] && c[1] == pick[1]) use = c;
                }
                tiles = new int[] {t, use[0], use[1]};
                remove(h, use[0], 1);
                remove(h, use[1], 1);
            } else {
                tiles = type == 2 ? new int[] {t, t, t} : new int[] {t, t, t, t};
                remove(h, t, tiles.length - 1);
            }
            melds.get(s).add(new Meld(tiles, type == 1, false));
            Body body = env().b(s).b(type).b(tiles.length);
            for (int x : tiles) body.b(x);
            if (type == 3) {
                int pay = 2 * base;
                kongs[s]++;
                kongScore[s] += pay;
                kongScore[discarder] -= pay;
                body.i(pay).i(pay).b(0).b(discarder).b(0);
            }
            toAll(719, body.b(s));
            if (type == 3) {
                afterKong = true;
                drawFor(s, true);
            } else {
                turn = s;
                phase = TURN;
                if (!auto(s)) await(s, turnMillis);
            }
        }

        /** A concealed kong (others see four -1) or a pung made a kong; every other seat pays. */
        void selfKong(int s) {
            int t = tile;
            List<Integer> h = held.get(s);
            boolean hidden = count(h, t) == 4;
            int[] tiles = {t, t, t, t};
            remove(h, t, hidden ? 4 : 1);
            if (hidden) melds.get(s).add(new Meld(tiles, false, true));
            for (Meld m : melds.get(s)) {
                if (!m.chow && m.tiles.length == 3 && m.tiles[0] == t) m.tiles = tiles;
            }
            int pay = hidden ? 2 * base : base;
            kongs[s]++;
            for (int q = 0; q < 4; q++) {
                kongScore[q] += q == s ? 3 * pay : -pay;
                if (!present(q)) continue;
                Body body = env().b(s).b(3).b(4);
                for (int x : tiles) body.b(hidden && q != s ? -1 : x);
                GameServer.send(players[q], 719, body.i(3 * pay).i(pay).b(1).b(255).b(hidden ? 1 : 2).b(s));
            }
            offers[s] = null;
            afterKong = true;
            drawFor(s, true);
        }

        void drawFor(int s, boolean back) {
            int t = draw(s, back, false);
            if (t < 0) {
                result(255, false, new ArrayList<>(), 0);
                return;
            }
            held.get(s).add(t);
            toAll(714, env().b(s).b(t).b(wall.size() >> 8).b(wall.size()));
            selfCheck(s, t);
        }

        void win(int s, boolean selfDraw) {
            List<Integer> h = held.get(s);
            if (!selfDraw) h.add(tile);
            int[] c = new int[34];
            for (int t : h) c[t]++;
            List<Integer> patterns = new ArrayList<>();
            int mult = 1, pairs = 0, suit = -1;
            boolean pungs = true, oneSuit = true;
            for (int n : c) {
                if (n == 2) pairs++;
                pungs &= n == 0 || n == 2 || n == 3;
            }
            List<Integer> all = new ArrayList<>(h);
            for (Meld m : melds.get(s)) {
                pungs &= !m.chow;
                for (int t : m.tiles) all.add(t);
            }
            for (int t : all) {
                oneSuit &= t < 27 && (suit < 0 || t / 9 == suit);
                suit = t / 9;
            }
            if (melds.get(s).isEmpty() && sevenPairs(c)) {
                patterns.add(4);
                mult *= 4;
            } else if (pungs && pairs == 1) {
                patterns.add(2);
                mult *= 2;
            }
            if (oneSuit) {
                patterns.add(3);
                mult *= 4;
            }
            if (selfDraw && afterKong) {
                patterns.add(7);
                mult *= 2;
            }
            if (selfDraw && wall.isEmpty()) {
                patterns.add(8);
                mult *= 2;
            }
            if (patterns.isEmpty()) patterns.add(1);
            for (int k = 0; k < flowers.get(s).size(); k++) {
                patterns.add(26);
                mult++;
            }
            result(s, selfDraw, patterns, mult);
        }

        /** 720 (winner 255: the wall ran out), as MJGameActivity.onRoundResult reads it; then coins and counts. */
        void result(int winner, boolean selfDraw, List<Integer> patterns, int mult) {
            int each = base * mult;
            int[] diff = kongScore.clone();
            for (int q = 0; q < 4 && winner != 255; q++) {
                if (q == winner || !selfDraw && q != discarder) continue;
                diff[q] -= each;
                diff[winner] += each;
            }
            Body body = env().b(winner).b(selfDraw ? 1 : 0).tiles(patterns).i(base).i(mult)
                    .i(winner == 255 ? 0 : selfDraw ? 3 * each : each).i(winner == 255 ? 0 : each)
                    .b(selfDraw || winner == 255 ? 255 : discarder).i(0).i(0).b(1).b(0).b(0).i(-1);
            if (winner == 255) {
                body.b(0);
            } else {
                body.b(1).b(winner);
            }
            for (int d : diff) body.i(d);
            for (int k : kongs) body.b(k);
            toAll(720, body.b(0).i(-1));
            phase = OVER;
            hands.remove(table);
            dealers.put(table, winner == 255 ? dealer : winner);
            for (int q = 0; q < 4; q++) {
                GameServer.Player p = players[q];
                if (p.robot) {
                    // robots stay ready for the next hand
                    toAll(616, new Body().i(q));
                    continue;
                }
                p.coin += diff[q];
                p.plays++;
                p.wins += q == winner ? 1 : 0;
                p.streak = q == winner ? p.streak + 1 : 0;
            }
        }

        /** 624: the hand as this seat sees it, for MJGameActivity.onRestoreGame. */
        Body state(int s) {
            List<Integer> h = new ArrayList<>(held.get(s));
            Collections.sort(h);
            Body o = new Body().b(0).b(1).b(1).i(0).b(0).b(s).tiles(h).b(melds.get(s).size());
            for (Meld m : melds.get(s)) meld(o, m, true);
            o.b(dealer).b(phase == MISSING ? 255 : phase == CLAIM ? discarder : turn).i(wall.size());
            int w = pending(s) && phase != TURN ? s : 255;
            for (int q = 0; q < 4 && w == 255; q++) {
                if ((phase == SELF || phase == CLAIM) && pending(q)) w = q;
            }
            int[] acts = w == 255 || phase == MISSING ? new int[0] : offers[w];
            o.b(w).b(acts.length);
            for (int a : acts) o.b(a);
            List<int[]> pairs = w == s && phase == CLAIM && has(acts, 1) ? combos(s) : new ArrayList<>();
            o.b(acts.length == 0 ? 0xFF : tile).b(pairs.size());
            for (int[] c : pairs) o.b(c[0]).b(c[1]);
            o.b(missing[s] < 0 ? 0xFF : missing[s]).b(trustee[s] ? 1 : 0).b(0);
            for (List<List<Integer>> lists : java.util.Arrays.asList(flowers, discards)) {
                o.b(4);
                for (int q = 0; q < 4; q++) o.b(q).tiles(lists.get(q));
            }
            o.b(4);
            for (int q = 0; q < 4; q++) {
                o.b(q).b(melds.get(q).size());
                for (Meld m : melds.get(q)) meld(o, m, q == s);
            }
            return o.b(0xFF).b(0xFF);
        }

        void meld(Body o, Meld m, boolean own) {
            o.b(m.tiles.length);
            for (int t : m.tiles) o.b(m.hidden && !own ? -1 : t);
        }
    }

    private static boolean has(int[] actions, int action) {
        for (int a : actions == null ? new int[0] : actions) {
            if (a == action) return true;
        }
        return false;
    }
}
