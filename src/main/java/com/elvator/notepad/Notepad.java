/*
 * Hosts the notepad's list-based screens: a main menu of commands followed by notes from the note
 * provider, a password-lock management screen, and the flows they start. Those flows cover
 * importing .txt/.doc/.docx files as notes, opening files handed over by a VIEW intent, moving
 * data over from a separate notepad package, and a one-time copy of notes from the old SQLite
 * store. The static secured flag, the preferenceManager password settings and the
 * securePwd/updateSecurePwd fields are shared by all of these flows. onCreate must build
 * preferenceManager and cr before any fragment callback runs, because the fragments and dialogs
 * read them directly.
 */
package com.elvator.notepad;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CrawlEngine;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.FileExplorer;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.EditorUtil;
import com.elvator.notepad.old.ContentRead;
import com.elvator.notepad.old.NoteSQLiteOpenHelper;
import com.elvator.notepad.pdf.PdfActivity;
import com.elvator.notepad.provider.DmNoteProvider;
import com.elvator.notepad.provider.ND;
import com.elvator.notepad.wxapi.ShareFusion;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.Md5;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.tools.tasks.AppDownloadAndInstallTask1;

import remote.RemoteDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import permission.PermissionCallback;
import permission.PermissionRequest;
import permission.PermissionDenial;

public class Notepad extends CommonListActivity {
	/**
	 * Assigned in onCreate and read by the main list fill and by the one-time upgrade task; it is
	 * null before onCreate.
	 */
	private ContentResolver cr;
	/**
	 * Private preferences file holding the "lastdir" and "upgrade1" keys; it also backs
	 * preferenceManager.
	 */
	SharedPreferences preference;

	/**
	 * Root page of the activity; its lambdas read cr, preferenceManager and secured, which only
	 * hold values once onCreate has run.
	 */
	private CommonListFragment mainFragment = new CommonListFragment(this) {
		
		@Override
		public void fillListView(List<BaseItem2> items) {
			// The seven fixed commands are keyed by their string resource ids, and
			// onCmdItemClicked dispatches on those same ids; the notes from ND follow them in the
			// list.
			items.add(new CommandListItem(R.string.item_viewnote, mActivity.getString(R.string.item_viewnote)));
			items.add(new CommandListItem(R.string.item_rapid_add_note, mActivity.getString(R.string.item_rapid_add_note)));
			items.add(new CommandListItem(R.string.item_add_note, mActivity.getString(R.string.item_add_note)));
			items.add(new CommandListItem(R.string.item_import_note, mActivity.getString(R.string.item_import_note)));
			items.add(new CommandListItem(R.string.item_sync_note, mActivity.getString(R.string.item_sync_note)));
			items.add(new CommandListItem(R.string.item_modify_secure, mActivity.getString(R.string.item_modify_secure)));
			items.add(new CommandListItem(R.string.printer_setting, mActivity.getString(R.string.printer_setting)));
			items.addAll(ND.getNoteListCommon(cr));
		}
		
		@Override
		public String getPromptText() {
			return "记事本主界面";
		}
		
		// runAfter returns 200 whatever the result, and postTask opens the sync activity only when
		// it receives 200; any other code speaks the result text if that text is non-empty.
		private void enterSyncFragment() {
			NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new IDAuthTask() {
						@Override
						public void postTask(Context context, int resultCode, String result) {
							if (resultCode == 200) {
								context.startActivity(new Intent(context, Syncv1Activity.class));
							} else if (!Fusion.isEmpty(result)) {
								Fusion.syncForceTTS(result);
							}
						}
						
						@Override
						public int runAfter(Context context, AsyncTaskDialog dlg, String result) {
							return 200;
						}
					});
		}
    	
		// Runs the action at once when no password is stored or the session is already unlocked;
		// otherwise it shows a password dialog and runs the action only after a correct entry or a
		// forgot-password flow that reports Boolean.TRUE. A correct entry sets the static secured
		// flag, so later calls skip the dialog until onBackPressed at level 1 or onDestroy clears
		// it again.
		private void verify(final Runnable runnable) {
	        if (preferenceManager.hasSecurePwd() && !secured) {
				Fusion.syncTTS("请输入密码");
				// The one-element array lets the lambdas reach the dialog that show() returns,
				// because the lambdas are created before that value exists and can only capture
				// final variables.
				final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
				dialogs[0] = PasswordInputDialog.show(mActivity, text -> {
					if (preferenceManager.checkSecurePwd(text)) {
						secured = true;
						Fusion.syncForceTTS("密码正确");
						dialogs[0].onPasswordVerified();
						runnable.run();
					} else {
						Fusion.syncForceTTS("密码错误");
						dialogs[0].onPasswordError();
					}
				}, text -> preferenceManager.forgetPassword(Notepad.this,
						confirmed -> {
							if (confirmed == Boolean.TRUE) {
								secured = true;
								dialogs[0].onPasswordVerified();
								runnable.run();
							}
						}));
	        } else {
	        	runnable.run();
	        }
		}
		
