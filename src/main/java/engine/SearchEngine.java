package engine;

import com.elvator.game.xiangqi.ArrayUtil;
import com.elvator.game.xiangqi.BoardPosition;
import com.elvator.game.xiangqi.BookManager;

import java.util.Arrays;

/**
 * The computer's move search: a book move, else alpha-beta deepened one ply at a time, with a
 * search of captures at the horizon, on a copy of the game's position, until the time limit or
 * maxDepth.
 */
public class SearchEngine {
	private static final int MATE_VALUE = 10000;
	private static final int WIN_VALUE = MATE_VALUE - 200;
	private static final int MAX_PLY = 64;
	/** 帅 士 象 马 车 炮 兵 */
	private static final int[] PIECE_VALUES = {0, 20, 20, 45, 100, 45, 10};

	private final BoardPosition position;
	private final BoardPosition board = new BoardPosition();
	private final int maxDepth;
	private final int[][] moveStack = new int[MAX_PLY][BoardPosition.MAX_MOVES];
	private final int[][] valueStack = new int[MAX_PLY][BoardPosition.MAX_MOVES];
	private final int[] historyTable = new int[65536];
	private long deadline;
	private boolean mayStop;
	private boolean stopped;
	private int nodes;
	private int rootBest;

	public SearchEngine(BoardPosition position, int maxDepth) {
		this.position = position;
		this.maxDepth = maxDepth;
	}

	/** The move for the side to move, found within millis milliseconds; 0 when it has none. */
	public int search(int millis) {
		int bookMove = BookManager.lookup(position);
		if (bookMove != 0 && position.isLegal(bookMove)) {
			return bookMove;
		}
		System.arraycopy(position.cells, 0, board.cells, 0, 256);
		board.sideToMove = position.sideToMove;
		Arrays.fill(historyTable, 0);
		long start = System.currentTimeMillis();
		deadline = start + millis;
		mayStop = false;
		stopped = false;
		int best = 0;
		for (int depth = 1; depth <= maxDepth; depth++) {
			rootBest = best;
			int value = alphaBeta(-MATE_VALUE, MATE_VALUE, depth, 0);
			if (stopped) {
				break;
			}
			best = rootBest;
			mayStop = true;
			// a mate is found, or another ply would not end in time
			if (value > WIN_VALUE || value < -WIN_VALUE || System.currentTimeMillis() - start > millis / 2) {
				break;
			}
		}
		return best;
	}

	private boolean timeUp() {
		if (mayStop && (++nodes & 1023) == 0
				&& (System.currentTimeMillis() > deadline || Thread.currentThread().isInterrupted())) {
			stopped = true;
		}
		return stopped;
	}

	private int alphaBeta(int alpha, int beta, int depth, int ply) {
		if (depth <= 0 || ply >= MAX_PLY - 1) {
			return quiesce(alpha, beta, ply);
		}
		if (timeUp()) {
			return 0;
		}
		int[] moves = moveStack[ply];
		int n = sortedMoves(ply, false, ply == 0 ? rootBest : 0);
		int best = ply - MATE_VALUE;
		for (int i = 0; i < n; i++) {
			int move = moves[i];
			int captured = board.movePiece(move);
			if (board.isChecked(1 - board.sideToMove)) {
				board.undoMovePiece(move, captured);
				continue;
			}
			// a move that checks is searched one ply deeper
			int newDepth = ply < 32 && board.isChecked(board.sideToMove) ? depth : depth - 1;
			int value = -alphaBeta(-beta, -alpha, newDepth, ply + 1);
			board.undoMovePiece(move, captured);
			if (stopped) {
				return best;
			}
			if (value > best) {
				best = value;
				if (value > alpha) {
					alpha = value;
					if (ply == 0) {
						rootBest = move;
					}
					if (value >= beta) {
						if (captured == 0) {
							historyTable[move] += depth * depth;
						}
						break;
					}
				}
			}
		}
		return best;
	}

	/** Only captures are tried, unless the side to move is in check. */
	private int quiesce(int alpha, int beta, int ply) {
		if (timeUp()) {
			return 0;
		}
		boolean inCheck = board.isChecked(board.sideToMove);
		int best = ply - MATE_VALUE;
		if (!inCheck || ply >= MAX_PLY - 1) {
			best = evaluate();
			if (best >= beta || ply >= MAX_PLY - 1) {
				return best;
			}
			alpha = Math.max(alpha, best);
		}
		int[] moves = moveStack[ply];
		int n = sortedMoves(ply, !inCheck, 0);
		for (int i = 0; i < n; i++) {
			int captured = board.movePiece(moves[i]);
			if (board.isChecked(1 - board.sideToMove)) {
				board.undoMovePiece(moves[i], captured);
				continue;
			}
			int value = -quiesce(-beta, -alpha, ply + 1);
			board.undoMovePiece(moves[i], captured);
			if (stopped) {
				return best;
			}
			if (value > best) {
				best = value;
				alpha = Math.max(alpha, value);
				if (value >= beta) {
					break;
				}
			}
		}
		return best;
	}

	/** Generates the moves at ply and sorts them: first the given one, then captures of the most valuable piece by the least, then by history. */
	private int sortedMoves(int ply, boolean capturesOnly, int first) {
		int[] moves = moveStack[ply];
		int[] values = valueStack[ply];
		int n = board.generateMoves(moves, capturesOnly);
		for (int i = 0; i < n; i++) {
			int victim = board.cells[BoardPosition.moveTo(moves[i])];
			if (moves[i] == first) {
				values[i] = Integer.MAX_VALUE;
			} else if (victim != 0) {
				values[i] = (1 << 24) + PIECE_VALUES[victim & 7] * 256 - PIECE_VALUES[board.cells[BoardPosition.moveFrom(moves[i])] & 7];
			} else {
				values[i] = historyTable[moves[i]];
			}
		}
		ArrayUtil.shellSortPaired(moves, values, 0, n);
		return n;
	}

	/** Material and place, for the side to move. */
	private int evaluate() {
		int score = 0;
		for (int sq = 51; sq <= 203; sq++) {
			int code = board.cells[sq];
			if (code != 0) {
				int side = code >> 4;
				int value = PIECE_VALUES[code & 7] + placeValue(code & 7, sq, side);
				score += side == 0 ? value : -value;
			}
		}
		return (board.sideToMove == 0 ? score : -score) + 1;
	}

	private static int placeValue(int type, int sq, int side) {
		// 3 is the other side's back rank, 12 one's own; 4 is the middle file
		int rank = side == 0 ? BoardPosition.rankOf(sq) : 15 - BoardPosition.rankOf(sq);
		int center = 4 - Math.abs(BoardPosition.fileOf(sq) - 7);
		boolean across = rank <= 7;
		switch (type) {
		case BoardPosition.PAWN:
			return across ? 8 + 2 * center + (rank <= 5 ? 4 : 0) : 0;
		case BoardPosition.KNIGHT:
			return center + (across ? 4 : 0) + (rank == 12 ? -4 : 0);
		case BoardPosition.ROOK:
			return across ? 4 : 0;
		case BoardPosition.CANNON:
			return center == 4 ? 3 : 0;
		default:
			return 0;
		}
	}
}
