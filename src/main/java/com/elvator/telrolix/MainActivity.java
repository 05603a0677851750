/*
 * Hosts the text-to-audio screens. After a delayed startup check and a storage permission request,
 * it enters a four-command main page that opens a text input dialog, a file picker, the audio task
 * list or a help text. Picked files come back through onActivityResult, where getTxtFile converts
 * doc/docx paths to text, and selections totalling at least 200 KB need confirmation before
 * TelroLixActivity starts. The task list loads entities from TelroLixManager asynchronously into
 * the shared audioTasks field, and its item and batch menus play, share, rename and delete the
 * audio files. One MediaPlayer and the playingTask field are shared by every page, and
 * stopPlayback resets both and refreshes the open item menu.
 */
package com.elvator.telrolix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import app.financial.ui.MultiSelectListFragment;

import data.TaskItem;
import app.telrolix.data.TelroLixEntity;
import app.telrolix.data.TelroLixManager;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

import com.alibaba.fastjson.JSON;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.view.CommonListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.notepad.NotepadUtil;
import com.elvator.stock.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.elvator.telrolix.enums.TelroLixStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 主界面
 */
public class MainActivity extends CommonListActivity {
	
	/**
	 * Paths of text files produced from doc/docx picks; the set is static so other classes can
	 * register or drop entries through the two methods below.
	 */
	private static final HashSet<String> tempFiles = new HashSet<String>();
	
	public static void addTempFile(String pathName){
		tempFiles.add(pathName);
	}
	
	/**
	 * Deletes the file only when the path was registered here, so an unregistered path, or one
	 * removed a second time, leaves the disk untouched.
	 */
	public static void removeTempFile(String pathName){
		if(tempFiles.remove(pathName)){
			new File(pathName).delete();
		}
	}

	//工具箱相关
	private SelectableAdapter toolboxHelper; 
	
