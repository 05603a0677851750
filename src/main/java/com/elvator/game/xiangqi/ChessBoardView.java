/*
 * Draws a xiangqi board on a SurfaceView from a background thread and turns touches, hover events
 * and a 3x3 on-screen menu into cursor moves and piece selections. Moves are played against a
 * search engine offline, or sent to and received from an online opponent. The live cells are held
 * in a BoardPosition; after each move they are copied into the static boardSnapshot, which
 * drawFrame reads about every 300 ms on DrawThread. A player move runs through onSquareTapped and
 * tryMove, then AiMoveThread calls aiMove, which either searches and applies a reply through
 * applyAiMove or, online, returns and waits for applyRemoteMove. Every applied move appends its
 * spoken text and encoded value to the parallel static lists moveNames and moveIds, and undo
 * replays what remains from the starting setup. startGame must run first; gameState goes from 0
 * (board not yet sized) to 1 (local player may move) and 2 (other side to move), and the AI
 * handler sets 3 when aiMove reports false.
 */
package com.elvator.game.xiangqi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.GameConnection;
import app.qualavik.MahjongSoundManager;
import com.elvator.common.AppContextHolder;
import com.elvator.common.Config;
import com.elvator.common.DialogActivity;
import com.elvator.common.MotionEventCopier;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;
import com.elvator.game.R;

import app.storage.HistoryStore;
import engine.SearchEngine;

import java.util.ArrayList;
import java.util.List;

