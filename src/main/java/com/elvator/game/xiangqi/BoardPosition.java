package com.elvator.game.xiangqi;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A xiangqi position on a 16x16 cell array: files 3..11 and ranks 3..12 are the board, red (code
 * 8 + type) sits on ranks 10..12 and black (16 + type) on ranks 3..5. Types: 0 帅, 1 士, 2 象, 3 马,
 * 4 车, 5 炮, 6 兵. A move is from + (to << 8).
 */
public class BoardPosition {

	public static final int BAN_VALUE = 9900;

	private static final int[] KING_STEPS = {-16, -1, 1, 16};
	private static final int[] ADVISOR_STEPS = {-17, -15, 15, 17};
	private static final int[][] KNIGHT_STEPS = {{-33, -16}, {-31, -16}, {-18, -1}, {14, -1}, {-14, 1}, {18, 1}, {31, 16}, {33, 16}};

	/** 不让子、让左马、让双马、让九子, each with red to move. */
	public static final byte[][] startSetups = new byte[4][];

	static {
		byte[] full = new byte[256];
		int[] backRank = {4, 3, 2, 1, 0, 1, 2, 3, 4};
		for (int file = 0; file < 9; file++) {
			full[squareIndex(file + 3, 12)] = (byte) (8 + backRank[file]);
			full[squareIndex(file + 3, 3)] = (byte) (16 + backRank[file]);
		}
		for (int file = 0; file < 9; file += 2) {
			full[squareIndex(file + 3, 9)] = 8 + 6;
			full[squareIndex(file + 3, 6)] = 16 + 6;
		}
		for (int file : new int[]{1, 7}) {
			full[squareIndex(file + 3, 10)] = 8 + 5;
			full[squareIndex(file + 3, 5)] = 16 + 5;
		}
		startSetups[0] = full;
		startSetups[1] = full.clone();
		startSetups[1][squareIndex(4, 12)] = 0;
		startSetups[2] = startSetups[1].clone();
		startSetups[2][squareIndex(10, 12)] = 0;
		startSetups[3] = full.clone();
		for (int file : new int[]{0, 1, 2, 3, 5, 6, 7, 8}) {
			startSetups[3][squareIndex(file + 3, 12)] = 0;
		}
		startSetups[3][squareIndex(4, 10)] = 0;
	}

	public byte[] cells = new byte[256];
	public int sideToMove;
	/** Moves made since the last capture. */
	public int noCaptureCount;