	/**
	 * Root page of the activity, entered only after storage permission is granted; it also
	 * receives the results of activities started from this screen.
	 */
	private CommonListFragment mainFragment = new CommonListFragment(this) {
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, final Intent data) {
			if(requestCode == 1000){ //对工具箱相应的处理
				if(resultCode == Activity.RESULT_OK){
					toolboxHelper.refresh();
				}
			} else if(requestCode == 1){
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns either one path under FilePathName or a JSON array of
					// paths under FilePathNames; the single path is checked first, so when both
					// are present the array is ignored.
					String pathName = data.getStringExtra("FilePathName");
					String pathNames = data.getStringExtra("FilePathNames");
					if(pathName != null){
						File file = getTxtFile(pathName);
						if(file == null || !file.exists()){
							Fusion.toast(mActivity, "无法转换选择的文件,获取不到内容! ");
						} else {
							// 200*1024l is 204800 bytes. A file of that size or more asks for
							// confirmation first: a 300 KB file prompts, while a 150 KB file
							// starts converting at once.
							if (file.length() >= 200*1024l) {
								MainActivity.this.mHandler.postDelayed(() -> confirmLargeFile(file), 100);
							} else {
								TelroLixActivity.startWithPath(mActivity, file.getAbsolutePath());
							}
						}
					} else if(pathNames != null){
						// Each listed path is converted and checked on its own, and paths that
						// fail or no longer exist are dropped silently. The limit applies to the
						// sum of the surviving files, so three 80 KB files (240 KB) need
						// confirmation.
						final List<String> paths = JSON.parseArray(pathNames, String.class);
						List<String> list = new ArrayList<String>();
						long totalLength = 0;
						for(String p : paths){
							File file = getTxtFile(p);
							if(file != null && file.exists()){
								String filePathName = file.getAbsolutePath();
								totalLength += file.length();
								list.add(filePathName);
							}
						}
						if(list.isEmpty()){
							Fusion.toast(mActivity, "无法转换选择的文件,获取不到内容!");
						} else {
							if(totalLength >= 200*1024l){
								MainActivity.this.mHandler.postDelayed(() -> confirmLargeFiles(list), 100);
							} else {
								TelroLixActivity.startWithPaths(mActivity, list.toArray(new String[list.size()]));
							}
						}
					}
				}
			}
		}
		
		// Both large-file prompts pass the dialog answer to a convert method that starts
		// conversion only when confirmed; a refusal leaves the main page showing.
		private void confirmLargeFile(final File file){
			ConfirmDialog.open(mActivity, "文件内容过多，转换耗时可能较长，转换期间请勿关机。是否继续转换？", "继续", confirmed -> {
				convertFile(file, confirmed);
			});
		}
		
		private void convertFile(File file, boolean confirmed){
			if(confirmed){
				TelroLixActivity.startWithPath(mActivity, file.getAbsolutePath());
			}
		}
		
		private void confirmLargeFiles(List<String> list){
			ConfirmDialog.open(mActivity, "文件内容过多，转换耗时可能较长，转换期间请勿关机。是否继续转换？", "继续", confirmed -> {
				convertFiles(list, confirmed);
			});
		}
		
		private void convertFiles(List<String> list, boolean confirmed){
			if(confirmed){
				TelroLixActivity.startWithPaths(mActivity, list.toArray(new String[list.size()]));
			}
		}

		@Override
		public void onCmdItemClicked(CommandItem cmdItem) {
			// cmdStrId values match the ids given to the four CommandItems in fillListView.
			switch(cmdItem.cmdStrId){
				case 0: {
					InputDialog dialog = new InputDialog(mActivity, "请输入文本转换的内容");
					dialog.setCancelText(null);
					dialog.setValidator(new InputValidator(2, -1, true));
					dialog.setInputType(InputType.TYPE_CLASS_TEXT);
					// Only a confirmed result passes the entered text to TelroLixActivity; a
					// cancelled dialog does nothing.
					dialog.setOnResultListener(confirmed -> onTextInput(dialog, confirmed));
					dialog.show();
				} break;		
				case 1: {
					// The set is emptied before each new pick, so it then holds only the temporary
					// files made for this selection.
					tempFiles.clear();
					String prompt = "请选择要转换的文件";
					// The spoken prompt tells keyboard users to long-press the confirm key and
					// touch users to long-press, matching the long-press listeners set up in
					// onCreate.
					if (DeviceInfo2.hasPhysicalKeyboard()) {
						prompt += "，长按确认键进入多选";
					} else {
						prompt += "，长按进入多选";
					}
					Fusion.syncForceTTS(prompt);
					
					Intent intent = new Intent(MainActivity.this.getApplication(), TelroLixFileExplorer.class);
					MainActivity.this.startActivityForResult(intent, 1);
				} break;
				case 2:{
					showTaskList();
				} break;
				case 3:{ 
					ContentDetailEditor.startWithContent(mActivity, "文本转音频，是星河工具箱中包含的又一项强大功能，在这里，您只需动一动手指，即可便捷地把一段文本或一个文档转换为音频文件，以便您随时收听或分享。打开文本转音频主界面后，您将看到4个项目：\n"
								+ "1)输入文本转换：双击进入后，您可以编辑一段文本进行转换。输入完成收起键盘将进入文件转换界面，设置音频文件的文件名、格式、语音参数等。\n"
								+ "2)选择文件转换：双击进入后，您将打开文件选择界面，选择一个或多个文件后确认，同样进入文件转换界面，设置音频文件的文件名、格式、语音参数等。\n"
								+ "3)音频列表：此列表中展示了全部转换出的音频文件，您可以在这里进行播放、分享、重命名、删除等操作。\n"
								+ "4)帮助：双击后可打开文本转音频的帮助文档。\n"
								+ "下面，让我们来逐一了解每个界面的内容和作用吧。\n"
								+ "1.输入文本和选择文件：在开始转换前，我们需要先输入要转换的内容。文本转语音功能既支持转换已有的文档，也支持直接输入文字进行转换。\n"
								+ "1.1 输入文本：在文本转音频主界面点击输入文本转换即可进入编辑框开始输入。要求输入至少两个字符，支持输入换行符进行分段。输入完成后收起键盘即可进入文件转换界面。\n"
								+ "1.2选择文件：在文本转音频主界面点击选择文件转换即可查看文件目录，支持txt,doc,docx格式的文件。在任意文件双击即可选中并进入文件转换界面。如需多选，长按屏幕即可进入多选模式，完成选择后，右滑进入文件转换界面。另外，在多选模式下，再次长按屏幕即可退出多选模式。\n"
								+ "2.文件转换界面：输入文本或选中文件后，开始转换前，我们还需要在文件转换界面对音频文件做一些设置。包括：\n"
								+ "2.1文件名：双击此处可打开文件名输入编辑框。若不输入将使用默认文件名。输入文本转换的，默认文件名为文本第一段的前最多32个字；选择文件转换的，默认文件名为源文件的文件名。但如果是从多选模式进入文件转换界面的，默认文件名将不可修改。\n"
								+ "2.2 转换格式：双击此处可选择音频文件的格式，目前我们可选的格式包括：wav,mp3和m4a。\n"
								+ "2.3 选择语音：可选择使用单语音、使用双语音、使用自然语音或使用第三方语音。双击某个引擎后，可以进一步设置该引擎的发音角色、发音速度、读屏音量、读屏音调等参数。如果想要使用自然语音，您必须已经完成购买。\n"
								+ "2.4 开始转换，当我们完成全部设置后，双击此处就可以开始转换并进入任务列表界面。\n"
								+ "3.任务列表界面：其中显示了本次选择的所有任务，包括了已完成，正在转换和等待转换的任务。已完成的任务后标注着音频文件的时长，焦点停留在此处双击可以播放、暂停和继续播放该音频。触摸一个正在转换或等待转换的任务，您将听到这些任务当前所处的状态。点击一个正在转换的任务，可快速听读转换进度。选择任意一个任务，右滑可弹出菜单。其中包括如下选项：\n"
								+ "3.1 播放：已经转换完成的任务，双击此处可播放，再次双击可暂停及继续播放。\n"
								+ "3.2 重新转换：此项仅针对通过文本输入完成转换的文件，当文本来源为选择文件时此项不可见。双击此处可重新进入文件转换界面，如果是输入文本转换的任务，此处允许对文本内容进行修改。\n"
								+ "3.3 删除当前任务和文件：双击此处并确定后，可放弃当前任务同时删除已生成的文件。\n"
								+ "3.4 放弃全部未完成任务：双击此处并确定后，所有未完成的任务将被删除，已完成的任务及其生成的文件则将被保留。\n"
								+ "3.5 删除全部任务和文件：双击此处并确定后，所有任务和生成的文件将被删除。\n"
								+ "4.音频列表：在此界面中，显示了全部文本转换的音频，每个音频文件后标注了音频的时长。在音频文件右滑可弹出操作菜单，其中的项目包括：\n"
								+ "4.1 播放：使用文本转音频内置的播放器对文件进行播放，症在播放时，双击此焦点可暂停或继续播放。\n"
								+ "4.2 打开文件位置：双击此处可用工具箱中的文件管理器打开根目录下的音频转换文件夹，您可以在此处对文件进行进一步操作。\n"
								+ "4.3 重命名：双击可打开文件名编辑框，您可在此处对文件名进行编辑，完成后收起键盘即可修改成功。\n"
								+ "4.4 分享：双击此处可打开选择分享对话框选择分享方式。\n"
								+ "4.5 删除：双击此处并确定后，将永久删除该文件。\n"
								+ "4.6 清空：双击此处并确定后，将永久清空音频列表中的全部音频文件。","");
					} break;
			}
		}
		private void onTextInput(InputDialog dialog,boolean confirmed){
	    	if(confirmed){
		    	String text = dialog.getInput();
		    	TelroLixActivity.startWithContent(MainActivity.this, text);
	    	}
		}

		@Override
		public void fillListView(List<BaseItem2> items) {
			// Every rebuild of the main page stops any playing audio, so returning here from the
			// task list silences playback.
			MainActivity.this.stopPlayback();
			items.add(new CommandItem(0, "输入文本转换"));
			items.add(new CommandItem(1, "选择文件转换"));
			items.add(new CommandItem(2, "音频列表"));
			items.add(new CommandItem(3, "帮助"));
		}
		
		@Override
		public String getPromptText() {
			return "文本转音频主界面";
		}
		
	};
	
	/**
	 * Clearing audioTasks forces the entered list page to query the tasks again instead of showing
	 * an older list.
	 */
	private void showTaskList(){
		this.audioTasks = null;
		enter(new MultiSelectListFragment(this) {
			
			@Override
			public void fillListView(List<BaseItem2> items) {
				multiSelectMode = false; //关闭多选模式
				
				// The first fill adds no rows. The query callback stores the tasks in audioTasks
				// and refreshes the fragment, so this method runs again and takes the else branch.
				if(audioTasks == null){
					TelroLixManager.getInstance().queryTasks(tasks ->{
						onTasksLoaded(tasks);
					});
				} else {
					for(final TelroLixEntity task : audioTasks){
						items.add(new TaskItem(mActivity, MainActivity.this.mHandler, task){
							@Override
							protected String getDescription(){
								//如果处于多选模式则添加选中提示
								if(isInMultiMode()){
									return isSelected() ? " [已选中]" : " [未选中]";
								} 
								else {
									return super.getDescription();
								}
							}
						});
					}
				}
			}

			// A null or empty result speaks a notice and backs out of the list page instead of
			// showing an empty list; otherwise the refresh re-runs fillListView with the loaded
			// tasks.
			private void onTasksLoaded(List<TelroLixEntity> tasks){
				audioTasks = tasks;
				
				if(Fusion.isEmpty(tasks)){
					Fusion.syncForceTTS("音频列表为空");
					mActivity.back();
				} else {
					refreshFragment();
				}
			}
			
			@Override
			public String getPromptText() {
				return "音频列表界面";
			}
			
			@Override
			public void onDataItemClicked(BaseItem2 item) {
				if(multiSelectMode){ //多选模式时，则修改选中状态
					boolean oldSelected = item.isSelected();
					item.setSelected(!oldSelected);
					
					// When an item is deselected, position 0 is set back to the select-all command
					// so the header offers selecting everything again; selecting an item leaves
					// position 0 unchanged.
					if(oldSelected){
						getListModel().set(0, this.selectAllCommand);
					}

					Fusion.syncTTS(oldSelected ? "取消选中" : "已选中");
					
					refreshModel();
					
				} else { //普通模式时
					//播放音频
					TaskItem task = (TaskItem)item;
					// In normal mode a click toggles playback of the row's entity through
					// playTask.
					playTask(task.entity);
				}
			}
			
			// Batch menu for the rows chosen in multi-select mode; the list is captured so both
			// commands act on the same selection.
			private void showBatchMenu(final List<TaskItem> selected){
				MainActivity.this.enter(new CommonListFragment(mActivity) {
					
					@Override
					public void fillListView(List<BaseItem2> items) {
						items.add(new CommandItem(0, "分享所选文件"));
						items.add(new CommandItem(1, "删除所选文件"));
					}
					
					@Override
					public String getPromptText() {
						return "操作菜单";
					}
					
					// Runs the deletions in the background, removing each task record, its entry
					// in audioTasks and its audio file. On success it backs out of the menu, and
					// backs out once more when no tasks remain.
					private void deleteSelected(List list,boolean confirmed){
						if(confirmed){
							AsyncTaskDialog.open(mActivity, null, "清空", new DefaultAsyncTask(){
								@Override
								public Integer doInBackground(AsyncTaskDialog dialog) {
									for(TaskItem taskItem : (List<TaskItem>) list){
										TelroLixEntity entity = taskItem.entity;
										//1)删除任务记录
										TelroLixManager.getInstance().deleteTask(entity);
										audioTasks.remove(entity);
										//2)删除生成的音频文件
										new File(entity.audioPath).delete();
									}
									return 200;
								}
								@Override
								public boolean onSuccess(){
									mActivity.back();
									if(audioTasks.isEmpty()){
										mActivity.back();
									}
									Fusion.syncForceTTS("清空成功");
									return true;
								}
							});
						}
					}
					@Override
					public void onCmdItemClicked(CommandItem cmdItem) {
						switch(cmdItem.cmdStrId){
							case 0:{ 
								// Builds one content URI per selected file through the app's
								// FileProvider authority (package name plus .fileprovider) and
								// sends them together under EXTRA_STREAM.
								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
								shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享的音频");
								shareIntent.putExtra(Intent.EXTRA_TEXT, selected.size() + "个音频");
								shareIntent.setType("*/*");
								
								ArrayList<Uri> paths = new ArrayList<Uri>();

								for(TaskItem taskItem : selected){
									File file = new File(taskItem.entity.audioPath);
									Uri uri = FileProvider.getUriForFile(mActivity, MainActivity.this.getPackageName()+".fileprovider", file);
									paths.add(uri);
								}
								shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths);
								MainActivity.this.startActivity(Intent.createChooser(shareIntent, "分享到"));
							}break;
							case 1:{
								ConfirmDialog.open(mActivity, "确认要删除吗？对应的音频文件将被删除且无法恢复。", "删除", confirmed -> deleteSelected(selected,confirmed));
							}break;
						}
					}
				});
			}

			@Override
			public void onRightFling() {
				if(multiSelectMode){ 
					List<TaskItem> selected = new ArrayList<TaskItem>();
					List<BaseItem2> items = getListModel();
					// The loop starts at 1 because position 0 of the multi-select list holds the
					// select-all command rather than a task.
					for(int i=1;i<items.size();i++){
						CommonListItem item = items.get(i);
						if (item.isSelected()) {
							selected.add((TaskItem) item);
						}
					}
					if(selected.size() > 0){
						showBatchMenu(selected);
					} else {
						Fusion.syncTTS("您还未选中转换任务");
					}
				} else { //普通模式下，弹出单项操作菜单
					// In normal mode the menu acts on the focused row; a row that is not a
					// TaskItem, or no row at all, gets a spoken notice instead.
					BaseItem2 currentItem = mActivity.mListView.getSelectedListItem();
					if(currentItem != null && currentItem instanceof TaskItem){
						showItemMenu((TaskItem)currentItem);
					} else {
						Fusion.syncTTS("没有选中项");
					}
				}
			}
			
			private void showItemMenu(final TaskItem item){
				// The menu is stored in taskFragment so that playback changes can refresh its
				// play/pause label while it is the current fragment.
				mActivity.enter(taskFragment = new CommonListFragment(mActivity) {
					
					@Override
					public void fillListView(List<BaseItem2> items) {
						// The label is chosen when the menu is filled, so it reads 暂停 only while
						// this item's entity is the one playing.
						items.add(new CommandItem(0, isTaskPlaying(item.entity) ? "暂停" : "播放"));
						items.add(new CommandItem(1, "打开文件位置"));
						items.add(new CommandItem(2, "重命名"));
						items.add(new CommandItem(3, "分享"));
						items.add(new CommandItem(4, "删除"));
						items.add(new CommandItem(5, "清空"));
					}
					
					@Override
					public String getPromptText() {
						return "操作菜单";
					}
					
					// The new file keeps the old folder and takes the output format's extension;
					// renaming to song with an mp3 format gives song.mp3 beside the old file. An
					// existing target aborts the rename, and on success the stored path is saved
					// before leaving the menu.
					private void rename(TaskItem item, String name) {
						File oldFile = new File(item.entity.audioPath);
						File newFile = new File(oldFile.getParentFile(),name+"."+item.entity.audioOutputFormat.getName());
						if(newFile.exists()){
							Fusion.syncForceTTS("重命名失败,文件名已存在");
						} else {
							boolean res = oldFile.renameTo(newFile);
							if(res){
								item.entity.audioPath = newFile.getAbsolutePath();
								TelroLixManager.getInstance().updateTask(item.entity);
								Fusion.syncForceTTS("重命名成功");
								this.mActivity.back();
							} else {
								Fusion.syncForceTTS("重命名失败");
							}
						}
					}
					// Removes the record, the list entry and the file, then leaves the menu; when
					// the list has become empty it also leaves the list page.
					private void deleteItem(TaskItem selected,boolean confirmed){
						if(confirmed){
							TelroLixEntity entity = selected.entity;
							//1)删除任务记录
							TelroLixManager.getInstance().deleteTask(entity);
							audioTasks.remove(entity);
							//2)删除生成的音频文件
							new File(entity.audioPath).delete();
							//3)返回上层
							Fusion.syncForceTTS("删除成功");
							mActivity.back();
							
							if(audioTasks.isEmpty()){
								mActivity.back();
							}
						}
					}
					
					// Deletes every listed audio file and clears the whole task table in the
					// background, then backs out twice to return to the main page.
					private void clearAll(boolean confirmed){
						if(confirmed){
							AsyncTaskDialog.open(mActivity, null, "清空", new DefaultAsyncTask(){
								@Override
								public Integer doInBackground(AsyncTaskDialog dialog) {
									for(TelroLixEntity entity : audioTasks){
										new File(entity.audioPath).delete();
									}
									TelroLixManager.getInstance().getDao().clear();
									return 200;
								}
								@Override
								public boolean onSuccess(){
									mActivity.back();
									mActivity.back();
									Fusion.syncForceTTS("清空成功");
									return true;
								}
							});
						}
					}
					@Override
					public void onCmdItemClicked(CommandItem cmdItem) {
						switch(cmdItem.cmdStrId){
							case 0: {
								playTask(item.entity);
							} break;
							case 1:{
								// Asks the file manager app to open the audio path; if starting it
								// throws, the same action is sent to the toolbox package instead.
								String filePathName = item.entity.audioPath;
								try {
									Intent intent = new Intent("com.elvator.filemanager.action.opendir");
									intent.setPackage("com.elvator.filemanager");
									intent.putExtra("path", filePathName); 
									this.mActivity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
									Intent intent = new Intent("com.elvator.filemanager.action.opendir");
									intent.setPackage("com.elvator.toolbox");
									intent.putExtra("path", filePathName); 
									this.mActivity.startActivity(intent);
								}
								
							} break;
							case 2:{
								InputDialog.openInput(mActivity, "请输入新文件名", null, item.getTitle(), InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, name -> rename(item, name));
							}break;
							case 3:{
								File fileSend = new File(item.entity.audioPath);
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("*/*");
								// The share grants read permission on the URI. One device model
								// gets the intent directly and every other model gets a chooser,
								// and any exception is only logged.
								Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName()+".fileprovider", fileSend);
			                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								try {
									if(DeviceInfo2.getDeviceModel().equals("GiONEE_W900_GiONEE")) {
										this.mActivity.startActivity(shareIntent); 
									}
									else {
										this.mActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}break;
							case 4: {
								ConfirmDialog.open(mActivity, "确认要删除吗？对应的音频文件将被删除且无法恢复。", "删除", confirmed -> deleteItem(item,confirmed));
							} break;
							case 5: {
								ConfirmDialog.open(mActivity, "确认清空吗？此操作将删除所有已转换的音频文件且不可恢复。",  "清空", confirmed -> clearAll(confirmed));
							} break;
						}
					}
					
				});
			}
			
			@Override
			public void toggleMultipleSelectEnable() {
				// Stops playback before switching modes, so a mode change never leaves audio
				// running.
				MainActivity.this.stopPlayback();
				super.toggleMultipleSelectEnable();
			}
		});
	}
	
	/**
	 * Delivers a right fling to the page currently shown, which opens the item menu or the batch
	 * menu on the list page.
	 */
	private void triggerRightFling(){
		CommonListLevel level = getCurrentLevel();
		if(level != null && level.getCurrentPage() != null){
			level.getCurrentPage().onRightFling();
		}
	}
	
	@Override // 删除键短按抬起时触发右滑操作
	public boolean dispatchKeyEvent(KeyEvent e) {
		// A Delete key released less than 1000 ms after its press acts as a right fling; the event
		// is still passed on to the default dispatch.
		if(e.getKeyCode() == KeyEvent.KEYCODE_DEL && e.getAction() == KeyEvent.ACTION_UP && e.getEventTime() - e.getDownTime() < 1000){
			triggerRightFling();
		}
		return super.dispatchKeyEvent(e);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The entry prompt is held back until permission is granted, so nothing is spoken on
		// resume before the main page exists.
		ifPlayEnterStringOnResume = false;
		
		// 初始化权限之前要判断点明服务
		mHandler.postDelayed(new Runnable() {
			// While the service is not yet bound, the check re-posts itself up to five times, 50
			// ms apart; once the retries run out it falls through with unsupported still true.
			int retries = 5;
			@Override
			public void run() {
				// Starts as true and becomes false only when cursor movement is disabled and the
				// service reports it is not speaking. With cursor movement enabled, or when the
				// service call throws, the feature is refused and the activity finishes.
				boolean unsupported = true;
				
				if (!CursorMovementConfig.isEnabled()) {
					if (mService != null) {
						try {
							unsupported = mService.isSpeaking();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if (retries-- > 0) {
						mHandler.postDelayed(this, 50);
						return;
					}
				}
				
				if (unsupported) {
					Fusion.syncForceTTS("文本转音频功能需商业版星河软件支持，请联系400-555-0100或授权销售代理商购买软件商业版，即可享受更多精彩功能。");
					finish();
				} else {
					// 判断读写存储卡
					PermissionRequest.with(MainActivity.this).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).request(110, new PermissionCallback() { // 请求读写存储卡

						@Override
						public void onAllowed() {
							// Long presses of 1300 ms, the registered gesture and key long presses
							// all go to swicthSelectMode, which acts only on multi-select pages.
							mListView.setLongPressEnabled(true, 1300);
							mListView.setGestureListener(23, (motionEvent, gesture) -> {
								swicthSelectMode();
							});
							mListView.setOnKeyLongPressedListener((keyCode, keyEvent) -> {
								swicthSelectMode(); 
								return true;
							});
	
							// Key events held longer than 1500 ms are consumed, so a long key
							// press is not also handled as a normal press.
							mListView.setOnKeyListener((v, keyCode, e) -> {
								if(e.getEventTime() - e.getDownTime() > 1500){
									return true;
								}
								return false;
							});
	
							ifPlayEnterStringOnResume = true;
							// The main page and the toolbox adapter are created only here, so
							// toolboxHelper stays null until permission is granted.
							enter(mainFragment);
							Fusion.syncTTS(mainFragment.getPromptText());
							
							toolboxHelper = new SelectableAdapter(getString(R.string.app_name), "toolbox", MainActivity.this);
							toolboxHelper.initialize();
						}
						
						@Override
						public void onRefused(PermissionDenial refused) {
							// The activity finishes whether or not the user chooses to open the
							// settings.
							ConfirmDialog.open(MainActivity.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择星河工具箱、读写储存卡权限并允许。", "去设置", confirmed -> {
								if (confirmed) {
									DeviceInfo2.openAppSettings(MainActivity.this);
								} 
								finish();
							});
						} 
					});
				}
			}
		}, 50);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared MediaPlayer so no audio outlives the activity.
		this.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TelroLixActivity.startIfOpen(this);
	}

	//当前播放的任务
	private TelroLixEntity playingTask;
	//音频播放器
	private MediaPlayer mediaPlayer;
	//单项操作菜单界面,播放状态变化时刷新
	private CommonListFragment taskFragment;
	//列表
	private List<TelroLixEntity> audioTasks;
	
	private boolean isPlaying(){
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	/**
	 * Compares by reference, so an entity loaded by a newer query reads as not playing even if it
	 * describes the same task.
	 */
	private boolean isTaskPlaying(TelroLixEntity task){
		return playingTask == task ? (mediaPlayer != null && mediaPlayer.isPlaying()) : false;
	}
	/**
	 * Set as the prepared listener, so playback begins only once prepareAsync has completed.
	 */
	private static void startPlayer(MediaPlayer player){
		player.start();
	}
	
	/**
	 * Refreshes only when the item menu is the current fragment, so a menu that has already been
	 * left is not redrawn.
	 */
	private void refreshTaskFragment(){
		if(taskFragment != null && taskFragment == getCurrentFragment()){
			taskFragment.refreshFragment();
	    }
	}
	
	/**
	 * Clears the playing task and releases the player, then refreshes the item menu so its first
	 * label returns to play.
	 */
	private void stopPlayback(){
		playingTask = null;
		
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		refreshTaskFragment();
	}
	
	/**
	 * A click on the playing task pauses or resumes the same player. A different task reuses the
	 * player after reset and starts it asynchronously. A task whose status is not SUCCESS only
	 * stops playback.
	 */
	private void playTask(TelroLixEntity item){
		Fusion.syncForceTTS(" ");
		if(item.status != TelroLixStatus.SUCCESS){
			stopPlayback();
			return;
		}
		if(item == playingTask){
			if(isPlaying()){
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}
		} else {
			playingTask = item;

			try {						
				if(mediaPlayer == null){
					mediaPlayer = new MediaPlayer();
				} else {
					mediaPlayer.reset();
				}

				mediaPlayer.setOnPreparedListener(MainActivity::startPlayer);
				
				String audioPathName = item.audioPath;
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(audioPathName);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				// stop() throws on a player that never got prepared, so it is only released.
				playingTask = null;
				mediaPlayer.release();
				mediaPlayer = null;
				Fusion.syncForceTTS("播放失败");
			}
		}
		refreshTaskFragment();
	}
	
	/**
	 * doc and docx paths, matched case-insensitively (Notes.DOCX counts), are converted by
	 * NotepadUtil, and the resulting path is recorded in tempFiles; any other path is used as is.
	 * Null is returned when the file is missing or the conversion throws.
	 */
	private File getTxtFile(String pathName){
		//如果是doc/docx，要转换为txt文件
		try {
			if(Pattern.matches("^.+\\.(doc|docx)$", pathName.toLowerCase(Locale.ENGLISH))){
				pathName = NotepadUtil.docToTxt(pathName);
				tempFiles.add(pathName);
			}
			File file = new File(pathName);
			if(file.exists()){
				return file;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Does nothing unless the current page is a multi-select list, so long presses on the main
	 * page or on menus are ignored.
	 */
	private void swicthSelectMode() {
		CommonListLevel level = getCurrentLevel();
		if (level != null && level.getCurrentPage() instanceof MultiSelectListFragment) {
			((MultiSelectListFragment)level.getCurrentPage()).toggleMultipleSelectEnable();
		}		
	}

}
