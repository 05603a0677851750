package com.elvator.game.xiangqi;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * The computer's opening book: known good first moves, chosen at random, before it searches.
 */
public class BookManager {
	private static final HashMap<Integer, int[]> book = new HashMap<Integer, int[]>();
	private static final Random random = new Random();

	private static int keyOf(byte[] cells, int sideToMove) {
		return Arrays.hashCode(cells) * 31 + sideToMove;
	}

	private static int move(int fromFile, int fromRank, int toFile, int toRank) {
		return BoardPosition.encodeMove(BoardPosition.squareIndex(fromFile + 3, fromRank + 3),
				BoardPosition.squareIndex(toFile + 3, toRank + 3));
	}

	/** 开局: 炮二平五、马二进三、相三进五; 对炮二平五应以马8进7. */
	public static void init(Context context) {
		if (!book.isEmpty()) {
			return;
		}
		BoardPosition start = new BoardPosition();
		start.loadSetup(BoardPosition.startSetups[0]);
		int centralCannon = move(7, 7, 4, 7);
		book.put(keyOf(start.cells, 0), new int[]{centralCannon, move(7, 9, 6, 7), move(6, 9, 4, 7)});
		start.replayMove(centralCannon);
		book.put(keyOf(start.cells, 1), new int[]{move(7, 0, 6, 2)});
	}

	/** A book move for this position, or 0. */
	public static int lookup(BoardPosition position) {
		int[] moves = book.get(keyOf(position.cells, position.sideToMove));
		return moves == null ? 0 : moves[random.nextInt(moves.length)];
	}
}