		@Override
		public void onCmdItemClicked(CommandItem cItem) {
			int id = cItem.cmdStrId;
			if(id == R.string.item_viewnote) {
				// The list is fetched before verify, so an empty notepad shows the toast without
				// ever asking for the password.
				final List<NoteBean> notelist = ND.getNoteListSummury(cr);
				if(!Fusion.isEmpty(notelist)) {
					verify(() -> mActivity.enter(new TagListFragment(mActivity, notelist)));
				} else {
	        		Fusion.toast(mContext, "您当前还没有创建任何笔记");
				}
			} else if(id == R.string.item_rapid_add_note) {
				NoteCreater nc = new NoteCreater(mActivity);
				nc.createRapidNote();
			} else if(id == R.string.item_add_note) {
				ND.getNoteListSummury(cr);
				NoteCreater nc = new NoteCreater(mActivity);
				nc.createNormalNote();
			} else if(id == R.string.item_import_note) {
	        	// Creates the import folder under the storage card when it is missing, then opens
	        	// the file picker with request code 1, which onActivityResult below handles.
	        	if(DeviceInfo2.hasSdcard(Notepad.this)) {
					Intent intent = new Intent(Notepad.this.getApplication(), FileExplorer.class);
					String path = DeviceInfo2.getSdcardDirectory(Notepad.this).getAbsolutePath() + "/星光记事/";
					File file = new File(path);
					if(!file.exists() || !file.isDirectory()) {	file.mkdir(); }
					intent.putExtra("TargetPath", file.getAbsolutePath());
    				intent.putExtra("InvokeType", 2);
    				intent.putExtra("multipleModeSupport", true);
					startActivityForResult(intent, 1);
	        	} else {
	        		//没有检查到sdcard，播放提示
					SpeakManager.getInstance().speakPriorityDefault("没有找到数据卡。");
	        	}
			} else if(id == R.string.item_modify_secure) {
				// An existing password must be entered before the lock settings open; with no
				// password set, the account check has to pass before a first password can be
				// chosen.
				if(preferenceManager.hasSecurePwd()) {
					verify(() -> enterSecureFragment());
				} else {
					enableSecureCheckDMAccount();
				}
			} else if(id == R.string.item_sync_note) {
				enterSyncFragment();
			} else if(id == R.string.printer_setting) {
				mActivity.enter(new XprinterSettings(mActivity));
			}
		}
		