public
class ChessBoardView extends SurfaceView
        implements SurfaceHolder.Callback {
    /**
     * Started after each successful player move; stopAi interrupts it, and aiMove checks its
     * interrupt flag after the search so an interrupted search is not applied.
     */
    public  AiMoveThread aiThread ;
    /**
     * AI level passed to startGame; aiMove uses it as the exponent of the search time limit.
     */
    int searchDepth ;
    /**
     * Layout used here: byte 0 holds the side to move plus one, and bytes 256-511 hold a copy of
     * the 256 board cells; checkGameOver writes it, and startGame replaces the array with the
     * caller's packet.
     */
    byte[] currentPacket = new byte[512];
    /**
     * Holds the packet contents as they were before checkGameOver last overwrote currentPacket.
     */
    byte[] previousPacket = new byte[512];
    /**
     * Static and shared by all instances; 1 mirrors every square before it reaches the position,
     * and 2 makes aiMove skip the search and getResult skip the packet update.
     */
    static int playerSide;
    /**
     * On-screen cursor cell, column 0-8 and row 0-9, counted in display coordinates before any
     * mirroring.
     */
    private int cursorCol, cursorRow;
    /**
     * Both hold raw board encodings; 0 means none, which the many "> 0" tests rely on, because
     * on-board squares are offset by 3 in file and rank and so are never 0.
     */
    private int lastMove, selectedSquare;
    private BoardPosition position = new BoardPosition();
    /**
     * The engine is built over this same position object, so its search works on the live cells
     * that makeMove also changes.
     */
    private SearchEngine searchEngine = new SearchEngine(position, 12);
    /**
     * Parallel to moveIds: index i in both lists describes the same move, so every add and remove
     * below touches both lists together.
     */
    public static ArrayList <String> moveNames = new ArrayList <String> ();
    public static ArrayList <Integer> moveIds = new ArrayList <Integer> ();
    private int fromCol;
    private int fromRow;
    private int toCol;
    private int toRow;
    /**
     * Result text spoken when checkGameOver finds the game over.
     */
    private String statusText;
    private int viewWidth;
    private int viewHeight;
    /**
     * Read in the field initializer, before layout, so drawFrame can wait until getWidth and
     * getHeight report something different.
     */
    private int initWidth = getWidth();
    private int initHeight = getHeight();
    /**
     * Background tile, drawn repeatedly across the whole view before the board.
     */
    private Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
    private int bgTileWidth = backgroundBitmap.getWidth();
    private int bgTileHeight = backgroundBitmap.getHeight();
    private Bitmap boardBitmap;
    /**
     * Edge of one board cell in pixels, min(width / 9, height / 10); it stays 0 until drawFrame
     * has laid out the board, and the touch handlers test for 0 to avoid dividing by it.
     */
    private int squareSize;
    private int boardLeft;
    private int boardTop;
    /**
     * Stored 32 pixels short of the real edge; drawFrame adds the 32 back when scaling, so with
     * squareSize 80 the board is drawn 720 by 800 pixels.
     */
    private int boardRight;
    private int boardBottom;
    /**
     * Set once the bitmaps are loaded and the board is sized, so this work happens only on the
     * first frame.
     */
    private boolean boardReady = false;
    private DrawThread drawThread;
    /**
     * Indexed by cell code: codes 8-14 and 16-22 have text and all other slots are null;
     * speakSquare and undoMove look at the first character of an entry to tell the two groups
     * apart.
     */
    static final String pieceNames[]=new String[] {
            null, null, null, null, null, null, null, null, "\u7ea2\u5e05", "\u7ea2\u58eb", "\u7ea2\u8c61", "\u7ea2\u9a6c",
            "\u7ea2\u8f66", "\u7ea2\u70ae", "\u7ea2\u5175", null,
            "\u9ed1\u5c06", "\u9ed1\u58eb", "\u9ed1\u8c61", "\u9ed1\u9a6c", "\u9ed1\u8f66", "\u9ed1\u70ae", "\u9ed1\u5352", null,
    };
    /**
     * Drawable resource names by cell code, matching pieceNames slot for slot; drawFrame looks
     * each one up with getIdentifier.
     */
    private static final String pieceCodes[] = new String[]{
            null, null, null, null, null, null, null, null, "rk", "ra", "rb", "rn", "rr",
            "rc", "rp", null,
            "bk", "ba", "bb", "bn", "br", "bc", "bp", null
    };
    private Bitmap pieceBitmaps[] = new Bitmap[24];
    /**
     * Each pair has two variants, and drawFrame picks one by bit 8 of the cell code, which is set
     * for codes 8-14 and clear for codes 16-22.
     */
    private Bitmap selectedBitmap, selectedBitmap2;
    private Bitmap cursorBitmap, cursorBitmap2;
    private Paint boardPaint = new Paint();
    private Paint menuPaint = new Paint();
    /**
     * Volatile because it is written by the UI thread, the AI thread and the first-move wait
     * thread, and read in drawFrame on the draw thread.
     */
    static volatile int gameState = 0;
    /** Set while an online move waits for the opponent; cleared by an undo request. */
    static boolean waitingForMove = false;
    /** Online undo requests are allowed. */
    static boolean undoEnabled = true;
    private ChessGame chessGame;
    /**
     * The menu grid is built on the first touch in menu mode, when getWidth and getHeight are
     * known.
     */
    private boolean menuPending = true;
    /**
     * Setup index from startGame; undoMove replays moves from this setup.
     */
    private int startSetupNo = 0;

    ArrayList <MenuItem> menuItems = null;
    MenuItem hoverItem = null;
    MenuItem selectedItem = null;

    /**
     * Left is greater than right here, so contains returns false until onTouchEvent builds the
     * real rectangle.
     */
    private Rect menuRect = new Rect(1000, 1000, 0, 0);
    /**
     * Nine labels in row-major order (index = row * 3 + column); the online and offline sets
     * differ only at index 0, and onTouchEvent routes index 0 to options online and to undo
     * offline.
     */
    private String menuLabels[];
    /**
     * Keeps one gesture from opening the move list twice; it is cleared on each ACTION_DOWN.
     */
    private boolean listOpened = false;

    /**
     * One cell of the 3x3 touch menu: its screen rectangle and its row-major index into
     * menuLabels.
     */
    public static class MenuItem {
        Rect bounds;
        int index;

        MenuItem(Rect r, int i){
            bounds = r;
            index = i;
        }
    }


    /**
     * Registers for surface callbacks; the DrawThread created here is replaced in surfaceCreated,
     * which starts the one that actually runs.
     */
    public ChessBoardView(ChessGame main){
        super(main);
        getHolder().addCallback(this);
        chessGame = main;
        drawThread = new DrawThread(getHolder(), this);
        if (ChessGame.playOnline) {
            menuLabels = new String[]{"\u83dc\u5355", "\u5411\u4e0a", "\u5386\u53f2", "\u5411\u5de6", "\u786e\u5b9a",
                    "\u5411\u53f3", "\u8fd4\u56de", "\u5411\u4e0b", "\u9009\u68cb"};
        } else {
            menuLabels = new String[]{"\u6094\u68cb", "\u5411\u4e0a", "\u5386\u53f2", "\u5411\u5de6", "\u786e\u5b9a",
                    "\u5411\u53f3", "\u8fd4\u56de", "\u5411\u4e0b", "\u9009\u68cb"};
        }
    }

    /**
     * Converts an opponent's row into this player's view: unchanged for side 1, otherwise flipped,
     * so row 2 becomes 7.
     */
    public static int mapRowForDisplay(byte row, int col){
        if (playerSide == 1)
            return row;
        else
            return Math.abs(9 - row);
    }

    /**
     * Same flip for columns: unchanged for side 1, otherwise column 2 becomes 6.
     */
    public static int mapColForDisplay(byte col, int width){
        if (playerSide == 1)
            return col;
        else
            return Math.abs(8 - col);
    }

    /**
     * Moves the cursor one column right, clamped with bounds 0 and 8 so it stays put at the edge,
     * then speaks the cell under it.
     */
    private void cursorRight(){
        cursorCol = ArrayUtil.clamp(0,cursorCol + 1, 8);
        speakSquare(getSQName(), cursorCol, cursorRow);
    }

    private void cursorLeft(){
        cursorCol = ArrayUtil.clamp(0,cursorCol - 1, 8);
        speakSquare(getSQName(), cursorCol, cursorRow);
    }

    private void cursorDown(){
        cursorRow = ArrayUtil.clamp(0,cursorRow + 1, 9);
        speakSquare(getSQName(), cursorCol, cursorRow);
    }

    private void cursorUp(){
        cursorRow = ArrayUtil.clamp(0,cursorRow -1, 9);
        speakSquare(getSQName(), cursorCol, cursorRow);
    }

    /**
     * Passes a negative kind so that a game already over before the engine moves is reported on
     * the first-branch messages of checkGameOver; -2 for side 2 also skips the packet update.
     */
    private boolean getResult(){
        return checkGameOver((playerSide == 2) ? -1 : -2);
    }

    /**
     * Returns the cell code under the cursor rather than a name, mirroring the square for side 1
     * exactly as taps do.
     */
    private int getSQName(){
        int sq = BoardPosition.squareIndex(cursorCol + 3, cursorRow + 3);
        if (playerSide == 1)
            sq = BoardPosition.mirrorSquare(sq);
        return position.cells[sq];
    }

    /**
     * The text is built before makeMove because buildMoveText counts matching pieces on the source
     * column in the current cells. Only a legal move that makeMove also accepts is recorded;
     * sounds 6, 4 and 2 mark capture, check and a quiet move (the engine's moves use 7, 5 and 3).
     * The selection is cleared and the move kept in lastMove so drawFrame highlights it.
     */
    private boolean tryMove(int move) {
        if (position.isLegal(move)) {
            byte code = position.cells[selectedSquare];
            String str = buildMoveText(code, selectedPos[0], selectedPos[1], cursorCol, cursorRow);
            if (position.makeMove(move)) {
                GameConnection.getInstance().speakTip(str);
                moveNames.add(str);
                moveIds.add(move);
                MahjongSoundManager.playSound(position.isCapture() ? 6 : position.isCheck() ? 4 : 2);
                if (position.isCheck()) {
                    position.resolveCheck();
                }
                selectedSquare = 0;
                lastMove = move;
                return true;
            }else {
                GameConnection.getInstance().speakTip("\u4e0d\u80fd\u8fd9\u4e48\u8d70\u54e6");
            }
        }
        return false;
    }

    /**
     * Display column and row of the selected piece, used for move text and for the online move
     * message.
     */
    private int[] selectedPos = new int[]{0, 0};
    /**
     * Tapping a piece of the side to move selects it and clears lastMove, so drawFrame shows the
     * selection rather than the last move. Any other tap with a selection is tried as a move. The
     * source and target codes are read before the move, so the online message carries the captured
     * piece. After a successful move the AI thread starts even online, where aiMove only sets
     * gameState 2 and returns. A tap on an empty or enemy square with nothing selected does
     * nothing.
     */
    private void onSquareTapped(int x, int y) {
        int sq = BoardPosition.squareIndex(x + 3, y + 3);
        if (playerSide == 1)
            sq = BoardPosition.mirrorSquare(sq);
        int code = position.cells[sq];
        if ((code & BoardPosition.ownMask(position.sideToMove)) != 0) {
            lastMove = 0;
            this.selectedSquare = sq;
            selectedPos[0] = x;
            selectedPos[1] = y;
            GameConnection.getInstance().speakMessage("\u9009\u4e2d" + pieceNames[code] + (9 - x));
            MahjongSoundManager.playSound(11);
        } else {
            byte src = this.position.cells[this.selectedSquare];
            byte dst = (byte) code;
            if (this.selectedSquare > 0) {
                int move = BoardPosition.encodeMove(this.selectedSquare, sq);
                if (tryMove(move)) {
                    if (ChessGame.playOnline) {
                        chessGame.stopTurnTimer();
                        XiangqiCommands.getInstance().sendMove104(GameConnection.getInstance().getCurrentRoom().getPlayerId(),
                                GameConnection.getInstance().getCurrentRoom().getTableNum(), src, (byte) selectedPos[0], (byte) selectedPos[1], (byte) x, (byte) y, dst);
                    }
                    aiThread = new AiMoveThread();
                    aiThread.start();
                }
            }
        }
    }

    /**
     * Converts a board square to pixels, mirroring for side 1; cells step by squareSize - 1 with a
     * 2-pixel shift, so with squareSize 80 and the board at 0,0, file 5 and rank 4 land at x 160,
     * y 79.
     */
    private void drawPiece(Canvas canvas, Bitmap p, int x){
        int sqfc = BoardPosition.fileOf(playerSide == 1 ? BoardPosition.mirrorSquare(x) : x);
        int sqrc = BoardPosition.rankOf(playerSide == 1 ? BoardPosition.mirrorSquare(x) : x);
        int sqx = boardLeft + (sqfc - 3) * (squareSize - 1) + 2;
        int sqy = boardTop + (sqrc - 3) * (squareSize - 1);
        if (p != null)
            canvas.drawBitmap(Bitmap.createScaledBitmap(p, squareSize, squareSize, true), sqx, sqy, boardPaint);
    }

    /**
     * A negative kind marks a check made before the engine moves, and a game over there is a win;
     * the engine's sound code (3, 5 or 7) is non-negative and means a loss. Repetition found by
     * findLongCheck(3) is scored with the sign flipped by kind: above 9800 is a loss, below -9800
     * a win, and anything else a draw. More than 100 moves without capture is also a draw. Each
     * ending speaks, finishes the activity and returns true; otherwise the packet is refreshed
     * unless the kind is -2.
     */
    private boolean checkGameOver(int checkKind){
        if (position.isGameOver()){
            statusText = (checkKind < 0) ? "\u80dc\u5229\uff01" : "\u5931\u8d25\uff01";
            if (checkKind < 0)
                MahjongSoundManager.playSound(8);
            else
                MahjongSoundManager.playSound(10);
            GameConnection.getInstance().speakMessage(statusText);
            chessGame.finish();
            return true;
        }else{
            // A positive result is the repetition index passed to perpetualScore; 0 or less means
            // no repetition.
            int repetitionIndex = position.findLongCheck(3);
            if (repetitionIndex > 0) {
                // Example: kind -1 with perpetualScore 9900 takes the first message and plays
                // sound 10.
                int perpetualScore = (checkKind < 0) ? position.perpetualScore(repetitionIndex)
                        : -position.perpetualScore(repetitionIndex);
                statusText = ((perpetualScore > 9800) ? "\u957f\u6253\u4f5c\u8d1f\uff0c\u5931\u8d25\uff01" :
                        ((perpetualScore < -9800) ? "\u7535\u8111\u957f\u6253\u4f5c\u8d1f\uff0c\u80dc\u5229\uff01" : "\u53cc\u65b9\u4e0d\u53d8\u4f5c\u548c\uff01"));
                if (perpetualScore < -9800)
                    MahjongSoundManager.playSound(8);
                else if (perpetualScore > 9800)
                    MahjongSoundManager.playSound(10);
                GameConnection.getInstance().speakMessage(statusText);
                chessGame.finish();
                return true;
            }else{
                if (position.noCaptureCount > 100) {
                    statusText = "\u8d85\u8fc7\u81ea\u7136\u9650\u7740\u4f5c\u548c\uff01" ;
                    GameConnection.getInstance().speakMessage(statusText);
                    chessGame.finish();
                    return true;
                }
            }
        }
        if (checkKind != -2) {
            // Saves the old packet, then writes the side to move plus one into byte 0 and the 256
            // cells into bytes 256-511, the same layout startGame reads back.
            System.arraycopy(currentPacket, 0, previousPacket, 0, 512);
            currentPacket[0] = (byte) (position.sideToMove + 1);
            System.arraycopy(position.cells, 0, currentPacket, 256, 256);
        }
        return false;
    }

    /**
     * Builds the spoken move text from the piece code and display coordinates. Same-piece counts
     * above (minRank) and below (maxRank) on the source column pick a prefix: one marker when only
     * one direction has others, the other marker when only the opposite does, and a number (count
     * + 1) when both do. Codes 9-11 and 17-19 name the destination column after the direction
     * marker; other pieces give the row distance, or a sideways marker and the destination column
     * when the row does not change. Four branches cover each side and each code group (below or
     * from 15), with their own column numbering and direction tests.
     */
    private String buildMoveText(int src, int srcx, int srcy, int dstx, int dsty)
    {
        StringBuilder sb = new StringBuilder();
        int piece = src;
        int minRank = 0;
        int maxRank = 0;
        if (playerSide == 1) {
            // Codes 15 and up take this branch; for side 1 the scan below mirrors each square,
            // since the position is stored unmirrored.
            if (piece >= 0x0f) {
                // black pieces sit on the mirrored board for this side
                for (int rank = srcy - 1; rank >= 0; --rank) {
                    int square = BoardPosition.mirrorSquare(BoardPosition.squareIndex(srcx + 3, rank + 3));
                    if (piece == position.cells[square]) {
                        ++minRank;
                    }
                }
                for (int rank = srcy + 1; rank <= 9; ++rank) {
                    int square = BoardPosition.mirrorSquare(BoardPosition.squareIndex(srcx + 3, rank + 3));
                    if (piece == position.cells[square]) {
                        ++maxRank;
                    }
                }
                if (minRank == 0 && maxRank > 0) {
                    sb.append("\u524d");
                } else if (minRank > 0 && maxRank == 0) {
                    sb.append("\u540e");
                } else if (minRank > 0 && maxRank > 0) {
                    sb.append(String.valueOf(minRank + 1));
                }

                if ((piece != 17) && (piece != 18) && (piece != 19)) {
                    if (srcy != dsty) {
                        sb.append(pieceNames[piece]);
                        sb.append(9 - srcx);
                        sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                        // Example: a move from row 6 to row 4 takes the second direction marker
                        // and appends a distance of 2.
                        sb.append(Math.abs(dsty - srcy));
                    } else {
                        sb.append(pieceNames[piece] + (9 - srcx) + "\u5e73" + (9 - dstx));
                    }
                } else {
                    sb.append(pieceNames[piece]);
                    sb.append(9 - srcx);
                    sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                    sb.append(9 - dstx);
                }
            } else {
                for (int rank = srcy - 1; rank >= 0; --rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++minRank;
                    }
                }
                for (int rank = srcy + 1; rank <= 9; ++rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++maxRank;
                    }
                }
                if (minRank == 0 && maxRank > 0) {
                    sb.append("\u524d");
                } else if (minRank > 0 && maxRank == 0) {
                    sb.append("\u540e");
                } else if (minRank > 0 && maxRank > 0) {
                    sb.append(String.valueOf(minRank + 1));
                }

                if ((piece != 9) && (piece != 10) && (piece != 11)) {
                    if (srcy != dsty) {
                        sb.append(pieceNames[piece]);
                        sb.append(9 - srcx);
                        sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                        sb.append(Math.abs(dsty - srcy));
                    } else {
                        sb.append(pieceNames[piece] + (9 - srcx) + "\u5e73" + (9 - dstx));
                    }
                } else {
                    sb.append(pieceNames[piece]);
                    sb.append(9 - srcx);
                    sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                    sb.append(9 - dstx);
                }
            }
        } else {
            if (piece < 0x0f) {
                for (int rank = srcy - 1; rank >= 0; --rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++minRank;
                    }
                }
                for (int rank = srcy + 1; rank <= 9; ++rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++maxRank;
                    }
                }
                if (minRank == 0 && maxRank > 0) {
                    sb.append("\u524d");
                } else if (minRank > 0 && maxRank == 0) {
                    sb.append("\u540e");
                } else if (minRank > 0 && maxRank > 0) {
                    sb.append(String.valueOf(minRank + 1));
                }

                if ((piece != 9) && (piece != 10) && (piece != 11)) {
                    if (srcy != dsty) {
                        sb.append(pieceNames[piece]);
                        sb.append(9 - srcx);
                        sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                        sb.append(Math.abs(dsty - srcy));
                    } else {
                        sb.append(pieceNames[piece] + (9 - srcx) + "\u5e73" + (9 - dstx));
                    }
                } else {
                    sb.append(pieceNames[piece]);
                    sb.append(9 - srcx);
                    sb.append((dsty >= srcy) ? "\u9000" : "\u8fdb");
                    sb.append(9 - dstx);
                }
            } else {
                for (int rank = srcy - 1; rank >= 0; --rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++minRank;
                    }
                }
                for (int rank = srcy + 1; rank <= 9; ++rank) {
                    int square = BoardPosition.squareIndex(srcx + 3, rank + 3);
                    if (piece == position.cells[square]) {
                        ++maxRank;
                    }
                }
                // The prefix tests in this branch look at maxRank first and number from the far
                // end, and columns below count as x + 1 with the direction test reversed.
                if (maxRank == 0 && minRank > 0) {
                    sb.append("\u524d");
                } else if (maxRank > 0 && minRank == 0) {
                    sb.append("\u540e");
                } else if (maxRank > 0 && minRank > 0) {
                    sb.append(String.valueOf(1 + maxRank));
                }

                if ((piece != 17) && (piece != 18) && (piece != 19)) {
                    if (srcy != dsty) {
                        sb.append(pieceNames[piece]);
                        sb.append(srcx + 1);
                        sb.append((dsty <= srcy) ? "\u9000" : "\u8fdb");
                        sb.append(Math.abs(dsty - srcy));
                    } else {
                        sb.append(pieceNames[piece] + (srcx + 1) + "\u5e73" + (dstx + 1));
                    }
                } else {
                    sb.append(pieceNames[piece]);
                    sb.append(srcx + 1);
                    sb.append((dsty <= srcy) ? "\u9000" : "\u8fdb");
                    sb.append(dstx + 1);
                }

            }

        }
        return sb.toString();
    }

    /**
     * Inverse of the board encoding: the low 4 bits give the file and the rest the rank, each
     * offset by 3, so square 87 decodes to column 4, row 2.
     */
    private void decodeSquare(int sq, int[] xy)
    {
        xy[0] = sq % 16 - 3;
        xy[1] = (sq >> 4) - 3;
    }

    /**
     * Plays a move given as a raw board encoding, as used by the engine and applyRemoteMove. The
     * coordinates come from decodeSquare without mirroring, the text is built before makeMove so
     * same-column counts see the old cells, and the returned sound code (7, 5 or 3) doubles as the
     * non-negative kind checkGameOver reads as a loss.
     */
    private int applyAiMove(int move)
    {
        int src = BoardPosition.moveFrom(move);
        int dst = BoardPosition.moveTo(move);
        int[] xys = new int[2];
        int[] xyd = new int[2];
        decodeSquare(src, xys);
        decodeSquare(dst, xyd);
        String str = buildMoveText(position.cells[src], xys[0], xys[1], xyd[0], xyd[1]);
        this.fromCol = xys[0];
        this.fromRow = xys[1];
        this.toCol = xyd[0];
        this.toRow = xyd[1];
        int code = 0;
        GameConnection.getInstance().speakTip(str);
        moveNames.add(str);
        moveIds.add(move);
        this.position.makeMove(move);
        code = position.isCapture() ? 7 : position.isCheck() ? 5 : 3;
        MahjongSoundManager.playSound(code);
        if (position.isCheck()) {
            position.resolveCheck();
        }
        return code;
    }

    /**
     * Size changes are not handled here; drawFrame sizes the board once on its first frame.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int p2, int p3, int p4)
    {
    }

    /**
     * A new thread is built each time because a Java Thread cannot be started a second time after
     * it has run.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0)
    {
        drawThread = new DrawThread(getHolder(), this);
        drawThread.setRunning(true);
        drawThread.start();
    }

    /**
     * Stops the loop, then joins and retries after any interrupt, so the draw thread has finished
     * before the surface is gone and no lockCanvas runs on a released surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0)
    {
        drawThread.setRunning(false);
        boolean retry = true;
        while (retry){
            try{
                drawThread.join();
                retry = false;
            }catch(InterruptedException e){
            }
        }
    }

    /**
     * Ignored while the other side is to move or before layout. Example: x 250, boardLeft 10 and
     * squareSize 80 give column 3; points left of the board round to 0 and are then clamped.
     */
    private void onCursorTouch(float x, float y){
        if (gameState == 2) {
            return;
        }
        if (squareSize == 0) {
            return;
        }
        cursorCol = ArrayUtil.clamp(0, ((int) x - boardLeft) / squareSize, 8);
        cursorRow = ArrayUtil.clamp(0, ((int) y - boardTop) / squareSize, 9);
        onSquareTapped(cursorCol, cursorRow);
    }

    /**
     * Despite their names, lineOffset is the display column and colOffset the row. An empty cell
     * speaks a fixed prefix with 9 - column and 9 - row. For a piece, the first character of its
     * name and playerSide choose between 9 - column and column + 1.
     */
    private void speakSquare(int code, int lineOffset, int colOffset){
        if (playerSide == 1) {
            GameConnection.getInstance().speakMessage(pieceNames[code] == null ? ("\u7a7a" + (9 - lineOffset) + " " + (9 - colOffset)) :
                    (pieceNames[code] + (pieceNames[code].startsWith("\u9ed1") ? (9 - lineOffset) : (lineOffset + 1)) + " " + (9 - colOffset)));
        } else {
            GameConnection.getInstance().speakMessage(pieceNames[code] == null ? ("\u7a7a" + (9 - lineOffset) + " " + (9 - colOffset)) :
                    (pieceNames[code] + (pieceNames[code].startsWith("\u9ed1") ? (lineOffset + 1) : (9 - lineOffset)) + " " + (9 - colOffset)));
        }
    }

    /**
     * Speaks and plays the switch effect only when the finger enters a new cell, so small
     * movements within one cell stay silent. If a piece is selected and moving it there is legal,
     * the would-be move text is spoken instead of the cell contents. The cursor position is
     * updated in every case.
     */
    private void moveCursorTo(float x, float y){
        if (squareSize == 0) {
            return;
        }
        int newCol = ArrayUtil.clamp(0, ((int) x - boardLeft) / squareSize, 8);
        int newRow = ArrayUtil.clamp(0, ((int) y - boardTop) / squareSize, 9);
        if ((newCol != cursorCol) || (newRow != cursorRow)) {
            AppContextHolder.resetGesture(AppContextHolder.gestureLock);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            int sq = BoardPosition.squareIndex(newCol + 3, newRow + 3);
            if (playerSide == 1)
                sq = BoardPosition.mirrorSquare(sq);
            byte code = position.cells[sq];
            if ((selectedSquare > 0) && (gameState != 2) && position.isLegal(BoardPosition.encodeMove(selectedSquare, sq))) {
                // announce the move the selected piece would make here
                String str = buildMoveText(position.cells[selectedSquare], selectedPos[0], selectedPos[1], newCol, newRow);
                GameConnection.getInstance().speakTip(str);
            }else{
                speakSquare(code, newCol, newRow);
            }
        }
        cursorCol = newCol;
        cursorRow = newRow;
    }

    /**
     * Ids 1-9 are menu index + 1, and 10 opens options. The dialogs use request codes 13 (leave)
     * and 12 (restart), and options uses 0x14.
     */
    void onMenuAction(int id)
    {
        switch (id)  {
            case 1:
                if (!ChessGame.playOnline) {
                    undoMove();
                } else {
                    // Online undo needs drawAllowed and at least two recorded moves.
                    if ((!drawAllowed) || (moveNames.size() < 2)) {
                        GameConnection.getInstance().speakMessage("\u4e0d\u80fd\u6094\u4e86");
                        return;
                    }
                    if (ChessBoardView.gameState != 2) {
                        GameConnection.getInstance().speakMessage("\u5df2\u53d1\u9001\u6094\u68cb\u8bf7\u6c42");
                        // Setting gameState 2 blocks further taps until the server replies, and
                        // pressing again while it is 2 only speaks a refusal.
                        gameState = 2;
                        XiangqiCommands.getInstance().sendIntPair107(GameConnection.getInstance().getCurrentRoom().getPlayerId(),
                            GameConnection.getInstance().getCurrentRoom().getTableNum());
                    } else {
                        GameConnection.getInstance().speakMessage("\u6ca1\u5230\u4f60\u8d70\u4e0d\u80fd\u6094\u68cb");
                    }
                }
                break;
            case 2:
                cursorUp();
                break;
            case 3:
                if (moveNames.size() > 0) {
                    Intent intent = new Intent(getContext(), HistoryActivity.class);
                    getContext().startActivity(intent);
                } else {
                    GameConnection.getInstance().speakMessage("\u5386\u53f2\u8bb0\u5f55\u4e3a\u7a7a");
                }
                break;
            case 4:
                cursorLeft();
                break;
            case 5:
                // Confirm acts only on the player's turn, state 1.
                if (gameState == 1) {
                    onSquareTapped(cursorCol, cursorRow);
                }
                break;
            case 6:
                cursorRight();
                break;
            case 7:
                // Declared in this case but, by Java switch scoping, still visible and reused in
                // cases 9 and 10, which assign it before use.
                Intent intent = null;
                if (ChessGame.playOnline) {
                    intent = new Intent(chessGame, DialogActivity.class);
                    intent.putExtra("PromptString", "\u60a8\u786e\u5b9a\u8981\u5f3a\u884c\u9000\u51fa\u5f53\u524d\u6e38\u620f\u5417\uff1f");
                    chessGame.startActivityForResult(intent, 13);
                } else {
                    intent = new Intent(chessGame, DialogActivity.class);
                    intent.putExtra("PromptString", "\u60a8\u786e\u5b9a\u8981\u8fd4\u56de\u6e38\u620f\u4e3b\u754c\u9762\u5417\uff1f");
                    chessGame.startActivityForResult(intent, 13);
                }
                break;
            case 8:
                cursorDown();
                break;
            case 9:
                intent = new Intent(chessGame, DialogActivity.class);
                intent.putExtra("PromptString", "\u60a8\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u5c40\u5417\uff1f");
                chessGame.startActivityForResult(intent, 12);
                break;
            case 10:
                intent = new Intent(chessGame, OptionsActivity.class);
                chessGame.startActivityForResult(intent, 0x14);
                break;
            default:
                break;
        }
    }

    /**
     * While gameState is 2 this only sets pendingRefresh, and aiHandler calls it again once the AI
     * thread reports. Otherwise, if the newest name begins with the prefix tested for this side,
     * two entries go, that move and the one before; if not, one goes. Example: with 5 moves, n is
     * 4, and removing two leaves 3 to replay. The remaining moves are replayed into a fresh
     * position, and its cells are copied into both the live position and the drawn snapshot.
     */
    public void undoMove()
    {
        if (ChessBoardView.gameState != 2) {
            if (moveIds.size() == 0) {
                GameConnection.getInstance().speakTip("\u4e0d\u80fd\u518d\u6094\u5566");
                return;
            }
            int n = ChessBoardView.moveNames.size() - 1;
            if (playerSide == 0)
            {
                if (ChessBoardView.moveNames.get(n).startsWith("\u9ed1")) {
                    // A two-entry removal needs two entries; otherwise it refuses without changing
                    // anything.
                    if (ChessBoardView.moveNames.size() < 2) {
                        GameConnection.getInstance().speakTip("\u4e0d\u80fd\u518d\u6094\u5566");
                        return;
                    }
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                    n--;
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                } else {
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                }
            }
            else
            {
                if (ChessBoardView.moveNames.get(n).startsWith("\u7ea2")) {
                    if (ChessBoardView.moveNames.size() < 2) {
                        GameConnection.getInstance().speakTip("\u4e0d\u80fd\u518d\u6094\u5566");
                        return;
                    }
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                    n--;
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                } else {
                    ChessBoardView.moveNames.remove(n);
                    moveIds.remove(n);
                }
            }
            // rebuild the position by replaying the remaining moves
            BoardPosition tmpPosition = new BoardPosition();
            // The replay starts from the setup the game began with, and check is resolved after
            // each move, as happens during live play.
            tmpPosition.loadSetup(BoardPosition.startSetups[startSetupNo]);
            for (Integer it: moveIds)
            {
                tmpPosition.replayMove(it);
                if (tmpPosition.isCheck())
                    tmpPosition.resolveCheck();
            }
            System.arraycopy(tmpPosition.cells, 0, boardSnapshot, 0, boardSnapshot.length);
            System.arraycopy(tmpPosition.cells, 0, position.cells, 0, boardSnapshot.length);
            GameConnection.getInstance().speakTip("\u6094\u68cb\u6210\u529f");
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Always removes the two newest entries and replays from setup 0 whatever setup the game began
     * with; with fewer than two moves it only speaks a refusal.
     */
    public void undoTwoMoves()
    {
        if (ChessBoardView.moveNames.size() < 2) {
            GameConnection.getInstance().speakTip("\u4e0d\u80fd\u518d\u6094\u5566");
            return;
        }
        int n = ChessBoardView.moveNames.size() - 1;
        ChessBoardView.moveNames.remove(n);
        moveIds.remove(n);
        n--;
        ChessBoardView.moveNames.remove(n);
        moveIds.remove(n);
        BoardPosition tmpPosition = new BoardPosition();
        tmpPosition.loadSetup(BoardPosition.startSetups[0]);
        for (Integer it: moveIds)
        {
            tmpPosition.replayMove(it);
            if (tmpPosition.isCheck())
                tmpPosition.resolveCheck();
        }
        System.arraycopy(tmpPosition.cells, 0, boardSnapshot, 0, boardSnapshot.length);
        System.arraycopy(tmpPosition.cells, 0, position.cells, 0, boardSnapshot.length);
        GameConnection.getInstance().speakTip("\u6094\u68cb\u6210\u529f");
    }


    /**
     * With touch exploration on, hover events are turned into touch events, so exploring the
     * screen runs the same handling as touching; the copy is recycled afterwards. Otherwise hover
     * is consumed and ignored.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (SpeechManager.getInstance().isTouchExplorationActive()) {
            MotionEvent e = MotionEventCopier.convertHoverToTouch(event);
            boolean r = onTouchEvent(e);
            e.recycle();
            return r;
        }
        return true;
    }


    /**
     * PLAY_MODE 0 works on the board directly; any other value uses the 3x3 menu. Each gesture is
     * recorded from down to up; on release, gesture 258 goes back, 257 opens options, and anything
     * else taps the cell under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = false;
        int playMode = Config.getInstance().GInt("PLAY_MODE", 0);
        if (playMode == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listOpened = false;
                    beginTouch(event);
                    break;

                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_2_UP:
                    recordTouch(event, false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    recordTouch(event, false);
                    if (playMode == 0)
                        moveCursorTo(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    recordTouch(event, true);
                    int g = AppContextHolder.recognizeGesture(touchPoints, secondTouchPoints);
                    if (g == 258) {
                        chessGame.onBackPressed();
                        return true;
                    } else if (g == 257) {
                        Intent intent = new Intent(chessGame, OptionsActivity.class);
                        chessGame.startActivityForResult(intent, 0x14);
                        return true;
                    }
                    onCursorTouch(event.getX(), event.getY());
                    break;


                // Drops the last point recorded in each list (keeping at least one) before
                // recording the lifted pointer's event.
                case MotionEvent.ACTION_POINTER_UP:
                    if (touchPoints.size() > 1) {
                        touchPoints.remove(touchPoints.size() - 1);
                    }
                    if (secondTouchPoints.size() > 1) {
                        secondTouchPoints.remove(secondTouchPoints.size() - 1);
                    }
                    recordTouch(event, true);
                    break;
            }

            return true;
        } else {

            if (menuPending) {
                // init menu
                hoverItem = null;
                menuItems = new ArrayList<MenuItem>();
                // Example: a 1080 by 1920 view gives dim 353 and y 851, so the grid fills the
                // bottom-left 1059-pixel square above a 10-pixel margin.
                int dim = (Math.min(getHeight(), getWidth()) - 20) / 3;
                int y = getHeight() - 10 - 3 * dim;
                for (int x = 0; x < 3; ++x)
                    for (int c = 0; c < 3; ++c) {
                        // x is the column and c the row, so the index 3 * c + x matches the
                        // row-major menuLabels order.
                        menuItems.add(new MenuItem(new Rect(x * dim + 10, y + c * dim, x * dim + dim + 10, y + c * dim + dim), 3 * c + x));
                    }
                menuRect = new Rect(10, y, getWidth() - 10, getHeight() - 10);
                menuPending = false;
            }

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    listOpened = false;
                    beginTouch(event);
                    touchHitX = -1;
                    touchHitY = -1;
                    hoverItem = null;
                // ACTION_DOWN has no break and falls through, so the first contact also picks a
                // menu cell.
                case MotionEvent.ACTION_MOVE:
                    recordTouch(event, false);
                    if (menuRect.contains((int) lastX, (int) lastY)) {
                        MenuItem item = null;
                        for (MenuItem i : menuItems) {
                            if (i.bounds.contains((int) lastX, (int) lastY)) {
                                item = i;
                                break;
                            }
                        }
                        if (item != null) {
                            // A new cell becomes the hovered one only when none was hovered or the
                            // finger has moved more than 20 pixels from the last hit point, which
                            // damps flicker at cell borders.
                            if ((hoverItem != item) && ((hoverItem == null) || (Math.abs(touchHitX - (int) lastX) > 20) || (Math.abs(touchHitY - (int) lastY) > 20))) {
                                hoverItem = item;
                                selectedItem = item;
                                touchHitX = (int) lastX;
                                touchHitY = (int) lastY;
                                String text = "";

                                text = menuLabels[item.index];

                                // play sound
                                int navSound = Config.getInstance().GInt(
                                        "NAV_SOUND", 1);
                                // With NAV_SOUND 0 the arrow and confirm cells stay silent and
                                // only play their effects; the other cells are still spoken.
                                if (navSound == 0) {
                                    switch (hoverItem.index) {
                                        case 1: // up
                                        case 3: // left
                                        case 4: // confirm
                                        case 5: // right
                                        case 7: // down
                                            break;

                                        default:
                                            GameConnection.getInstance().speakMessage(text);
                                            break;
                                    }
                                } else {
                                    GameConnection.getInstance().speakMessage(text);
                                }
                                // play effect
                                switch (hoverItem.index) {
                                    case 1:
                                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_UP);
                                        break;

                                    case 3:
                                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_LEFT);
                                        break;

                                    case 4:
                                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
                                        break;

                                    case 5:
                                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                                        break;

                                    case 7:
                                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_NAV_DOWN);
                                        break;

                                    default:

                                        break;
                                }

                                AppContextHolder.resetGesture(AppContextHolder.gestureLock);
                                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                            }
                            touched = true;
                        }
                    }
                    // Leaving the grid clears the choice, so lifting the finger outside it does
                    // nothing.
                    if (!touched) {
                        selectedItem = null;
                        hoverItem = null;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    recordTouch(event, true);
                    if (selectedItem != null) {
                        AppContextHolder.log("UtilAlpha", "Selected:" + selectedItem.index);


                        // Index 8 opens the move list once per gesture and does not reach
                        // onMenuAction.
                        if (selectedItem.index == 8) {
                            if(!listOpened) {
                                listOpened = true;
                                chessGame.startActivity(new Intent(chessGame, MyChessList.class));
                            }
                            return true;
                        } else if ((selectedItem.index == 0) && (ChessGame.playOnline)){
                            onMenuAction(10);
                        } else {
                            onMenuAction(selectedItem.index + 1);
                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * On frames while gameState is 0, it waits up to about a second (10 x 100 ms) for the size to
     * differ from the value read at construction, then on the first pass loads the bitmaps, sizes
     * the board and sets gameState 1. Example: 1080 by 1920 gives squareSize 120, a 1080 by 1200
     * board, boardLeft 0 and boardTop 360. Pieces come from boardSnapshot, so the drawing shows
     * the last copied state rather than cells mid-move.
     */
    protected void drawFrame(Canvas canvas) {
        if (gameState == 0){
            viewWidth = getWidth();
            viewHeight = getHeight();
            for (int i = 0; ((i < 10) && (viewWidth == initWidth) && (viewHeight == initHeight)); i++){
                try{
                    Thread.sleep(100);
                }catch(InterruptedException e){
                }
                viewWidth = getWidth();
                viewHeight = getHeight();
            }
            if (!boardReady)
            {
                boardReady = true;
                gameState = 1;
                squareSize = Math.min(viewWidth / 9, viewHeight / 10);
                int bw = squareSize * 9;
                int bh = squareSize * 10;
                try {
                    boardBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.board);
                    selectedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.selected);
                    selectedBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.selected2);
                    cursorBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cursor);
                    cursorBitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.cursor2);
                    for (int i = 0; i < 24; i++){
                        if (pieceCodes[i] == null)
                            pieceBitmaps[i] = null;
                        else
                            pieceBitmaps[i] = BitmapFactory.decodeResource(this.getResources(),
                                    this.getResources().getIdentifier(pieceCodes[i] + "", "drawable", chessGame.getPackageName()));
                    }
                }catch (Exception e) {
                    // Any load failure becomes a RuntimeException, which ends the draw thread's
                    // loop.
                    throw new RuntimeException(e.getMessage());
                }
                boardLeft = (viewWidth - bw) / 2;
                boardTop = (viewHeight - bh) / 2;
                boardRight = boardLeft + bw - 32;
                boardBottom = boardTop + bh - 32;
            }
        }
        for (int i = 0; i < viewWidth; i += bgTileWidth){
            for (int j = 0; j < viewHeight; j += bgTileHeight){
                canvas.drawBitmap(backgroundBitmap, i, j, boardPaint);
            }
        }
        canvas.drawBitmap(Bitmap.createScaledBitmap(boardBitmap, boardRight - boardLeft + 32, boardBottom - boardTop + 32, false), boardLeft, boardTop, boardPaint);

        for (int i = 0; i < 256; i++){
            if (BoardPosition.isInsideBoard(i)){
                byte code = boardSnapshot[i];
                if (code > 0){
                    drawPiece(canvas, pieceBitmaps[code], i);
                }
            }
        }

        int fromSquare = 0;
        int toSquare = 0;
        // The last move's two squares are highlighted; if there is none, the selected square is.
        if(lastMove > 0) {
            fromSquare = BoardPosition.moveFrom(lastMove);
            toSquare = BoardPosition.moveTo(lastMove);
            drawPiece(canvas, (position.cells[fromSquare] & 8) != 0 ?
                    selectedBitmap2 : selectedBitmap, fromSquare);
            drawPiece(canvas, (position.cells[toSquare] & 8) != 0 ?
                    selectedBitmap2 : selectedBitmap, toSquare);
        }else if (selectedSquare > 0) {
            drawPiece(canvas, (position.cells[selectedSquare] & 8) != 0 ?
                    selectedBitmap2 : selectedBitmap, selectedSquare);
        }
        int sq = BoardPosition.squareIndex(cursorCol + 3, cursorRow + 3);
        if (playerSide == 1)
            sq = BoardPosition.mirrorSquare(sq);
        // On a highlighted square the cursor variants swap, so the cursor still stands out against
        // the highlight.
        if ((sq != fromSquare) && (sq != toSquare) && (sq != selectedSquare)) {
            drawPiece(canvas, (position.cells[sq] & 8) != 0 ?
                    cursorBitmap2 : cursorBitmap, sq);

        }
        else {
            drawPiece(canvas, (position.cells[sq] & 8) != 0 ?
                    cursorBitmap : cursorBitmap2, sq);
        }
        if (gameState == 2) {
            if (playerSide == 1) {
                BoardPosition.fileOf(toSquare);
                BoardPosition.rankOf(toSquare);
            } else {
                BoardPosition.fileOf(toSquare);
                BoardPosition.rankOf(toSquare);
            }
        }

        if (Config.getInstance().GInt("PLAY_MODE", 0) == 1) {
            menuPaint.setStrokeWidth(1.0f);
            menuPaint.setTextSize(36.f);
            // Draws the menu as three passes over the same 3x3 grid: translucent fills, outlines,
            // then centred labels taken in row-major order.
            int md = (Math.min(getHeight(), getWidth()) - 10 - 10 - 20) / 3;
            int step = md + 10;
            int py = getHeight() - step * 3 - 10;
            menuPaint.setStyle(Paint.Style.FILL);
            menuPaint.setColor(0x80ffffff);
            for (int x = 0; x < 3; ++x) {
                for (int y = 0; y < 3; ++y) {
                    int left = x * step + 10;
                    int top = y * step + py + 10;
                    canvas.drawRoundRect(new RectF(left, top, left + md, top + md), 10, 10, menuPaint);
                }
            }
            menuPaint.setStyle(Paint.Style.STROKE);
            menuPaint.setColor(0xA0ffffff);
            for (int x = 0; x < 3; ++x) {
                for (int y = 0; y < 3; ++y) {
                    int left = x * step + 10;
                    int top = y * step + py + 10;
                    canvas.drawRoundRect(new RectF(left, top, left + md, top + md), 10, 10, menuPaint);
                }
            }
            menuPaint.setColor(0x20000000);
            for (int x = 0; x < 3; ++x) {
                for (int y = 0; y < 3; ++y) {
                    int left = x * step + 10;
                    int top = y * step + py + 10;
                    String name = menuLabels[y * 3 + x];
                    canvas.drawText(name, (left + (left + md)) / 2 - menuPaint.measureText(name) / 2.0f,
                            (top + (top + md)) / 2 + menuPaint.descent() + 2.0f,
                            menuPaint);
                }
            }
        }
    }

    /**
     * Redraws roughly three times a second (300 ms sleep) until setRunning(false); the canvas is
     * posted in finally, so a frame that throws still unlocks the surface.
     */
    class DrawThread extends Thread{
        private SurfaceHolder holder;
        private boolean running = false;
        private int frameDelay = 300;

        public DrawThread(SurfaceHolder aholder, ChessBoardView aview){
            holder = aholder;
        }

        public void setRunning(boolean run){
            running = run;
        }

        @Override
        public void run()
        {
            Canvas canvas;
            while (running){
                canvas = null;
                try{
                    canvas = holder.lockCanvas(null);
                    // Drawing under the holder's lock keeps other code that synchronizes on the
                    // holder from running during a frame.
                    synchronized(holder){
                        if (canvas != null)
                            drawFrame(canvas);
                    }
                }finally{
                    if (canvas != null){
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                try
                {
                    Thread.sleep(frameDelay);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs aiMove off the UI thread and posts 0 if play goes on or 1 if aiMove returned false,
     * through aiMessenger, to aiHandler.
     */
    class AiMoveThread extends Thread {
        @Override
        public void run() {
            int what = aiMove() ? 0 : 1;
            Message msg = Message.obtain();
            msg.what = what;
            try {
                aiMessenger.send(msg);
            } catch (RemoteException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Only sets the interrupt flag; aiMove reads it after the search returns and then skips
     * applying the move.
     */
    public void stopAi(){
        if ((this.aiThread != null) && (aiThread.isAlive())){
            aiThread.interrupt();
        }
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that built the
     * view. Message 1 clears the side byte and sets state 3; message 2 taps the cell given by the
     * SQX and SQY bundle values. After any message, an undo deferred while the engine was thinking
     * is run.
     */
    @SuppressLint("HandlerLeak")
    Handler aiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                    break;
                case 1:
                    currentPacket[0] = 0;
                    gameState = 3;
                    break;
                case 2:
                    cursorCol = msg.getData().getInt("SQX");
                    cursorRow = msg.getData().getInt("SQY");
                    onSquareTapped(cursorCol, cursorRow);
                    break;
                default:
                    break;
            }
            if (pendingRefresh) {
                undoMove();
                pendingRefresh = false;
            }
        }
    };
    Messenger aiMessenger = new Messenger(aiHandler);
    /**
     * The playerSide parameter shadows the static field, and this.playerSide assigns the static
     * one. A fresh game loads the setup, with side 0 to move online or GO_FRIST offline. A resumed
     * game rebuilds the cells from packet bytes 256-511, swaps sides when byte 0 is 2, and reloads
     * the history lists. gameState is reset to 0 so drawFrame sizes the board before anyone moves.
     */
    void startGame(byte[] packet, int setupNo, int playerSide, int aiLevel, boolean undoGame){
        this.playerSide = playerSide;
        searchDepth = aiLevel;
        startSetupNo = setupNo;
        currentPacket = packet;
        cursorCol = cursorRow = 7;
        lastMove = 0;
        selectedSquare = 0;
        moveNames.clear();
        moveIds.clear();
        if (!undoGame) {
            position.loadSetup(BoardPosition.startSetups[setupNo]);
            if (ChessGame.playOnline)
                position.sideToMove = 0;
            else
                position.sideToMove = Config.getInstance().GInt("GO_FRIST", 0);
        } else {
            position.clearBoard();
            for (int i = 0; i < 256; i++) {
                byte code = packet[256 + i];
                if (code > 0) {
                    position.placePiece(i, code);
                }
            }
            if (packet[0] == 2) {
                position.swapSides();
            }
            position.resolveCheck();
            HistoryStore.loadMoveNames(chessGame, moveNames);
            HistoryStore.loadMoveIds(chessGame, moveIds);
        }
        System.arraycopy(packet, 0, previousPacket, 0, previousPacket.length);
        System.arraycopy(position.cells, 0, boardSnapshot, 0, boardSnapshot.length);
        gameState = 0;
        int sideToMove = chessGame.getPreferences(0).getInt("TURN_TO",
                Config.getInstance().GInt("PLAYER_COLOR", 1));
        // The opponent moves first on a fresh game when the side to move is not the player's, and
        // on a resumed game when the saved TURN_TO equals playerSide.
        if ((!undoGame && position.sideToMove == 0 && playerSide == 1) ||
            (!undoGame && position.sideToMove != 0 && playerSide == 0) ||
            (undoGame && sideToMove == 1 && playerSide == 1) ||
            (undoGame && sideToMove == 0 && playerSide == 0))
        {
            // the opponent moves first: wait until the board is drawn
            new Thread() {
                @Override
                public void run() {
                    while (gameState == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    aiMove();
                }
            }.start();
        }
    }

    /**
     * Static, so a deferred undo request survives until the next aiHandler message.
     */
    private static boolean pendingRefresh = false;
    /**
     * Hands the rebuild back to the activity with initBoard(false).
     */
    public void refreshPanel()
    {
        chessGame.initBoard(false);
    }

    /**
     * Returns false when the game is over or the search was interrupted, and true when play goes
     * on. Online it returns with gameState 2 after copying the snapshot, and applyRemoteMove later
     * sets 1. Offline the engine's move is applied, the state returns to 1, and the end check uses
     * the move's sound code as its kind.
     */
    boolean aiMove(){
        if (getResult()){
            return false;
        }
        if (playerSide == 2) {
            System.arraycopy(position.cells, 0, boardSnapshot, 0, boardSnapshot.length);
            return true;
        }
        gameState = 2;

        System.arraycopy(position.cells, 0, boardSnapshot, 0, boardSnapshot.length);
        if (ChessGame.playOnline)
            return true;
        // The time limit is 1000 * 4^searchDepth ms, e.g. depth 2 gives 16000 and depth 3 gives 64000.
        // searchDepth must stay at 10 or below, because 1000 << 22 no longer fits in an int.
        lastMove = searchEngine.search(1000 << (searchDepth << 1));
        if ((aiThread != null) && (aiThread.isInterrupted())) {
            return false;
        }
        int score = applyAiMove(lastMove);
        gameState = 1;
        System.arraycopy(position.cells, 0, boardSnapshot, 0, boardSnapshot.length);
        return !checkGameOver(score);
    }

    /**
     * Static copy of the cells that drawFrame reads on the draw thread; it is updated only after a
     * move, undo or game start has finished changing the position.
     */
    public static byte boardSnapshot[] = new byte[256];

    /**
     * Static gesture state shared by all instances: the last pointer position, the down point and
     * time, and the point paths passed to recognizeGesture.
     */
    protected static float lastX;
    protected static float lastY;
    protected static float downX = 0, downY = 0;
    protected static long downTime = 0, eventTime = 0;
    protected static boolean touchDown = false;
    protected static List<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
    protected static List<TouchPoint> secondTouchPoints = new ArrayList<TouchPoint>();
    protected static boolean touching = false;
    /**
     * Online undo requests are refused unless this is true.
     */
    static boolean drawAllowed = false;
    /**
     * Point where the hovered menu cell last changed, -1 after a down; used for the 20-pixel hover
     * damping.
     */
    private int touchHitX, touchHitY;

    /**
     * Appends pointer 0 to touchPoints, and pointer 1 to secondTouchPoints when two or more
     * pointers are down; up clears the down flags.
     */
    protected void recordTouch(MotionEvent event, boolean up) {
        lastX = event.getX(0);
        lastY = event.getY(0);
        eventTime = event.getEventTime();
        if (event.getPointerCount() == 1) {
            touchPoints.add(new TouchPoint((int) lastX, (int) lastY, eventTime));
        } else if (event.getPointerCount() >= 2) {
            touchPoints.add(new TouchPoint((int) lastX, (int) lastY, eventTime));
            secondTouchPoints.add(new TouchPoint((int) event.getX(1), (int) event.getY(1),
                    event.getEventTime()));
        }
        if (up) {
            touchDown = false;
            touching = false;
        }
    }

    /**
     * Starts a new gesture: both paths are cleared, and the first point of each pointer present is
     * recorded with the down time.
     */
    protected void beginTouch(MotionEvent event) {
        downX = event.getX(0);
        downY = event.getY(0);
        downTime = event.getEventTime();

        touchPoints.clear();
        touchPoints.add(new TouchPoint((int) downX, (int) downY, downTime));
        touchDown = true;
        touching = true;
        secondTouchPoints.clear();
        if (event.getPointerCount() > 1) {
            secondTouchPoints.add(new TouchPoint((int) event.getX(1), (int) event.getY(1),
                    downTime));
        }
    }

    /**
     * Column must be 0-8 and row 0-9, matching the display grid.
     */
    private static boolean isBoardCoord(byte col, byte row) {
        return col >= 0 && col <= 8 && row >= 0 && row <= 9;
    }

    /**
     * Reads byte 8 as the piece, bytes 9-10 as the source column and row, and bytes 11-12 as the
     * target, in the sender's view. Messages shorter than 13 bytes, off-board coordinates, an
     * empty source or an illegal move are ignored without changes. Coordinates are flipped into
     * this player's view, then mirrored for side 1 like taps. Example: for side 0, column 2, row 0
     * becomes column 6, row 9. The move is then applied, and state 1 hands the turn back.
     */
    public void applyRemoteMove(byte[] message){

        if (message == null || message.length < 13)
            return;
        if (!isBoardCoord(message[9], message[10]) || !isBoardCoord(message[11], message[12]))
            return;
        int piece = message[8];
        fromCol = mapColForDisplay(message[9], piece);
        fromRow = mapRowForDisplay(message[10], piece);
        toCol = mapColForDisplay(message[11], piece);
        toRow = mapRowForDisplay(message[12], piece);
        int src = BoardPosition.squareIndex(fromCol + 3, fromRow + 3);
        int dst = BoardPosition.squareIndex(toCol + 3, toRow + 3);
        if (playerSide == 1) {
            src = BoardPosition.mirrorSquare(src);
            dst = BoardPosition.mirrorSquare(dst);
        }
        if (this.position.cells[src] == 0)
            return;
        int move = BoardPosition.encodeMove(src, dst);
        if (!position.isLegal(move))
            return;
        lastMove = move;
        applyAiMove(lastMove);
        gameState = 1;
        System.arraycopy(position.cells, 0, boardSnapshot, 0, boardSnapshot.length);
    }
}
