package com.elvator.game.xiangqi;

import java.util.Arrays;

/**
 * A xiangqi position on a 16x16 cell array: files 3..11 and ranks 3..12 are the board, black
 * (16 + type) at the top, red (8 + type) at the bottom. Types: 0 帅, 1 士, 2 象, 3 马, 4 车, 5 炮,
 * 6 兵. Side 0 is red. A move is from + (to << 8).
 */
public class BoardPosition {

	public static final int KING = 0, ADVISOR = 1, BISHOP = 2, KNIGHT = 3, ROOK = 4, CANNON = 5, PAWN = 6;
	public static final int MAX_MOVES = 128;
	/** What a side that checks without end loses by (perpetualScore). */
	public static final int BAN_VALUE = 9900;

	private static final int[] KING_STEPS = {-16, -1, 1, 16};
	private static final int[] ADVISOR_STEPS = {-17, -15, 15, 17};
	private static final int[] KNIGHT_STEPS = {-33, -31, -18, 14, -14, 18, 31, 33};
	/** The leg each knight step jumps past: a piece there blocks it. */
	private static final int[] KNIGHT_LEGS = {-16, -16, -1, -1, 1, 1, 16, 16};
	private static final boolean[] inside = new boolean[256];
	private static final boolean[] palace = new boolean[256];
	private static final long[][] zobrist = new long[23][256];
	private static final long SIDE_KEY;

	/** 不让子、让左马、让双马、让九子, red at the bottom. */
	public static final byte[][] startSetups = new byte[4][256];

	static {
		for (int sq = 0; sq < 256; sq++) {
			int file = fileOf(sq), rank = rankOf(sq);
			inside[sq] = file >= 3 && file <= 11 && rank >= 3 && rank <= 12;
			palace[sq] = file >= 6 && file <= 8 && (rank <= 5 || rank >= 10) && inside[sq];
		}
		ArrayUtil.ArcFourRandom random = new ArrayUtil.ArcFourRandom("xiangqi".getBytes());
		for (long[] keys : zobrist) {
			for (int sq = 0; sq < 256; sq++) {
				keys[sq] = ((long) random.nextInt() << 32) ^ (random.nextInt() & 0xffffffffL);
			}
		}
		SIDE_KEY = ((long) random.nextInt() << 32) ^ (random.nextInt() & 0xffffffffL);
		int[] backRank = {ROOK, KNIGHT, BISHOP, ADVISOR, KING, ADVISOR, BISHOP, KNIGHT, ROOK};
		byte[] full = startSetups[0];
		for (int file = 0; file < 9; file++) {
			full[squareIndex(file + 3, 3)] = (byte) (16 + backRank[file]);
			full[squareIndex(file + 3, 12)] = (byte) (8 + backRank[file]);
			if (file % 2 == 0) {
				full[squareIndex(file + 3, 6)] = 16 + PAWN;
				full[squareIndex(file + 3, 9)] = 8 + PAWN;
			}
		}
		for (int file : new int[]{4, 10}) {
			full[squareIndex(file, 5)] = 16 + CANNON;
			full[squareIndex(file, 10)] = 8 + CANNON;
		}
		startSetups[1] = full.clone();
		startSetups[1][squareIndex(4, 12)] = 0;
		startSetups[2] = startSetups[1].clone();
		startSetups[2][squareIndex(10, 12)] = 0;
		startSetups[3] = full.clone();
		for (int file : new int[]{3, 4, 5, 6, 8, 9, 10, 11}) {
			startSetups[3][squareIndex(file, 12)] = 0;
		}
		startSetups[3][squareIndex(4, 10)] = 0;
	}

	public byte[] cells = new byte[256];
	public int sideToMove;
	/** Moves made since the last capture. */
	public int noCaptureCount;

	private boolean inCheck;
	private boolean lastCapture;
	/** One entry per position since the start or since the board was set: its key, check and capture. */
	private long[] historyKeys = new long[256];
	private boolean[] historyChecks = new boolean[256];
	private boolean[] historyCaptures = new boolean[256];
	private int historySize;

	public static int squareIndex(int file, int rank) {
		return file + (rank << 4);
	}

	public static int fileOf(int sq) {
		return sq & 15;
	}

	public static int rankOf(int sq) {
		return sq >> 4;
	}

	/** The square seen from the other side of the board. */
	public static int mirrorSquare(int sq) {
		return 254 - sq;
	}

	public static boolean isInsideBoard(int sq) {
		return inside[sq];
	}

	public static int encodeMove(int from, int to) {
		return from + (to << 8);
	}

	public static int moveFrom(int move) {
		return move & 255;
	}

	public static int moveTo(int move) {
		return move >> 8;
	}

	/** 8 for red (side 0), 16 for black (side 1). */
	public static int ownMask(int side) {
		return 8 << side;
	}

