package engine;

import com.elvator.game.xiangqi.BoardPosition;
import com.elvator.game.xiangqi.BookManager;

import java.util.ArrayList;

/**
 * The computer's move search: alpha-beta on material, deepened one ply at a time until maxDepth or
 * until the node budget runs out.
 */
public class SearchEngine {
	private static final int MATE_VALUE = 10000;
	/** 帅 士 象 马 车 炮 兵 */
	private static final int[] PIECE_VALUES = {0, 20, 20, 40, 90, 45, 10};

	private final BoardPosition position;
	private final int maxDepth;
	private int nodes;
	private int nodeBudget;
	private int bestRootMove;

	public SearchEngine(BoardPosition position, int maxDepth) {
		this.position = position;
		this.maxDepth = maxDepth;
	}

	private int evaluate() {
		int score = 0;
		for (int sq = 0; sq < 256; sq++) {
			int code = position.cells[sq];
			if (code == 0) {
				continue;
			}
			int side = code >= 16 ? 1 : 0;
			int value = PIECE_VALUES[code - BoardPosition.ownMask(side)];
			score += side == position.sideToMove ? value : -value;
		}
		return score;
	}

	private int alphaBeta(int alpha, int beta, int depth, int ply) {
		if (depth == 0) {
			return evaluate();
		}
		boolean moved = false;
		ArrayList<Integer> moves = position.generateMoves();
		for (int move : moves) {
			if (nodes >= nodeBudget && ply > 0) {
				break;
			}
			if (!position.makeMove(move)) {
				continue;
			}
			nodes++;
			moved = true;
			int score = -alphaBeta(-beta, -alpha, depth - 1, ply + 1);
			position.undoMove();
			if (score > alpha) {
				alpha = score;
				if (ply == 0) {
					bestRootMove = move;
				}
				if (alpha >= beta) {
					break;
				}
			}
		}
		return moved ? alpha : ply - MATE_VALUE;
	}

	/** Returns a book move, else the move found within nodeBudget searched positions, or 0 when there is none. */
	public int search(int nodeBudget) {
		int bookMove = BookManager.lookup(position);
		if (bookMove != 0) {
			return bookMove;
		}
		this.nodeBudget = nodeBudget;
		nodes = 0;
		int best = 0;
		for (int depth = 1; depth <= maxDepth && nodes < nodeBudget; depth++) {
			bestRootMove = 0;
			alphaBeta(-MATE_VALUE, MATE_VALUE, depth, 0);
			if (bestRootMove != 0 && (best == 0 || nodes < nodeBudget)) {
				best = bestRootMove;
			}
		}
		return best;
	}
}
