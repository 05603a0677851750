package com.elvator.game.xiangqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.SearchEngine;

/** The rules of xiangqi and the computer's search, on positions written as FEN rows, black at the top. */
public class BoardPositionTest {

    /** Ranks from black's back rank down; red upper case: K A B N R C P. */
    static BoardPosition board(String fen, int sideToMove) {
        BoardPosition position = new BoardPosition();
        position.clearBoard();
        String[] rows = fen.split("/");
        for (int rank = 0; rank < 10; rank++) {
            int file = 0;
            for (char c : rows[rank].toCharArray()) {
                if (Character.isDigit(c)) {
                    file += c - '0';
                } else {
                    int type = "kabnrcp".indexOf(Character.toLowerCase(c));
                    position.placePiece(sq(file++, rank), (Character.isUpperCase(c) ? 8 : 16) + type);
                }
            }
        }
        position.sideToMove = sideToMove;
        position.resolveCheck();
        return position;
    }

    static int sq(int file, int rank) {
        return BoardPosition.squareIndex(file + 3, rank + 3);
    }

    static int move(int fromFile, int fromRank, int toFile, int toRank) {
        return BoardPosition.encodeMove(sq(fromFile, fromRank), sq(toFile, toRank));
    }

    static boolean can(BoardPosition p, int fromFile, int fromRank, int toFile, int toRank) {
        return p.isLegal(move(fromFile, fromRank, toFile, toRank));
    }

    @Test
    public void eachPieceMovesByItsRules() {
        // 帅 and 士 stay in the palace; 士 goes diagonally only
        BoardPosition p = board("4k4/9/9/9/9/9/9/9/9/3AK4", 0);
        assertTrue(can(p, 4, 9, 4, 8));
        assertTrue(can(p, 4, 9, 5, 9));
        assertFalse(can(p, 4, 9, 4, 7));
        assertTrue(can(p, 3, 9, 4, 8));
        assertFalse(can(p, 3, 9, 3, 8));
        assertFalse(can(p, 3, 9, 2, 8));
        // 象 is stopped by a piece on its eye and never crosses the river
        p = board("4k4/9/9/9/9/2B6/9/9/5P3/6B1K", 0);
        assertTrue(can(p, 2, 5, 0, 7));
        assertFalse(can(p, 2, 5, 4, 3));
        assertTrue(can(p, 6, 9, 8, 7));
        assertFalse(can(p, 6, 9, 4, 7));
        // 马 is stopped by a piece on its leg
        p = board("4k4/9/9/9/4p4/4N4/9/9/9/5K3", 0);
        assertFalse(can(p, 4, 5, 3, 3));
        assertFalse(can(p, 4, 5, 5, 3));
        assertTrue(can(p, 4, 5, 2, 4));
        assertTrue(can(p, 4, 5, 5, 7));
        // 车 slides and takes the first piece it meets
        p = board("r3k4/9/9/p8/9/9/9/9/9/R3K4", 0);
        assertTrue(can(p, 0, 9, 0, 4));
        assertTrue(can(p, 0, 9, 0, 3));
        assertFalse(can(p, 0, 9, 0, 0));
        // 炮 slides, and takes only over one screen
        p = board("1n2k4/9/1c7/9/9/9/9/1C7/9/4K4", 0);
        assertTrue(can(p, 1, 7, 1, 3));
        assertFalse(can(p, 1, 7, 1, 2));
        assertFalse(can(p, 1, 7, 1, 1));
        assertTrue(can(p, 1, 7, 1, 0));
        // 兵 goes forward only, and sideways once over the river
        p = board("4k4/9/9/9/2P6/9/6P2/9/9/4K4", 0);
        assertTrue(can(p, 6, 6, 6, 5));
        assertFalse(can(p, 6, 6, 5, 6));
        assertFalse(can(p, 6, 6, 6, 7));
        assertTrue(can(p, 2, 4, 1, 4));
        assertTrue(can(p, 2, 4, 2, 3));
        assertFalse(can(p, 2, 4, 2, 5));
    }