	/** Ranks 8..12 are red's half, 3..7 black's. */
	private static boolean ownHalf(int sq, int side) {
		return (sq >= 128) == (side == 0);
	}

	public void clearBoard() {
		Arrays.fill(cells, (byte) 0);
		sideToMove = 0;
		noCaptureCount = 0;
		lastCapture = false;
		historySize = 0;
		resolveCheck();
	}

	public void loadSetup(byte[] setup) {
		System.arraycopy(setup, 0, cells, 0, 256);
		sideToMove = 0;
		noCaptureCount = 0;
		lastCapture = false;
		historySize = 0;
		resolveCheck();
	}

	public void placePiece(int sq, int code) {
		cells[sq] = (byte) code;
	}

	public void swapSides() {
		sideToMove = 1 - sideToMove;
	}

	/** Works out whether the side to move is in check, after the board was set or a move made. */
	public void resolveCheck() {
		syncHistory();
		inCheck = isChecked(sideToMove);
	}

	/** The side to move is in check. */
	public boolean isCheck() {
		return inCheck;
	}

	/** The last move took a piece. */
	public boolean isCapture() {
		return lastCapture;
	}

	private long key() {
		long key = sideToMove == 0 ? 0 : SIDE_KEY;
		for (int sq = 51; sq <= 203; sq++) {
			if (cells[sq] > 0) {
				key ^= zobrist[cells[sq]][sq];
			}
		}
		return key;
	}

	/** A board set from outside (pieces placed, cells copied in) starts a new history. */
	private void syncHistory() {
		long key = key();
		if (historySize == 0 || historyKeys[historySize - 1] != key) {
			historySize = 0;
			record(key, false, false);
		}
	}

	private void record(long key, boolean check, boolean capture) {
		if (historySize == historyKeys.length) {
			historyKeys = Arrays.copyOf(historyKeys, historySize * 2);
			historyChecks = Arrays.copyOf(historyChecks, historySize * 2);
			historyCaptures = Arrays.copyOf(historyCaptures, historySize * 2);
		}
		historyKeys[historySize] = key;
		historyChecks[historySize] = check;
		historyCaptures[historySize++] = capture;
	}

	/** The moves of the side to move by the pieces' rules (they may leave its own king in check); returns their count. */
	public int generateMoves(int[] moves, boolean capturesOnly) {
		int n = 0;
		int own = ownMask(sideToMove), opp = ownMask(1 - sideToMove);
		for (int from = 51; from <= 203; from++) {
			int code = cells[from];
			if ((code & own) == 0) {
				continue;
			}
			switch (code - own) {
			case KING:
				for (int step : KING_STEPS) {
					if (palace[from + step]) {
						n = add(moves, n, from, from + step, own, capturesOnly);
					}
				}
				break;
			case ADVISOR:
				for (int step : ADVISOR_STEPS) {
					if (palace[from + step]) {
						n = add(moves, n, from, from + step, own, capturesOnly);
					}
				}
				break;
			case BISHOP:
				for (int step : ADVISOR_STEPS) {
					int to = from + 2 * step;
					// 象眼: the square between must be empty; the river is not crossed
					if (inside[to] && ownHalf(to, sideToMove) && cells[from + step] == 0) {
						n = add(moves, n, from, to, own, capturesOnly);
					}
				}
				break;
			case KNIGHT:
				for (int i = 0; i < 8; i++) {
					// 蹩马腿
					if (inside[from + KNIGHT_STEPS[i]] && cells[from + KNIGHT_LEGS[i]] == 0) {
						n = add(moves, n, from, from + KNIGHT_STEPS[i], own, capturesOnly);
					}
				}
				break;
			case ROOK:
			case CANNON:
				for (int step : KING_STEPS) {
					int to = from + step;
					for (; inside[to] && cells[to] == 0; to += step) {
						if (!capturesOnly) {
							moves[n++] = encodeMove(from, to);
						}
					}
					if (code - own == CANNON && inside[to]) {
						// 炮 takes by jumping one screen
						for (to += step; inside[to] && cells[to] == 0; to += step) {
						}
					}
					if (inside[to] && (cells[to] & opp) != 0) {
						moves[n++] = encodeMove(from, to);
					}
				}
				break;
			default:
				int forward = sideToMove == 0 ? -16 : 16;
				if (inside[from + forward]) {
					n = add(moves, n, from, from + forward, own, capturesOnly);
				}
				if (!ownHalf(from, sideToMove)) {
					for (int to : new int[]{from - 1, from + 1}) {
						if (inside[to]) {
							n = add(moves, n, from, to, own, capturesOnly);
						}
					}
				}
				break;
			}
		}
		return n;
	}