		@Override
		public void onDataItemClicked(BaseItem2 bItem) {
			NoteBean nb = (NoteBean) bItem;
			// Re-reads the full provider row whose id matches the clicked item, copies it into
			// that item, and opens it; nothing opens when no row matches, and the cursor is closed
			// either way.
			verify(() -> {
				ContentResolver cr = mActivity.getContentResolver();
				Cursor cursor = cr.query(DmNoteProvider.CONTENT_URI, null, "id=? ", new String[] { String.valueOf(nb.getId()) }, "mdate");
				if (cursor != null) {
					if (cursor.moveToNext()) {
						nb.copy(NoteBean.fromCursor(cursor));
						mActivity.enter(new NoteViewFragment(mActivity, nb, taskId -> {}));
					}
					cursor.close();
				}
			});
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the import picker: one chosen file arrives in "FilePathName",
			// several arrive as a JSON string array in "FilePathNames", and the single path wins
			// if both are set.
			switch(requestCode) {
			case 1:
				if(resultCode == RESULT_OK) {
	    			String singleFilePath = data.getStringExtra("FilePathName");
	    			String filePaths = data.getStringExtra("FilePathNames");
	    			if(singleFilePath != null) {
	    				// A chosen PDF opens in the viewer and is not imported as a note.
	    				if(singleFilePath.endsWith(".pdf")) {
	    					PdfActivity.start(mActivity, singleFilePath);
	    					return;
	    				}
	    				
	    				// getTxtFile converts .doc/.docx files to text first and returns null when
	    				// the file is missing or conversion throws.
	    				File file = getTxtFile(singleFilePath);
	    				if(file == null || !file.exists()) {
	    					Fusion.toast(mContext, "无法导入选择的文件,获取不到内容! ");
	    					return;
	    				}
	    				
	    				String filepath = file.getAbsolutePath();
						String parent = file.getParent();
						if (parent != null)
							preference.edit().putString("lastdir", parent).commit();
	    				// The limit is 200*1024 = 204800 bytes, so a 300 KB file is rejected
	    				// before it is read.
	    				if(file.length() > 200*1024) {
	    					Fusion.toast(mContext, "无法导入选择的文件,您选择的文件不应该超过200K. ");
	    					return;
	    				}
	    				ContentRead cr = new ContentRead(filepath);
	    				String content = cr.getContent();
	    				if(Fusion.isEmpty(content)) {
	    					Fusion.toast(mContext, "无法读取您选择的文件,或者文件内容为空. ");
	    				} else {
	    					String name = file.getName();
	    					// The title is the file name up to its last dot, e.g. "a.b.txt"
	    					// becomes "a.b"; a name with no dot is kept whole.
	    					if (name.lastIndexOf(".") >= 0) name = name.substring(0, name.lastIndexOf("."));
	    					// Titles must be unique; an import whose title matches an existing
	    					// note is refused.
	    					if (ND.noteExists(mActivity.getContentResolver(), name)) {
	    						Fusion.toast(mContext, "导入失败，笔记已存在. ");
	    						return;
	    					}
	    					NoteBean noteBean = new NoteBean();
	    					noteBean.setCategory(getString(R.string.note_filecategory));
	    					noteBean.setTitle(name);
	    					noteBean.setContent(content);
	    					ND.saveNote(mActivity.getContentResolver(), noteBean, true);
	    				}
	    			} else if(filePaths != null) {
						// Runs in the background behind a progress dialog. Each failed file adds
						// one line to failInfo and the loop moves on, so one bad file never stops
						// the rest.
						final List<String> filepaths = JSON.parseArray(filePaths, String.class);
						AsyncTaskDialog.open(mActivity, null, "导入", new DefaultAsyncTask() {
							
							private StringBuilder failInfo = new StringBuilder();
							
							@Override
							public Integer doInBackground(AsyncTaskDialog dlg) {
								int len = filepaths.size();
								for (int i = 0; i < len; ++i) {
									// The counter shows the index before that file is handled, so
									// three files display 0/3, 1/3 and 2/3.
									dlg.setContent("导入: " + i + "/" + len);
									String filepath = filepaths.get(i);
									File file = new File(filepath);
									// Only the first file's folder is remembered as "lastdir".
									if (i == 0) {
										String parent = file.getParent();
										preference.edit().putString("lastdir", parent).commit();
									}
									// PDFs cannot be imported in batch mode, so each one is only
									// reported.
									if (filepath.endsWith(".pdf")) {
										failInfo.append(file.getName()).append("不支持导入 \n");
										continue;
									}
									File txtFile = getTxtFile(filepath);
									if (txtFile == null || !txtFile.exists()) {
										failInfo.append(file.getName()).append("无法导入,获取不到内容! \n");
										continue;
									}
									
									if(txtFile.length() > 200*1024) {
										failInfo.append(file.getName()).append("无法导入,超过200K! \n");
										continue;
									}
									ContentRead cr = new ContentRead(txtFile.getAbsolutePath());
									String content = cr.getContent();
									if(Fusion.isEmpty(content)) {
										failInfo.append(file.getName()).append("无法导入,获取不到内容! \n");
										continue;
									}
									String name = txtFile.getName();
									if (name.lastIndexOf(".") >= 0) name = name.substring(0, name.lastIndexOf("."));
									if (ND.noteExists(mActivity.getContentResolver(), name)) {
										failInfo.append(file.getName()).append("导入失败，笔记已存在! \n");
										continue;
					    			}
									NoteBean noteBean = new NoteBean();
									noteBean.setCategory(getString(R.string.note_filecategory));
									noteBean.setTitle(name);
									noteBean.setContent(content);
									ND.saveNote(mActivity.getContentResolver(), noteBean, false);
								}
								// Always reports success; per-file problems are carried in
								// failInfo rather than in the result code.
								return 200;
							}
							
							@Override
							public boolean onSuccess() {
								// Success is spoken only when every file was imported; otherwise
								// the collected failure lines are shown together in one dialog.
								if (failInfo.length() == 0) {
									Fusion.syncForceTTS("导入成功！");
								} else {
									ConfirmDialog.open(mActivity, failInfo.toString(), confirmed -> {});
								}
								return true;
							}
						});
	    			}
	    		}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferenceManager must exist before enter(mainFragment), because the fragment's handlers
		// call it.
		preference = getSharedPreferences("com.elvator.notepad_preferences", MODE_PRIVATE);
		preferenceManager = new PreferenceManager(preference);
		// When the lock is disabled the session starts unlocked, so verify() and the digit-key
		// filter let everything through.
		secured = !preferenceManager.isSecureEnable();
		cr = getContentResolver();
		mEnterString = "记事本主界面";
		enter(mainFragment);

		ShareFusion.init(this);

		// The option service is bound on one specific device model only; elsewhere SOSevice stays
		// null.
		if ("LenovoA588t".equals(Build.MODEL)) {
			Intent intent = new Intent("com.elvator.SystemOptionService");
			intent.setPackage("com.elvator.dmoption");
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		Intent intent = getIntent();

		// For a VIEW intent the "BookPathName" extra is used first; otherwise the data Uri is
		// turned into a file path, falling back to copying its content when no readable file is
		// found.
		if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
			String path = getIntent().getStringExtra("BookPathName");
			if (!TextUtils.isEmpty(path)) {
				readFile(path);
			} else {
				Uri uri = intent.getData();
				if (uri != null) {
					path = uri.getPath();
					// Media Uris are looked up through their DATA column; the Uri's own path is
					// kept when that column names no existing file.
					if (TextUtils.equals(uri.getAuthority(), "media")) {
						Cursor cursor = getContentResolver().query(uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						if (cursor != null) {
							if (cursor.moveToNext()) {
								String dataPath = cursor.getString(0);
								File file = new File(dataPath);
								if (file.exists()) {
									path = file.getAbsolutePath();
								}
							}
							cursor.close();
						}
					} else if (path.startsWith("/external")) {
						int pos = path.indexOf("/", 1);
						String subpath = path.substring(pos);
						File file = new File(subpath);
						if (file.exists()) {
							path = file.getAbsolutePath();
						} else {
							file = new File(Environment.getExternalStorageDirectory(), path.substring(9));
							if (file.exists()) {
								path = file.getAbsolutePath();
							}
						}
					}
					// Drops leading path segments one at a time until a file exists, e.g.
					// "/a/b/c.txt", then "/b/c.txt", then "/c.txt"; the loop stops when no "/"
					// remains after position 0.
					File file = new File(path);
					while (!file.exists()) {
						int pos = path.indexOf("/", 1);
						if (pos == -1) {
							break;
						}
						path = path.substring(pos);
						file = new File(path);
					}
					if (file.exists() && file.canRead()) {
						readFile(path);
					} else {
						// When no readable file exists, the Uri content is copied to a local file
						// that takes the last candidate's name.
						copyToRead(file, uri);
					}
				}
			}
		}

		// Asks for storage read/write with request code 110. Once both are granted the data-move
		// check runs; if write access is still refused, the user is offered the app's settings
		// page, and a failure to open that page is ignored.
		PermissionRequest.with(this)
				.permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.request(110, new PermissionCallback() {
					@Override
					public void onAllowed() {
						checkConfigTransfer();
					}

					@Override
					public void onRefused(PermissionDenial permissions) {
						if (!PermissionRequest.isGranted(Notepad.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							ConfirmDialog.open(Notepad.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择读写储存卡权限并允许。", "去设置",
									confirmed -> {
										if (confirmed) {
											try {
												final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
												intent.setData(Uri.fromParts("package", getPackageName(), null));
												startActivity(intent);
											} catch (Exception e) {
											} // ignore
										}
									});
						}
					}
				});
	}
	
	/**
	 * A positive version code of the other notepad package leads to the move-data branches; any
	 * other value starts an update check instead. Below version 4253 the user is offered a
	 * download, and a package receiver then waits for that package to be added or changed. The
	 * receiver clears its field, unregisters itself and runs this check again. From 4253 up, that
	 * package's activity is started with request code 2000.
	 */
	private void checkConfigTransfer() {
    	int version = Util2.getVersionCode(this, "com.elvator.notepad");
    	if (version > 0) {
    		if (version < 4253) {
				ConfirmDialog.open(this,
						"为了将原星光记事中记事数据迁移至记事本，需要对星光记事进行升级，是否现在升级。", "升级",
						confirmed -> {
							if (confirmed) {
								AppDownloadAndInstallTask1.execute(this, "com.elvator.notepad", "星光记事");
								broadcastReceiver = new BroadcastReceiver() {
									@Override
									public void onReceive(Context context, Intent intent) {
										if (intent.getDataString() != null && intent.getDataString().contains("com.elvator.notepad")) {
											broadcastReceiver = null;
											unregisterReceiver(this);
											checkConfigTransfer();
										}
									}
								};
								
								IntentFilter filter = new IntentFilter();
								filter.addAction(Intent.ACTION_PACKAGE_ADDED);
								filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
								filter.addDataScheme("package");
								registerReceiver(broadcastReceiver, filter);
							}
						});
			} else {
	    		Intent intent = new Intent("action.transfer");
				intent.setClassName("com.elvator.notepad", "com.elvator.notepad.Syncv1Activity");
				startActivityForResult(intent, 2000);
			}
    	} else {
    		update = new CrawlEngine("星光工具箱", "toolbox", this);
    		update.checkUpdate();
    	}
    }
	
	private void configTransfer(final Uri uri) {
		// Copies the returned Uri into a cache file in 1 KB chunks and restores notes from it with
		// NoteSync. Any exception yields -1, and only a 200 result reaches onSuccess.
		AsyncTaskDialog.open(this, null, "迁移数据", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dlg) {
				File backupFile = new File(mContext.getCacheDir(), "notepadbackup.zip");
				boolean success = false;
				
				try {
					InputStream in = mContext.getContentResolver().openInputStream(uri);
					FileOutputStream out = new FileOutputStream(backupFile);
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.flush();out.close();in.close();
					success = NoteSync.restore(Notepad.this, backupFile);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				return success ? 200 : -1;
			}
			
			@Override
			public boolean onSuccess() {
				// Refreshes the main list only when it is the page on screen, then offers to
				// remove the other package.
				if (getCurrentLevel().getCurrentPage() == mainFragment) {
					mainFragment.refreshFragment();
				}
				uninstallNotepad();
				return true;
			}
		});
	}
	
	/**
	 * Waits 500 ms before asking; a confirmation opens the system uninstall screen for the other
	 * package. It is called after a successful move and also when request 2000 returns without
	 * RESULT_OK.
	 */
	private void uninstallNotepad() {
		mHandler.postDelayed(() -> {
			ConfirmDialog.open(Notepad.this, "原星光记事数据已成功迁移至星光工具箱-记事本中，为了节省您的存储空间，建议卸载星光记事。", "卸载", confirmed -> {
				if (confirmed) {
					final Uri packageURI = Uri.parse("package:com.elvator.notepad");
					final Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
					startActivity(uninstallIntent);
				}
			});
		}, 500);
	}
	
	/**
	 * Picks the prompt from the two fields: an empty securePwd means a first entry, a stored one
	 * means a confirmation, and updateSecurePwd selects the "new password" wording.
	 */
	private void inputSecurePwd() {
		if (updateSecurePwd) {
			inputSecurePwd(TextUtils.isEmpty(securePwd) ? "请设置四位数新密码" : "请确认新密码");
		} else {
			inputSecurePwd(TextUtils.isEmpty(securePwd) ? "请设置四位数密码" : "请确认密码");
		}
	}
	
	/**
	 * The first entry is kept in securePwd and the dialog is reopened for confirmation. A matching
	 * second entry either updates the password (change mode) or stores it with the first account
	 * name of that account type, or "" when there is none. A mismatch clears securePwd and
	 * restarts from the first entry, which is why every caller sets securePwd to null beforehand.
	 */
	private void inputSecurePwd(String message) {
		Fusion.syncTTS(message);
		final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
		dialogs[0] = PasswordInputDialog.show(this, text -> {
			if (TextUtils.isEmpty(securePwd)) {
				securePwd = text;
				dialogs[0].onPasswordVerified();
				inputSecurePwd();
			} else if (TextUtils.equals(securePwd, text)) {
				if (updateSecurePwd) {
					preferenceManager.updateSecurePwd(text);
					Fusion.syncForceTTS("密码修改成功");
				} else {
					AccountManager accountManager = AccountManager.get(Notepad.this);
					Account[] accounts = accountManager.getAccountsByType("com.elvator.dmaccount");
					if (accounts != null && accounts.length > 0) {
						preferenceManager.setSecurePwd(accounts[0].name, text);
					} else {
						preferenceManager.setSecurePwd("", text);
					}
					Fusion.syncForceTTS("密码设置成功");
				}
				dialogs[0].onPasswordVerified();
			} else {
				securePwd = null;
				dialogs[0].onPasswordError();
				inputSecurePwd("两次输入密码不一致，请重新输入");
			}
		});
	}
    
    /**
     * True only in the change-password flow started from the lock screen; the set-password flows
     * reset it to false.
     */
    private boolean updateSecurePwd = false;
    /**
     * First password entry awaiting confirmation; null means the next entry is treated as a first
     * entry.
     */
    private String securePwd;
    private PreferenceManager preferenceManager;
	/**
	 * Non-null only while waiting for the other package to install; onDestroy unregisters it if it
	 * is still pending.
	 */
	private BroadcastReceiver broadcastReceiver;

	private void enterSecureFragment() {
		// Lock management screen with commands 0 to 3: delete, change, enable/disable, and
		// speak-password toggle.
		enter(new CommonListFragment(Notepad.this) {

			@Override
			public void fillListView(List<BaseItem2> items) {
				items.add(new CommandItem(0, "删除密码"));
				items.add(new CommandItem(1, "修改密码"));
				items.add(new CommandItem(2, preferenceManager.isSecureEnable() ? "禁用密码" : "启用密码"));
				items.add(new CommandItem(3, "说出密码", preferenceManager.isSpeakPwdEnable() ? "开启" : "关闭"));
			}

			@Override
			public void onCmdItemClicked(CommandItem cItem) {
				switch (cItem.cmdStrId) {
				case 0:
					startRemoveSecurePwd("请输入原密码");
					break;
				case 1:
					securePwd = null;
					updateSecurePwd = true;
					startUpdateSecurePwd("请输入原密码");
					break;
				case 2:
					// Disabling only needs a confirmation, while enabling needs the current
					// password through secureEnable. Both branches relabel the item from the new
					// setting and redraw the list.
					if (preferenceManager.isSecureEnable()) {
						ConfirmDialog.open(mActivity, "确定要" + cItem.cmdStr + "吗?", new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean isConfirmed) {
								if (isConfirmed) {
									preferenceManager.setSecureEnable(false);
									Fusion.syncForceTTS("已" + cItem.cmdStr);
									cItem.cmdStr = preferenceManager.isSecureEnable() ? "禁用密码" : "启用密码";
									refreshModel();
								}
							}
						});
					} else {
						secureEnable(new Runnable() {
							@Override
							public void run() {
								preferenceManager.setSecureEnable(true);
								Fusion.syncForceTTS("已" + cItem.cmdStr);
								cItem.cmdStr = preferenceManager.isSecureEnable() ? "禁用密码" : "启用密码";
								refreshModel();
							}
						});
					}
					break;
				case 3:
					// Flips the speak-password setting with no password check, then shows and
					// speaks the new state.
					preferenceManager.setSpeakPwdEnable(!preferenceManager.isSpeakPwdEnable());
					cItem.cmdDes = preferenceManager.isSpeakPwdEnable() ? "开启" : "关闭";
					Fusion.syncForceTTS("已" + cItem.cmdDes);
					refreshModel();
					break;
				default:
					break;
				}
			}

			@Override
			public String getPromptText() {
				return "笔记锁管理界面";
			}

			// A wrong entry reopens this prompt with an error message until the password is
			// correct or the dialog is left; success removes the password and returns to the
			// previous page.
			private void startRemoveSecurePwd(String message) {
				Fusion.syncTTS(message);
				final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
				dialogs[0] = PasswordInputDialog.show(mActivity, text -> {
					if (preferenceManager.checkSecurePwd(text)) {
						preferenceManager.rmSecurePwd();
						Fusion.syncForceTTS("删除成功");
						dialogs[0].onPasswordVerified();
						mActivity.back();
					} else {
						dialogs[0].onPasswordError();
						startRemoveSecurePwd("密码错误，请重新输入");
					}
				});
			}

			// Confirms the old password and then hands over to inputSecurePwd, relying on the
			// caller having set securePwd to null and updateSecurePwd to true.
			private void startUpdateSecurePwd(String message) {
				Fusion.syncTTS(message);
				final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
				dialogs[0] = PasswordInputDialog.show(mActivity, text -> {
					if (preferenceManager.checkSecurePwd(text)) {
						dialogs[0].onPasswordVerified();
						inputSecurePwd();
					} else {
						dialogs[0].onPasswordError();
						startUpdateSecurePwd("密码错误，请重新输入");
					}
				});
			}

			// A wrong entry keeps the dialog open with a toast; a correct one also unlocks the
			// session before running the action.
			private void secureEnable(Runnable runnable) {
				Fusion.syncTTS("请输入密码");
				final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
				dialogs[0] = PasswordInputDialog.show(mActivity, new InputDialog.IInputHandler() {
					@Override
					public void onInput(String text) {
						if (preferenceManager.checkSecurePwd(text)) {
							secured = true;
							dialogs[0].onPasswordVerified();
							runnable.run();
						} else {
							Fusion.toast(mContext, "您输入的密码不正确");
							dialogs[0].onPasswordError();
						}
					}
				});
			}
		});
	}
	
