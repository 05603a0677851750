/* Part of the game server stand-in (GameServer): the online 象棋 hand. 641 from a table of two that are
 * all ready starts it with 103 [int red seat] to each player: the first seat taken by a person plays red
 * and moves first. A move 104 [int][int][piece][from col][from row][to col][to row][piece taken], its
 * columns and rows as the client sends them (col = 11 - file, row = 12 - rank of the client's own
 * BoardPosition), is checked on a BoardPosition and relayed to the other player; a robot answers it
 * after a moment with a legal move, the capture worth most first. Draw offers 105 and take-back requests
 * 107 go to the other player, whose answer 106/108 [int][int][1 yes] comes back; a robot agrees to a draw
 * when it is not ahead and to a take-back while two moves stand. 109 resigns (the client sends it when
 * its step time runs out too); leaving the table during the hand flees it. The result 565 [how: 0 won,
 * 1 drawn, 2 resigned, 3 fled][int winner seat][1 lost][int amount][int bonus] settles the room's stake.
 * After it, the client marks every seat not ready: a robot readies again (616) when the player does. */
package standin.game;

import com.elvator.game.xiangqi.BoardPosition;


import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class XiangqiHand {
    private static final int GAME_ID = 2;
    /** The stake per room 1..6 (新手, 初级, 高级, 匿名, 会员, 比赛) as the table shows it; private rooms 200. */
    private static final int[] STAKE = {100, 200, 500, 0, 500, 200};
    /** What a piece is worth by type (帅 士 象 马 车 炮 兵). */
    private static final int[] WORTH = {0, 2, 2, 4, 9, 5, 1};
    private static final Timer ROBOTS = new Timer("xiangqi robots", true);

    private final Object lock;
    private final Map<GameServer.Table, Hand> hands = new HashMap<>();
    private final Random random = new Random();

    private static class Hand {
        final GameServer.Table table;
        final int red;
        final int stake;
        final BoardPosition position = new BoardPosition();
        final List<Integer> moves = new ArrayList<>();

        Hand(GameServer.Table table, int red, int stake) {
            this.table = table;
            this.red = red;
            this.stake = stake;
            position.loadSetup(BoardPosition.startSetups[0]);
        }

        int side(int seat) {
            return seat == red ? 0 : 1;
        }

        int seat(int side) {
            return side == 0 ? red : 1 - red;
        }
    }

    /** lock: the server, whose lock every packet is handled under. */
    XiangqiHand(Object lock) {
        this.lock = lock;
    }

    /** Handles a packet of the hand; false for any other. */
    boolean handle(GameServer.Player p, int cmd, byte[] b) {
        if (p.gameId != GAME_ID || p.table == null || p.seat < 0 || cmd != 641 && (cmd < 104 || cmd > 109)) {
            return false;
        }
        Hand hand = hands.get(p.table);
        if (hand == null) {
            if (cmd == 641) start(p);
            return true;
        }
        switch (cmd) {
            case 104:
                move(hand, p.seat, b);
                break;
            case 105:
            case 107:
                ask(hand, p.seat, cmd);
                break;
            case 106:
            case 108:
                answer(hand, p.seat, cmd, b.length > 8 && b[8] == 1);
                break;
            case 109:
                end(hand, 2, 1 - hand.side(p.seat));
                break;
            default:
                break;
        }
        return true;
    }

    /** A player leaving the table during a hand flees it and loses. */
    void left(GameServer.Player p) {
        synchronized (lock) {
            Hand hand = p.table == null ? null : hands.get(p.table);
            if (hand != null && p.seat >= 0 && hand.table.seats[p.seat] == p) {
                end(hand, 3, 1 - hand.side(p.seat));
            }
        }
    }

    private void start(GameServer.Player p) {
        GameServer.Table table = p.table;
        int red = -1;
        for (int s = 0; s < table.seats.length; s++) {
            GameServer.Player q = table.seats[s];
            if (q == null || !q.ready) return;
            if (red < 0 && !q.robot) red = s;
        }
        Hand hand = new Hand(table, red, p.room >= 1 && p.room <= 6 ? STAKE[p.room - 1] : 200);
        hands.put(table, hand);
        for (GameServer.Player q : table.seats) {
            q.ready = false;
            if (q.robot) continue;
            send(q, 103, ByteBuffer.allocate(4).putInt(red).array());
        }
    }

    /** A player ready again after a hand: the robot at the table, marked not ready by the client since 103, readies too. */
    void ready(GameServer.Player p) {
        if (p.gameId != GAME_ID) return;
        for (int s = 0; s < p.table.seats.length; s++) {
            GameServer.Player q = p.table.seats[s];
            if (q == null || !q.robot || q.ready) continue;
            q.ready = true;
            send(p, 616, ByteBuffer.allocate(4).putInt(s).array());
        }
    }

    private static int square(int col, int row) {
        return BoardPosition.squareIndex(11 - col, 12 - row);
    }

    private void move(Hand hand, int seat, byte[] b) {
        BoardPosition position = hand.position;
        if (b.length < 14 || hand.side(seat) != position.sideToMove) return;
        int move = BoardPosition.encodeMove(square(b[9], b[10]), square(b[11], b[12]));
        if (!position.isLegal(move) || !position.makeMove(move)) return;
        hand.moves.add(move);
        send(hand.table.seats[1 - seat], 104, b);
        if (!over(hand)) robot(hand);
    }

    /** The side to move has no safe move and loses; a repetition or 100 moves without a capture end it too. */
    private boolean over(Hand hand) {
        BoardPosition position = hand.position;
        int repetition = position.findLongCheck(3);
        if (position.isGameOver()) {
            end(hand, 0, 1 - position.sideToMove);
        } else if (repetition > 0 || position.noCaptureCount > 100) {
            int score = repetition > 0 ? position.perpetualScore(repetition) : 0;
            end(hand, score == 0 ? 1 : 0, score > 0 ? position.sideToMove : 1 - position.sideToMove);
        } else {
            return false;
        }
        return true;
    }

    /** A robot to move moves after a moment. */
    private void robot(Hand hand) {
        if (!hand.table.seats[hand.seat(hand.position.sideToMove)].robot) return;
        ROBOTS.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (hands.get(hand.table) == hand && hand.table.seats[hand.seat(hand.position.sideToMove)].robot) robotMove(hand);
                }
            }
        }, 300);
    }

    /** The legal move taking the piece worth most, from a random start among equals. */
    private void robotMove(Hand hand) {
        BoardPosition position = hand.position;
        int[] moves = new int[BoardPosition.MAX_MOVES];
        int n = position.generateMoves(moves, false);
        int best = 0, bestWorth = -1, first = random.nextInt(n);
        for (int k = 0; k < n; k++) {
            int move = moves[(first + k) % n];
            int taken = position.movePiece(move);
            boolean safe = !position.isChecked(1 - position.sideToMove);
            position.undoMovePiece(move, taken);
            int worth = taken == 0 ? 0 : 1 + WORTH[taken & 7];
            if (safe && worth > bestWorth) {
                best = move;
                bestWorth = worth;
            }
        }
        int from = BoardPosition.moveFrom(best), to = BoardPosition.moveTo(best);
        GameServer.Player robot = hand.table.seats[hand.seat(position.sideToMove)];
        byte[] body = ByteBuffer.allocate(14).putInt(robot.id).putInt(hand.table.index).put(position.cells[from])
                .put((byte) (11 - BoardPosition.fileOf(from))).put((byte) (12 - BoardPosition.rankOf(from)))
                .put((byte) (11 - BoardPosition.fileOf(to))).put((byte) (12 - BoardPosition.rankOf(to))).put(position.cells[to]).array();
        position.makeMove(best);
        hand.moves.add(best);
        for (GameServer.Player q : hand.table.seats) send(q, 104, body);
        over(hand);
    }

    private static int worth(BoardPosition position, int side) {
        int sum = 0;
        for (byte code : position.cells) {
            if ((code & BoardPosition.ownMask(side)) != 0) sum += WORTH[code & 7];
        }
        return sum;
    }

    /** A draw offer (105) or a take-back request (107) from seat: to the other player, or a robot answers it. */
    private void ask(Hand hand, int seat, int cmd) {
        GameServer.Player other = hand.table.seats[1 - seat];
        if (!other.robot) {
            send(other, cmd, answerBody(hand, seat, true));
        } else if (cmd == 105) {
            answer(hand, 1 - seat, 106, worth(hand.position, hand.side(1 - seat)) <= worth(hand.position, hand.side(seat)));
        } else {
            answer(hand, 1 - seat, 108, hand.moves.size() >= 2);
        }
    }

    /** The answer from seat to the other's offer: a draw ends the hand, a take-back undoes the last two moves. */
    private void answer(Hand hand, int seat, int cmd, boolean yes) {
        send(hand.table.seats[1 - seat], cmd, answerBody(hand, seat, yes));
        if (yes && cmd == 106) {
            end(hand, 1, 0);
        } else if (yes && cmd == 108 && hand.moves.size() >= 2) {
            hand.moves.subList(hand.moves.size() - 2, hand.moves.size()).clear();
            hand.position.loadSetup(BoardPosition.startSetups[0]);
            for (int move : hand.moves) {
                hand.position.replayMove(move);
                hand.position.resolveCheck();
            }
        }
    }

    private static byte[] answerBody(Hand hand, int seat, boolean yes) {
        return ByteBuffer.allocate(9).putInt(hand.table.index).putInt(seat).put((byte) (yes ? 1 : 0)).array();
    }

    /** Ends the hand (how: 0 won, 1 drawn, 2 resigned, 3 fled), settles the stake (double for fleeing) and tells each player. */
    private void end(Hand hand, int how, int winnerSide) {
        hands.remove(hand.table);
        int winner = how == 1 ? -1 : hand.seat(winnerSide);
        for (int s = 0; s < hand.table.seats.length; s++) {
            GameServer.Player q = hand.table.seats[s];
            if (q == null) continue;
            boolean lost = winner >= 0 && s != winner;
            int amount = winner < 0 ? 0 : lost && how == 3 ? 2 * hand.stake : hand.stake;
            q.coin += lost ? -amount : amount;
            q.plays++;
            if (s == winner) q.wins++;
            if (lost && how == 3) q.runaways++;
            send(q, 565, ByteBuffer.allocate(14).put((byte) how).putInt(winner).put((byte) (lost ? 1 : 0)).putInt(amount).putInt(0).array());
        }
    }

    private static void send(GameServer.Player q, int cmd, byte[] body) {
        GameServer.send(q, cmd, new GameServer.Body().raw(body));
    }
}