	private boolean lastCapture;
	private boolean inCheck;
	private final ArrayList<int[]> undoStack = new ArrayList<int[]>();
	private final ArrayList<Integer> keys = new ArrayList<Integer>();
	private final ArrayList<Boolean> checks = new ArrayList<Boolean>();
	private final ArrayList<Boolean> captures = new ArrayList<Boolean>();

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
		int file = fileOf(sq);
		int rank = rankOf(sq);
		return file >= 3 && file <= 11 && rank >= 3 && rank <= 12;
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
		return 8 + (side << 3);
	}

	private static boolean inPalace(int sq, int side) {
		int file = fileOf(sq);
		int rank = rankOf(sq);
		return file >= 6 && file <= 8 && (side == 0 ? rank >= 10 : rank <= 5) && isInsideBoard(sq);
	}

	private static boolean ownHalf(int sq, int side) {
		return side == 0 ? rankOf(sq) >= 8 : rankOf(sq) <= 7;
	}

	public void clearBoard() {
		Arrays.fill(cells, (byte) 0);
		sideToMove = 0;
		noCaptureCount = 0;
		lastCapture = false;
		undoStack.clear();
		keys.clear();
		checks.clear();
		captures.clear();
		keys.add(key());
		checks.add(false);
		captures.add(false);
	}

	public void loadSetup(byte[] setup) {
		clearBoard();
		System.arraycopy(setup, 0, cells, 0, 256);
		resolveCheck();
		keys.set(0, key());
	}

	public void placePiece(int sq, int code) {
		cells[sq] = (byte) code;
	}

	public void swapSides() {
		sideToMove = 1 - sideToMove;
	}

	/** Works out again whether the side to move is in check. */
	public void resolveCheck() {
		inCheck = kingAttacked(sideToMove);
	}

	public boolean isCheck() {
		return inCheck;
	}

	public boolean isCapture() {
		return lastCapture;
	}

	private int key() {
		return Arrays.hashCode(cells) * 31 + sideToMove;
	}

	/** Pseudo-legal moves of the side to move: leaving one's own king in check is refused by makeMove. */
	public ArrayList<Integer> generateMoves() {
		ArrayList<Integer> moves = new ArrayList<Integer>();
		int own = ownMask(sideToMove);
		for (int from = 0; from < 256; from++) {
			if ((cells[from] & own) == 0) {
				continue;
			}
			int type = cells[from] - own;
			switch (type) {
			case 0:
				for (int step : KING_STEPS) {
					addIfFree(moves, from, from + step, inPalace(from + step, sideToMove));
				}
				break;
			case 1:
				for (int step : ADVISOR_STEPS) {
					addIfFree(moves, from, from + step, inPalace(from + step, sideToMove));
				}
				break;
			case 2:
				for (int step : ADVISOR_STEPS) {
					int to = from + 2 * step;
					addIfFree(moves, from, to, isInsideBoard(to) && ownHalf(to, sideToMove) && cells[from + step] == 0);
				}
				break;
			case 3:
				for (int[] step : KNIGHT_STEPS) {
					addIfFree(moves, from, from + step[0], isInsideBoard(from + step[0]) && cells[from + step[1]] == 0);
				}
				break;
			case 4:
			case 5:
				for (int step : KING_STEPS) {
					int to = from + step;
					while (isInsideBoard(to) && cells[to] == 0) {
						moves.add(encodeMove(from, to));
						to += step;
					}
					if (type == 5) {
						to += step;
						while (isInsideBoard(to) && cells[to] == 0) {
							to += step;
						}
					}
					addIfFree(moves, from, to, isInsideBoard(to) && cells[to] != 0);
				}
				break;
			default:
				int forward = sideToMove == 0 ? -16 : 16;
				addIfFree(moves, from, from + forward, isInsideBoard(from + forward));
				if (!ownHalf(from, sideToMove)) {
					addIfFree(moves, from, from - 1, isInsideBoard(from - 1));
					addIfFree(moves, from, from + 1, isInsideBoard(from + 1));
				}
				break;
			}
		}
		return moves;
	}

	private void addIfFree(ArrayList<Integer> moves, int from, int to, boolean reachable) {
		if (reachable && (cells[to] & ownMask(sideToMove)) == 0) {
			moves.add(encodeMove(from, to));
		}
	}

	/** Whether the king of side is attacked, including two kings facing each other. */
	private boolean kingAttacked(int side) {
		int king = -1;
		for (int sq = 0; sq < 256; sq++) {
			if (cells[sq] == ownMask(side)) {
				king = sq;
			}
		}
		if (king < 0) {
			return true;
		}
		int saved = sideToMove;
		sideToMove = 1 - side;
		boolean attacked = false;
		for (int move : generateMoves()) {
			if (moveTo(move) == king) {
				attacked = true;
				break;
			}
		}
		sideToMove = saved;
		int step = side == 0 ? -16 : 16;
		for (int sq = king + step; isInsideBoard(sq) && !attacked; sq += step) {
			if (cells[sq] != 0) {
				attacked = cells[sq] == ownMask(1 - side);
				break;
			}
		}
		return attacked;
	}

	public boolean isLegal(int move) {
		return generateMoves().contains(move);
	}

	/** Moves without any check; used to replay recorded moves. */
	public void replayMove(int move) {
		int from = moveFrom(move);
		int to = moveTo(move);
		lastCapture = cells[to] != 0;
		undoStack.add(new int[]{move, cells[to], noCaptureCount});
		noCaptureCount = lastCapture ? 0 : noCaptureCount + 1;
		cells[to] = cells[from];
		cells[from] = 0;
		swapSides();
		resolveCheck();
		keys.add(key());
		checks.add(inCheck);
		captures.add(lastCapture);
	}

	/** Returns false, with the position unchanged, when the move leaves the mover's king in check. */
	public boolean makeMove(int move) {
		replayMove(move);
		if (kingAttacked(1 - sideToMove)) {
			undoMove();
			return false;
		}
		return true;
	}

	public void undoMove() {
		int[] last = undoStack.remove(undoStack.size() - 1);
		int from = moveFrom(last[0]);
		int to = moveTo(last[0]);
		cells[from] = cells[to];
		cells[to] = (byte) last[1];
		noCaptureCount = last[2];
		keys.remove(keys.size() - 1);
		checks.remove(checks.size() - 1);
		captures.remove(captures.size() - 1);
		lastCapture = captures.get(captures.size() - 1);
		swapSides();
		resolveCheck();
	}

	/** The side to move has no move that keeps its king safe. */
	public boolean isGameOver() {
		for (int move : generateMoves()) {
			if (makeMove(move)) {
				undoMove();
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks back to the last capture for the current position occurring recur times. Returns 0
	 * when it does not; else 1, plus 2 when every move of the side to move gave check, plus 4 when
	 * every move of the other side did.
	 */
	public int findLongCheck(int recur) {
		int current = keys.size() - 1;
		boolean selfChecks = true;
		boolean otherChecks = true;
		boolean otherMoved = true;
		int left = recur - 1;
		for (int i = current; i > 0 && !captures.get(i); i--) {
			if (otherMoved) {
				otherChecks &= checks.get(i);
			} else {
				selfChecks &= checks.get(i);
			}
			otherMoved = !otherMoved;
			if (keys.get(i - 1).equals(keys.get(current)) && --left == 0) {
				return 1 + (selfChecks ? 2 : 0) + (otherChecks ? 4 : 0);
			}
		}
		return 0;
	}

	/** The value of a repetition found by findLongCheck for the side to move; 0 is a draw. */
	public int perpetualScore(int repetition) {
		return ((repetition & 2) != 0 ? -BAN_VALUE : 0) + ((repetition & 4) != 0 ? BAN_VALUE : 0);
	}
}
