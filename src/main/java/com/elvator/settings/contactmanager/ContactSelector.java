/*
 * Chains list screens that end by returning a phone number plus SIM slot to the caller and, when a
 * shortcut key was passed in, saving it remotely. The first screen offers manual entry, a contact
 * search or the full contact list, and each path ends in selectSimAndReturn. That method asks for
 * a slot and encodes slot, number and optional name as one '#'-separated string. Carrier labels
 * for the two slot choices come from reflective telephony calls, with an IMSI prefix table as
 * fallback.
 */
package com.elvator.settings.contactmanager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.shortcut.STKeyManager;
import com.elvator.shortcut.bean.Keys;
import com.elvator.shortcut.bean.STFuntions;
import com.elvator.shortcut.bean.ShortcutItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommandBrandListItem;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ContactSelector extends CommonListActivity 
{
	private String shortcutKey;
	/**
	 * Column order matters: searchContacts reads index 0 as name and 1 as number.
	 */
	private static final String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
	
	private void searchContacts(String query) 
	{
		final boolean bSearchAll = TextUtils.isEmpty(query);

        // A null or empty query lists every phone row; otherwise the filter URI matches the
        // encoded query.
        final Uri uri = bSearchAll ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));
        final String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
        final String order = "display_name COLLATE LOCALIZED ASC";
        
        Cursor contactsCursor = getContentResolver().query(uri, PROJECTION, selection, null, order);
    
        // With zero rows no list opens; a spoken message says so, worded differently for the full
        // listing and for a search.
        if(contactsCursor.getCount() > 0)
        {
	        final List<BaseItem2> contactList = new ArrayList<BaseItem2>();
        	
	        while(contactsCursor.moveToNext())
	        {
	        	String name = contactsCursor.getString(0);
	        	String number = contactsCursor.getString(1);
	        	// A row without a name becomes a single-string item, which onCmdItemClicked
	        	// recognises by its null cmdDes.
	        	if(TextUtils.isEmpty(name))
	        		contactList.add(new CommandBrandListItem(0, number));
	        	else
	        		contactList.add(new CommandBrandListItem(0, name, number));
	        }
	        
			enter(new CommonListFragment(this) 
			{
				@Override
				public void fillListView(List<BaseItem2> list) 
				{
					list.addAll(contactList);
				}
	
				@Override
				public String getPromptText() 
				{
					return "联系人列表界面";
				}
	
				@Override
				public void onCmdItemClicked(CommandItem cmdItem) 
				{
					// A null cmdDes marks a number-only item, so cmdStr is passed as the number
					// with no name.
					String strNumber = cmdItem.cmdDes;
					if(strNumber == null)
						selectSimAndReturn(null, cmdItem.cmdStr);
					else
						selectSimAndReturn(cmdItem.cmdStr, strNumber);
				}
			});
        }
        else
        	Fusion.syncTTS(bSearchAll ? "您的手机没有联系人" : "找不到相关联系人");
        
        contactsCursor.close();
	}
		
	private void selectSimAndReturn(final String strName, final String strNumber)
	{
		enter(new CommonListFragment(ContactSelector.this) 
		{
			@Override
			public void fillListView(List<BaseItem2> list) 
			{
				list.add(new CommandItem(0, getSimCarrierName(mActivity, 0) + "卡一"));
				list.add(new CommandItem(1, getSimCarrierName(mActivity, 1) + "卡二"));
			}

			@Override
			public String getPromptText() 
			{
				return "sim卡选择界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem cmdItem) 
			{
				// sim is the slot id set in fillListView, 0 or 1. Example: slot 1, number 12345,
				// name Home gives "1#12345#Home"; without a name it gives "1#12345".
				int sim = cmdItem.cmdStrId;
				final StringBuilder sb = new StringBuilder();
				if(TextUtils.isEmpty(strName))
					sb.append(sim).append("#").append(strNumber);
				else
					sb.append(sim).append("#").append(strNumber).append("#").append(strName);
				
				Intent intent = new Intent();
				// Saving happens only when a shortcut key was passed in; contact_info is returned
				// in either case.
				if(!TextUtils.isEmpty(shortcutKey)) 
				{
		    		intent.putExtra("key_short_cut_save", shortcutKey);

					STKeyManager kh = new STKeyManager();
					if(kh.supportsShortcuts())
					{
			    		// The "new_" prefix is stripped so the rest must name a Keys constant, or
			    		// valueOf throws; the item is then stored as JSON under the key's new
			    		// name, while the branch without shortcut support stores the raw string
			    		// under the key as given.
			    		Keys key = Keys.valueOf(shortcutKey.replace("new_", ""));
			    		ShortcutItem shortCutItem = new ShortcutItem(key, STFuntions.CALL_SOMEONE);
			    		shortCutItem.setData(sb.toString());
			    		
			    		SpeechManager.getInstance().setStringRemote(kh.toNewKeyName(key), JSON.toJSONString(shortCutItem, ShortcutItem.propertyFilter, new SerializerFeature[0]));
					}
					else
			    		SpeechManager.getInstance().setStringRemote(shortcutKey, sb.toString());
		    	} 
				
				intent.putExtra("contact_info", sb.toString());
	
				ContactSelector.this.setResult(RESULT_OK, intent);
				ContactSelector.this.finish();
			}
		});
	}

	/**
	 * Maps an IMSI prefix to a carrier label; a null IMSI or an unlisted prefix gives an empty
	 * string.
	 */
	private String getCarrierNameByImsi(String imsi)
    {
    	String operatorName = "";
        if(imsi != null)
        {
        	if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
        		operatorName = "中国移动";
        	else if(imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009"))
        		operatorName = "中国联通";
        	else if(imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011"))
        		operatorName = "中国电信";
        }
        
        return operatorName;
    }
    
	/**
	 * Returns an empty string when the slot has no valid subscription or any reflective call
	 * fails.
	 */
	private String getSimCarrierName(Context context, int slot)
    {
        final int subId = getSubscriptionId(context, slot);
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
        	return "";
        }
        
        try 
        {
            String operatorName = "";
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // The per-subscription telephony methods are looked up by reflection; any failure
            // falls to the catch below and yields an empty string.
            Method mbName = telephonyManager.getClass().getMethod("getNetworkOperatorName", int.class);
            operatorName = (String)mbName.invoke(telephonyManager, subId);
            // One exact English operator name is mapped straight to its Chinese label; a name with
            // a comma, or without the characters 中国, is replaced by the IMSI lookup, which may
            // itself be empty.
            if(operatorName == null || !operatorName.equals("China Telecom"))
            {
            	// Fall back to the IMSI prefix when the operator name is not a usable Chinese name
            	if(operatorName == null || operatorName.contains(",") || !operatorName.contains("中国"))
            	{
		            mbName = telephonyManager.getClass().getMethod("getSubscriberId", int.class);
		            String subscriberId = (String) mbName.invoke(telephonyManager, subId);
		            operatorName = getCarrierNameByImsi(subscriberId);
            	}
            	
            	return operatorName;
            }
            else
            	return "中国电信";
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
		}
		
    	return "";
    }

	/**
	 * Returns -1, the value of INVALID_SUBSCRIPTION_ID, when any step throws, including an empty
	 * slot, where the null subscription info fails at getClass and the error is swallowed.
	 */
	private int getSubscriptionId(Context context, int slot) 
	{
		int subId = -1;
		try 
		{
			final Class<?> subscriptionManagerCls = Class.forName("android.telephony.SubscriptionManager");
			final Method fromMtd = subscriptionManagerCls.getMethod("from", Context.class);
			final Object subscriptionManager = fromMtd.invoke(null, context);
			final Method activeMtd = subscriptionManagerCls.getMethod("getActiveSubscriptionInfoForSimSlotIndex", Integer.TYPE);
			final Object subInfo = activeMtd.invoke(subscriptionManager, slot);

			final Method getSubIdMtd = subInfo.getClass().getMethod("getSubscriptionId");
			subId = (Integer) getSubIdMtd.invoke(subInfo);
		} 
		catch (Throwable ignored) 
		{
		}
		
		return subId;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	// May be null, in which case the chosen contact is only returned, not saved.
    	shortcutKey = intent.getStringExtra("key_short_cut_save");
    	
    	enter(new CommonListFragment(this) 
    	{
			@Override
			public void fillListView(List<BaseItem2> list) 
			{
				list.add(new CommandListItem(0, "输入号码"));
				list.add(new CommandListItem(1, "查询联系人"));
				list.add(new CommandListItem(2, "查看联系人"));
			}

			@Override
			public String getPromptText() 
			{
				return "打电话号码设置界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem cmdItem) 
			{
				int id = cmdItem.cmdStrId;
				switch (id) 
				{
				case 0:
					// Manual entry goes straight to the SIM choice with no name.
					InputDialog.openInput(this, "请输入指定号码", null, 3, InputDialog.DefaultValidator, new InputDialog.IInputHandler() 
					{
						@Override
						public void onInput(String strInput)
						{
							selectSimAndReturn(null, strInput);
						}
					});
					break;
				case 1:
					InputDialog.openInput(this, "请输入号码，联系人姓名或联系人姓名汉语拼音首字母", null, 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() 
					{
						@Override
						public void onInput(String strInput)
						{
							searchContacts(strInput);
						}
					});
					break;
				case 2:
					// A null query makes searchContacts list every contact with a phone number.
					searchContacts(null);
					break;
				}
			}
		});
	}
}
