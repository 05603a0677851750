/*
 * Shows every player's three-card hand as a read-only list, decoded from the cmddata byte array in
 * the launching Intent. buildCardList runs through the refresh callbacks whenever the list level
 * is built or refreshed. The only row that reacts to a click is the trailing back command, which
 * speaks a tip and closes the screen.
 */
package com.elvator.game.zjh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.game.GameListTouchFormActivity;
import com.elvator.game.R;

import app.game.GameConnection;
import app.qualavik.DisabledExchangeItem;

import game.zhajinhua.Card;
import game.zhajinhua.PokerTable;

import net.renvatec.ByteUtil;

public class ALLPlayerCardActivity extends GameListTouchFormActivity {

    /** the data */
    private byte[] cardData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DeviceInfo2.log("OnCreat", "VsCardActivity is created !");
        super.onCreate(savedInstanceState);
        // get the data
        Intent intent = this.getIntent();
        // Kept for buildCardList, which reads it without a null check, so the launching Intent
        // must carry this extra.
        cardData = intent.getByteArrayExtra("cmddata");
        ListTouchFormActivity.LevelInfo info = new ListTouchFormActivity.LevelInfo(null, itemClickListener,
                refreshListener, refreshListener);
        info.setStrings(this.getString(R.string.openallcards), this.getString(R.string.openallcards));
        notifyNewLevelEnter(this, info);
    }

    /**
     * Layout: one count byte n, then n records of 8 bytes each (seat index, three card bytes, and
     * a 4-byte stake read with ByteUtil.readIntAt), so a valid array has 1 + 8n bytes. The list is
     * cleared first so each refresh rebuilds it instead of appending.
     */
    private void buildCardList() {
        mItemList.clear();
        int offset = 0;
        byte n = cardData[offset++];
        for (int i = 0; i < n; i++) {
            byte index = cardData[offset++];
            // index + 1 is integer addition done before string concatenation, so seat index 0
            // gives a title beginning with 1号位.
            String seatTitle = index + 1 + "号位" + PokerTable.getInstance().getPlayerName(index) + "的手牌";
            Card[] cards = new Card[3];
            for (int j = 0; j < cards.length; j++) {
                // Each card byte b becomes Card(b / 4 + 1, b % 4); for example, byte 13 gives
                // Card(4, 1).
                cards[j] = new Card(cardData[offset] / 4 + 1, cardData[offset] % 4);
                offset++;
            }
            String cardsText = PokerTable.describeCards(cards);
            String handText = Card.getHandType(cards) + "," + cardsText;
            int stake = ByteUtil.readIntAt(cardData, offset); offset += 4;
            // Only the stake of our own seat updates the pot.
            if (index == GameConnection.getInstance().getCurrentRoom().getSeatNum())
                PokerTable.getInstance().setPot(stake);
            mItemList.add(new DisabledExchangeItem(index, seatTitle, handText));
        }
        // The back row uses command id 6, the id the click listener checks for.
        mItemList.add(new CommandItem(6, "返回"));
    }

    ListTouchFormActivity.ItemListCallback refreshListener = new ListTouchFormActivity.ItemListCallback() {
        @Override
        public void doSomethingWithItemList() {
            buildCardList();
        }
    };
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks on any row whose cmdStrId is not 6 do nothing.
            CommandItem item = (CommandItem) mItemList.get(position);
            if (item.cmdStrId == 6) {
                GameConnection.getInstance().speakTip("已返回");
                finish();
            }
        }
    };
}
