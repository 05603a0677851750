package com.elvator.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvator.common.CommandItem;

public class ChatListActivity extends GameListTouchFormActivity 
{
	private String[] chatMessages = { "快一点啊, 等得花都谢了。", "大家好，很高兴见到各位。", "你的牌打得太好了。", "怎么又断线了，网络这么那么差啊。", "和你合作真是太愉快了。",
									  "咱交个朋友吧，能告诉我你的联系方式吗？", "你是MM，还是GG啊？", "不要吵了，有什么好吵的，专心玩游戏吧！", "不要走，决战到天亮。", 
									  "各位，真不好意思，我要离开一会。", "下次在玩吧，我要走了。", "再见了，我会想念大家的。"};
	
	public static String[] chatCodes;
	public static String[] getChatCodes()
	{
		if(chatCodes == null)
		{
			chatCodes = new String[] {"\u0000", "\u0001", "\u0002", "\u0003", "\u0004",
					"\u0005", "\u0006", "\u0007", "\08", "\09", "\b", "\t"};
		}
		return chatCodes;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
		SharedPreferences preferences = this.getSharedPreferences(this.getPackageName(), 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("com.iflytek.isr.showhelp", false);
		editor.commit();
		
		LevelInfo levelInfo = new LevelInfo(null, itemClickListener, itemLoader, itemLoader);
		levelInfo.setStrings(getString(R.string.chat_w), getString(R.string.chat_w) + 
								getString(R.string.chat_help));
		this.notifyNewLevelEnter(this, levelInfo);
	}
	
	ItemListPreparer itemLoader = () -> {
    	loadItemList();
    	};
    AdapterView.OnItemClickListener itemClickListener = (parent, view, pos, id) -> {
    	onChatItemSelected(parent, view, pos, id);
    	};
	
    private void loadItemList()
    {
    	mItemList.clear();
    	for(int i = 0; i < chatMessages.length; i++)
    	{
    		mItemList.add(new CommandItem(i, chatMessages[i]));
    	}
    }

    private void onChatItemSelected(AdapterView parent, View view, int position, long id) 
    { 
    	Toast.makeText(this, ((CommandItem) mItemList.get(position)).cmdStr, Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.putExtra("ChatContent", getChatCodes()[position]);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
    }

	@Override
	public void onBackPressed() 
	{
		this.setResult(Activity.RESULT_CANCELED);
		this.finish();
	}
}
