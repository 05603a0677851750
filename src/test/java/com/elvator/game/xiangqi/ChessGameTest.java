package com.elvator.game.xiangqi;

import static com.elvator.game.GameUser.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.elvator.common.Config;
import com.elvator.common.DialogActivity;
import com.elvator.common.Touch;
import com.elvator.game.GameSelectActivity;
import com.elvator.game.GameUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.storage.HistoryStore;

/** Xiangqi against the computer offline and against a robot online, from the game menu after login, as a player plays it. */
@RunWith(RobolectricTestRunner.class)
public class ChessGameTest {
    private GameUser user;
    private GameSelectActivity select;

    @Before
    public void setUp() throws Exception {
        user = new GameUser(false, null);
        select = user.loginAnonymous();
        tap(select, "象棋");
    }

    @After
    public void tearDown() {
        Config.getInstance().PInt("PLAYER_COLOR", 1);
        user.stop();
    }

    /** 单机象棋, then 开始游戏 or 载入棋局; the screen shows its first frame. */
    private ChessGame open(String item) {
        if (shows(select, "单机象棋")) {
            tap(select, "单机象棋");
        }
        tap(select, item);
        ChessGame game = next(ChessGame.class);
        frame(game);
        return game;
    }

    /** The board's surface draws a frame, as it does once it shows. */
    private static void frame(ChessGame game) {
        idleFor(100);
        ChessBoardView view = game.getBoardView();
        view.drawFrame(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger on the square at screen column and row, lifted there. */
    private static void touch(ChessGame game, int col, int row) {
        ChessBoardView view = game.getBoardView();
        int size = Math.min(view.getWidth() / 9, view.getHeight() / 10);
        float x = (view.getWidth() - 9 * size) / 2 + col * size + size / 2;
        float y = (view.getHeight() - 10 * size) / 2 + row * size + size / 2;
        Touch.stroke(game, x, y, x, y, 50);
    }

    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idleFor(100);
    }

    /** The computer has answered: the moves made number n and the player may act. */
    private static void waitMoves(int n) {
        waitFor(() -> ChessBoardView.moveNames.size() == n && ChessBoardView.gameState == 1);
        waitSpoken(ChessBoardView.moveNames.get(n - 1));
    }

    /** Every recorded move is legal from the start. */
    private static BoardPosition replayed() {
        BoardPosition position = new BoardPosition();
        position.loadSetup(BoardPosition.startSetups[0]);
        for (int move : ChessBoardView.moveIds) {
            assertTrue(position.isLegal(move));
            assertTrue(position.makeMove(move));
        }
        return position;
    }

    /** Opens the options with key 1, picks an item, and hands its answer back to the game. */
    private static void option(ChessGame game, String item) {
        key(game, KeyEvent.KEYCODE_1);
        OptionsActivity options = next(OptionsActivity.class);
        tap(options, item);
        shadowOf(game).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), null);
        idleFor(100);
    }

    @Test
    public void playAsRedByTouchAgainstTheComputer() {
        ChessGame game = open("开始游戏");
        waitSpoken("进入游戏界面");
        // a 马 cannot step straight ahead: nothing moves
        touch(game, 1, 9);
        waitSpoken("选中红马8");
        touch(game, 1, 8);
        assertTrue(ChessBoardView.moveNames.isEmpty());
        touch(game, 7, 7);
        waitSpoken("选中红炮2");
        touch(game, 4, 7);
        waitSpoken("红炮2平5");
        waitMoves(2);
        assertTrue(ChessBoardView.moveNames.get(1).startsWith("黑"));
        assertArrayEquals(replayed().cells, ChessBoardView.boardSnapshot);
    }

    @Test
    public void playAsBlackByKeysAfterChoosingTheColour() {
        tap(select, "设置");
        SettingActivity settings = next(SettingActivity.class);
        tap(settings, "执子颜色");
        waitSpoken("切换为执黑棋");
        ChessGame game = open("开始游戏");
        // red, the computer, opens
        waitMoves(1);
        assertTrue(ChessBoardView.moveNames.get(0).startsWith("红"));
        // key 9 lists one's pieces to pick from
        key(game, KeyEvent.KEYCODE_9);
        tap(next(MyChessList.class), "黑炮2");
        waitSpoken("选中黑炮2");
        for (int i = 0; i < 3; i++) {
            key(game, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        key(game, KeyEvent.KEYCODE_DPAD_CENTER);
        waitSpoken("黑炮2平5");
        waitMoves(3);
        assertTrue(ChessBoardView.moveNames.get(2).startsWith("红"));
        replayed();
    }

    @Test
    public void historyRestartTakeBackAndResign() {
        ChessGame game = open("开始游戏");
        touch(game, 7, 7);
        touch(game, 4, 7);
        waitMoves(2);
        key(game, KeyEvent.KEYCODE_1);
        tap(next(OptionsActivity.class), "棋谱记录");
        HistoryActivity history = next(HistoryActivity.class);
        assertEquals(2, history.mItemList.size());
        assertEquals("红炮2平5", history.mItemList.get(0).getCommonTitle());

        option(game, "重新开始");
        frame(game);
        assertTrue(ChessBoardView.moveNames.isEmpty());
        assertArrayEquals(BoardPosition.startSetups[0], ChessBoardView.boardSnapshot);

        touch(game, 1, 9);
        touch(game, 2, 7);
        waitMoves(2);
        option(game, "悔棋");
        waitSpoken("悔棋成功");
        assertTrue(ChessBoardView.moveNames.isEmpty());
        assertArrayEquals(BoardPosition.startSetups[0], ChessBoardView.boardSnapshot);

        option(game, "认输");
        assertTrue(game.isFinishing());
    }

    @Test
    public void saveOnLeavingAndLoadAgain() {
        ChessGame game = open("开始游戏");
        touch(game, 7, 7);
        touch(game, 4, 7);
        waitMoves(2);
        byte[] saved = ChessBoardView.boardSnapshot.clone();
        ArrayList<String> names = new ArrayList<>(ChessBoardView.moveNames);
        key(game, KeyEvent.KEYCODE_BACK);
        DialogActivity confirm = next(DialogActivity.class);
        key(confirm, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(game).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
        assertTrue(game.isFinishing());

        game = open("载入棋局");
        assertArrayEquals(saved, ChessBoardView.boardSnapshot);
        assertEquals(names, ChessBoardView.moveNames);
        // play goes on from the saved board
        touch(game, 7, 9);
        touch(game, 6, 7);
        waitMoves(4);
        replayed();
    }

    @Test
    public void aMateIsSpokenAsTheWin() {
        // a game saved earlier, red to move: 车 to the back rank mates
        BoardPosition mateInOne = BoardPositionTest.board("3k5/8R/9/9/9/R8/9/9/9/4K4", 0);
        HistoryStore.saveBoardSnapshot(select, mateInOne.cells);
        HistoryStore.saveMoveNames(select, new ArrayList<>());
        HistoryStore.saveMoveIds(select, new ArrayList<>());
        ChessGame game = open("载入棋局");
        touch(game, 0, 5);
        touch(game, 0, 0);
        waitSpoken("红车9进5");
        waitSpoken("胜利！");
        waitFor(game::isFinishing);
    }

    @Test
    public void onlineHandWithARobotTakesBackEndsInADrawAndTheNextHandStarts() {
        tap(select, "网络象棋");
        TableActvity table = sitAtFirstTable("匿名房间", TableActvity.class);
        seatRobot(table, "座位2");
        tap(table, "准备");
        ChessGame game = next(ChessGame.class);
        frame(game);
        waitSpoken("轮到您开始走棋");
        touch(game, 7, 7);
        touch(game, 4, 7);
        // the robot answers with a legal move
        waitMoves(2);
        replayed();
        option(game, "悔棋");
        waitSpoken("悔棋成功");
        assertTrue(ChessBoardView.moveNames.isEmpty());
        option(game, "求和");
        waitSpoken("和棋成功");
        DialogActivity result = next(DialogActivity.class);
        assertTrue(result.getIntent().getStringExtra("PromptString").startsWith("和局，获得0"));
        // the player hears the result out and goes back to the table: a second hand starts once the player is ready
        idleFor(1000);
        key(result, KeyEvent.KEYCODE_DPAD_CENTER);
        shadowOf(table).receiveResult(game.getIntent(), Activity.RESULT_CANCELED, null);
        tap(table, "准备");
        next(ChessGame.class);
    }
}
