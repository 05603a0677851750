/*
 * Presents an opened document as a spoken list of its pages, and lets the user view, edit,
 * recognize (OCR) and save page text and browse the open history. onCreate turns the intent URI
 * into either a file path or an in-memory buffer plus a key, binds a remote file-writing service,
 * and calls openDocument, which asks for a password if needed and then runs loadDocument.
 * loadDocument builds one PageListItem per page and pushes the page-list fragment; page actions go
 * through enterOpFragment to pageOcr (one page behind a progress dialog) or pagesOcr (a batch
 * AsyncTask). The batch task shares ocrIds, ocrResults, currentOcrPage and the fail and blank
 * lists with the item descriptions. Edited and recognized text gathers in editRecords until
 * saveEditRecords writes it per page, while savePages exports joined page text to a .txt file.
 */
package com.elvator.notepad.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import remote.RemoteFileWriter;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import app.vision.VivoOcrClient;

import ipc.callback.SpeakService;

import com.artifex.mupdf.fitz.Document;
import com.elvator.common.AppContextHolder;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.FileExplorer;
import com.elvator.common.SpeakManager;
import com.elvator.common.WeakHandler;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.editor.EditorUtil;
import com.elvator.editor.FileHistory;
import com.elvator.notepad.DirectorySelector;
import com.elvator.notepad.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;
import com.xinchen.tengxunocr.common.exception.TencentCloudSDKException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Each screen is a CommonListFragment pushed with enter() and popped with back(). mCurrentLevel,
 * mListView, mListAdapter and mService are used here but not declared, so they come from the base
 * list activity.
 */
public class PdfActivity extends CommonListActivity {
    
    protected String title;
    protected String path;
    /**
     * For file URIs this is the URI string; for any other scheme onCreate replaces it with the
     * lowercase hex MD5 of the content.
     */
    protected String key;
    protected Document doc;
    protected int pageCount;
    /**
     * Layout width, height and em size are applied by loadDocument only to reflowable documents;
     * onCreate sets them to the display's pixel size and 8.
     */
    protected float layoutW;
    protected float layoutH;
    protected float layoutEm;
    protected boolean isReflowable;
    /**
     * Holds the whole content of a non-file URI. openDocument uses it only when no path was
     * obtained.
     */
    protected byte[] buffer;
    /**
     * MIME type taken from the launching intent; it is passed to the buffer-based open so the
     * library can pick a handler.
     */
    protected String mimetype;
    private final String APP = "Util_";
    
    /**
     * One item per page, created in page order by enterPdfFragment with the page index as its id.
     * Whole-document actions such as save all, view all and scan-page detection iterate this list.
     */
    private List<PageListItem> pageListItems = new ArrayList<>();
    private FileHistory historyManager;
    /**
     * Shared static intent. Its target package is set in onCreate just before each bind.
     */
    private static final Intent FILE_OPERATE_SERVICE_INTENT = new Intent("com.elvator.SystemOptionService.fordownload");
    /**
     * Remote writer stub, set when the service connects and null before that or after a
     * disconnect. While it is null, savePages writes with a plain FileWriter instead.
     */
    private RemoteFileWriter iFileOperation;
    /**
     * The latest batch task. isPagesOcring checks it, and a running task compares itself with it
     * to learn that a newer batch has replaced it.
     */
    private AsyncTask<Void, Integer, Boolean> pagesOcrTask;
    /**
     * Id of the page the batch is working on, so its item description reads as in progress. It is
     * -1 when no page is being recognized.
     */
    private int currentOcrPage = -1;
    /**
     * Number of pages the current batch has reached. It is counted in onProgressUpdate, so it
     * includes a page whose recognition has not yet finished.
     */
    private int ocrPageCount = 0;
    /**
     * Status 1 keeps the results gathered so far and status 2 throws them away in onPostExecute.
     * pagesOcr resets it to 0.
     */
    private int pagesOcrStatus = 0; // 0：执行中；1：结束；2：取消
    /**
     * Results of the running batch, keyed by page id. They are applied to the pages only when the
     * batch ends without a cancel and no newer batch has replaced it.
     */
    private SparseArray<String> ocrResults = new SparseArray<>();
    /**
     * Ids queued in the current batch. While an id is in this set, that item's description shows
     * the OCR result or a waiting text instead of its own description.
     */
    private HashSet<Integer> ocrIds = new HashSet<>();
    /**
     * Pages whose recognition produced no text after the retries. They are listed 1-based in the
     * summary dialog.
     */
    private List<Integer> ocrFailIds = new ArrayList<>();
    /**
     * Pages the OCR service reported as containing no text. These still get a placeholder result
     * in ocrResults, so they appear both here and as results.
     */
    private List<Integer> ocrBlankIds = new ArrayList<>();
    /**
     * Keyed by page id. Holds edited or recognized text that saveEditRecords has not yet stored,
     * and whether it is empty decides the save prompts on back and before opening the history.
     */
    private final SparseArray<String> editRecords = new SparseArray<>(); // a list of modifications.
    
    public PdfActivity() {}
    