	/**
	 * With no account of that type the user must log in first, and a 200 login result starts the
	 * password setup. With an account present, its password must be verified first.
	 */
	private void enableSecureCheckDMAccount() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.elvator.dmaccount");
		if (accounts == null || accounts.length == 0) {
			ConfirmDialog.open(this, "为了确保您的数据安全，启用密码保护需登录星光账号，以便于您后续找回密码。", "登录", new FullScreenDialog.onResultListener() {
				
				@Override
				public void onResult(boolean isConfirmed) {
					if (isConfirmed) {
						NewDAuth.getInstance().loginCloud(Notepad.this, getPackageName(), new IDAuthTask() {
							@Override
							public void postTask(Context context, int resultCode, String result) {
								if (resultCode == 200) {
									securePwd = null;
									updateSecurePwd = false;
									inputSecurePwd();
								} else if (!Fusion.isEmpty(result)) {
									Fusion.syncForceTTS(result);
								}
							}
							
							@Override
							public int runAfter(Context context, AsyncTaskDialog dlg, String result) {
								return 200;
							}
						});
					}
				}
			});
		} else {
			securePwd = null;
			updateSecurePwd = false;
			ConfirmDialog.open(this, "为了确保您的数据安全，启用密码保护需验证星光账号，以便于您后续找回密码。", "验证", isConfirmed -> {
				if (isConfirmed) {
					verifyDmAccountPassword(accountManager, accounts);
				}
			});
		}
	}
	
	/**
	 * Input needs at least 6 characters. If AccountManager holds a stored password for the first
	 * account, the MD5 of the input is compared with it case-insensitively on the device;
	 * otherwise the credentials are posted to the login service. Either failure speaks an error
	 * and asks again.
	 */
	private void verifyDmAccountPassword(final AccountManager accountManager, final Account[] accounts) {
		InputDialog.setBackConfirm(false);
		InputDialog.openInput(this, "请输入星光账号密码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new Validator() {
			
			@Override
			public boolean isMultiLine() {
				return false;
			}
			
			@Override
			public int getMaxLength() {
				return -1;
			}
			
			@Override
			public String getLimitString() {
				return "密码必须至少6个字符";
			}
			
			@Override
			public String isValid(String text) {
				if (Fusion.isEmpty(text)) {
					return "输入内容不能为空";
				} else if (text.length() < 6) {
					return "密码至少6个字符";
				}
				return null;
			}
		}, text -> {
			String accountPassword = accountManager.getPassword(accounts[0]);
			String loginname = accounts[0].name;
			if (TextUtils.isEmpty(accountPassword)) {
				AsyncPostDialog dlg = new AsyncPostDialog(this, null, "验证");
				dlg.setHeader("app", "YOUR_APP_ID");
				dlg.setHeader("loginname", loginname);
				dlg.setHeader("password", Md5.md5(text).toLowerCase());
				dlg.setHeader("device", DeviceInfo2.getDeviceId());
				dlg.setHeader("temp", String.valueOf(System.currentTimeMillis()));
				// The secret key is computed from the headers already set, so it has to be added
				// after all the others.
				dlg.setHeader("secret_key", SecretUtil.getSecrectKey(this, dlg.getHeaders()));
				dlg.request("http://api.example:8080/cloud/api/auth/login.do", new AsyncPostDialog.IAsyncPostTask() {
					@Override
					public int handleResponse(String respData) throws Exception {
						ApiResponse data = JSON.parseObject(respData, ApiResponse.class);
						// The service's code decides between onSuccess and onFail.
						return data.getCode();
					}
					
					@Override
					public boolean onSuccess() {
						inputSecurePwd();
						return false;
					}
					
					@Override
					public boolean onFail() {
						Fusion.syncForceTTS("星光账号密码错误，请重新输入");
						verifyDmAccountPassword(accountManager, accounts);
						return true;
					}
				});
			} else {
				if (accountPassword.equalsIgnoreCase(Md5.md5(text))) {
					inputSecurePwd();
				} else {
					Fusion.syncForceTTS("星光账号密码错误，请重新输入");
					verifyDmAccountPassword(accountManager, accounts);
				}
			}
		});
	}
	
	/**
	 * Keeps the static SOSevice in step with the binding: set on connect and cleared on
	 * disconnect.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SOSevice = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SOSevice = RemoteDownloadService.Stub.asInterface(service);
		}
	};

	public static RemoteDownloadService SOSevice;
	
	private boolean isSecureEnable() {
		return preferenceManager.isSecureEnable();
	}
	
	/**
	 * Static form that reads the speak-password setting from a Context, without needing an
	 * activity instance.
	 */
	public static boolean isSpeakPwdEnable(Context context) {
		return PreferenceManager.isSpeakPwdEnable(context);
	}
	
	private boolean isSpeakPwdEnable() {
		return preferenceManager.isSpeakPwdEnable();
	}
	
	private void setSecureEnable(boolean isEnable) {
		preferenceManager.setSecureEnable(isEnable);
	}
	
	private void setSpeakPwdEnable(boolean enable) {
		preferenceManager.setSpeakPwdEnable(enable);
	}
	
	private CrawlEngine update;
    /**
     * Same prompt as verify(), but shown after a 100 ms delay and with no follow-up action; if the
     * forgot-password flow does not return Boolean.TRUE, the prompt is shown again.
     */
    private void checkStartupPassword() {
		if (preferenceManager.hasSecurePwd() && !secured) {
			mHandler.postDelayed(() -> {
				Fusion.syncTTS("请输入密码");
				final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
				dialogs[0] = PasswordInputDialog.show(Notepad.this,
						text -> {
							if (preferenceManager.checkSecurePwd(text)) {
								secured = true;
								Fusion.syncForceTTS("密码正确");
								dialogs[0].onPasswordVerified();
							} else {
								Fusion.syncForceTTS("密码错误");
								dialogs[0].onPasswordError();
							}
						}, text -> preferenceManager.forgetPassword(Notepad.this,
						state -> {
							if (state == Boolean.TRUE) {
								secured = true;
							} else {
								checkStartupPassword();
							}
						}));
			}, 100);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 is handled before the superclass and confirms the pending update only
		// on RESULT_OK.
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				update.onUpdateConfirmed();
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 2000 is the move-data result: RESULT_OK passes its Uri to configTransfer,
		// and any other result still offers removal of the other package.
		case 2000:
			if (resultCode == RESULT_OK) {
				configTransfer(data.getData());
			} else {
				uninstallNotepad();
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the main list on return so notes changed elsewhere appear.
		if (getCurrentFragment() == mainFragment) {
			mainFragment.refreshFragment();
		}
	}
	
	/**
	 * Files ending in ".pdf" (any case) go to the viewer; other files go through getTxtFile and
	 * open in the editor, and their folder is stored under a remote key. The activity finishes in
	 * every case, so a VIEW launch leaves no menu behind.
	 */
	private void readFile(String filepath) {
		if (Pattern.matches("^.+\\.pdf$", filepath.toLowerCase(Locale.ENGLISH))) {
			PdfActivity.start(this, filepath);
		} else {
			File file = getTxtFile(filepath);
			if (file != null && file.exists()) {
				SpeakManager.getInstance().setStringRemote("super_editor_last_folder", file.getParent());
				ContentDetailEditor.openFile(this, file);
			} else {
				Fusion.syncForceTTS("打开出错,获取不到内容");
			}
		}
		finish();
	}
	
	/**
	 * Copies the Uri content to a local file named after targetFile in the background.
	 * doInBackground always returns 200, so a failed copy is only detected by a null ttFile in
	 * onSuccess, which then speaks an error and finishes.
	 */
	private void copyToRead(final File targetFile, final Uri uri) {
		AsyncTaskDialog.open(this, null, "读取文件", new IAsyncTask() {
			private File ttFile;
			
			@Override
			public Integer doInBackground(AsyncTaskDialog dlg) {
				ttFile = EditorUtil.copyUriToFile(Notepad.this, uri, targetFile.getName());
				return 200;
			}
			
			@Override
			public boolean onSuccess() {
				if (ttFile != null) {
					readFile(ttFile.getAbsolutePath());
				} else {
					Fusion.syncForceTTS("读取文件失败");
					finish();
				}
				return true;
			}
			
			@Override
			public void onCanceled() { }
			
			@Override
			public boolean onFail(int resultCode) { return false; }
		});
	}
	
	/**
	 * .doc/.docx paths (any case) are first converted to a text file path. The result is returned
	 * only if that file exists; a conversion exception is printed and gives null.
	 */
	private File getTxtFile(String filepath) {
		// 检查是否是word文件
		File file = null;
		try {
			if (Pattern.matches("^.+\\.(doc|docx)$", filepath.toLowerCase(Locale.ENGLISH))) {
				filepath = NotepadUtil.docToTxt(filepath);
			}
			file = new File(filepath);
			if (file.exists()) {
				return file;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// While a password exists and the session is locked, digit keys 0-9 return false at the
		// activity without the superclass dispatch; all other keys pass through normally.
		if (preferenceManager.hasSecurePwd() && !secured && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaving from level 1 locks the session again, so the next entry asks for the password.
		if (mCurrentLevel == 1) {
			secured = false;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// The flag is static, so it is cleared here to keep a new instance from starting unlocked.
		secured = false;
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Shared by all instances; true means the password has been entered, or is not required, for
	 * this session.
	 */
	public static boolean secured;
	
	@Override
	public void onServiceConneted() {
		// The one-time upgrade runs only while "upgrade1" is unset.
		if (!preference.getBoolean("upgrade1", false)) {
			task.execute("");
		}
	}

	AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

		@Override
		protected Boolean doInBackground(String... params) {
			// Reads notes from the old SQLite store. When there are any, they are saved through ND
			// after the start message is spoken. The flag is committed whether or not notes were
			// found, so the upgrade runs at most once per preferences file.
			final List<NoteBean> noteList = NoteSQLiteOpenHelper.getNoteList(mContext);
			if (!Fusion.isEmpty(noteList)) {
				Log.d("------------------------->");
				SpeakManager.getInstance().speakThenRun("开始升级旧数据", new Runnable() {
					@Override
					public void run() {
						for (NoteBean noteBean : noteList) {
							ND.saveNote(cr, noteBean, false);
						}
						Fusion.syncForceTTS("升级旧数据完成");
					}
				});
			}
			preference.edit().putBoolean("upgrade1", true).commit();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	};
}