	private int add(int[] moves, int n, int from, int to, int own, boolean capturesOnly) {
		if ((cells[to] & own) == 0 && (!capturesOnly || cells[to] != 0)) {
			moves[n++] = encodeMove(from, to);
		}
		return n;
	}

	/** Whether the king of side is attacked, or faces the other king on an open file. */
	public boolean isChecked(int side) {
		int own = ownMask(side), opp = ownMask(1 - side);
		int king = 0;
		for (int sq = side == 0 ? 166 : 54; sq <= (side == 0 ? 200 : 88) && king == 0; sq++) {
			if (cells[sq] == own + KING) {
				king = sq;
			}
		}
		if (king == 0) {
			return false;
		}
		for (int i = 0; i < 8; i++) {
			int knight = king - KNIGHT_STEPS[i];
			if (cells[knight] == opp + KNIGHT && cells[knight + KNIGHT_LEGS[i]] == 0) {
				return true;
			}
		}
		int forward = side == 0 ? -16 : 16;
		if (cells[king + forward] == opp + PAWN || cells[king - 1] == opp + PAWN || cells[king + 1] == opp + PAWN) {
			return true;
		}
		for (int step : KING_STEPS) {
			int sq = king + step;
			for (; inside[sq] && cells[sq] == 0; sq += step) {
			}
			if (!inside[sq]) {
				continue;
			}
			if (cells[sq] == opp + ROOK || (cells[sq] == opp + KING && (step == 16 || step == -16))) {
				return true;
			}
			for (sq += step; inside[sq] && cells[sq] == 0; sq += step) {
			}
			if (inside[sq] && cells[sq] == opp + CANNON) {
				return true;
			}
		}
		return false;
	}

	/** Moves a piece without any check and hands the turn over; returns what was taken. */
	public int movePiece(int move) {
		int from = moveFrom(move), to = moveTo(move);
		int captured = cells[to];
		cells[to] = cells[from];
		cells[from] = 0;
		sideToMove = 1 - sideToMove;
		return captured;
	}

	public void undoMovePiece(int move, int captured) {
		int from = moveFrom(move), to = moveTo(move);
		cells[from] = cells[to];
		cells[to] = (byte) captured;
		sideToMove = 1 - sideToMove;
	}

	/** The move follows the rules of its piece for the side to move. */
	public boolean isLegal(int move) {
		int[] moves = new int[MAX_MOVES];
		int n = generateMoves(moves, false);
		for (int i = 0; i < n; i++) {
			if (moves[i] == move) {
				return true;
			}
		}
		return false;
	}

	/** Makes a recorded move again, without any check. */
	public void replayMove(int move) {
		syncHistory();
		played(movePiece(move) != 0);
	}

	/** Returns false, with the position unchanged, when the move would leave the mover's king in check. */
	public boolean makeMove(int move) {
		syncHistory();
		int captured = movePiece(move);
		if (isChecked(1 - sideToMove)) {
			undoMovePiece(move, captured);
			return false;
		}
		played(captured != 0);
		return true;
	}

	private void played(boolean capture) {
		lastCapture = capture;
		noCaptureCount = capture ? 0 : noCaptureCount + 1;
		inCheck = isChecked(sideToMove);
		record(key(), inCheck, capture);
	}

	/** The side to move has no move that keeps its king safe: mated, or stalemated, which loses too. */
	public boolean isGameOver() {
		int[] moves = new int[MAX_MOVES];
		int n = generateMoves(moves, false);
		for (int i = 0; i < n; i++) {
			int captured = movePiece(moves[i]);
			boolean safe = !isChecked(1 - sideToMove);
			undoMovePiece(moves[i], captured);
			if (safe) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the position stands for the recur-th time since the last capture. Returns 0 when it
	 * does not; else 1, plus 2 when every move of the side to move since the first of them gave
	 * check, plus 4 when every move of the other side did.
	 */
	public int findLongCheck(int recur) {
		syncHistory();
		int last = historySize - 1;
		boolean selfChecks = true, otherChecks = true;
		int found = 0;
		for (int i = last; i > 0 && !historyCaptures[i]; i--) {
			// the move into entry last was the other side's
			if (((last - i) & 1) == 0) {
				otherChecks &= historyChecks[i];
			} else {
				selfChecks &= historyChecks[i];
			}
			if (historyKeys[i - 1] == historyKeys[last] && ++found == recur - 1) {
				return 1 + (selfChecks ? 2 : 0) + (otherChecks ? 4 : 0);
			}
		}
		return 0;
	}

	/** The value of a repetition from findLongCheck for the side to move: the one checking without end loses; else a draw, 0. */
	public int perpetualScore(int repetition) {
		return ((repetition & 2) != 0 ? -BAN_VALUE : 0) + ((repetition & 4) != 0 ? BAN_VALUE : 0);
	}
}