    /**
     * Tracks the remote file service. The stub is converted from the binder on connect and cleared
     * on disconnect, so savePages picks its write path from the current state.
     */
    private final ServiceConnection fileOperationConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            iFileOperation = RemoteFileWriter.Stub.asInterface(boundService);
        }

        public void onServiceDisconnected(ComponentName className) {
            iFileOperation = null;
        }
    };
    
    /**
     * Used only for postDelayed calls; messages sent to it are ignored.
     */
    @SuppressLint("HandlerLeak")
    private WeakHandler<PdfActivity> mHandler = new WeakHandler<PdfActivity>(this) {

        @Override
        protected void handleMessage(Message msg, PdfActivity reference) {
            //暂无处理
        }
    };
    
    /**
     * Builds a file URI with the PDF type, so onCreate takes its file branch and opens the path in
     * place.
     */
    public static void start(Activity from, String filePath)
    {
        Uri uri = Uri.fromFile(new File(filePath));
        Intent intent = new Intent(from, PdfActivity.class);
        intent.setDataAndType(uri, "application/pdf");
        from.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The key starts as the full URI string and is replaced only when the content is read from
        // a non-file URI.
        Uri uri = getIntent().getData();
        mimetype = getIntent().getType();
        key = uri.toString();
        
        // File URIs are opened from their path. Any other scheme is read fully into memory, hashed
        // and copied to the cache.
        if (uri.getScheme().equals("file")) {
            title = uri.getLastPathSegment();
            path = uri.getPath();
        } else {
            title = uri.toString();
            try {
                InputStream stream = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // Copies the stream in 16 KiB chunks until read returns -1.
                byte[] buf = new byte[16384];
                int n;
                while ((n = stream.read(buf)) != -1) {
                    output.write(buf, 0, n);
                }
                output.flush();

                buffer = output.toByteArray();
                // The MD5 digest of the content becomes the key, so identical content gives the
                // same key and the same cache file name. The 16 digest bytes become 32 hex
                // characters.
                MessageDigest digester = MessageDigest.getInstance("MD5");
                byte[] digest = digester.digest(buffer);
                key = toHex(digest);
                // The page texts and the history need a file: the content is copied to the cache
                // under the key, which becomes the path.
                File copy = EditorUtil.copyUriToFile(this, uri, key + ".pdf");
                // If the copy fails, path stays null and openDocument falls back to opening the
                // in-memory buffer.
                if (copy != null) path = copy.getPath();
            } catch (IOException x) {
                // Read and digest errors are only logged and shown as a toast. onCreate still goes
                // on to openDocument with whatever path or buffer has been set.
                Log.e(APP, x.toString());
                Toast.makeText(this, x.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (NoSuchAlgorithmException x) {
                Log.e(APP, x.toString());
                Toast.makeText(this, x.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        
        // Binds the remote file-writing service. Until its connection callback runs, savePages
        // uses direct file writes.
        FILE_OPERATE_SERVICE_INTENT.setPackage("com.elvator.dmoption");
        this.bindService(FILE_OPERATE_SERVICE_INTENT, fileOperationConnection, Context.BIND_AUTO_CREATE);
        
        // The display size in pixels becomes the reflow layout box, with an em size of 8.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        layoutH = metrics.heightPixels;
        layoutW = metrics.widthPixels;
        layoutEm = 8;
        
        mEnterString = null;
        
        // Long press is enabled with a 1300 ms threshold. The gesture registered under code 23
        // calls swicthSelectMode to toggle multi-select on the page list.
        mListView.setLongPressEnabled(true, 1300);
        mListView.setTouchAction(23, new TouchGestureHandler.GestureAction(){
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot curSnapshot){
                swicthSelectMode();
            }
        });
        
        // The document opens before the sounds load. The sound ids stay -1 until the load calls
        // below return.
        openDocument();
        
        // Loads the completion sound and the per-page sound that the batch task plays. A failure
        // during play is swallowed there.
        effectOcrComplete = mSoundPool.load(this, R.raw.ocr_complete, 1);
        effectOcrProcess = mSoundPool.load(this, R.raw.se_page_turning, 1);
    }
    
    @Override
    protected void onDestroy() {
        // Unbinds only when the service is currently connected.
        if (iFileOperation != null) unbindService(fileOperationConnection);
        mSoundPool.release();
        // Frees the native document. doc is null when loadDocument failed.
        if (doc != null) doc.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //短按删除键时执行当前界面的右滑操作
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getEventTime() - event.getDownTime() < 1000) {
            CommonListLevel level = getCurrentLevel();
            if (level != null) {
                CommonListFragment fragment = level.getCurrentPage();
                if (fragment != null) fragment.onRightFling();
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Prefers the file path. The buffer and MIME type are used only when no path exists. A
     * protected document goes through the password dialog before loadDocument runs.
     */
    protected void openDocument() {
        Log.i(APP, "open document");
        if (path != null) doc = Document.openDocument((path));
        else doc = Document.openDocument(buffer, mimetype);

        if (doc.needsPassword()) {
            askPassword();
        } else {
            loadDocument();
        }

    }
    
    /**
     * There is no cancel button. Confirming checks the password, while any other result closes the
     * activity, so the user cannot reach the page list without authenticating.
     */
    protected void askPassword() {
        final InputDialog dialog = new InputDialog(this, "请输入文档密码");
        dialog.setCancelText(null);
        dialog.setInput("");
        dialog.setValidator(InputDialog.DefaultValidator);
        dialog.setInputType(32);
        dialog.setInputNumberFirst(true);
        dialog.setOnResultListener((confirm) -> {
            if (confirm) checkPassword(dialog.getInput());
            else finish();
        });
        dialog.show();
    }

    /**
     * A wrong password is announced and the dialog is shown again. This repeats until the password
     * is accepted or the dialog is dismissed, which finishes the activity.
     */
    protected void checkPassword(String password) {
        Log.i(APP, "check password");
        if (doc.authenticatePassword(password)) {
            loadDocument();
        } else {
            Fusion.syncForceTTS("密码错误，请重新输入密码");
            askPassword();
        }
    }
    
    /**
     * A title in the document metadata replaces the one taken from the URI. Reflowable documents
     * are laid out before pages are counted, because their page count depends on the layout size.
     */
    protected void loadDocument() {
        try {
            String doctitle = doc.getMetaData("info:Title");
            if (doctitle != null) title = doctitle;

            isReflowable = doc.isReflowable();
            if (isReflowable) {
                doc.layout(layoutW, layoutH, layoutEm);
            }

            pageCount = doc.countPages();
        } catch (Throwable x) {
            doc = null;
            pageCount = 1;
            Fusion.syncForceTTS("文档打开失败！");
            finish();
            return;
        }
        // A document with zero pages is announced as empty and closed instead of showing an empty
        // list.
        if (pageCount > 0) {
            enterPdfFragment();
        } else {
            Fusion.syncForceTTS("文档为空！");
            finish();
        }
    }
    
    /**
     * Records the path in the open history, then wraps each page in an item whose description
     * depends on the batch state. If currentOcrPage is 3, page 3 shows the in-progress text. A
     * queued page with no result yet shows the waiting text, and a page outside the batch shows
     * its own description.
     */
    private void enterPdfFragment() {
        historyManager = new FileHistory();
        historyManager.addToHistory(path);
        for (int i=0; i<pageCount; i++) {
            pageListItems.add(new PageListItem(i, doc, path) {
                @Override
                protected String getDescription() {
                    int id = getId();
                    if (id == currentOcrPage) return "正在识别";
                    if(ocrIds.contains(id)){
                        String ocrText = ocrResults.get(id);
                        return ocrText == null ? "等待识别" : ocrText;
                    } else {
                        return super.getDescription();
                    }
                }
            });
        }

        // The path is used here and for the history, so this screen relies on onCreate having
        // produced a file path.
        String fileName = new File(path).getName();

        // The page list screen. fillListView turns multi-select off and clears every selection and
        // selectable flag on each refill, so re-entering starts in single mode.
        this.enter(new MultipleSelectFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                multipleSelectEnable = false;
                for (PageListItem listItem : pageListItems) {
                    listItem.setSelected(false);
                    listItem.setSelectable(false);
                    list.add(listItem);
                }
            }

            @Override
            public void onDataItemClicked(BaseItem2 listItem) {
                // Taps are ignored while a batch runs, and a hint is spoken explaining how to end
                // or cancel recognition.
                if (isPagesOcring()) {
                    Fusion.syncTTS("正在识别，右滑结束识别，左滑取消识别。");
                    return;
                }

                PageListItem pageListItem = (PageListItem) listItem;

                // In multi-select a tap toggles the page's selection. Deselecting puts the
                // select-all item back at index 0, because the list is then no longer fully
                // selected.
                if (this.multipleSelectEnable) {
                    boolean select = pageListItem.isSelected();
                    pageListItem.setSelected(!select);
                    if (select) {
                        getListModel().set(0, selectAllItem);
                    }
                    Fusion.syncTTS(select ? "取消选中" : "已选中");
                    refreshModel();
                } else {
                    // A page with text opens directly. A page without text first passes the
                    // evaluation OCR limit check, because viewing it may trigger recognition.
                    if (pageListItem.hasText()) {
                        checkPageContent(pageListItem);
                    } else {
                        if (pageOcrDenied(pageListItem)) return;
                        checkPageContent(pageListItem);
                    }
                }
            }

            @Override
            public String getPromptText() {
                return fileName + " 分页列表界面";
            }

            @Override
            public void onRightFling() {
                // During a batch, a right fling ends recognition with status 1, so the results
                // gathered so far are kept.
                if (isPagesOcring()) {
                    cancelPagesOcr(true);
                    return;
                }

                if (this.multipleSelectEnable) {
                    List<PageListItem> multiSelectList = new ArrayList<>();
                    List<BaseItem2> listViewList = getListModel();
                    // Starts at index 1 to skip the header command at index 0, and collects only
                    // selected page items.
                    for (int i = 1; i < listViewList.size(); i++) {
                        BaseItem2 listItem = listViewList.get(i);
                        if (listItem.isSelected() && (listItem instanceof PageListItem)) {
                            multiSelectList.add(((PageListItem) listItem));
                        }
                    }

                    if (multiSelectList.size() > 0) {
                        enterOpFragment(multiSelectList);
                    } else {
                        Fusion.syncTTS("没有选中项！");
                    }

                    return;
                }

                // Outside multi-select, the operations screen opens for the focused page, if the
                // focused row is a page.
                BaseItem2 listItem = this.mActivity.getListView().getSelectedListItem();
                if (listItem != null && (listItem instanceof PageListItem)) {
                    enterOpFragment((PageListItem) listItem);
                }


            }


        });
        // 200 ms after the list is shown, announces the total and the number of pages without
        // text. For example, 10 pages with 3 lacking text gives "共10页,3页可能是扫描页".
        mHandler.postDelayed(() -> {
            int blankNum = 0;
            for (int k=0; k<pageListItems.size(); k++) {
                if (!pageListItems.get(k).hasText()) {
                    blankNum++;
                }
            }
            SpeakManager.getInstance().speakInterruptable("共"+ pageCount +"页," + blankNum + "页可能是扫描页");
        }, 200);
    }

    /**
     * Strips the extension from the file name, so "book.pdf" gives "book". It relies on the name
     * containing a dot.
     */
    private String getFileName() {
        String name = new File(path).getName();
        name = name.substring(0, name.lastIndexOf("."));
        return name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == RESULT_OK) {
            final String content = data.getStringExtra("ContentDetail");
            if (TextUtils.equals(content, editPageListItem.getText())) {
                return;
            }
            SpeakManager.getInstance().speakThenRun("[p500]", () -> {
                final ConfirmDialog dialog = new ConfirmDialog(this, "您是否保留该页的编辑？") {
                    @Override
                    protected String onOkText() {
                        return "保留";
                    }

                    @Override
                    public String optOkText() {
                        return CursorMovementConfig.isEnabled() ? "保留" : "右滑保留";
                    }
                };

                dialog.setOnResultListener((confirm) -> {
                    if(confirm){
                        editPageListItem.setText(content);
                        editRecords.put(editPageListItem.getId(), content);
                        Fusion.syncForceTTS("已保存");
                    }
                });

                dialog.show();
            });

        }
    }

    /**
     * Sets only the status: true gives 1, which keeps results, and false gives 2, which discards
     * them. The batch task notices the change after the page it is working on finishes.
     */
    private void cancelPagesOcr(boolean fromBack) {
        pagesOcrStatus = fromBack ? 1 : 2;
        Fusion.syncForceTTS(fromBack ? "已结束识别！" : "已取消识别！");
    }

    @Override
    public void onBackPressed() {
        if (isPagesOcring()) {
            final ConfirmDialog dialog = new ConfirmDialog(this, "当前已经识别了" + ocrPageCount + "页，剩余" + (ocrIds.size() - ocrPageCount) + "页未识别，如果取消识别，将放弃全部识别结果，是否仍要放弃。") {
                @Override
                protected String onOkText() {
                    return "放弃识别";
                }

                @Override
                public String optOkText(){
                    return CursorMovementConfig.isEnabled() ? "放弃识别" : "右滑放弃识别";
                }

                @Override
                public String optCancelText(){
                    return CursorMovementConfig.isEnabled() ? "继续识别" : "左滑继续识别";
                }
            };

            dialog.setOnResultListener((confirm) -> {
                if(confirm){
                    cancelPagesOcr(false);
                }
            });

            dialog.show();
            return;
        } else if (mCurrentLevel == 1 && editRecords.size() > 0) {
            final ConfirmDialog dialog = new ConfirmDialog(this, "您已经对分页数据做出修改，是否将修改结果存为编辑历史。") {
                @Override
                protected String onOkText() {
                    return "保存";
                }

                @Override
                public String optOkText(){
                    return CursorMovementConfig.isEnabled() ? "保存" : "右滑保存";
                }
            };

            dialog.setOnResultListener((confirm) -> {
                if(confirm){
                    saveEditRecords(null, true);
                } else finish();
            });

            dialog.show();
            return;
        }


        super.onBackPressed();
    }

    /**
     * Exports the joined text of the given pages as a .txt file. It stops early when none of them
     * has non-empty, non-blank text.
     */
    private void savePages(List<PageListItem> pages) {
        if (!hasText(pages)) {
            Fusion.syncForceTTS("没有内容可保存");
            return;
        }

        final boolean isSinglePage = pages.size() == 1;

        // The dialog's own back handling only announces and dismisses it, so no file name result
        // is delivered.
        final InputDialog dialog = new InputDialog(PdfActivity.this, isSinglePage ? "请输入保存文件名，如不输入，则使用当前文档加页码作为文件名。" : "请输入文件名，如不输入则以源文件命名。") {
            @Override
            public void onBackPressed() {
                Fusion.syncForceTTS("返回");
                dismiss();
            }
        };
        dialog.setCancelText(null);
        dialog.setInput("");
        // This validator accepts any input. Cleaning and length checks happen in the result
        // listener.
        dialog.setValidator(new Validator() {
            @Override public boolean isMultiLine() { return false; }

            @Override public String getLimitString() { return null; }

            @Override public int getMaxLength() { return 0; }

            @Override
            public String isValid(String text) {
                return null;
            }
        });

        dialog.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    String inputName=dialog.getInput();

                    String newName;
                    // An empty name falls back to the document name. A single page adds its
                    // 1-based number padded to 3 digits, so page id 6 of "book.pdf" gives
                    // "book007".
                    if(TextUtils.isEmpty(inputName)){
                        newName = getFileName();
                        if (isSinglePage) {
                            newName=newName + String.format("%03d", pages.get(0).getId() + 1);
                        }
                    } else{
                        // Removes spaces and the characters \ / : * ? " < > | from a typed name.
                        newName=inputName.replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "");
                    }

                    // Rejects a name that is empty after cleaning, or 255 characters or longer
                    // before the extension is added.
                    if(TextUtils.isEmpty(newName) || newName.length()>=255){
                        SpeakManager.getInstance().speakPriorityDefault("保存失败，文件名不合法！");
                        return;
                    }

                    final String saveAsFileName = newName + ".txt";

                    // The save-location screen. Item 0 writes into the default folder under the
                    // storage root. Item 1 starts the directory picker with request 3, whose
                    // result is handled in this fragment's onActivityResult.
                    enter(new CommonListFragment(PdfActivity.this) {
                        // Entry point from the menu: always asks before overwriting an existing
                        // file.
                        private void saveToFile(File file) {
                            saveToFile(file, true);
                        }

                        @Override
                        public void fillListView(List<BaseItem2> list) {
                            list.add(new CommandItem(0, "保存到默认目录：默认目录为根目录下的点明记事目录"));
                            list.add(new CommandItem(1, "选择目录保存"));
                        }

                        @Override
                        public void onCmdItemClicked(CommandItem item) {
                            switch (item.cmdStrId) {
                                case 0: {
                                    // Leaves the location screen before writing, so the spoken
                                    // result is heard on the screen behind it.
                                    mActivity.back();

                                    File targetFile = new File(AppContextHolder.getStorageRoot(mActivity), "点明记事/" + saveAsFileName);
                                    saveToFile(targetFile);
                                }
                                break;
                                case 1: {
                                    Intent intent = new Intent(mActivity, DirectorySelector.class);
                                    PdfActivity.this.startActivityForResult(intent, 3);
                                }
                                break;
                            }
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            switch (requestCode) {
                                case 3: {
                                    if (resultCode == Activity.RESULT_OK) {
                                        String path = data.getStringExtra("FilePathName");
                                        if (path != null) {
                                            final File selectedDirectory = new File(path); // 选中的目录

                                            // Only an existing directory is accepted. Leaving the
                                            // screen and saving are posted 50 ms later rather than
                                            // run inside the result callback.
                                            if (selectedDirectory.isDirectory()) {
                                                PdfActivity.this.mHandler.postDelayed(() -> {
                                                    mActivity.back();
                                                    saveToFile(new File(selectedDirectory, saveAsFileName));
                                                }, 50);
                                            } else {
                                                Fusion.syncForceTTS("无法写入选择的目录");
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        @Override
                        public String getPromptText() {
                            return "保存位置选择界面";
                        }

                        @SuppressLint("NewApi")
                        private void saveToFile(File file, boolean isConfirm) {

                            if(isConfirm && file.exists()){
                                ConfirmDialog.open(this, file.getName() + "已经存在,请确认是否覆盖", (isOverWrite) -> {
                                    if(isOverWrite){
                                        saveToFile(file, false);
                                    } else{
                                        final File parentPath=file.getParentFile();
                                        InputDialog.openInput(mActivity, "请输入文件名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, (inputName) -> {
                                            saveToFile(new File(parentPath, inputName + ".txt"), true);
                                        });
                                    }
                                });
                            } else{
                                try{
                                    // Compares the usable space of the folder, or of its parent
                                    // when the folder does not exist yet, with the target's
                                    // current length, which is 0 for a new file.
                                    long appendsize = file.length();
                                    File dir = file.getParentFile();
                                    File dirDisk = dir.isDirectory() ? dir : dir.getParentFile();
                                    long emptysize = dirDisk.getUsableSpace();
                                    if (emptysize >= appendsize) {
                                        // Without the remote service the folder is created if
                                        // needed and written directly. Otherwise a descriptor from
                                        // the service receives the bytes from getBytes(), in the
                                        // platform default charset.
                                        if (iFileOperation == null) {
                                            if (!dir.exists()) dir.mkdirs();
                                            FileWriter writer = new FileWriter(file);

                                            boolean hasWritten = false;
                                            for (int i=0; i<pages.size(); i++) {
                                                PageListItem page = pages.get(i);
                                                String content = page.getText();
                                                // Pages are joined with "\n\n\n". Empty or
                                                // blank-marked pages are skipped, and the separator
                                                // goes only between written pages, so pages A,
                                                // empty, B give "A\n\n\nB".
                                                if (!TextUtils.isEmpty(content) && !page.isBlank()) {
                                                    if (hasWritten) {
                                                        writer.append("\n\n\n");
                                                    }
                                                    writer.append(content);
                                                    hasWritten = true;
                                                }

                                            }
                                            writer.flush();
                                            writer.close();

                                        } else {
                                            int fd = iFileOperation.open(file.getAbsolutePath(), false);

                                            boolean hasWritten = false;
                                            for (int i=0; i<pages.size(); i++) {
                                                PageListItem page = pages.get(i);
                                                String content = page.getText();
                                                if (!TextUtils.isEmpty(content) && !page.isBlank()) {
                                                    if (hasWritten) {
                                                        byte[] divider = "\n\n\n".getBytes();
                                                        iFileOperation.write(fd, divider, 0, divider.length);
                                                    }
                                                    byte[] dataBuffer = content.getBytes();
                                                    iFileOperation.write(fd, dataBuffer, 0, dataBuffer.length);
                                                    hasWritten = true;
                                                }
                                            }
                                            iFileOperation.close(fd);

                                        }
                                        // The spoken message names the default folder when the
                                        // target path contains it.
                                        if(dir.getAbsolutePath().contains("/点明记事")){
                                            Fusion.syncForceTTS("保存成功, 文件被保存在根目录、点明记事目录下");
                                        }
                                        else{
                                            Fusion.syncForceTTS("保存成功");
                                        }
                                    } else {
                                        Fusion.syncForceTTS("保存失败,存储空间不足");
                                    }
                                } catch(Exception e){
                                    Fusion.syncForceTTS("保存失败");
                                }
                            }
                        }
                    });

                }

            }
        });
        dialog.show();
    }

    /**
     * Lists the open history, or announces that there is none. Each entry uses its list index as
     * the command id, the file name as its label and the full path as extra text.
     */
    private void enterOpenHistoryManager(){
        if(historyManager.isHistoryEmpty()){
            Fusion.syncTTS("没有打开历史记录");
            return;
        }

        this.enter(new CommonListFragment(PdfActivity.this) {

            @Override
            public void fillListView(List<BaseItem2> list){
                List<String> historyList=historyManager.getOpenHistory();
                for(int i=0; i<historyList.size(); i++){
                    String historyPath=historyList.get(i);
                    File file = new File(historyPath);
                    list.add(new CommandItem(i, file.getName(), historyPath));
                }
            }

            @Override
            public String getPromptText() {
                return "打开历史管理界面";
            }

            // Index of the chosen entry. The action screen reads the history again by this index
            // when an action is clicked.
            private int curIndex;

            @Override
            public void onCmdItemClicked(CommandItem item) {
                curIndex=item.cmdStrId;

                PdfActivity.this.enter(new CommonListFragment(mActivity) {

                    @Override
                    public void fillListView(List<BaseItem2> list) {
                        list.add(new CommandItem(1, "打开"));
                        list.add(new CommandItem(2, "进入文件夹"));
                        list.add(new CommandItem(3, "删除"));
                        list.add(new CommandItem(4, "全部清空"));
                    }

                    @Override
                    public String getPromptText() {
                        return "历史操作界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        // Reads the history list again at click time, so the index must still be
                        // valid when the action runs.
                        String historyPath=historyManager.getOpenHistory().get(curIndex);
                        File curFile = new File(historyPath);

                        switch(item.cmdStrId){
                            case 1: {
                                if(curFile.exists()){
                                    // Opens the entry through the history helper, and closes this
                                    // activity only when opening succeeds.
                                    boolean isOpenSuccess = historyManager.openFile(mActivity, historyPath);
                                    if(isOpenSuccess) PdfActivity.this.finish();
                                }else{
                                    Fusion.syncForceTTS("文件已被删除!");
                                }

                            }
                            break;
                            case 2: {
                                // Opens the file explorer on the entry's parent folder with
                                // request 5. The picked file comes back to this action screen's
                                // onActivityResult.
                                File parentFile=curFile.getParentFile();
                                if(parentFile.exists()){
                                    Intent intent = new Intent(PdfActivity.this.getApplication(), FileExplorer.class);
                                    intent.putExtra("TargetPath", parentFile.getAbsolutePath());
                                    intent.putExtra("InvokeType", 2);
                                    PdfActivity.this.startActivityForResult(intent, 5);
                                } else{
                                    Fusion.syncForceTTS("文件夹已被删除!");
                                }
                            }
                            break;
                            case 3: {
                                removeOpenhistory(historyManager, historyPath);
                            }
                            break;
                            case 4: {
                                removeOpenhistory(historyManager, null);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        switch(requestCode){
                            case 5: {
                                if(resultCode == Activity.RESULT_OK){
                                    String filePath = data.getStringExtra("FilePathName");
                                    File file = new File(filePath);

                                    // A picked .txt file is opened in the text editor after its
                                    // folder is stored as the last editor folder.
                                    if(filePath.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
                                        SpeakManager.getInstance().setStringRemote("super_editor_last_folder", file.getParent());
                                        ContentDetailEditor.openFile(mActivity, file);
                                        PdfActivity.this.finish();
                                    } else {
                                        // Other files are handed to an external viewer app. From
                                        // Android N on, a content URI of the app's file provider
                                        // is used with a read grant; earlier versions use a file
                                        // URI. The type is PDF for .pdf and Word otherwise. If
                                        // starting the app fails, the user is asked to install it.
                                        try {
                                            Intent its = new Intent(Intent.ACTION_VIEW);
                                            its.setPackage("com.elvator.phoneapp");

                                            Uri uri;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                its.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                uri = Uri.parse("content://com.elvator.notepad.fileprovider/" + file.getAbsolutePath());
                                            } else {
                                                uri = Uri.fromFile(file);
                                            }

                                            its.setDataAndType(uri, filePath.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ? "application/pdf" : "application/msword");

                                            its.putExtra("url", file.getAbsolutePath());
                                            its.putExtra("title", file.getName());
                                            its.putExtra("isLocal", true);
                                            PdfActivity.this.startActivity(its);

                                            PdfActivity.this.finish();
                                        } catch (Exception e) {
                                            SpeakManager.getInstance().speakDefault("请安装新版读屏助手后再试！");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                });
            }
        });
    }

    /**
     * A null path clears the whole history; otherwise one entry is removed. It goes back once to
     * leave the action screen, and once more if the history is now empty, so the empty history
     * list is left as well.
     */
    private void removeOpenhistory(FileHistory history, String historyPath) {
        ConfirmDialog.open(this, historyPath != null ? "确定要删除该条历史记录吗？" : "确定要清空所有文件历史吗？", (confirm) -> {
            if (confirm) {
                if (historyPath != null) {
                    history.removeFromHistory(historyPath);
                } else {
                    history.clearHistory();
                }
                back();
                if (history.isHistoryEmpty()) {
                    back();
                }
                Fusion.syncForceTTS(historyPath != null ? "已删除" : "已清空");
            }
        });
    }
    
    /**
     * Does nothing during a batch or when the current screen is not the page list. Otherwise it
     * toggles multi-select there.
     */
    private void swicthSelectMode() {
        if (isPagesOcring()) return;

        CommonListLevel level = getCurrentLevel();
        if (level == null) return;

        CommonListFragment fragment = level.getCurrentPage();
        if (fragment instanceof MultipleSelectFragment) {
            ((MultipleSelectFragment) fragment).toggleMultipleSelectEnable();
        }
    }
    /**
     * Writes each byte as two lowercase hex digits. A negative byte such as -1 is formatted
     * unsigned, giving "ff".
     */
    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * True only while the latest task exists, has not finished and still has status 0. After a
     * right fling sets status 1 it returns false, even while the last page is still being
     * recognized.
     */
    private boolean isPagesOcring(){
        return pagesOcrTask != null && pagesOcrTask.getStatus() != AsyncTask.Status.FINISHED && pagesOcrStatus == 0;
    }

    /**
     * True as soon as any page has non-empty text and is not marked blank.
     */
    private boolean hasText(List<PageListItem> pages){
        boolean hasContent = false;
        for (PageListItem item : pages) {
            if (!TextUtils.isEmpty(item.getText()) && !item.isBlank()) {
                hasContent = true;
                break;
            }
        }
        return hasContent;
    }


    private List<PageListItem> getNoTextPages() {
        return getNoTextPages(pageListItems);
    }

    /**
     * Collects, in list order, the pages whose items report no text.
     */
    private List<PageListItem> getNoTextPages(List<PageListItem> items) {
        List<PageListItem> noTexts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            PageListItem item = items.get(i);
            if (!item.hasText()) {
                noTexts.add(item);
            }
        }
        return noTexts;
    }

    /**
     * Blank pages are only announced. editPageListItem is set first so that the editor's request-4
     * result updates this page. Text opens the editor directly. With no text, a dialog offers OCR,
     * and a successful result opens the editor with the recognized text.
     */
    private void checkPageContent(PageListItem listItem) {
        if (listItem.isBlank()) {
            Fusion.syncTTS("该页空白页没有内容！");
            return;
        }
        editPageListItem = listItem;

        String text = listItem.getText();
        if (!TextUtils.isEmpty(text)) {
            ContentDetailEditor.startForResult(this, text, 4, "分页内容界面");
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(this, "该页可能是扫描页，是否尝试识别？") {
                @Override
                protected String onOkText() {
                    return "识别";
                }

                @Override
                public String optOkText(){
                    return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                }
            };

            dialog.setOnResultListener((confirm) -> {
                if(confirm){
                    pageOcr(listItem, (cmdContent) -> {
                        ContentDetailEditor.startForResult(PdfActivity.this, (String) cmdContent, 4, "分页内容界面");
                    });
                }
            });

            dialog.show();

        }
    }

    /**
     * Shows the joined text of the given pages, using the same rule as savePages. For 50 or more
     * pages the text goes through a temporary file in the default folder and the editor opens that
     * file; for fewer, 49 for example, the string is passed directly.
     */
    private void checkPagesContent(List<PageListItem> pages) {
        if (!hasText(pages)) {
            Fusion.syncForceTTS("没有内容可查看");
            return;
        }

        if (pages.size() >= 50) {

            File externalRootPath = AppContextHolder.getStorageRoot(this);
            File diaryPath = new File(externalRootPath, "点明记事");
            diaryPath.mkdir();
            File cacheFile = new File(diaryPath, "contentdetail.temp");

            FileWriter writer = null;
            try {
                // A failure to create the temporary file is reported as a lack of card space, and
                // nothing is shown.
                writer = new FileWriter(cacheFile);
            } catch (Exception e) {
                Fusion.syncTTS("内存卡没有空间，无法查看！");
                return;
            }

            try {
                boolean hasWritten = false;
                for (int i = 0; i < pages.size(); i++) {
                    PageListItem page = pages.get(i);
                    String content = page.getText();
                    if (!TextUtils.isEmpty(content) && !page.isBlank()) {
                        if (hasWritten) {
                            writer.append("\n\n\n");
                        }
                        writer.append(content);
                        hasWritten = true;
                    }
                }

                writer.flush();
                writer.close();
                ContentDetailEditor.openFileWith(this, cacheFile, "分页内容界面");
            } catch (Exception e) {
                Fusion.syncTTS("内存卡没有空间，无法查看！");
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            boolean hasWritten = false;
            for (int i = 0; i < pages.size(); i++) {
                PageListItem page = pages.get(i);
                String content = page.getText();
                if (!TextUtils.isEmpty(content) && !page.isBlank()) {
                    if (hasWritten) {
                        buffer.append("\n\n\n");
                    }
                    buffer.append(content);
                    hasWritten = true;
                }

            }
            ContentDetailEditor.startWithContent(this, buffer.toString(), "分页内容界面");
        }
    }

    /**
     * The page whose editor result onActivityResult applies. It is set in checkPageContent before
     * the editor or OCR starts.
     */
    private PageListItem editPageListItem;
    /**
     * Runs behind a progress dialog. With null items, every page id from 0 to pageCount-1 that has
     * a record is stored and its record removed. With items, each page's record is stored and
     * removed, or, if it has no record, its current non-empty text is stored. Both loops stop at
     * the first failure, so later pages are left for a retry.
     */
    private void saveEditRecords(List<PageListItem> items, boolean finishAfterSaved, final CommonListFragment.RefreshRequestHandler handler) {
        AsyncTaskDialog.open(this, null, "保存", new IAsyncTask(){
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog){
                boolean hasErrors = false;
                if(items != null){
                    for (PageListItem item : items) {
                        int pageId = item.getId();
                        String editText = editRecords.get(pageId);
                        if (editText != null) {
                            hasErrors = !PageListItem.saveText(pageId, path, editText);
                            if(!hasErrors) editRecords.remove(pageId);
                            else break;
                        } else {
                            editText = item.getText();
                            if (!TextUtils.isEmpty(editText)) {
                                if(!PageListItem.saveText(pageId, path, editText)) {
                                    hasErrors = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                else{
                    for (int i = 0; i < pageCount; i++) {
                        String editText = editRecords.get(i);
                        if (editText != null) {
                            hasErrors = !PageListItem.saveText(i, path, editText);
                            if(!hasErrors) editRecords.remove(i);
                            else break;
                        }
                    }
                }
                // Returns 200 on success and -1 on failure. On success the handler receives the
                // item list, and the activity closes if that was requested.
                return hasErrors ? -1 : 200;
            }

            @Override
            public void onCanceled(){
            }

            @Override
            public boolean onSuccess(){
                if (handler != null) handler.onRefreshRequest(items);
                if(finishAfterSaved) finish();
                return false;
            }

            @Override
            public boolean onFail(int responseCode){
                return false;
            }
        });
    }

    private void saveEditRecords(List<PageListItem> items, boolean finishAfterSaved) {
        saveEditRecords(items, finishAfterSaved, null);
    }

    private int effectOcrProcess = -1;
    private int effectOcrComplete = -1;
    /**
     * Allows two simultaneous streams on the music stream. The effects are loaded in onCreate and
     * released in onDestroy.
     */
    private SoundPool mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

    /**
     * Starts a background OCR batch over the given pages. The handler runs only when the summary
     * dialog is confirmed, and a non-null failPrompt replaces that dialog's confirm text. The
     * shared sets are not cleared here; each batch clears them when it ends.
     */
    private void pagesOcr(final List<PageListItem> pageListItems, final CommonListFragment.RefreshRequestHandler handler, final String failPrompt) {
        Fusion.syncForceTTS("正在识别，右滑结束识别，左滑取消识别");
        pagesOcrStatus = 0;
        ocrPageCount = 0;
        pagesOcrTask = new AsyncTask<Void, Integer, Boolean>(){
            private void playEffect(boolean success){
                try{
                    // Plays at full volume on both channels, with priority 0, no loop and normal
                    // rate.
                    mSoundPool.play(success ? effectOcrComplete : effectOcrProcess, 1, 1, 0, 0, 1);
                } catch(Exception e){

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Queues the ids on the UI thread before the background work starts, so every page
                // shows the waiting text at once.
                for (PageListItem listItem : pageListItems) {
                    int id = listItem.getId();
                    ocrIds.add(id);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                int retry;

                for (PageListItem listItem : pageListItems) {
                    // Reported before the page bitmap is rendered, so the page shows as in
                    // progress and ocrPageCount grows even if rendering yields nothing.
                    publishProgress(listItem.getId());
                    Bitmap bitmap = listItem.getBitmap(doc);
                    // A page whose bitmap is null gets neither a result nor a failure entry.
                    if (bitmap != null) {
                        String result = null;
                        // Up to 3 attempts for general errors. An SDK exception ends the attempts
                        // at once; if its message contains "ImageNoText", the page is listed as
                        // blank and given the placeholder text "空白页".
                        retry = 3;
                        while (retry > 0) {
                            try {
                                result = VivoOcrClient.recognizeText(PdfActivity.this, bitmap);
                                break;
                            } catch (TencentCloudSDKException e) {
                                e.printStackTrace();
                                String msg = e.getMessage();
                                if (!TextUtils.isEmpty(msg) && msg.contains("ImageNoText")) {
                                    ocrBlankIds.add(listItem.getId());
                                    result = "空白页";
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                retry--;
                            }
                        }

                        // An empty or null result after the attempts adds the page to the fail
                        // list.
                        if (!TextUtils.isEmpty(result)) {
                            ocrResults.put(listItem.getId(), result);
                        } else ocrFailIds.add(listItem.getId());
                        bitmap.recycle();
                    }

                    // The stop or cancel request is checked only here. The page in progress always
                    // completes, and pages not yet reached get no result and no failure entry. A
                    // batch started meanwhile resets the status, so a replaced task also stops.
                    if(pagesOcrStatus != 0 || pagesOcrTask != this) break;
                    // Plays the page sound after each page the batch goes on from.
                    playEffect(false);
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // A task replaced by a newer batch leaves the shared state to that batch.
                if (pagesOcrTask != this) return;
                // Status 2 skips this block, discarding the results. Otherwise each result is put
                // on its item and into editRecords, so the recognized text counts as an unsaved
                // edit.
                currentOcrPage = -1;
                if(pagesOcrStatus != 2){
                    for (PageListItem listItem : pageListItems) {
                        String result = ocrResults.get(listItem.getId());
                        if (result != null) {
                            listItem.setText(result);
                            editRecords.put(listItem.getId(), result);
                        }
                    }

                    playEffect(true);
                    // Success is pages reached minus fails minus blanks. For 10 pages reached with
                    // 2 fails and 1 blank it reports 7, and the failed and blank pages are listed
                    // 1-based.
                    StringBuilder text = new StringBuilder("识别完成，共识别").append(ocrPageCount).append("页。成功")
                            .append(ocrPageCount - ocrFailIds.size() - ocrBlankIds.size())
                            .append("页，失败").append(ocrFailIds.size()).append("页")
                            .append("，空白").append(ocrBlankIds.size()).append("页。");

                    if (!ocrFailIds.isEmpty()) {
                        text.append("\n失败页分别为:");
                        for (Integer id : ocrFailIds) {
                            text.append(id+1).append("页、");
                        }
                    }

                    if (!ocrBlankIds.isEmpty()) {
                        text.append("\n空白页分别为:");
                        for (Integer id : ocrBlankIds) {
                            text.append(id+1).append("页、");
                        }
                    }
                    text.append("\n");

                    // Confirming runs the handler with the batch pages; for view and save batches
                    // this continues the interrupted action.
                    ConfirmDialog dialog = new ConfirmDialog(PdfActivity.this, text.toString()) {
                        @Override
                        protected String onOkText() {
                            return failPrompt != null ? failPrompt : super.onOkText();
                        }

                        @Override
                        public String optCancelText() {
                            return CursorMovementConfig.isEnabled() ? "返回" : "左滑返回";
                        }

                        @Override
                        public String optOkText() {
                            if(failPrompt != null){
                                return CursorMovementConfig.isEnabled() ? failPrompt : "右滑" + failPrompt;
                            }
                            return super.optOkText();
                        }
                    };

                    dialog.setOnResultListener((confirm) -> {
                        if (confirm) {
                            if (handler != null) handler.onRefreshRequest(pageListItems);
                        }
                    });
                    dialog.show();
                }

                // This shared state is cleared on every path of the current batch, including cancel,
                // so the next batch starts with empty result, queue, fail and blank sets.
                ocrResults.clear();
                ocrIds.clear();
                ocrBlankIds.clear();
                ocrFailIds.clear();
                // Redraws the list so that no description still shows waiting or in-progress text.
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Marks the reported page as current and counts it, then redraws so the
                // descriptions follow the batch.
                currentOcrPage = values[0];
                ocrPageCount++;
                mListAdapter.notifyDataSetChanged();
            }
        };

        // Each batch runs on a new cached thread pool, so a second batch can start while an
        // earlier one finishes its current page. The earlier one then stops and leaves the shared
        // state alone.
        pagesOcrTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void pagesOcr(final List<PageListItem> pageListItems) {
        pagesOcr(pageListItems, null, null);
    }

    /**
     * With no speech service, or when the remote call fails, the app is treated as the evaluation
     * version.
     */
    private boolean isEvaluationVer() {
        SpeakService service = CommonListActivity.mService;
        if (service != null) {
            try {
                return service.isEvaluationVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Only in the evaluation version: a null page means a batch request, which is denied, and a
     * single page is denied from id 5 on, so only ids 0 to 4 can be recognized. Each denial is
     * spoken.
     */
    private boolean pageOcrDenied(PageListItem pageListItem) {
        if (isEvaluationVer()) {
            if (pageListItem == null) {
                Fusion.syncTTS("公益版不支持批量识别，请拨打400-000-0000 购买正式版。");
                return true;
            }

            if (pageListItem.getId() >= 5) {
                Fusion.syncTTS("公益版仅支持识别前五页，请拨打400-000-0000 购买正式版!");
                return true;
            }
        }
        return false;
    }

    /**
     * Recognizes one page behind a progress dialog, with the same retry and blank handling as the
     * batch. A null bitmap or an empty result gives -1, which speaks a failure.
     */
    private void pageOcr(PageListItem pageListItem, final CommonListFragment.RefreshRequestHandler handler) {
        AsyncTaskDialog.open(this, null, "识别", new IAsyncTask() {
            String ocrResult;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                int retry = 3;
                Bitmap bitmap = pageListItem.getBitmap(doc);
                if (bitmap != null) {
                    while (retry > 0) {
                        try {
                            ocrResult = VivoOcrClient.recognizeText(PdfActivity.this, bitmap);
                            break;
                        } catch (TencentCloudSDKException e) {
                            e.printStackTrace();
                            String msg = e.getMessage();
                            if (!TextUtils.isEmpty(msg) && msg.contains("ImageNoText")) {
                                ocrResult = "空白页";
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            retry--;
                        }
                    }
                    bitmap.recycle();
                }

                if (TextUtils.isEmpty(ocrResult)) return -1;
                else return 200;
            }

            @Override
            public void onCanceled() { }

            @Override
            public boolean onSuccess() {
                // Stores the text on the page, records it as an unsaved edit and redraws. The
                // handler, when present, receives the recognized text.
                pageListItem.setText(ocrResult);
                editRecords.put(pageListItem.getId(), ocrResult);
                mListAdapter.notifyDataSetChanged();
                if (handler != null) {
                    handler.onRefreshRequest(ocrResult);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFail(int responseCode) {
                Fusion.syncForceTTS("识别失败！");
                return true;
            }
        });
    }

    /**
     * Operations for one page. The command ids do not follow the display order. "Save current
     * page" appears only when the page has text, and "save edit history" only while unsaved
     * records exist.
     */
    private void enterOpFragment(final PageListItem pageItem) {
        this.enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                list.add(new CommandItem(0, "识别当前页"));
                list.add(new CommandItem(1, "识别全部页"));
                list.add(new CommandItem(9, "仅识别扫描页"));
                list.add(new CommandItem(2, "查看当前页"));
                list.add(new CommandItem(3, "查看全部页"));
                if (pageItem.hasText()) {
                    list.add(new CommandItem(4, "保存当前页"));
                }
                list.add(new CommandItem(5, "保存全部页"));
                if (editRecords.size() > 0) {
                    list.add(new CommandItem(6, "保存编辑历史"));
                }
                list.add(new CommandItem(8, "跳转到页"));
                list.add(new CommandItem(7, "文件历史"));
            }

            @Override
            public void onCmdItemClicked(CommandItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0: //识别当前页
                    {
                        // The limit check comes before leaving the screen, so a denied request
                        // keeps the menu open.
                        if (pageOcrDenied(pageItem)) return;

                        this.mActivity.back();
                        pageOcr(pageItem, null);
                    }
                    break;
                    case 1: //识别全部页
                    {
                        // Batch recognition of the whole document is refused entirely in the
                        // evaluation version, before the confirmation dialog.
                        if (pageOcrDenied(null)) return;

                        final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "当前文档共有" + pageCount + "页，是否全部进行识别。当文档页数过多时，识别时间可能较长。") {
                            @Override
                            protected String onOkText() {
                                return "识别";
                            }

                            @Override
                            public String optOkText() {
                                return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                            }
                        };

                        dialog.setOnResultListener((confirm) -> {
                            if (confirm) {
                                this.mActivity.back();
                                pagesOcr(pageListItems);
                            }
                        });
                        dialog.show();
                    }
                    break;
                    case 2: //查看当前页
                    {
                        // The limit check applies only when the page has no text, because only
                        // then can viewing lead to recognition.
                        if (!pageItem.hasText() && pageOcrDenied(pageItem)) {
                            return;
                        }

                        this.mActivity.back();
                        checkPageContent(pageItem);
                    }
                    break;
                    case 3: //查看全部页
                    {
                        // When pages lack text, a dialog offers to recognize them first and then
                        // show all pages once the summary is confirmed. Declining shows all pages
                        // at once. The limit check runs only after the user agrees.
                        List<PageListItem> blankPages = getNoTextPages();
                        if (!blankPages.isEmpty()) {
                            final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "检测到列表中包含" + blankPages.size() + "页可能是扫描页，是否尝试进行识别。") {
                                @Override
                                protected String onOkText() {
                                    return "识别";
                                }

                                @Override
                                public String optOkText() {
                                    return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                                }
                            };

                            dialog.setOnResultListener((confirm) -> {
                                if (confirm) {
                                    if (pageOcrDenied(null)) return;
                                    this.mActivity.back();
                                    pagesOcr(blankPages, cmdContent -> {
                                        checkPagesContent(pageListItems);
                                    }, "查看");
                                } else {
                                    this.mActivity.back();
                                    checkPagesContent(pageListItems);
                                }
                            });
                            dialog.show();
                        }else{
                            checkPagesContent(pageListItems);
                        }
                    }
                    break;
                    case 4: //保存当前页
                    case 5: //保存全部页
                    {
                        List<PageListItem> multiSelectList = new ArrayList<>();
                        if (cmdItem.cmdStrId == 4) {
                            multiSelectList.add(pageItem);
                            savePages(multiSelectList);
                        } else {
                            // Saving all pages first offers to recognize the pages without text.
                            // Confirming the summary then saves every page, and declining saves
                            // straight away.
                            multiSelectList.addAll(pageListItems);

                            List<PageListItem> blankPages = getNoTextPages();
                            if(!blankPages.isEmpty()){
                                final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "检测到列表中包含" + blankPages.size() + "页可能是扫描页，是否识别后再保存。") {
                                    @Override
                                    protected String onOkText(){
                                        return "识别";
                                    }

                                    @Override
                                    public String optCancelText(){
                                        return CursorMovementConfig.isEnabled() ? "直接保存" : "左滑直接保存";
                                    }

                                    @Override
                                    public String optOkText(){
                                        return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                                    }
                                };

                                dialog.setOnResultListener((confirm)->{
                                    if(confirm){
                                        if (pageOcrDenied(null)) return;
                                        this.mActivity.back();
                                        pagesOcr(blankPages, (cmdContent) -> {
                                            savePages(multiSelectList);
                                        }, "保存");
                                    }else {
                                        savePages(multiSelectList);
                                    }
                                });

                                dialog.show();
                                return;
                            }

                            savePages(multiSelectList);
                        }
                    }
                    break;
                    case 6: {
                        // Stores all edit records without closing the activity.
                        this.mActivity.back();
                        saveEditRecords(null, false);
                    } break;
                    case 7: {
                        // With unsaved records, a dialog offers to save them before opening the
                        // history. The history screen opens from the save handler, after a
                        // successful save, or right away if the user declines.
                        if(editRecords.size() > 0){
                            final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "在打开新的文件之前，您是否要保存现有文档的编辑历史。") {
                                @Override
                                protected String onOkText() {
                                    return "保存";
                                }

                                @Override
                                public String optCancelText(){
                                    return CursorMovementConfig.isEnabled() ? "放弃" : "左滑放弃";
                                }

                                @Override
                                public String optOkText(){
                                    return CursorMovementConfig.isEnabled() ? "保存" : "右滑保存";
                                }
                            };

                            dialog.setOnResultListener((confirm) -> {
                                if(confirm){
                                    saveEditRecords(null, false, (handler) -> {
                                        enterOpenHistoryManager();
                                    });
                                } else enterOpenHistoryManager();
                            });
                            dialog.show();
                        } else enterOpenHistoryManager();
                    }
                    break;
                    case 8: {
                        InputDialog.openInput(this.mActivity, "请输入跳转到的页数", null, null, InputType.TYPE_CLASS_PHONE,  new Validator() {
                            @Override
                            public boolean isMultiLine() {
                                return false;
                            }

                            @Override
                            public String getLimitString() {
                                return "输入范围1到" + pageCount;
                            }

                            @Override
                            public int getMaxLength() {
                                return 0;
                            }

                            // Accepts only whole numbers from 1 to pageCount. Empty, non-numeric
                            // or out-of-range input gets a message.
                            @Override
                            public String isValid(String text) {
                                if(TextUtils.isEmpty(text)) return "内容不能为空";
                                try{
                                    int num = Integer.valueOf(text);
                                    if(num < 1 || num > pageCount) return "页数超过范围";
                                } catch(Exception e){
                                    return "输入不合法";
                                }
                                return null;
                            }
                        }, (pageNum) -> {
                            this.mActivity.back();
                            // Converts the 1-based page to a 0-based list position, so "3" scrolls
                            // to position 2.
                            int position = Integer.valueOf(pageNum) - 1;
                            mListView.scrollToPosition(position);
                        });
                    }
                    break;
                    case 9: {
                        // Recognizes only the pages without text, after the evaluation check and a
                        // confirmation that gives their count.
                        List<PageListItem> ocrPages = getNoTextPages();

                        if(ocrPages.isEmpty()){
                            Fusion.syncTTS("没有扫描页");
                            return;
                        }

                        if (pageOcrDenied(null)) return;

                        final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "当前文档共有" + ocrPages.size() + "页可能是扫描页，是否全部进行识别。当页数过多时，识别时间可能较长。") {
                            @Override
                            protected String onOkText() {
                                return "识别";
                            }

                            @Override
                            public String optOkText(){
                                return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                            }
                        };

                        dialog.setOnResultListener((confirm) -> {
                            if (confirm) {
                                this.mActivity.back();
                                pagesOcr(ocrPages);
                            }
                        });
                        dialog.show();
                    }
                }
            }

            @Override
            public String getPromptText() {
                return "分页操作界面";
            }
        });
    }

    /**
     * Operations for the pages picked in multi-select mode. The view and save actions run the
     * limit check and offer recognition only when some of the selected pages lack text.
     */
    private void enterOpFragment(final List<PageListItem> multiSelectList) {
        this.enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<BaseItem2> list) {
                list.add(new CommandItem(0, "查看选中页"));
                list.add(new CommandItem(1, "识别选中页"));
                list.add(new CommandItem(2, "保存选中页"));
            }

            @Override
            public void onCmdItemClicked(CommandItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0: //查看选中页
                    {
                        List<PageListItem> ocrPages = getNoTextPages(multiSelectList);
                        if (!ocrPages.isEmpty()) {
                            if (pageOcrDenied(null)) return;

                            final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "检测到" + ocrPages.size() + "页可能是扫描页，是否尝试进行识别。") {
                                @Override
                                protected String onOkText() {
                                    return "识别";
                                }

                                @Override
                                public String optOkText(){
                                    return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                                }
                            };

                            dialog.setOnResultListener((confirm) -> {
                                if (confirm) {
                                    this.mActivity.back();
                                    // After the recognized pages' summary is confirmed, shows the
                                    // joined text of all selected pages.
                                    pagesOcr(ocrPages, cmdContent -> {
                                        checkPagesContent(multiSelectList);
                                    }, "查看");
                                }
                            });
                            dialog.show();
                        } else {
                            checkPagesContent(multiSelectList);
                        }
                    }
                    break;
                    case 1: //识别选中页
                    {
                        if (pageOcrDenied(null)) return;

                        this.mActivity.back();
                        // Recognizes every selected page, including ones that already have text,
                        // replacing their text with the OCR result.
                        pagesOcr(multiSelectList);
                    }
                    break;
                    case 2: //保存选中页
                    {
                        List<PageListItem> ocrPages = getNoTextPages(multiSelectList);
                        if (!ocrPages.isEmpty()) {
                            if (pageOcrDenied(null)) return;

                            final ConfirmDialog dialog = new ConfirmDialog(this.mActivity, "检测到" + ocrPages.size() + "页可能是扫描页，是否尝试进行识别。") {
                                @Override
                                protected String onOkText() {
                                    return "识别";
                                }

                                @Override
                                public String optOkText(){
                                    return CursorMovementConfig.isEnabled() ? "识别" : "右滑识别";
                                }
                            };

                            // Leaves the screen whichever way the user answers. Only confirming
                            // runs the batch; the selected pages are stored as edit history once
                            // its summary is confirmed.
                            dialog.setOnResultListener((confirm) -> {
                                this.mActivity.back();
                                if (confirm) {
                                    pagesOcr(ocrPages, cmdContent -> {
                                        saveEditRecords(multiSelectList, false);
                                    }, "保存");
                                }
                            });
                            dialog.show();
                        } else {
                            this.mActivity.back();
                            // With no untexted pages, the selection is stored through
                            // saveEditRecords, not exported as a file.
                            saveEditRecords(multiSelectList, false);
                        }
                    }
                }
            }

            @Override
            public String getPromptText() {
                return "分页操作界面";
            }
        });
    }

    /**
     * Page list with an optional multi-select mode. While the mode is on, index 0 of the list
     * model holds the select-all or quit-select-all command and the pages follow it.
     */
    private abstract class MultipleSelectFragment extends CommonListFragment{
        protected boolean multipleSelectEnable = false;
        protected final CommandItem selectAllItem, quitSelectAllItem;

        /**
         * Swaps the header: select-all selects every page and shows quit-select-all, and the
         * reverse clears them. The list is refreshed afterwards.
         */
        @Override
        public void onCmdItemClicked(CommandItem cmdItem) {
            if (cmdItem == selectAllItem) {
                selectAll(true);
                getListModel().set(0, quitSelectAllItem);
            } else if (cmdItem == quitSelectAllItem) {
                selectAll(false);
                getListModel().set(0, selectAllItem);
            }
            refreshModel();
        }

        /**
         * Starts at 1 so the header command keeps its own state.
         */
        protected void selectAll(boolean select) {
            List<BaseItem2> listModel = getListModel();
            for (int i = 1; i < listModel.size(); i++) {
                listModel.get(i).setSelected(select);
            }
        }

        public MultipleSelectFragment(CommonListActivity activity) {
            super(activity);

            // Both header commands report long-clickable, multi-mode and multi-selectable, so they
            // stay usable while multi-select is on.
            selectAllItem = new CommandItem(R.string.select_all, mActivity.getString(R.string.select_all)) {
                @Override
                public boolean isLongClickable() {
                    return true;
                }

                @Override
                public boolean isInMultiMode() {
                    return true;
                }

                @Override
                public boolean isMultiSelectable() {
                    return true;
                }
            };
            quitSelectAllItem = new CommandItem(R.string.quit_select_all, mActivity.getString(R.string.quit_select_all)) {
                @Override
                public boolean isLongClickable() {
                    return true;
                }

                @Override
                public boolean isInMultiMode() {
                    return true;
                }

                @Override
                public boolean isMultiSelectable() {
                    return true;
                }
            };
        }

        /**
         * Clears every selection and sets selectability to the new mode before the header changes,
         * so the header itself is cleared too. Turning the mode on inserts select-all at index 0,
         * and turning it off removes whatever header sits there. The new mode is announced.
         */
        public void toggleMultipleSelectEnable() {
            this.multipleSelectEnable = !this.multipleSelectEnable;
            List<BaseItem2> listModel = getListModel();
            for (BaseItem2 listItem : listModel) {
                listItem.setSelected(false);
                listItem.setSelectable(this.multipleSelectEnable);
            }
            if (this.multipleSelectEnable) {
                listModel.add(0, selectAllItem);
            } else {
                listModel.remove(0);
            }
            Fusion.syncTTS(this.multipleSelectEnable ? "切换为多选模式" : "退出多选模式");
            refreshModel();
        }
    }
}