    @Test
    public void movesThatLeaveTheOwnGeneralInCheckAreRefused() {
        // the 车 on the file shields the 帅 from the facing 将: moving it off leaves them facing
        BoardPosition p = board("4k4/9/9/9/4R4/9/9/9/9/4K4", 0);
        byte[] before = p.cells.clone();
        assertTrue(p.isLegal(move(4, 4, 0, 4)));
        assertFalse(p.makeMove(move(4, 4, 0, 4)));
        assertArrayEquals(before, p.cells);
        assertEquals(0, p.sideToMove);
        p = board("4k4/9/4p4/9/4R4/9/9/9/9/3K5", 0);
        assertTrue(p.makeMove(move(4, 4, 4, 2)));
        assertTrue(p.isCapture());
        assertTrue(p.isCheck());
        // 车, 炮 over one screen and 马 give check; a 马 with its leg blocked does not
        assertFalse(board("4k4/9/9/9/9/9/9/9/9/R2K5", 1).isCheck());
        assertTrue(board("4k4/9/9/9/4R4/9/9/9/9/3K5", 1).isCheck());
        assertTrue(board("4k4/4p4/9/9/4C4/9/9/9/9/3K5", 1).isCheck());
        assertFalse(board("4k4/4p4/4p4/9/4C4/9/9/9/9/3K5", 1).isCheck());
        assertTrue(board("4k4/9/3N5/9/9/9/9/9/9/3K5", 1).isCheck());
        assertFalse(board("4k4/3p5/3N5/9/9/9/9/9/9/3K5", 1).isCheck());
    }

    @Test
    public void checkmateAndStalemateEndTheGame() {
        // 将 boxed in by the facing 帅 and a 车 on its second rank: stalemate, a loss as well
        BoardPosition stalemate = board("3k5/8R/9/9/9/9/9/9/9/4K4", 1);
        assertFalse(stalemate.isCheck());
        assertTrue(stalemate.isGameOver());
        BoardPosition mate = board("R2k5/8R/9/9/9/9/9/9/9/4K4", 1);
        assertTrue(mate.isCheck());
        assertTrue(mate.isGameOver());
        assertFalse(board("R2k5/9/9/9/9/9/9/9/9/4K4", 1).isGameOver());
        BoardPosition start = new BoardPosition();
        start.loadSetup(BoardPosition.startSetups[0]);
        assertFalse(start.isGameOver());
    }

    @Test
    public void checkingWithoutEndLosesAndOtherRepetitionIsADraw() {
        BoardPosition p = board("4k4/8R/9/9/9/9/9/9/9/3K5", 0);
        int[] cycle = {move(8, 1, 8, 0), move(4, 0, 4, 1), move(8, 0, 8, 1), move(4, 1, 4, 0)};
        for (int round = 0; round < 2; round++) {
            assertEquals(0, p.findLongCheck(3));
            for (int m : cycle) {
                assertTrue(p.makeMove(m));
            }
        }
        int repetition = p.findLongCheck(3);
        assertTrue(repetition > 0);
        // red, to move, gave every check
        assertEquals(-BoardPosition.BAN_VALUE, p.perpetualScore(repetition));

        p = board("4k4/9/9/9/9/9/9/9/9/3K5", 0);
        int[] shuffle = {move(3, 9, 3, 8), move(4, 0, 4, 1), move(3, 8, 3, 9), move(4, 1, 4, 0)};
        for (int round = 0; round < 2; round++) {
            for (int m : shuffle) {
                assertTrue(p.makeMove(m));
            }
        }
        assertEquals(0, p.perpetualScore(p.findLongCheck(3)));
        assertTrue(p.findLongCheck(3) > 0);
    }

    @Test
    public void theSearchFindsAMateInOne() {
        BoardPosition p = board("3k5/8R/9/9/9/R8/9/9/9/4K4", 0);
        int best = new SearchEngine(p, 12).search(2000);
        assertTrue(p.makeMove(best));
        assertTrue(p.isGameOver());
    }
}
