/*
 * Builds the settings list for a Bluetooth printer, turns notes into wrapped plain text, and sends
 * text to the printer. Three on/off flags (title, category, date) and the chosen device address
 * share the "xprint_sharedkey" preferences, with the address stored under "xprint_addr".
 * fillListView reads that store to build four rows. onCmdItemClicked flips a flag or opens a
 * picker of bonded devices, and the picker writes the picked address back. getContent lays out a
 * NoteBean using the category and date flags. printBill sends a title and content as GBK bytes
 * over an RFCOMM socket to printDevice, on a background thread, with up to three attempts.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class XprinterSettings extends CommonListFragment {

	// 默认UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The same preferences file that getPrintType and setPrintType reopen by name, so the flags
	 * and the device address live in one store.
	 */
	private SharedPreferences sp = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Device resolved from the saved address; it stays null until an address has been saved, and
	 * printBill then returns without sending anything.
	 */
	private BluetoothDevice printDevice = null;
	private static final String newlinecharacter = "\n";

	public XprinterSettings(CommonListActivity act) {
		super(act);
		sp = act.getSharedPreferences("xprint_sharedkey",
				Context.MODE_PRIVATE);
		//打印机获取蓝牙地址
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter must be assigned first, because getBluetoothDevice calls getRemoteDevice on
		// it.
		printDevice = getBluetoothDevice(sp.getString("xprint_addr", null));
		setSharedPreferences(sp);
	}

	/**
	 * Adds rows in a fixed order (title, category, date, device); each row's id is the string
	 * resource id that onCmdItemClicked compares against.
	 */
	@Override
	public void fillListView(List<BaseItem2> listItems) {
		String dateDes = "";
		String titleDes = "";
		String categoryDes = "";
		if(getPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE)){
			titleDes = "";
		}
		listItems.add(new CommandItem(R.string.print_title,mActivity.getString(R.string.print_title), titleDes));
		if(getPrintType(mActivity, XprinterKeyUtils.PRINT_CATEGORY)){
			categoryDes = "";
		}
		listItems.add(new CommandItem(R.string.print_category, mActivity.getString(R.string.print_category), categoryDes));
		if(getPrintType(mActivity, XprinterKeyUtils.PRINT_DATE)){
			dateDes = "";
		}
		listItems.add(new CommandItem(R.string.print_date, mActivity.getString(R.string.print_date), dateDes));
		// Re-resolves printDevice on every refill, so a device chosen in the picker since the last
		// build is the one printBill uses.
		printDevice = getBluetoothDevice(sp.getString("xprint_addr", null));
		// The device row shows the saved device's name, or its address when it has no name, with
		// an empty fallback when nothing is saved.
		listItems.add(new CommandItem(R.string.print_device,mActivity.getString(R.string.print_device),getBluetoothDes("xprint_addr","")));	
	}
	
	/**
	 * Each flag row reads its current value (true when never set) and stores the negation. It then
	 * sets and speaks the row description and refreshes. Because flags start as true, the first
	 * click on a row turns it off.
	 */
	@Override
	public void onCmdItemClicked(CommandItem item){
		super.onCmdItemClicked(item);
		String str = "";
		if(item.cmdStrId==R.string.print_title){//标题
			boolean isOpen = getPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE);
			setPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE, !isOpen);
			if(!getPrintType(mActivity, XprinterKeyUtils.PRINT_TITLE)){
				str = "";
			}
			Fusion.syncForceTTS(str +"");
			item.cmdDes = str ;
			refreshModel();
		}else if(item.cmdStrId==R.string.print_category){//类别
			boolean isOpen = getPrintType(mActivity, XprinterKeyUtils.PRINT_CATEGORY);
			setPrintType(mActivity, XprinterKeyUtils.PRINT_CATEGORY, !isOpen);
			if(!getPrintType(mActivity, XprinterKeyUtils.PRINT_CATEGORY)){
				str = "";
			}
			Fusion.syncForceTTS(str +"");
			item.cmdDes = str ;
			refreshModel();
		}else if(item.cmdStrId==R.string.print_date){//修改时间
			boolean isOpen = getPrintType(mActivity, XprinterKeyUtils.PRINT_DATE);
			setPrintType(mActivity, XprinterKeyUtils.PRINT_DATE, !isOpen);
			if(!getPrintType(mActivity, XprinterKeyUtils.PRINT_DATE)){
				str = "";
			}
			Fusion.syncForceTTS(str +"");
			item.cmdDes = str ;
			refreshModel();
		}else if(item.cmdStrId==R.string.print_device){
			// Uses the same key that the constructor and fillListView read, so the picked device
			// becomes printDevice on the next refill.
			enterPrintDevice("xprint_addr");
		}	
	}
	
	/**
	 * If Bluetooth is off or no device is bonded, speaks a prompt and opens the system Settings
	 * screen instead of a picker. Otherwise pushes a list built from the bonded set as captured at
	 * this call.
	 */
	public void enterPrintDevice(final String saveKey) {
		if(!mBluetoothAdapter.isEnabled() ){
			Fusion.syncForceTTS("蓝牙没有打开，请先打开蓝牙");
			mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
			return;
		}else{
			final Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			if(bondedDevices==null||bondedDevices.isEmpty()){
				Fusion.syncForceTTS("没有已配对的蓝牙设备，请先配对设备");
				mActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
			}else{			
				mActivity.enter(new CommonListFragment(mActivity) {
					@Override
					public String getPromptText() {
						return "蓝牙设备选择界面";
					}

					@Override
					public void fillListView(List<BaseItem2> mListItemList) {
					
						// An unnamed device gets a single-text row holding its address; a named
						// device carries its address in the row description.
						for(BluetoothDevice device:bondedDevices){
							if(device.getName()==null){
								mListItemList.add(new CommandItem(0, device.getAddress()));							
							}else{
								mListItemList.add(new CommandItem(0, device.getName(), device.getAddress()));		
							}
						}
					}				
					@Override
					public void onCmdItemClicked(CommandItem item) {
						// Takes the description when present, else the main text, so both row
						// shapes yield the address. commit writes synchronously before back()
						// leaves the picker.
						String blueToothDes = Fusion.isEmpty(item.cmdDes)?item.cmdStr:item.cmdDes;
						XprinterSettings.this.sp.edit().putString(saveKey, blueToothDes).commit();
						mActivity.back();
					}
				});
			}
		}
	}

	/**
	 * A null address yields null instead of a device. A non-null string must be a valid MAC
	 * address, since getRemoteDevice throws IllegalArgumentException otherwise.
	 */
	public BluetoothDevice getBluetoothDevice(String btAddr) {
		if (btAddr != null) {
			return mBluetoothAdapter.getRemoteDevice(btAddr);
		} else {
			return null;
		}
	}

	/**
	 * Layout: two blank lines, then an optional category line. Next comes the date line plus one
	 * extra newline, or a single newline when the date flag is off. The wrapped body follows, then
	 * three closing newlines.
	 */
	public String getContent(NoteBean bean) {
		StringBuilder builder = new StringBuilder();
		boolean printCategory = getPrintType(mActivity, XprinterKeyUtils.PRINT_CATEGORY);
		boolean printDate = getPrintType(mActivity, XprinterKeyUtils.PRINT_DATE);
		
		builder.append(newlinecharacter);
		builder.append(newlinecharacter);
		if (printCategory) {
			String category = bean.getCategory()+"";
			builder.append(""+category);
			builder.append(newlinecharacter);
		}
		if (printDate) {
			builder.append(""+getNoteTime(bean.getModifyDate(),  ""));
			builder.append(newlinecharacter);
			builder.append(newlinecharacter);
		} else {
			builder.append(newlinecharacter);
		}
		// Wraps by width: ASCII counts 1 and other chars 2. Once len reaches 30, the next
		// non-newline char starts a new line, so a line can reach 31. Runs of newlines collapse to
		// one, and text after a newline is indented four spaces (counted as 4). Example: 28 ASCII
		// chars and then two CJK chars give len 30 after the first CJK char, so the second starts
		// a new line with len 2.
		char[] chars = handleFirstLine(bean.getContent());
		int len = 0;
		boolean preCRLF = false;
		for (char ch : chars) {
			if (len < 30 || ch == '\n') {
				if (ch == '\n' && (!preCRLF)) {
					builder.append(newlinecharacter);
					preCRLF = true;
					len = 0;
					continue;
				} else if (ch == '\n' && preCRLF) {
					continue;
				} else {
					if (preCRLF) {
						builder.append("    ");
						len += 4;
					}
					len += getCharSize(ch);
					builder.append(ch);
					preCRLF = false;
					continue;
				}
			} else {
				builder.append(newlinecharacter);
				len = getCharSize(ch);
				builder.append(ch);
			}
		}

		builder.append(newlinecharacter);
		builder.append(newlinecharacter);
		builder.append(newlinecharacter);
		return builder.toString();
	}

	
	/**
	 * Trims the content and indents the first paragraph four spaces, matching the indent
	 * getContent adds after newlines; content must be non-null.
	 */
	public char[] handleFirstLine(String content) {
		content = content.trim();
		StringBuilder builder = new StringBuilder(content);
		builder.insert(0, "    ");
		return builder.toString().toCharArray();
	}

	@SuppressLint("SimpleDateFormat")
	public String getNoteTime(int modifyDate,String cycleTime) {
		String str = "" + modifyDate;
		Long noteDate = Long.parseLong(str)*1000;	
		SimpleDateFormat format =  new SimpleDateFormat(cycleTime);
		return format.format(new Date(noteDate));
	}

	/**
	 * Width rule for getContent's wrapping: code units below 128 count as 1 and all others as 2,
	 * so each CJK char takes two columns.
	 */
	public int getCharSize(char ch) {
		int size = 0;
		if (ch < 128) {
			size += 1;
		} else {
			size += 2;
		}
		return size;
	}

	/**
	 * Does all socket work on a new thread. printDevice is read when the thread runs, and a null
	 * device ends the thread with nothing spoken. Each attempt opens a fresh socket. Success
	 * breaks out after the pause and close, and the final spoken message is chosen by success.
	 */
	public void printBill(final String title, final String content) {
		new Thread() {
			@Override
			public void run() {
				if (printDevice == null) {
					return;
				}
				BluetoothSocket btSocket = null;
				OutputStream outputStream = null;
				int retry = 3;// 重试次数
				boolean success = false;
				do {
					try {
						// 生成一个蓝牙串口服务套接字
						btSocket = printDevice.createRfcommSocketToServiceRecord(SPP_UUID);
						btSocket.connect();
						outputStream = btSocket.getOutputStream();
						outputStream.write(new byte[] {  });
						outputStream.write(new byte[] {  });
						if (title != null) {
							// A null title is skipped, while content must be non-null; both are
							// encoded as GBK.
							outputStream.write(title.getBytes("GBK"));

						}
						outputStream.write(new byte[] {});
						outputStream.write(content.getBytes("GBK"));
						outputStream.write(new byte[] {});
						outputStream.flush();
						try {
							// Pauses one second between flush and close so that closing the stream
							// right after writing does not cut the job short.
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						outputStream.close();
						success = true;
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached only after an IOException. With retry starting at 3, the loop makes
					// at most three attempts.
					retry--;
				} while (retry > 0);
				if (!success) {
					Fusion.syncForceTTS("");
				} else {
					Fusion.syncForceTTS("");
				}

			}
		}.start();
	}
	/**
	 * Opens the preferences by name rather than through the sp field. commit is synchronous, so
	 * the getPrintType call that follows in onCmdItemClicked sees the new value.
	 */
	public void setPrintType(CommonListActivity act, String type,boolean isPrint) {
		final SharedPreferences sp = act.getSharedPreferences(
				"xprint_sharedkey", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = sp.edit();
		localEditor.putBoolean(type, isPrint);
		localEditor.commit();
	}
	
	/**
	 * A missing key defaults to true, so every print flag is on until it is first toggled.
	 */
	public boolean getPrintType(CommonListActivity act, String type) {
		final SharedPreferences sp = act.getSharedPreferences(
				"xprint_sharedkey", Context.MODE_PRIVATE);
		return sp.getBoolean(type, true);
	}
	
	public void setSharedPreferences(SharedPreferences sp) {
		this.sp = sp;
	}

	public SharedPreferences getSharedPreferences() {
		return sp;
	}
	
	/**
	 * Returns fallback when no address is saved. Otherwise returns the device name, or the address
	 * when the name is null.
	 */
	public String getBluetoothDes(String key,String fallback) {
		String btAddr = sp.getString(key,null);
		String des = "";
		BluetoothDevice device =  getBluetoothDevice(btAddr);
		if (device == null) {
			des+=fallback;
		}else {			
			if (device.getName()!=null) 
				des = device.getName();
			else
				des = btAddr;
			int state = device.getBondState();
			if (state == BluetoothDevice.BOND_BONDED) {
				des += "";
			}else if (state == BluetoothDevice.BOND_BONDING) {
				des += "";
			}else if (state == BluetoothDevice.BOND_NONE) {
				des += "";
			}
		}
		return des;
	}
	
	
	@Override
	public String getPromptText() {
		return "当前是打印设置界面";
	}

}
