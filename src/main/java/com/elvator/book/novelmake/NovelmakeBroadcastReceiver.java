/*
 * Starts NovelmakeService after boot, or after a connectivity change when ReadingSession reports a
 * connected network. For the DOWNLOAD_WAKEUP action it calls NovelmakeService.wakeUpDownloads
 * instead.
 */
package com.elvator.book.novelmake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvator.book.ReadingSession;

public class NovelmakeBroadcastReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if(action.equals("android.intent.action.BOOT_COMPLETED"))//开机启动
		{
			startNovelmakeService(context);
		}
		else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))//网络状态变化
		{
			// A change to a disconnected state does nothing, so the service is only started when
			// the network is available.
			if(ReadingSession.isNetworkConnected(context))
			{
				startNovelmakeService(context);
			}
		}
		else if(action.equals("com.elvator.book.DOWNLOAD_WAKEUP"))//唤醒
		{
			NovelmakeService.wakeUpDownloads(context);
		}
	}
	
	private void startNovelmakeService(Context context)
	{
		// 启动后台服务
		Intent i = new Intent(context, NovelmakeService.class);
		// startService with an explicit component, so a repeated call reaches the already running
		// service instead of making a new one.
		context.startService(i);
	}

}
