/*
 * Lists the player's own pieces, taken from ChessBoardView's static board snapshot and player
 * side, as items to pick. Picking one sends its column and row to the game's messenger as message
 * 2, then closes the screen. setGame must be called before a click, because the click handler
 * reads the static game reference.
 */
package com.elvator.game.xiangqi;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.game.R;

public class MyChessList extends ListTouchFormActivity {
    ListTouchFormActivity.ItemListPreparer itemLoader = new ListTouchFormActivity.ItemListPreparer() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            // Scans all 256 slots, and isInsideBoard drops the padding squares. Codes 1..15 belong
            // to side 0 and codes above 15 to side 1; zero means an empty square.
            for (int i = 0; i < 256; i++) {
                if (BoardPosition.isInsideBoard(i)) {
                    byte pos = ChessBoardView.boardSnapshot[i];
                    if (pos > 0) {
                        if ((ChessBoardView.playerSide == 0 && pos <= 15) || (ChessBoardView.playerSide == 1 && pos > 15)) {
                            mItemList.add(new ChessPieceItem(i, pos));
                        }
                    }
                }
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mItemList, which holds only the items built by the loader, so it
            // matches the board scan order.
            ChessPieceItem item = (ChessPieceItem) mItemList.get(position);
            Message msg = Message.obtain();
            msg.what = 2;
            Bundle data = msg.getData();
            data.putInt("SQX", item.column);
            data.putInt("SQY", item.row);
            try {
                game.aiMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            finish();
        }
    };

    private static ChessBoardView game;

    public static void setGame(ChessBoardView chessBoardView) {
        game = chessBoardView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListTouchFormActivity.LevelInfo levelInfo = new ListTouchFormActivity.LevelInfo(null, itemClickListener, itemLoader, itemLoader);
        levelInfo.setStrings(
                getString(R.string.mychess), getString(R.string.mychess) + "，该界面是一个列表界面，每一项为您的棋子位置，选中并点击，选中棋子");
        notifyNewLevelEnter(this, levelInfo);
    }

    class ChessPieceItem extends BaseItem2 {
        int square;// 位置
        int piece;// 棋子
        int column;
        int row;

        /**
         * square and piece keep the raw snapshot values. Only column and row use the mirrored
         * square when playerSide is 1, so they are both in the viewer's frame.
         */
        public ChessPieceItem(int square, int piece) {
            this.square = square;
            this.piece = piece;
            if (ChessBoardView.playerSide == 1) {
                square = BoardPosition.mirrorSquare(square);
            }
            this.column = BoardPosition.fileOf(square) - 3;
            this.row = BoardPosition.rankOf(square) - 3;
        }

        @Override
        protected String getItem() {
            return getSpeakString();
        }

        @Override
        protected String getSpeakString() {
            if (ChessBoardView.playerSide == 1) {
                // The file number counts from opposite ends for names starting with 黑 and for the
                // rest, and the direction flips with playerSide. With side 0 and column 0, a 黑
                // piece speaks 1 and any other piece speaks 9.
                return new StringBuilder().append(ChessBoardView.pieceNames[this.piece]).append(ChessBoardView.pieceNames[this.piece].startsWith("黑") ? (9 - this.column) : (this.column + 1)).toString();
            } else {
                return new StringBuilder().append(ChessBoardView.pieceNames[this.piece]).append(ChessBoardView.pieceNames[this.piece].startsWith("黑") ? (this.column + 1) : (9 - this.column)).toString();
            }
        }
    }
}
