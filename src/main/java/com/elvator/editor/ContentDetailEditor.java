/*
 * An accessible editor activity that reads text aloud as the user moves through it and edits it,
 * saves it, copies it or shares it. Content arrives as a string extra or as a file path. Files are
 * read in the background by loadFile, and text over 50000 characters is kept whole in fullContent
 * while editText shows only the window [bufferOffset, bufferEnd); setSelectionAt, setCursor and
 * onSelectionChanged slide that window, and onComposeEnd writes typed edits back into fullContent.
 * D-pad keys (through keyDetector) and touch gestures (through a TouchGestureHandler) move by
 * character, segment or line, and each move is spoken through SpeakManager. Long presses open
 * menus for selection, search and replace, splitting, extraction, translation and saving. The
 * methods share selectionAnchor (-1 when nothing is selected), modified and contentType, which
 * onBackPressed and confirmBeforeLeave read to decide whether to ask about saving.
 */
package com.elvator.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.elvator.common.AppInstallGuard;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.FileExplorer;
import com.elvator.common.FinishCallback;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.common.tts.MainVoiceScene;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.sync.NoteTable;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.gesture.TouchGestureHandler;
import ipc.callback.SpeakService;
import remote.RemoteFileWriter;
import storage.KeyEventHelper;

/**
 * Implements EditActionListener so DMEditText reports selection changes, text changes and the end
 * of composing here, and OnDismissListener so the screen title is spoken again whenever a menu
 * dialog passed this activity closes.
 */
public class ContentDetailEditor extends TouchFormActivity
        implements DMEditText.EditActionListener,
        DialogInterface.OnDismissListener {
    /**
     * A single static intent shared by every instance; onCreate gives it its package and binds it,
     * and the service it reaches supplies fileWriter.
     */
    private static final Intent optionIntent = new Intent("com.elvator.SystemOptionService.fordownload");

    /**
     * pendingTaskId and pendingText track the last message queued by announce, so the same message
     * is not queued again while it is still waiting or playing.
     */
    private int pendingTaskId;
    private String pendingText;
    /**
     * Supplies word, line and segment bounds, split modes, step size and text size; it is rebuilt
     * after the settings screen or teleprompter returns (needRefresh) and when the speech service
     * connects.
     */
    EditorConfig textHelper;
    DMEditText editText;
    /**
     * Content URI from the opening intent; loadFile copies it to a readable file when currentFile
     * itself cannot be read.
     */
    private Uri dataUri;
    /**
     * The file being edited, or null for string content; non-null switches the menu to file
     * actions and enables read-position history.
     */
    private File currentFile;
    /**
     * Charset detected by loadFile for reading.
     */
    private String encoding;
    /**
     * The whole text in large mode only; it stays null for short texts, which live entirely in
     * editText.
     */
    private StringBuilder fullContent;
    /**
     * Absolute start of the window shown in editText; editText positions plus bufferOffset give
     * positions in fullContent, e.g. bufferOffset 20000 and caret 300 mean character 20300.
     */
    private int bufferOffset;
    private int bufferEnd;
    /**
     * Created on demand by getHistory; onPause saves the read position only once this is non-null.
     */
    private FileHistory history;
    /**
     * Last segment spoken by a line move, offered for copying in the edit menu; a character move
     * clears it.
     */
    private String lastRead;

    /**
     * clipId and clipType come from the cloud clipboard launch; updateCloud uses clipType 0 to
     * update the local clip table by clipId and otherwise posts to the server, with 1 sent as a
     * sentence and anything else as a clip.
     */
    private int clipId;
    private int clipType;

    /**
     * Remote writer from the bound option service; null until it connects, and while null
     * saveToFile writes with a plain FileWriter.
     */
    private RemoteFileWriter fileWriter;
    /**
     * Hands the speech service binder to SpeakManager on connect and rebuilds textHelper; on
     * disconnect SpeakManager is reinitialised with a null service and the application context.
     */
    private ServiceConnection speakConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SpeakService calledService = SpeakService.Stub.asInterface(service);
            SpeakManager.getInstance().initialize(calledService, ContentDetailEditor.this, speakConnection);
            textHelper = new EditorConfig(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SpeakManager.getInstance().initialize(null, DeviceInfo2.appContext,
                    speakConnection);
        }
    };

    // configuration
    private boolean returnResult = false;
    /**
     * Set by loadFile when a file holds more than 50000 characters; every edit path then has to
     * update fullContent as well as editText.
     */
    private boolean largeMode = false;

    // editor state
    private int selectionAnchor = -1;
    /**
     * Raised by every edit and by onTextChanged, cleared by a successful save; back navigation and
     * confirmBeforeLeave ask to save only while it is set.
     */
    private boolean modified = false;
    /**
     * Set before leaving for the settings screen or the teleprompter so onResume reloads the
     * configuration and text size.
     */
    private boolean needRefresh = false;
    /**
     * Starts true so the first onResume does not speak the title over the opening speech;
     * onActivityResult sets it again before a folder save so the save result is not talked over.
     */
    private boolean skipSave = true;
    /**
     * True after a segment move and false after a character move; deleteBackward uses it to choose
     * between deleting a whole segment and a single character.
     */
    private boolean navigating = false;

    // 0: 新建内容, 1: 剪贴板, 2: 云剪贴板
    private int contentType = -1;

    // clipboard editor
    private String clipboardOriginal = null;

    /**
     * Receives raw key events from onKeyDown and onKeyUp and reports taps and long presses to the
     * listener set in setupKeyListener.
     */
    private KeyEventHelper keyDetector = new KeyEventHelper();

    /**
     * Name of the new file created in the folder returned with request code 3 or 5.
     */
    String defaultFileName;
    /**
     * -1 while the text is not stored as a note; otherwise the row id used for updates, taken from
     * the intent, an insert result or request code 4.
     */
    private int noteId;

    /**
     * Holds fileWriter only while the option service is connected, so saveToFile falls back to
     * direct file writing whenever it is lost.
     */
    private final ServiceConnection optionConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fileWriter = RemoteFileWriter.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fileWriter = null;
        }

    };

    // start 手势事件
    private boolean moveByChar(int distance) {
        // Moves the caret `distance` characters and speaks what it lands on; returning true only
        // when it moved lets the swipe handler reset its start point just after a successful step.
        final int step = distance;
        if (step == 0) {
            return false;
        }
        // The target is an editText position, so in large mode it is relative to the window; e.g.
        // a 10-character text with the caret on index 9 gives 10 for a step of 1, which announces
        // the end and the count 10.
        int targetPos = getCursorIndex() + step;
        // validate
        if (targetPos >= editText.getText().length()) {
            announce("已到末尾," + "共" + editText.getText().length() + "个字符");
            return false;
        } else if (targetPos < 0) {
            announce("已到开头");
            return false;
        }
        // A character move ends segment navigation, so a later delete removes one character, not a
        // segment.
        navigating = false;
        lastRead = null;
        char c = editText.getText().charAt(targetPos);
        // A carriage return is selected silently and the move repeats with the same step, so a
        // CRLF pair costs one spoken step; e.g. in "a\r\nb" stepping right from 'a' passes index 1
        // and speaks the line feed at index 2.
        if (c == '\r') {
            setSelectionAt(step > 0, targetPos, false);
            return moveByChar(step);
        }
        moveSelection(step > 0, targetPos);
        // Outside a selection, landing on the first or last character of a word speaks the whole
        // word; any other position speaks the character's description.
        if (!isSelecting()) {
            int[] bounds;
            // Re-read from the view because setSelectionAt may have reloaded the window and
            // shifted positions.
            targetPos = editText.getSelectionStart();
            bounds = textHelper.wordBounds(editText, targetPos);
            if (bounds[0] != -1 && (targetPos == bounds[0] || targetPos == bounds[1] - 1)) {
                CharSequence word = editText.getText().subSequence(bounds[0], bounds[1]);
                SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer, word.toString());
                return true;
            }
        }
        // Reached inside a selection or away from a word edge; the character is turned into its
        // spoken description first.
        SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer,
                DeviceInfo2.describeCharacter(c));
        return true;
    }

    /**
     * Replaces everything in the editor with fullContent[start, end) and records the window;
     * callers must convert any positions they hold, since editText indexes restart at 0.
     */
    private void loadBuffer(int start, int end) {
        bufferOffset = start;
        bufferEnd = end;
        CharSequence buffer = fullContent.subSequence(start, end);
        Editable ed = editText.getEditableText();
        // Replacing in place on the existing Editable rather than calling setText keeps the same
        // Editable object in the view.
        ed.replace(0, ed.length(), buffer);
    }

    /**
     * Feedback-giving variant used for visible moves; silent moves call setSelectionAt directly.
     */
    private void moveSelection(boolean moveForward, int newPos) {
        setSelectionAt(moveForward, newPos, true);
    }

    /**
     * Places the one-character caret or the anchored selection at newPos, first sliding the
     * large-mode window when the caret nears an edge so there is always at least 5000 characters
     * of slack in the direction of travel.
     */
    private void setSelectionAt(boolean moveForward,
                                int newPos, boolean giveFeedback) {
        if (largeMode) {
            // Absolute position of the target in fullContent.
            int adjustedPos = bufferOffset + newPos;
            if (moveForward) {
                // Forward example: window 0 to 50000 of 120000 and newPos 46000 leave 4000
                // characters ahead, so the window becomes 6000 to 56000 and newPos shifts by -6000
                // to 40000.
                if (bufferEnd < fullContent.length() && bufferEnd - adjustedPos < 5000) {
                    int newEnd = Math.min(fullContent.length(), adjustedPos + 10000);
                    int newStart = Math.max(0, newEnd - 50000);
                    if (isSelecting()) {
                        // While selecting, the new window start is pulled back to 10000 before the
                        // anchor value so the anchored end stays loaded.
                        newStart = Math.max(0, Math.min(selectionAnchor - 10000, newStart));
                    }
                    // Window shift in characters; adding it to buffer-relative positions keeps
                    // them on the same text after loadBuffer.
                    int offset = bufferOffset - newStart;
                    loadBuffer(newStart, newEnd);
                    newPos += offset;
                    if (isSelecting()) {
                        selectionAnchor = selectionAnchor + offset;
                    }
                }
            } else {
                // Backward example: window starting at 60000 and newPos 3000 put the caret 3000
                // from the start, so the window becomes 53000 to 103000 and newPos grows by 7000
                // to 10000.
                if (bufferOffset > 0 && adjustedPos - bufferOffset < 5000) {
                    int newStart = Math.max(0, adjustedPos - 10000);
                    int newEnd = Math.min(fullContent.length(), newStart + 50000);
                    if (isSelecting()) {
                        // While selecting, the window end is pushed to 10000 past the anchor value
                        // so it stays loaded.
                        newEnd = Math.min(fullContent.length(), Math.max(selectionAnchor + 10000, newEnd));
                    }
                    int offset = bufferOffset - newStart;
                    loadBuffer(newStart, newEnd);
                    newPos += offset;
                    if (isSelecting()) {
                        selectionAnchor = selectionAnchor + offset;
                    }
                }
            }
        }
        // Without a selection the caret is the single character [newPos, newPos + 1); with one,
        // the span runs from the smaller of anchor and newPos to one past the larger, so both end
        // characters are included, e.g. anchor 5 and newPos 2 select 2 to 6.
        if (!isSelecting()) {
            editText.setSelection(newPos, newPos + 1);
        } else if (selectionAnchor >= newPos) {
            editText.setSelection(newPos, selectionAnchor + 1);
        } else {
            editText.setSelection(selectionAnchor, newPos + 1);
        }
        // Feedback is a sound effect after resetting effects; skipped characters and segments pass
        // with giveFeedback false so only the final stop is heard.
        if (giveFeedback) {
            DeviceInfo2.resetEffects(mContext);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        }
    }

    /**
     * Maps key taps and long presses to editor actions; a centre or Enter tap is held back 1000 ms
     * to tell single from double taps.
     */
    private void setupKeyListener() {
        keyDetector.setListener(new KeyEventHelper.KeyEventListener() {
            // Delayed messages use the key code as `what`; one that fires means no second tap
            // came, so the selection or the caret character is read in detail.
            @SuppressLint("HandlerLeak")
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            if (isSelecting()) {
                                readSelection();
                            } else {
                                readCharAtCursor();
                            }
                            break;
                        }
                    }
                }
            };

            @Override
            public boolean onKeyTap(int keyCode) {
                // A pending message for the same key means this is the second tap inside 1000 ms,
                // so it is cancelled and editing starts instead of reading.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        // 判断是否双击事件
                        if (handler.hasMessages(keyCode)) {
                            // 双击
                            handler.removeMessages(keyCode);
                            editSelection(false);
                        } else {
                            // 延迟发送，判断是否完成了一次双击
                            handler.sendEmptyMessageDelayed(keyCode, 1000);
                        }
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // Left moves back one character and right moves forward.
                        moveByChar(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // Up moves to the previous segment and down to the next.
                        moveLine(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        break;
                    }
                    case KeyEvent.KEYCODE_DEL: {
                        // Deletes per deleteBackward's rules, not always the character before the
                        // caret.
                        deleteBackward();
                        break;
                    }
                }
                return false;
            }

            @Override
            public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                // Long presses reach the menu, change textHelper's line step, open the settings
                // screen (flagging a reload on return) or start continuous reading from the caret.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER: {
                        showEditMenu();
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // Down passes 1 and up passes -1 to textHelper.stepLine.
                        textHelper.stepLine(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // Settings may change text size and segment rules, hence the refresh flag
                        // read by onResume.
                        DMEditorSettings.start(ContentDetailEditor.this, false);
                        needRefresh = true;
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        // Starts reading from the caret; speakFinishCallback then keeps advancing
                        // segment by segment.
                        speakWordAtCursor();
                        break;
                    }
                }
                return false;
            }
        });
    }

    private void setupTouchListener() {
        // Each gesture code reported by the handler maps to one editor action; code 25 drives
        // dragging, where the stored down position and the axis flags turn a moving finger into
        // repeated character or segment steps.
        TouchGestureHandler gestureHandler = new TouchGestureHandler(this, editText) {
            private int startX;
            private int startY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The down position is the origin for drag distances; up clears both axis locks so
                // the next touch can choose either direction.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = (int) e.getX();
                    startY = (int) e.getY();
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    verticalSwipe = false;
                    horizontalSwipe = false;
                }
                return super.onTouch(v, e);
            }

            private int moveX;
            private int moveY;
            private boolean verticalSwipe;
            private boolean horizontalSwipe;

            @Override
            protected void dispatchGesture(int code, MotionEvent event) {
                // Codes 1 and 2 step one segment back or forward; -11 and -10 change textHelper's
                // line step instead of moving.
                switch (code) {
                    case 1: {
                        moveLine(-1);
                        break;
                    }
                    case 2: {
                        moveLine(1);
                        break;
                    }
                    case 3: {
                        ContentDetailEditor.this.onBackPressed();
                        break;
                    }
                    case 4: {
                        speakWordAtCursor();
                        break;
                    }
                    case 20: {
                        if (isSelecting()) {
                            readSelection();
                        } else {
                            readCharAtCursor();
                        }
                        break;
                    }
                    case 21: {
                        // Editing is offered only when a screen title is set.
                        if (!TextUtils.isEmpty(ContentDetailEditor.this.mEnterString)) {
                            editSelection(false);
                        }
                        break;
                    }
                    case 23: {
                        showEditMenu();
                        break;
                    }
                    case -13: {
                        DMEditorSettings.start(ContentDetailEditor.this, false);
                        needRefresh = true;
                        break;
                    }
                    case -9: {
                        deleteBackward();
                        break;
                    }
                    case -11: {
                        textHelper.stepLine(-1);
                        break;
                    }
                    case -10: {
                        textHelper.stepLine(1);
                        break;
                    }
                    // Drag step: the larger axis wins and must exceed 50 pixels, e.g. from (100,
                    // 100) to (160, 110) gives dx 60 and dy 10, so one character forward, and
                    // startX becomes 160 so the next step needs another 50 pixels.
                    case 25: {
                        moveX = (int) event.getX();
                        moveY = (int) event.getY();
                        if (Math.abs(moveY - startY) < Math.abs(moveX - startX) && Math.abs(moveX - startX) > 50) {
                            // Once a touch has moved vertically it never steps horizontally until
                            // the finger lifts, and the reverse check below does the same for
                            // vertical steps.
                            if (!verticalSwipe) {
                                horizontalSwipe = true;
                                // The origin moves only when a step happened, so at a text edge
                                // further dragging keeps retrying from the same point.
                                if (moveByChar(moveX > startX ? 1 : -1)) {
                                    startX = moveX;
                                }
                            }
                        } else if (Math.abs(moveY - startY) > Math.abs(moveX - startX) && Math.abs(moveY - startY) > 50) {
                            // Segment steps follow the same rule: down is forward, up is back, 50
                            // pixels per step.
                            if (!horizontalSwipe) {
                                verticalSwipe = true;
                                if (moveLine(moveY > startY ? 1 : -1)) {
                                    startY = moveY;
                                }
                            }
                        }
                        break;
                    }
                    // Opens the teleprompter on the whole text split by the current mode.
                    case -8: {
                        teleprompter(null);
                        break;
                    }
                }
            }
        };
        // The handler is left disabled and long-clickable as configured here; other handlers in
        // this class drive movement either way.
        gestureHandler.setEnabled(false);
        gestureHandler.setLongClickable(true);
    }

    final void confirmDeleteHistory(final PromptListDialog dialog, FileHistory history,
                                    final String path) {
        // A null path clears the whole history; otherwise only that entry is removed, and the
        // confirm prompt wording follows the same choice.
        ConfirmDialog.open(ContentDetailEditor.this, path == null ? "确定要清空所有文件历史吗？" :
                        "确定要删除该条历史记录吗？",
                new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            // The `history` parameter shadows the field, so the instance passed in
                            // is the one changed.
                            if (path != null) {
                                history.removeFromHistory(path);
                            } else {
                                history.clearHistory();
                            }
                            // Steps the list dialog back once, and a second time when no history
                            // entries remain.
                            dialog.onBackPressed();
                            if (history.isHistoryEmpty()) {
                                dialog.onBackPressed();
                            }
                            Fusion.syncForceTTS(path != null ? "已删除" : "已清空");
                        }
                    }
                });
    }

    // dpad 事件
    private void readSelection() {
        // Reads the current selection as one piece of speech; nothing is spoken without a
        // selection.
        if (isSelecting()) {
            CharSequence selecteddText = getSelectedText();
            SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer, selecteddText.toString());
        }
    }

    private void readCharAtCursor() {
        // The caret character is read with a detailed explanation; at the end of the text there is
        // no character, so nothing is said.
        int pos = getCursorIndex();
        if (pos < editText.getText().length()) {
            char character = editText.getText().charAt(pos);
            String explanation = DeviceInfo2.describeCharacterDetail(character,
                    true, true, true);
            // When no built-in explanation exists, the character is sent to the speech service in
            // an intent extra that asks for it to be spoken with an explanation.
            if (explanation != null) {
                SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer, explanation);
            } else {
                Intent intent = SpeakManager.createServiceIntent();
                intent.putExtra("speakNowWithExplanation", String.valueOf(character));
                intent.putExtra("MainVoiceScene", MainVoiceScene.DMEditer.name());
                startService(intent);
            }
        }
    }

    private void announce(String message) {
        // Queues only a new message or one whose earlier task has finished (pendingTaskId -1), so
        // repeated edge swipes do not pile up the same notice.
        if (!TextUtils.equals(message, pendingText) || pendingTaskId == -1) {
            pendingText = message;
            // The callback resets tracking only for the task that is still current, so a late
            // callback from an older task leaves a newer pending message alone.
            pendingTaskId = SpeakManager.getInstance().speakDefault(0, message, new FinishCallback() {
                @Override
                public void onFinished(int taskId, int result) {
                    if (taskId == pendingTaskId) {
                        pendingTaskId = -1;
                        pendingText = null;
                    }
                }
            });
        }
    }

    private void updateTitleSpeech() {
        // Cuts the title after the first occurrence of the two-character screen word, dropping any
        // trailing extra text; a title starting with that word (index 0) stays as it is.
        if (mEnterString != null) {
            int idx = mEnterString.indexOf("界面");
            if (idx > 0) {
                mEnterString = mEnterString.substring(0, idx + 2);
            }
        }
        // Spoken interruptibly so the next action's speech can cut it off.
        SpeakManager.getInstance().speakInterruptable(mEnterString);
    }


    /**
     * Id of the running continuous-reading task; speakFinishCallback advances only when this task
     * ends.
     */
    private int speakTaskId = -1;

    private void speakWordAtCursor() {
        // Any selection is dropped first because continuous reading moves the caret.
        if (isSelecting()) {
            toggleSelectionMark();
        }
        int pos = editText.getSelectionStart();
        // Reads from the caret to the end of its line, then speakFinishCallback chains further
        // segments; -1 means no line was found at the caret, which is reported as the end.
        int[] bounds = textHelper.lineBounds(editText, pos);
        if (bounds[0] != -1) {
            // Starting at the larger of line start and caret means a caret mid-line reads only the
            // rest of that line.
            CharSequence sub = editText.getText()
                    .subSequence(Math.max(bounds[0], pos), bounds[1]);
            // Keeping the task id lets speakFinishCallback ignore completions of other speech.
            speakTaskId = SpeakManager.getInstance()
                    .speakSceneWithCallback(MainVoiceScene.DMEditer,
                            sub.toString(), speakFinishCallback);
        } else {
            Fusion.syncTTS(",已到末尾");
        }
    }

    private void speakAroundCursor() {
        // Speaks the screen title followed by at most 5000 characters from the caret, used after
        // content is first shown.
        CharSequence text = editText.getText();
        int pos = getCursorIndex();
        // Capped at the text end, e.g. a 1200-character text with the caret at 1000 speaks 200
        // characters.
        CharSequence subText = text.subSequence(pos, Math.min(text.length(), pos + 5000));
        // Uses scene speech when the remote speech service is bound, otherwise asks SpeakManager
        // to speak directly with this context.
        if (SpeakManager.getInstance().getRemoteService() != null) {
            SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer, this.mEnterString + "：" + subText);
        } else {
            SpeakManager.getInstance().speakNow(this, this.mEnterString + "：" + subText);
        }
    }

    @SuppressLint("NewApi")
    final void saveToFile(final File file, boolean checkExistence,
                          final boolean finishAfter) {
        // An existing file with checkExistence set goes through an overwrite prompt;
        // OverwriteConfirmListener gets the file and flags to continue from there.
        if (checkExistence && file.exists()) {
            ConfirmDialog.open(ContentDetailEditor.this, file.getName() + "已经存在,请确认是否覆盖",
                    new OverwriteConfirmListener(this, file, finishAfter, checkExistence));
        } else {
            try {
                // The free-space check, writing and the message all key off the parent folder.
                final File parent = file.getParentFile();
                // When the parent folder does not exist yet its own parent is checked for space,
                // since the folder is created only later.
                File tmpFile = parent.isDirectory() ? parent : parent.getParentFile();
                // Compares usable space with the file's present length, which is 0 for a file not
                // yet created.
                if (tmpFile.getUsableSpace() >= file.length()) {
                    // The remote writer, when connected, writes through the option service;
                    // otherwise the file is written here directly.
                    if (fileWriter != null) {
                        // Content is copied through this buffer at most 1025 bytes per remote
                        // write call.
                        final byte[] chunk = new byte[1025];
                        // Large mode writes fullContent, since editText holds only the current
                        // window.
                        String content = largeMode ? fullContent.toString() : editText.getText().toString();
                        // String.getBytes without an argument encodes with the platform default
                        // charset.
                        ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes());
                        // The returned descriptor is passed to each write and to close on the
                        // remote writer.
                        int fd = fileWriter.open(file.getAbsolutePath(), false);
                        while (true) {
                            int len = bis.read(chunk);
                            if (len == -1) {
                                break;
                            }
                            fileWriter.write(fd, chunk, 0, len);
                        }
                        fileWriter.close(fd);
                        bis.close();
                    } else {
                        // Only the direct path creates missing parent folders.
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        FileWriter fw = new FileWriter(file);
                        if (largeMode) {
                            fw.append(fullContent);
                        } else {
                            fw.append(editText.getText());
                        }
                        fw.flush();
                        fw.close();
                    }
                    // A save to a new file inside the notes folder tells the user where it went;
                    // the reference compare is false whenever a different File object is passed.
                    if (currentFile != file && parent.getAbsolutePath().contains("/点明记事")) {
                        Fusion.syncForceTTS("保存成功, 文件被保存在根目录、示例记事目录下");
                    } else {
                        Fusion.syncForceTTS("保存成功");
                    }
                    // After saving, the text counts as a plain file: back no longer asks about
                    // clipboard or new-content saving.
                    modified = false;
                    currentFile = file;
                    // contentType -1 matches none of onBackPressed's clipboard or new-content
                    // branches.
                    contentType = -1;
                    if (finishAfter) {
                        finish();
                    } else {
                        // Staying in the editor switches the spoken title to the document-editor
                        // title.
                        mEnterString = "文档编辑器界面";
                    }
                    // The finally block still runs after this return, so the title is spoken when
                    // not finishing.
                    return;
                } else {
                    Fusion.syncForceTTS("保存失败,存储空间不足");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Fusion.syncForceTTS("保存失败");
            } finally {
                // Every outcome except finishing speaks the screen title again, including the
                // failure paths.
                if (!finishAfter) {
                    updateTitleSpeech();
                }
            }
        }
    }

    private void promptFileName(final boolean isNote, final boolean finishAfter) {
        InputDialog dialog;
        // isNote picks the spoken label, title or file name; the result handler receives it with
        // both flags.
        final String remark = isNote ? "标题" : "文件名";
        final String defValue = "";
        dialog = new InputDialog(ContentDetailEditor.this,
                "请输入" + remark + "，如果不输入，将截取文本内容最长前70个字作为" + remark + "。"
        ) {
            @Override
            public void onBackPressed() {
                Fusion.syncForceTTS("返回");
                dismiss();
                updateTitleSpeech();
            }
        };
        // No cancel text, so the dialog's own back handling below leaves it, speaking and then
        // repeating the screen title.
        dialog.setCancelText(null);
        dialog.setInput(defValue);
        // Accepts any input, including an empty one, and sets no limit text.
        dialog.setValidator(new Validator() {
            @Override
            public String isValid(String str) {
                return null;
            }

            @Override
            public String getLimitString() {
                return null;
            }

            @Override
            public int getMaxLength() {
                return 0;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }
        });
        dialog.setInputType(InputType.TYPE_CLASS_TEXT);
        // FileNameResultListener receives the dialog, label and both flags, so whether to save a
        // file or a note and whether to finish come from here.
        dialog.setOnResultListener(new FileNameResultListener(this,
                dialog, remark, isNote, finishAfter));
        dialog.show();
    }

    private void syncToCloudClipboard() {
        // The cloud clipboard takes at most 5000 characters, and large-mode text is always over
        // that.
        if (largeMode || editText.getText().length() > 5000) {
            Fusion.syncTTS("同步失败，内容超出长度，云剪贴板最大长度为5000字!");
        } else {
            // The text and request fields travel as request headers.
            AsyncPostDialog dialog = new AsyncPostDialog(ContentDetailEditor.this, null, "同步到云剪贴板");
            dialog.setHeader("content", editText.getText().toString());
            dialog.setHeader("type", "CLIP");
            dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
            // Millisecond timestamp sent with the request and covered by the signature computed
            // next.
            dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
            // The signature is computed over the headers already set, so it must follow them; any
            // header added later would not be covered.
            dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));
            String url = "http://cloud.example:8080/sync/api/cloud/addorupdateclip.do";
            dialog.request(url, new AsyncPostDialog.IAsyncPostTask() {
                @Override
                public int handleResponse(String content) throws Exception {
                    // The server's JSON reply is reduced to its numeric code for AsyncPostDialog
                    // to judge.
                    return JSON.parseObject(content, ApiResponse.class).getCode();
                }

                @Override
                public boolean onSuccess() {
                    return false;
                }

                @Override
                public boolean onFail() {
                    return false;
                }
            });
        }
    }

    @SuppressLint("NewApi")
    final void saveToNote(String title, boolean finishAfter) {
        // Saves editText's text; callers refuse text over 50000 characters before offering this
        // for a new note.
        CharSequence content = editText.getText();
        Context context = this;
        Uri notesUri = NoteTable.getContentUri(context);
        ContentResolver cr = getContentResolver();
        ContentValues nv = new ContentValues();
        // Milliseconds since the epoch divided by 1000 gives whole seconds, cast to int for both
        // date columns.
        int now = (int) (new Date().getTime() / 1000);
        // A title means a new note, so the grouping, creation date, title and delete flag are
        // filled; an update sends only content and modification time.
        if (title != null) {
            nv.put("category", "未分组");
            nv.put("cdate", now);
            nv.put("title", title);
            nv.put("del", 0);
        }
        nv.put("content", content.toString());
        nv.put("mdate", now);
        try {
            // -1 inserts a new row and stores its id, taken from the last path segment of the
            // returned URI, so a later save updates that row.
            if (noteId != -1) {
                cr.update(notesUri, nv, "id=" + noteId, null);
            } else {
                // Integer.valueOf throws on a non-numeric segment and cr.insert may return null;
                // either lands in the fallback below.
                noteId = Integer.valueOf(cr.insert(notesUri, nv).getLastPathSegment());
            }
            // Cleared only after the provider call succeeded; the fallback below clears them again
            // after launching the save activity.
            modified = false;
            contentType = -1;
            if (finishAfter) {
                finish();
                Fusion.syncForceTTS("已保存,");
            } else {
                mEnterString = "记事编辑器界面";
                Fusion.syncForceTTS("已保存," + mEnterString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When the provider cannot be used, a note-saving activity in another app receives the
            // values and id instead, chosen by which package is installed.
            try {
                Intent intent = new Intent();
                if (DeviceInfo2.isPackageInstalled(this, "com.elvator.toolbox")) {
                    intent.setClassName("com.elvator.toolbox", "com.elvator.notepad.NoteSaveActivity");
                } else {
                    intent.setClassName("com.elvator.notepad",
                            "com.elvator.notepad.NoteSaveActivity");
                }
                // ContentValues is Parcelable, so the whole set travels as one extra.
                intent.putExtra("note", nv);
                intent.putExtra("id", noteId);
                // Request code 4 lets onActivityResult pick up the id assigned by that activity.
                startActivityForResult(intent, 4);
                modified = false;
                contentType = -1;
                if (finishAfter) {
                    finish();
                } else {
                    mEnterString = "记事编辑器界面";
                    Fusion.syncForceTTS("已保存,");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Fusion.syncTTS("保存失败，请在设置中允许示例记事自启动后再试!");
            }
        }
    }

    private void confirmBeforeLeave(final Runnable action) {
        // Runs at once when there is no file or note to save to, or nothing changed; && binds
        // before ||, so either condition is enough.
        if (currentFile == null && noteId == -1 || !modified) {
            action.run();
        } else {
            // Offers to save to the current file or note before the action; declining skips saving
            // and still runs the action.
            ConfirmDialog dialog = new ConfirmDialog(ContentDetailEditor.this,
                    "当前内容已经被修改，确定保存吗？保存后，原有内容将被覆盖，不可撤销。") {
                @Override
                public String optOkText() {
                    return "右划保存";
                }

                @Override
                public String optCancelText() {
                    return "左划放弃";
                }
            };
            // Saving to a file takes priority over updating a note.
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        if (currentFile != null) {
                            saveToFile(currentFile, false, false);
                        } else {
                            saveToNote(null, false);
                        }
                    }
                    // The action runs after the save attempt whether or not it succeeded.
                    action.run();
                }
            });
            dialog.show();
        }
    }

    private void deleteSelection() {
        // Deletes the current selection; with a plain caret that is the single highlighted
        // character.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        CharSequence deletedText = editText.getText()
                .subSequence(start, end);
        // The deleted text is described in speech before it disappears.
        Fusion.syncTTS("删除" + DeviceInfo2.describeText(deletedText.toString()));
        replaceSelection("");
    }

    private void replaceSelection(String newText) {
        // Replaces the current selection and ends selecting; in large mode fullContent gets the
        // same change at absolute offsets.
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        // The anchor is cleared and the caret collapsed before the edit so the selection span is
        // not stretched by the replacement.
        selectionAnchor = -1;
        editText.setSelection(start);
        // Green marks the normal caret; red marks an anchored selection.
        editText.setHighlightColor(0xFF00CC00);
        editText.getText().replace(start, end, newText);
        // Keeps fullContent matching editText for large texts; bufferEnd shrinks by the removed
        // length.
        if (largeMode) {
            fullContent.replace(bufferOffset + start, bufferOffset + end, newText);
            // Every call in this class passes an empty replacement, so only the removed span
            // changes the length.
            bufferEnd -= end - start;
        }
        modified = true;
    }

    private void setDefaultBrowser(String packageName) {
        // Stored remotely so getBrowserPackage finds it later, from this or another screen.
        final SpeakManager speakManager = SpeakManager.getInstance();
        speakManager.setStringRemote("dm_default_browser", packageName);
    }

    // 超级编辑菜单
    private void showEditMenu() {
        // When there is no selection and the caret sits on the first or last character of a word,
        // the word's quick menu opens instead of the full menu.
        int tpos = -1;
        if (!isSelecting()) {
            tpos = editText.getSelectionStart();
            int[] tbounds = textHelper.wordBounds(editText, tpos);
            // tbounds[0] -1 means no word at the caret.
            if (tbounds[0] != -1 && (tpos == tbounds[0] || tpos == tbounds[1] - 1)) {
                showExtractMenu(null, editText.getText().subSequence(tbounds[0], tbounds[1]).toString());
                return;
            }
        }

        // Counts lines and characters over the whole text, so large mode uses fullContent rather
        // than the window.
        final CharSequence text = largeMode ? fullContent : editText.getText();
        // selectionEnd sits one past the caret character, e.g. the caret on the first character
        // has selection (0, 1) and reports position 1.
        final int cursor = bufferOffset + editText.getSelectionEnd();
        // EditorUtil returns the total line count first and the current line number second.
        int[] info = EditorUtil.computeLineInfo(text, cursor);
        final int lineCount = info[0];
        final int lineNo = info[1];

        // The same builder serves both menus; isSelecting picks the item set at fill time.
        final String prompt = isSelecting() ? "选区菜单" : "超级编辑菜单";

        PromptListDialog.showDialog(ContentDetailEditor.this, prompt, new PromptListDialog.ListLevel() {
            @Override
            public String getPrompt() {
                return prompt;
            }

            @Override
            public void fillListView(List<BaseItem2> items) {
                // Selection actions replace the general list while a selection is active.
                if (isSelecting()) {
                    items.add(new CommandItem(R.string.copy_selection, getString(R.string.copy_selection)));
                    items.add(new CommandItem(R.string.copy_selection_with_append, getString(R.string.copy_selection_with_append)));
                    items.add(new CommandItem(R.string.shear_selection, getString(R.string.shear_selection)));
                    items.add(new CommandItem(R.string.del_selection, getString(R.string.del_selection)));
                    items.add(new CommandItem(R.string.edit_selection, getString(R.string.edit_selection)));
                    items.add(new CommandItem(R.string.telrolix_selection, getString(R.string.telrolix_selection)));
                    items.add(new CommandItem(R.string.super_search_selection, getString(R.string.super_search_selection)));
                    items.add(new CommandItem(R.string.share_selection, getString(R.string.share_selection)));
                    items.add(new CommandItem(R.string.cn_en_traslate_selection, getString(R.string.cn_en_traslate_selection)));
                    items.add(new CommandItem(R.string.quit_selection, getString(R.string.quit_selection)));
                } else {
                    items.add(new CommandItem(R.string.selection_start,
                            getString(R.string.selection_start)));
                    // Selecting from the start needs text before the caret and selecting to the
                    // end needs text after it, so each is offered only when that text exists.
                    if (cursor != 0) {
                        items.add(new CommandItem(R.string.selection_from_head,
                                getString(R.string.selection_from_head)));
                    }
                    if (text.length() != cursor) {
                        items.add(new CommandItem(R.string.selection_to_end,
                                getString(R.string.selection_to_end)));
                    }

                    items.add(new CommandItem(R.string.copy_all,
                            getString(R.string.copy_all)));
                    items.add(new CommandItem(R.string.copy_all_with_append,
                            getString(R.string.copy_all_with_append)));

                    // The last-read segment can be copied only after a segment move has stored
                    // one.
                    if (!TextUtils.isEmpty(lastRead)) {
                        items.add(new CommandItem(R.string.copy_lastread,
                                getString(R.string.copy_lastread)));
                        items.add(new CommandItem(R.string.copy_lastread_with_append,
                                getString(R.string.copy_lastread_with_append)));
                    }

                    // File-backed text offers opening, history and saving to that file; other text
                    // offers clipboard updates and saving to a new file.
                    if (isFileMode()) {
                        items.add(new CommandItem(R.string.open_file,
                                getString(R.string.open_file)));
                        items.add(new CommandItem(R.string.open_history,
                                getString(R.string.open_history)));
                        items.add(new CommandItem(R.string.save,
                                getString(R.string.save)));
                        items.add(new CommandItem(R.string.save_as,
                                getString(R.string.save_as)));
                    } else {
                        // TextUtils.equals compares characters, so the update items appear only
                        // when the text now differs from what was loaded from the clipboard.
                        if (!TextUtils.equals(clipboardOriginal, editText.getText())) {
                            if (contentType == 1) {
                                items.add(new CommandItem(R.string.update_clipboard,
                                        getString(R.string.update_clipboard)));
                            } else if (contentType == 2) {
                                items.add(new CommandItem(R.string.update_cloudclipboard,
                                        getString(R.string.update_cloudclipboard)));
                            }
                        }
                        items.add(new CommandItem(R.string.save_to_file,
                                getString(R.string.save_to_file)));
                    }

                    // Without a note id only saving as a new note is offered; with one, updating
                    // it and sending it to the cloud clipboard.
                    if (noteId == -1) {
                        items.add(new CommandItem(R.string.save_as_note,
                                getString(R.string.save_as_note)));
                    } else {
                        items.add(new CommandItem(R.string.save_note,
                                getString(R.string.save_note)));
                        items.add(new CommandItem(R.string.save_cloudclipboard,
                                getString(R.string.save_cloudclipboard)));
                    }

                    items.add(new CommandItem(R.string.edit, getString(R.string.edit)));
                    items.add(new CommandItem(R.string.telrolix, getString(R.string.telrolix)));
                    items.add(new CommandItem(R.string.quit_edit, getString(R.string.quit_edit)));
                    items.add(new CommandItem(R.string.split_edit, getString(R.string.split_edit)));
                    items.add(new CommandItem(R.string.teleprompter, getString(R.string.teleprompter)));
                    items.add(new CommandItem(R.string.extract_content, getString(R.string.extract_content)));
                    items.add(new CommandItem(R.string.cn_en_traslate, getString(R.string.cn_en_traslate)));
                    items.add(new CommandItem(R.string.share, getString(R.string.share)));
                    // The spoken text uses a same-sounding character in place of the one meaning
                    // line, so the speech engine says the word with the intended reading.
                    items.add(new CommandItem(R.string.line_switch, getString(R.string.line_switch)) {
                        @Override
                        public String getSpeakString() {
                            return "跳转到航";
                        }
                    });
                    items.add(new CommandItem(R.string.word_switch, getString(R.string.word_switch)));
                    // Reports line count, character count, current line and current position; the
                    // spoken version swaps the line character in the same way.
                    items.add(new CommandItem(R.string.count_line_charater, "共" + lineCount + "行，" + text.length() + "字，当前第" + lineNo + "行，第" + cursor + "字") {
                        @Override
                        public String getSpeakString() {
                            return "共" + lineCount + "航，" + text.length() + "字，当前第" + lineNo + "航，第" + cursor + "字";
                        }
                    });

                    // The current clipboard text is shown as an item to listen to; choosing it
                    // does nothing.
                    String clipBoardReport = Util2.getClipboardText(ContentDetailEditor.this);
                    if (!TextUtils.isEmpty(clipBoardReport)) {
                        items.add(new CommandItem(R.string.clipboard_report,
                                getString(R.string.clipboard_report),
                                clipBoardReport));
                    }
                }
            }

            @Override
            public void onCmdItemClicked(final PromptListDialog dialog, CommandItem item) {
                // Setting and cancelling the anchor share toggleSelectionMark.
                if (item.cmdStrId == R.string.selection_start
                        || item.cmdStrId == R.string.quit_selection) {
                    toggleSelectionMark();
                } else if (item.cmdStrId == R.string.selection_from_head
                        || item.cmdStrId == R.string.selection_to_end) {
                    // Despite their names, start holds the selection end and end holds the
                    // selection start; both are buffer-relative.
                    int start = editText.getSelectionEnd();
                    int end = editText.getSelectionStart();
                    // setCursor may load another part of a large text; offset keeps the positions absolute
                    int offset = bufferOffset;
                    if (item.cmdStrId == R.string.selection_from_head) {
                        // A selection must fit in one 50000-character window, so selecting from
                        // the head is refused when the caret is that far in.
                        if (largeMode && bufferOffset + start >= 50000) {
                            Fusion.syncTTS("内容太长, 不能选择");
                            return;
                        }
                        // Loads the window containing position 0 so the selection can start there.
                        setCursor(0);
                        editText.setSelection(0, offset + start - bufferOffset);
                    } else {
                        if (largeMode && fullContent.length() - (bufferOffset + start) >= 50000) {
                            Fusion.syncTTS("内容太长, 不能选择");
                            return;
                        }
                        // a large text loads its last 50000 characters, which hold the cursor
                        setCursor(largeMode ? Math.max(0, fullContent.length() - 25000) : editText.length() - 1);
                        // Example: 120000 characters, window at 70000 after setCursor and absolute
                        // start 75000 give a selection from 5000 to the window end at 50000.
                        editText.setSelection(offset + end - bufferOffset, editText.length());
                    }
                    // The new selection's start becomes the anchor, the red highlight shows
                    // selecting, and the menu reopens as the selection menu.
                    selectionAnchor = editText.getSelectionStart();
                    editText.setHighlightColor(0xFFFF0000);
                    dialog.dismiss();
                    showEditMenu();
                    return;
                } else if (item.cmdStrId == R.string.copy_selection
                        || item.cmdStrId == R.string.copy_selection_with_append) {
                    // The text is taken before toggleSelectionMark collapses the selection.
                    CharSequence selection = getSelectedText();
                    toggleSelectionMark();
                    EditorUtil.copyText(ContentDetailEditor.this, selection,
                            item.cmdStrId == R.string.copy_selection_with_append);
                } else if (item.cmdStrId == R.string.copy_lastread
                        || item.cmdStrId == R.string.copy_lastread_with_append) {
                    EditorUtil.copyText(ContentDetailEditor.this, lastRead,
                            item.cmdStrId == R.string.copy_lastread_with_append);
                } else if (item.cmdStrId == R.string.copy_all
                        || item.cmdStrId == R.string.copy_all_with_append) {
                    // Copying everything is refused in large mode.
                    if (largeMode) {
                        Fusion.syncTTS("内容太长");
                        return;
                    } else {
                        EditorUtil.copyText(ContentDetailEditor.this, text,
                                item.cmdStrId == R.string.copy_all_with_append);
                    }
                } else if (item.cmdStrId == R.string.shear_selection) {
                    String textToClip = getSelectedText().toString();
                    replaceSelection("");
                    Util2.copyToClipboard(textToClip, ContentDetailEditor.this);
                    Fusion.syncForceTTS("已剪切");
                } else if (item.cmdStrId == R.string.del_selection) {
                    replaceSelection("");
                    Fusion.syncForceTTS("已删除");
                } else if (item.cmdStrId == R.string.edit_selection
                        || item.cmdStrId == R.string.edit) {
                    // Clearing the dismiss listener keeps onDismiss from speaking the title over
                    // the edit dialog's own speech.
                    dialog.setOnDismissListener(null);
                    editSelection(true);
                } else if (item.cmdStrId == R.string.telrolix_selection
                        || item.cmdStrId == R.string.telrolix) {
                    // The launch depends on the speech service's isSpeaking result, defaulting to
                    // true when the query throws; true speaks a notice instead of launching.
                    boolean isPro = true;
                    try {
                        isPro = SpeakManager.getInstance().getRemoteService().isSpeaking();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // true leads to the spoken notice; false to telroLix.
                    if (isPro) {
                        Fusion.syncTTS("文本转音频功能需商业版示例软件支持，请联系400-000-0000或授权销售代理商购买软件商业版，即可享受更多精彩功能。");
                    } else {
                        dialog.setOnDismissListener(null);
                        telroLix();
                    }
                } else if (item.cmdStrId == R.string.share_selection ||
                        item.cmdStrId == R.string.super_search_selection) {
                    // This local text shadows the menu's full-text variable; it holds only the
                    // selection.
                    String text = getSelectedText().toString();
                    toggleSelectionMark();
                    Fusion.syncTTS("");
                    if (item.cmdStrId == R.string.super_search_selection) {
                        SpeakManager.getInstance().runFunction("SUPER_EDITOR", text, null);
                    } else {
                        shareText(text);
                    }
                } else if (item.cmdStrId == R.string.cn_en_traslate_selection
                        || item.cmdStrId == R.string.cn_en_traslate) {
                    // Returns without acting while EditorUtil reports busy, and the menu stays
                    // open.
                    if (EditorUtil.isBusy()) {
                        return;
                    }
                    CharSequence seq;
                    if (isSelecting()) {
                        seq = getSelectedText();
                        toggleSelectionMark();
                    } else {
                        seq = editText.getText();
                    }
                    // Translation accepts at most 1000 characters.
                    if (seq.length() > 1000) {
                        Fusion.syncTTS("内容超过1000字,无法翻译");
                        return;
                    }
                    translateText(seq.toString());
                } else if (item.cmdStrId == R.string.quit_edit) {
                    // The quick-edit list opens as a new level of the same dialog, so the method
                    // returns before the common dismiss.
                    if (EditorUtil.isBusy()) {
                        return;
                    }
                    showQuickEditMenu(dialog);
                    return;
                } else if (item.cmdStrId == R.string.split_edit) {
                    if (EditorUtil.isBusy()) {
                        return;
                    }
                    showSplitMenu(dialog);
                    return;
                } else if (item.cmdStrId == R.string.open_file) {
                    // Unsaved changes are offered for saving before the file browser opens.
                    confirmBeforeLeave(new Runnable() {
                        @Override
                        public void run() {
                            // The browser starts in the last folder a text file was opened from;
                            // request code 2 returns the chosen path to onActivityResult.
                            Intent intent = new Intent(getApplication(), FileExplorer.class);
                            String lastFolder = SpeakManager.getInstance()
                                    .getStringRemote("super_editor_last_folder", null);
                            if (lastFolder != null) {
                                intent.putExtra("TargetPath", lastFolder);
                            }
                            // An extra passed unchanged to FileExplorer to choose how it behaves.
                            intent.putExtra("InvokeType", 2);
                            startActivityForResult(intent, 2);
                        }
                    });
                } else if (item.cmdStrId == R.string.save) {
                    // Saves to the current file without an overwrite prompt, since the file is
                    // already this document.
                    dialog.setOnDismissListener(null);
                    saveToFile(currentFile, false, false);
                } else if (item.cmdStrId == R.string.open_history) {
                    confirmBeforeLeave(new Runnable() {
                        @Override
                        public void run() {
                            openHistory(dialog);
                        }
                    });
                    // openHistory shows a new level in this dialog, so it must not be dismissed
                    // here.
                    return;
                } else if (item.cmdStrId == R.string.update_clipboard) {
                    dialog.setOnDismissListener(null);
                    // The dialog goes away before updating, and the cleared listener keeps the
                    // title from being spoken over the result.
                    dialog.dismiss();
                    updateClipboard(false);
                    return;
                } else if (item.cmdStrId == R.string.update_cloudclipboard) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    updateCloud(false);
                    return;
                } else if (item.cmdStrId == R.string.save_as
                        || item.cmdStrId == R.string.save_to_file) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    promptFileName(false, false);
                    return;
                } else if (item.cmdStrId == R.string.save_as_note) {
                    // Needs the notes app at version code 4120 or later and at most 50000
                    // characters.
                    if (!AppInstallGuard.isNotepadVersionOk(
                            ContentDetailEditor.this, 4120, true)) {
                        return;
                    }
                    if (text.length() > 50000) {
                        Fusion.syncTTS("内容过长无法保存!");
                        return;
                    }
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    promptFileName(true, false);
                    return;
                } else if (item.cmdStrId == R.string.save_note) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    saveToNote(null, false);
                    return;
                } else if (item.cmdStrId == R.string.save_cloudclipboard) {
                    // Without a login, the cloud sign-in runs first and the sync continues only
                    // when its post step gets code 200.
                    if (!NewDAuth.isLogin()) {
                        NewDAuth.getInstance().loginCloud(ContentDetailEditor.this, getPackageName(), new IDAuthTask() {
                            @Override
                            public int runAfter(Context context, AsyncTaskDialog dialog, String error) {
                                // The after-login step always reports 200, so postTask receives
                                // whatever code the login flow passes on.
                                return 200;
                            }

                            @Override
                            public void postTask(Context context, int code, String error) {
                                if (code == 200) {
                                    syncToCloudClipboard();
                                } else {
                                    Fusion.syncTTS("您需要登陆一个示例账户,之后才能进行同步");
                                }
                            }
                        });
                    } else {
                        syncToCloudClipboard();
                    }
                    return;
                } else if (item.cmdStrId == R.string.teleprompter) {
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    teleprompter(null);
                    return;
                } else if (item.cmdStrId == R.string.extract_content) {
                    if (EditorUtil.isBusy()) {
                        return;
                    }
                    extractContent(dialog);
                    return;
                } else if (item.cmdStrId == R.string.line_switch) {
                    // Jumping to a line asks for a number from 1 to the line count computed when
                    // the menu opened.
                    InputDialog.setBackConfirm(false);
                    InputDialog.openInput(ContentDetailEditor.this,
                            "请输入跳转到的行数",
                            null, null, InputType.TYPE_CLASS_PHONE,
                            new Validator() {
                                @Override
                                public String isValid(String input) {
                                    // Empty, non-numeric or out-of-range input is rejected with a
                                    // message before onInput runs.
                                    if (TextUtils.isEmpty(input)) {
                                        return "内容不能为空";
                                    }
                                    try {
                                        int target = Integer.valueOf(input);
                                        if (target < 1 || target > lineCount) {
                                            return "航数超过范围";
                                        }
                                        return null;
                                    } catch (Exception e) {
                                        return "输入不合法";
                                    }
                                }

                                @Override
                                public String getLimitString() {
                                    return "输入范围1到" + lineCount;
                                }

                                @Override
                                public int getMaxLength() {
                                    return 0;
                                }

                                @Override
                                public boolean isMultiLine() {
                                    return false;
                                }
                            }, new InputDialog.IInputHandler() {
                                @Override
                                public void onInput(String input) {
                                    int destLineNo = Integer.valueOf(input);
                                    int idx = 0;
                                    // In large mode `text` is fullContent, so idx is absolute,
                                    // which setCursor expects.
                                    Matcher matcher = Pattern.compile("\n").matcher(text);
                                    while (destLineNo > 1 && matcher.find()) {
                                        idx = matcher.end();
                                        destLineNo--;
                                    }
                                    // setCursor loads the matching window in large mode.
                                    setCursor(idx);
                                    dialog.dismiss();
                                    Fusion.syncForceTTS("跳转成功");
                                }
                            });
                    return;
                } else if (item.cmdStrId == R.string.word_switch) {
                    InputDialog.setBackConfirm(false);
                    // The character count is measured at the time the menu item is chosen, over
                    // the whole text.
                    final int length = (largeMode ? fullContent : editText.getText()).length();
                    InputDialog.openInput(ContentDetailEditor.this,
                            "请输入跳转到的字数",
                            null, null, InputType.TYPE_CLASS_PHONE,
                            new Validator() {
                                @Override
                                public String isValid(String input) {
                                    if (TextUtils.isEmpty(input)) {
                                        return "内容不能为空";
                                    }
                                    try {
                                        int target = Integer.valueOf(input);
                                        if (target < 1 || target > length) {
                                            return "字数超过范围";
                                        }
                                        return null;
                                    } catch (Exception e) {
                                        return "输入不合法";
                                    }
                                }

                                @Override
                                public String getLimitString() {
                                    return "输入范围1到" + length;
                                }

                                @Override
                                public int getMaxLength() {
                                    return 0;
                                }

                                @Override
                                public boolean isMultiLine() {
                                    return false;
                                }
                            }, new InputDialog.IInputHandler() {
                                @Override
                                public void onInput(String input) {
                                    // Input counts from 1 and setCursor from 0, so entering 1 puts
                                    // the caret on the first character.
                                    int destWordNo = Integer.valueOf(input);
                                    setCursor(destWordNo - 1);
                                    dialog.dismiss();
                                    Fusion.syncForceTTS("跳转成功");
                                }
                            });
                    return;
                } else if (item.cmdStrId == R.string.count_line_charater
                        || item.cmdStrId == R.string.clipboard_report) {
                    // Information items only; returning keeps the menu open.
                    return;
                } else if (item.cmdStrId == R.string.share) {
                    // Sharing the whole text is refused in large mode; saving to a file is
                    // suggested instead.
                    if (largeMode) {
                        Fusion.syncTTS("内容太长无法分享，请保存到文件发送文件分享！");
                        return;
                    }
                    shareText(text.toString());
                }
                // Items that reach this point close the menu.
                dialog.dismiss();
            }
        }, ContentDetailEditor.this);

    }

    private void shareText(String content) {
        // Sends plain text through the system share chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "选择分享途径"));
    }

    // link menu
    private void showExtractMenu(final PromptListDialog dialog, final String text) {
        // Without a parent dialog the menu opens on its own with an extra item for setting a
        // selection anchor.
        final boolean showStart = dialog == null;

        // Full matches only: a mobile number, a number with optional area code and separators, or
        // a 5 to 6 digit short number, e.g. 12345 matches the last alternative.
        boolean isTelnum = Pattern.matches("((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})", text);
        // Addresses that start with a scheme or www, or bare host names ending in com or cn, each
        // with an optional path.
        boolean isWebsite = Pattern.matches("(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))", text);
        // Local part and domain of letters, digits, underscore and hyphen, with at least one dot
        // in the domain.
        boolean isEmail = Pattern.matches("[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+", text);
        // The literal prefix dmrc followed by exactly eight digits.
        boolean isCode = Pattern.matches("(dmrc\\d{8})", text);

        PromptListDialog.ListLevel level = new PromptListDialog.ListLevel() {
            @Override
            public void fillListView(List<BaseItem2> items) {
                // Item ids here are local codes read by the switch below, not string resources,
                // except the -1 anchor item.
                if (showStart) {
                    items.add(new CommandItem(-1, getString(R.string.selection_start)));
                }
                if (isWebsite) {
                    items.add(new CommandListItem(3, getBrowserName() + "打开", text));
                    items.add(new CommandListItem(8, "选择浏览器打开", text));
                }
                if (isTelnum) {
                    items.add(new CommandListItem(2, "拨打电话", text));
                    items.add(new CommandListItem(4, "发短信", text));
                    // Item 5 is offered only on Android N and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        items.add(new CommandListItem(5, "加微信好友", text));
                    }
                    items.add(new CommandListItem(9, "添加联系人", text));
                }
                if (isEmail) {
                    items.add(new CommandListItem(7, "发送邮件", text));
                }
                if (isCode) {
                    items.add(new CommandListItem(10, "远程控制", text));
                }
                // Copying and sharing are always available, whatever the text matched.
                items.add(new CommandListItem(0, "替换复制", text));
                items.add(new CommandListItem(1, "追加复制", text));
                items.add(new CommandListItem(6, "分享", text));
            }

            @Override
            public String getPrompt() {
                return "提取结果操作界面";
            }

            @Override
            public void onCmdItemClicked(final PromptListDialog current, CommandItem item) {
                // Each case starts the action for one code; the dialog stays open afterwards,
                // except for the anchor item.
                switch (item.cmdStrId) {
                    // Closes the quick menu and sets the anchor at the caret.
                    case -1:
                        current.dismiss();
                        toggleSelectionMark();
                        break;
                    case 0:
                    case 1:
                        EditorUtil.copyText(ContentDetailEditor.this, text, item.cmdStrId == 1);
                        break;
                    case 2:
                        // Dialling uses the dedicated phone app's action when it is installed,
                        // otherwise ACTION_CALL with a tel URI; an exception from starting it is
                        // caught and nothing is spoken.
                        if (DeviceInfo2.isPackageInstalled(ContentDetailEditor.this, "com.elvator.phonepackage")) {
                            Intent data = new Intent("com.elvator.phonepackage.makephonecall");
                            data.putExtra("PhoneNumber", text);
                            startActivity(data);
                        } else {
                            // Needs the CALL_PHONE permission; an exception from startActivity is
                            // caught without speech.
                            try {
                                Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + text));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 4:
                        if (DeviceInfo2.isPackageInstalled(ContentDetailEditor.this, "com.elvator.phonepackage")) {
                            Intent data = new Intent("com.elvator.phonepackage.sendsms");
                            data.putExtra("PhoneNumber", text);
                            data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(data);
                        } else {
                            try {
                                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + text));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 5:
                        SpeakManager.getInstance().runFunction("MM_ADD_FRIEND", text, null);
                        break;
                    case 6:
                        shareText(text);
                        break;
                    case 3:
                    case 8: {
                        String urlCopy = Pattern.matches("^http.+$", text) ? text : "https://" + text;
                        Uri uri = Uri.parse(urlCopy);
                        // Falls back to the built-in browser package when the stored default is
                        // not installed.
                        final String defaultBrowser = getBrowserPackage();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Code 3 opens in the default browser; code 8 lists every app that can
                        // handle the link.
                        if (item.cmdStrId == 3) {
                            if (DeviceInfo2.isPackageInstalled(ContentDetailEditor.this, defaultBrowser)) {
                                intent.setPackage(defaultBrowser);
                                startActivity(intent);
                            } else {
                                Fusion.syncTTS("您尚未安装" + getBrowserName());
                            }
                        } else {
                            // The chooser lists each activity resolving the link; a tap opens it
                            // there and a right fling offers to make it the default.
                            PromptListDialog.showDialog(ContentDetailEditor.this, "浏览器选择界面",
                                    new PromptListDialog.ListLevel() {
                                        @Override
                                        public void fillListView(List<BaseItem2> items) {
                                            PackageManager pm = getPackageManager();
                                            // Tries PackageManager.MATCH_ALL by reflection and
                                            // keeps 64 if the field cannot be read.
                                            int flag = 64;
                                            try {
                                                // getDeclaredField throws when the field is absent,
                                                // which the empty catch absorbs.
                                                Field field = PackageManager.class.getDeclaredField("MATCH_ALL");
                                                flag = field.getInt(null);
                                            } catch (Throwable e) {
                                            }
                                            // The same intent serves the query and the launch, so
                                            // every listed app can handle this link.
                                            List<ResolveInfo> list = pm.queryIntentActivities(intent, flag);
                                            for (ResolveInfo info : list) {
                                                CharSequence label = info.loadLabel(pm);
                                                Drawable icon = info.loadIcon(pm);
                                                String packageName = info.activityInfo.packageName;
                                                BaseItem2 item = new BrowserItem(label, icon, packageName);
                                                items.add(item);
                                            }
                                        }

                                        @Override
                                        public String getPrompt() {
                                            return "浏览器选择界面，选中一个浏览器，右滑可设为默认，点击直接使用对应浏览器打开。";
                                        }

                                        @Override
                                        public void onDataItemClicked(PromptListDialog dialog, final BaseItem2 item) {
                                            final BrowserItem browserItem = (BrowserItem) item;
                                            // The shared intent gets the chosen package each time,
                                            // so the latest choice wins.
                                            intent.setPackage(browserItem.packageName);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onFlingRight(final BaseItem2 item) {
                                            // A fling with no focused item only asks the user to
                                            // pick one.
                                            if (item == null) {
                                                Fusion.syncTTS("请选中一个浏览器后再试！");
                                            } else {
                                                final BrowserItem browserItem = (BrowserItem) item;
                                                String prompt = "是否确定将" + browserItem.label + "设为默认浏览器？确定后，下次可在链接操作界面直接点击浏览，及可使用默认浏览器打开。";
                                                ConfirmDialog.open(ContentDetailEditor.this, prompt, new FullScreenDialog.onResultListener() {
                                                    @Override
                                                    public void onResult(boolean ok) {
                                                        if (ok) {
                                                            setDefaultBrowser(browserItem.packageName);
                                                            Fusion.syncTTS("设置成功");
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }, ContentDetailEditor.this);
                        }
                        break;
                    }
                    case 9:
                        // Adding a contact needs the phone app above version code 4573; the name
                        // is asked for and sent with the number.
                        if (Util2.getVersionCode(ContentDetailEditor.this, "com.elvator.phonepackage") > 4573) {
                            InputDialog.openInput(ContentDetailEditor.this, "请输入联系人姓名", null, null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator,
                                    new InputDialog.IInputHandler() {
                                        @Override
                                        public void onInput(String name) {
                                            try {
                                                Intent intent = new Intent("com.elvator.action.addcontact");
                                                intent.setPackage("com.elvator.phonepackage");
                                                intent.putExtra("PhoneNumber", text);
                                                intent.putExtra("name", name);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Fusion.syncTTS("请安装新版示例通讯后再试!");
                                            }
                                        }
                                    });
                        } else {
                            Fusion.syncTTS("请安装新版示例通讯后再试!");
                        }
                        break;
                    case 7: {
                        // EXTRA_EMAIL takes an array of recipients; the chooser lets the user pick
                        // a mail app.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{text});
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "选择邮件应用"));
                        break;
                    }
                    case 10:
                        // Remote control needs the other app above version code 8232 and is
                        // started through SpeakManager with the code.
                        if (Util2.getVersionCode(ContentDetailEditor.this, "com.elvator.phoneapp") > 8232) {
                            SpeakManager.getInstance().runFunction("REMOTE_ASSISTANCE", text, null);
                        } else {
                            Fusion.syncTTS("请安装新版示例安卓后再试!");
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // With a parent dialog the menu is pushed as a new level; otherwise it opens as its own
        // dialog with this activity as dismiss listener.
        if (dialog != null) {
            dialog.showLevel(level);
        } else {
            PromptListDialog.showDialog(ContentDetailEditor.this, "快捷操作菜单", level, this);
        }
    }

    // public static
    public static void startForNote(Activity context, int noteId,
                                    String text, int requestCode) {
        // Opens the editor on a note's text; the note id makes saves update that note, and
        // requestCode is the caller's.
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra("ContentDetail", text);
        intent.putExtra("NoteId", noteId);
        intent.putExtra("EnterString", "记事编辑器界面");
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity context, String text, int requestCode,
                                      String enterString) {
        // RequestResult makes onBackPressed return the edited text in the ContentDetail extra
        // instead of asking to save.
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra("ContentDetail", text);
        intent.putExtra("RequestResult", true);
        intent.putExtra("EnterString", enterString);
        context.startActivityForResult(intent, requestCode);
    }

    public static void openFile(Context context, File file) {
        // Starts a new task-less activity on a file with the document-editor title; onCreate
        // checks that the path is a file.
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra("ContentFile", file.getAbsolutePath());
        intent.putExtra("EnterString", "文档编辑器界面");
        context.startActivity(intent);
    }

    public static void openFileWith(Context context, File file, String enterString) {
        // Same as openFile with a caller-supplied spoken title.
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra("ContentFile", file.getAbsolutePath());
        intent.putExtra("EnterString", enterString);
        context.startActivity(intent);
    }

    final void replaceAllOccurrences(String from, String to, int... positions) {
        // Replaces `from` with `to` at each position, in ascending order of offsets in the text
        // before any replacement, adding up the length change so later offsets still point at the
        // right text.
        int delta = 0;
        int len = from.length();
        for (int i = 0; i < positions.length; i++) {
            // Example: "ab" to "xyz" at 0 and 5; after the first replacement delta is 1, so the
            // second starts at 6.
            int start = positions[i] + delta;
            int end = start + from.length();
            // Large mode edits fullContent with absolute offsets, and the setCursor call below
            // reloads the window from it.
            if (largeMode) {
                fullContent.replace(start, end, to);
            } else {
                editText.getText().replace(start, end, to);
            }
            // The replacement must be computed from lengths, not matches, since the text is not
            // re-searched.
            delta += to.length() - len;
        }
        modified = true;
        // The caret moves to the first replaced spot; setCursor loads that window in large mode.
        setCursor(positions[0]);
        SpeakManager.getInstance().speakPriorityDefault("已替换");
    }

    public static void startWithContent(Context context, String content, String targetString) {
        // Opens the editor on a string without a result; an empty string starts new content with
        // the keyboard shown.
        Intent intent = new Intent(context, ContentDetailEditor.class);
        intent.putExtra("ContentDetail", content);
        intent.putExtra("EnterString", targetString);
        context.startActivity(intent);
    }

    private void deleteBackward() {
        // An active selection is always deleted whole; the other branches depend on navigating.
        if (!isSelecting()) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            // After a segment move the whole segment containing the character before a collapsed
            // caret, or under a caret highlight, is deleted.
            if (navigating) {
                // A collapsed caret at 0 has no character before it.
                if (start == end) {
                    if (start == 0) {
                        Fusion.syncTTS("到开头");
                        return;
                    }
                    start--;
                }
                // -1 from lineBounds means no segment was found there.
                int bounds[] = textHelper.lineBounds(editText, start);
                if (bounds[0] != -1) {
                    editText.setSelection(bounds[0], bounds[1]);
                    deleteSelection();
                } else {
                    Fusion.syncTTS("到开头");
                }
            } else {
                // A normal one-character caret is a selection, so backspace removes the
                // highlighted character; e.g. in "abc" with (1, 2) highlighted the 'b' goes.
                if (end > start) {
                    deleteSelection();
                } else {
                    if (start > 0) {
                        // A collapsed caret selects the character before it, then deletes that.
                        editText.setSelection(start - 1, start);
                    } else {
                        Fusion.syncTTS("到开头");
                        return;
                    }
                    deleteSelection();
                }
            }
        } else {
            // Deletes the anchored selection, and deleteSelection clears the anchor.
            deleteSelection();
        }
    }

    private void translateText(final String content) {
        // Runs the request in AsyncTaskDialog's background step; the result is read aloud and
        // copied in onSuccess.
        AsyncTaskDialog.open(ContentDetailEditor.this, null, "翻译", new IAsyncTask() {
            // The text is appended URL-encoded as the query value of this web translation request.
            final String url = "http://fanyi.youdao.com/translate?&doctype=json&type=AUTO&i=";
            // Each "tgt" value in the JSON reply holds one translated piece; the lazy group stops
            // at the first quote.
            final String regex = "\"tgt\":\"(.+?)\"";
            final Pattern pattern = Pattern.compile(regex);
            private String result;
            private int taskId = -1;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // Timeouts of 10 seconds each for connecting and reading.
                    HttpRequest request = HttpRequest.get(url + URLEncoder.encode(content, "UTF-8"));
                    request.connectTimeout(10000);
                    request.readTimeout(10000);
                    if (request.ok()) {
                        String html = request.body();
                        Matcher matcher = pattern.matcher(html);
                        StringBuilder sb = new StringBuilder();
                        // All pieces are joined without separators, so multi-sentence input comes
                        // back as one string.
                        while (matcher.find()) {
                            sb.append(matcher.group(1));
                        }
                        result = sb.toString();
                        return 200;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-OK status or any exception gives -1, which goes to onFail.
                return -1;
            }

            @Override
            public boolean onFail(int code) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                // An empty result, including a reply with no "tgt" fields, is reported as a failed
                // translation.
                if (!TextUtils.isEmpty(result)) {
                    Util2.copyToClipboard(result, ContentDetailEditor.this);
                    final SpeakManager speakManager = SpeakManager.getInstance();
                    final int mode = speakManager.getIntSetting("translate_mode", 1);
                    // With translate_mode 0 the setting is set to 1 while the result is spoken and
                    // restored to 0 when that speech task ends.
                    if (mode == 0) {
                        speakManager.setIntSetting("translate_mode", 1);
                        taskId = speakManager.speakDefault(0, "。" + result, new FinishCallback() {
                            @Override
                            public void onFinished(int cbTaskId, int key) {
                                // Only the completion of this result's own task restores the
                                // setting.
                                if (taskId == cbTaskId) {
                                    speakManager.setIntSetting("translate_mode", mode);
                                }
                            }
                        });
                    } else {
                        Fusion.syncTTS(result);
                    }
                } else {
                    Fusion.syncForceTTS("翻译失败");
                }
                // true is returned for both an empty and a non-empty result.
                return true;
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    private void editSelection(boolean clearLastInput) {
        // With a selection, the text is edited in a multi-line input dialog; without one, the
        // keyboard opens for direct typing.
        if (isSelecting()) {
            final String text = getSelectedText().toString();
            // The start is captured now because the dialog may change the selection before onInput
            // runs.
            final int anchor = editText.getSelectionStart();
            InputDialog.setBackConfirm(true);
            InputDialog.openInput(ContentDetailEditor.this, "选区编辑界面", null, text,
                    InputType.TYPE_CLASS_TEXT, new Validator() {
                        @Override
                        public String isValid(String str) {
                            return null;
                        }

                        @Override
                        public String getLimitString() {
                            return null;
                        }

                        // -1 as the max length, with multi-line input allowed.
                        @Override
                        public int getMaxLength() {
                            return -1;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return true;
                        }
                    }, new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(String modifiedText) {
                            // Replaces exactly the original selected length from the anchor, so
                            // the edit assumes the text there did not change meanwhile.
                            Editable editable = editText.getText();
                            editable.replace(anchor, anchor + text.length(), modifiedText);
                            // bufferEnd grows or shrinks by the length change, e.g. "abc" edited
                            // to "abcd" adds 1.
                            if (largeMode) {
                                fullContent.replace(bufferOffset + anchor,
                                        bufferOffset + anchor + text.length(), modifiedText);
                                bufferEnd = bufferEnd - text.length() + modifiedText.length();
                            }
                            // Afterwards the caret is a single character at the old selection
                            // start and selecting has ended.
                            editText.setSelection(anchor, anchor + 1);
                            selectionAnchor = -1;
                            modified = true;
                            Fusion.syncForceTTS("编辑完成");
                        }
                    });
        } else {
            Fusion.syncForceTTS("进入编辑状态。");
            // When clearLastInput is false and a Chinese input method is active, this is said as
            // well.
            if (!clearLastInput && Util2.isChineseInputMethod(ContentDetailEditor.this)) {
                SpeakManager.getInstance().speakInterruptable("中文输入");
            }
            // A text input type makes the view accept typing; onKeyUp and onBackPressed set
            // TYPE_NULL to stop it.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard request waits 100 ms after the input type changes.
            editText.postDelayed(() -> showKeyboard(imm), 100);
        }
    }

    final void setCursor(int position) {
        // In large mode a window is loaded with the target about 25000 characters in, then the
        // position is made window-relative.
        if (largeMode) {
            // Example with 120000 characters: position 100000 loads 75000 to 120000 and becomes
            // 25000; position 10000 loads 0 to 50000 and stays 10000.
            int newStart = Math.max(0, position - 25000);
            int newEnd = Math.min(fullContent.length(), newStart + 50000);
            loadBuffer(newStart, newEnd);
            position -= newStart;
        }
        // Callers pass absolute positions in large mode and editText positions otherwise.
        editText.setSelection(position, position + 1);
    }

    final void searchAndList(PromptListDialog dialog, boolean showOperation, String keyword,
                             String replacement) {
        // Each match item carries its absolute start as id, so the result level can jump or
        // replace there.
        List<CommandItem> list = findMatches(showOperation, keyword, replacement);
        if (list.isEmpty()) {
            SpeakManager.getInstance().speakDefault("没有找到" + keyword);
        } else {
            // The count is spoken before the result list opens as a new level.
            SpeakManager.getInstance().speakPriorityDefault("共找到" + list.size() + "条结果。");
            dialog.showLevel(new SearchResultLevel(ContentDetailEditor.this, showOperation, list, keyword, replacement, dialog));
        }
    }

    private void telroLix() {
        // A selection or a short text is passed as a string extra; a large text without a
        // selection is passed as a file path instead.
        if (isSelecting() || !largeMode) {
            final String text = isSelecting() ? getSelectedText().toString()
                    : editText.getText().toString();
            try {
                Intent intent = new Intent();
                intent.setClassName("com.elvator.toolbox", "com.elvator.telrolix.TelroLixActivity");
                intent.putExtra("content", text);
                startActivity(intent);
            } catch (Exception e) {
                Fusion.syncTTS("请安装新版示例工具箱后再试！");
                e.printStackTrace();
            }
        } else {
            // Unmodified large files are passed as they are on disk.
            File theFile = this.currentFile;
            boolean temp = false;
            // Modified large text is first written in full to a folder on external storage under
            // the current file's name.
            if (this.modified) {
                try {
                    // mkdir result is ignored; FileWriter throws if the folder is not there.
                    File folder = new File(
                            Environment.getExternalStorageDirectory(), "音频转换");
                    folder.mkdir();
                    theFile = new File(folder, this.currentFile.getName());
                    FileWriter fw = new FileWriter(theFile);
                    fw.append(fullContent);
                    fw.flush();
                    fw.close();
                    temp = true;
                } catch (Exception e) {
                    Fusion.syncTTS("文本保存失败！");
                    e.printStackTrace();
                    return;
                }
            }
            try {
                Intent intent = new Intent();
                intent.setClassName("com.elvator.toolbox", "com.elvator.telrolix.TelroLixActivity");
                intent.putExtra("path", theFile.getAbsolutePath());
                // tempfile tells the receiver whether the file was written here rather than being
                // the user's own file.
                intent.putExtra("tempfile", temp);
                startActivity(intent);
            } catch (Exception e) {
                Fusion.syncTTS("请安装新版示例工具箱后再试！");
                e.printStackTrace();
            }
        }
    }

    private void openHistory(final PromptListDialog dialog) {
        // The history level replaces nothing when empty; the user hears that there is no history
        // instead.
        final FileHistory history = getHistory();
        if (history.isHistoryEmpty()) {
            Fusion.syncTTS("没有打开历史记录");
        } else {
            dialog.showLevel(new HistoryLevel(ContentDetailEditor.this, history, dialog));
        }
    }

    // 设置或取消选区起始点
    private void toggleSelectionMark() {
        // Cancelling puts a one-character caret back near the moving end; setting records the
        // caret start as anchor.
        if (isSelecting()) {
            int pos = getCursorIndex();
            // When the moving end lies after the anchor the caret goes one before it, e.g. anchor
            // 5 and selection (5, 9) give cursor 8 and caret 7.
            if (pos > selectionAnchor) {
                pos--;
            }
            selectionAnchor = -1;
            editText.setHighlightColor(0xFF00CC00);
            Fusion.syncTTS("已取消选中");
            editText.setSelection(pos, pos + 1);
        } else {
            // The anchor is buffer-relative, which is why setSelectionAt shifts it when the window
            // moves.
            selectionAnchor = editText.getSelectionStart();
            editText.setHighlightColor(0xFFFF0000);
            Fusion.syncTTS("已设置起始点");
        }
    }

    private void showQuickEditMenu(final PromptListDialog dialog) {
        // Find and replace ask for input; each cleaning item rewrites the whole text, flags it
        // modified and puts the caret at the start.
        dialog.showLevel(new PromptListDialog.ListLevel() {
            @Override
            public void fillListView(List<BaseItem2> items) {
                items.add(new CommandItem(R.string.find, getString(R.string.find)));
                items.add(new CommandItem(R.string.replace, getString(R.string.replace)));
                items.add(new CommandItem(R.string.rm_spaces, getString(R.string.rm_spaces)));
                items.add(new CommandItem(R.string.rm_headtail_spaces, getString(R.string.rm_headtail_spaces)));
                items.add(new CommandItem(R.string.rm_excessive_wrap, getString(R.string.rm_excessive_wrap)));
                items.add(new CommandItem(R.string.rm_all_wrap, getString(R.string.rm_all_wrap)));
                items.add(new CommandItem(R.string.rm_words, getString(R.string.rm_words)));
                items.add(new CommandItem(R.string.rm_punctuations, getString(R.string.rm_punctuations)));
            }

            @Override
            public String getPrompt() {
                return "快捷编辑界面";
            }

            @Override
            public void onCmdItemClicked(PromptListDialog d, CommandItem item) {
                // Both use searchText; the flag decides whether matches are offered for
                // replacement.
                if (item.cmdStrId == R.string.replace
                        || item.cmdStrId == R.string.find) {
                    searchText(d, item.cmdStrId == R.string.replace);
                } else if (item.cmdStrId == R.string.rm_headtail_spaces) {
                    Editable text;
                    String content;
                    // Large mode works on fullContent and reloads the first window afterwards.
                    if (largeMode) {
                        // Spaces and full-width spaces around a run of newlines go, and the run
                        // becomes one newline, e.g. "a \n\n  b" becomes "a\nb".
                        content = Pattern.compile("[ 　]*\\n+[ 　]*").matcher(fullContent).replaceAll("\n");
                        // Leading and trailing spaces are trimmed by scanning from each end; an
                        // all-space text leaves start 0 and end at the length, so it stays as it
                        // is.
                        int start = 0;
                        for (int i = 0; i < content.length(); i++) {
                            if (content.charAt(i) != ' ' && content.charAt(i) != '\u3000') {
                                start = i;
                                break;
                            }
                        }
                        // end stays at the length unless a non-space character is found scanning
                        // backwards.
                        int end = content.length();
                        for (int i = content.length() - 1; i >= 0; i--) {
                            if (content.charAt(i) != ' ' && content.charAt(i) != '\u3000') {
                                end = i + 1;
                                break;
                            }
                        }
                        // The cleaned text replaces the whole buffer in place, so the fullContent
                        // object stays the same.
                        fullContent.replace(0, fullContent.length(), content.substring(start, end));
                        // The window restarts at 0 and is at most 50000 long.
                        loadBuffer(0, Math.min(fullContent.length(), 50000));
                    } else {
                        // Short text is rewritten in the editor's Editable directly.
                        text = editText.getText();
                        content = Pattern.compile("[ 　]*\\n+[ 　]*").matcher(text).replaceAll("\n");
                        int start = 0;
                        for (int i = 0; i < content.length(); i++) {
                            if (content.charAt(i) != ' ' && content.charAt(i) != '\u3000') {
                                start = i;
                                break;
                            }
                        }
                        int end = content.length();
                        for (int i = content.length() - 1; i >= 0; i--) {
                            if (content.charAt(i) != ' ' && content.charAt(i) != '\u3000') {
                                end = i + 1;
                                break;
                            }
                        }
                        text.replace(0, text.length(), content.substring(start, end));
                    }
                    // setCursor(0) puts the caret on the first character.
                    modified = true;
                    setCursor(0);
                    Fusion.syncTTS("已删除");
                    d.dismiss();
                } else if (item.cmdStrId == R.string.rm_excessive_wrap) {
                    Editable text;
                    String content;
                    if (largeMode) {
                        // Runs of blank lines collapse to one newline, e.g. "a\n\n\nb" becomes
                        // "a\nb".
                        content = Pattern.compile("\\n+").matcher(fullContent).replaceAll("\n");
                        fullContent.replace(0, fullContent.length(), content);
                        loadBuffer(0, Math.min(fullContent.length(), 50000));
                    } else {
                        text = editText.getText();
                        content = Pattern.compile("\\n+").matcher(text).replaceAll("\n");
                        text.replace(0, text.length(), content);
                    }
                    modified = true;
                    setCursor(0);
                    Fusion.syncTTS("已删除");
                    d.dismiss();
                } else if (item.cmdStrId == R.string.rm_punctuations
                        || item.cmdStrId == R.string.rm_words
                        || item.cmdStrId == R.string.rm_all_wrap
                        || item.cmdStrId == R.string.rm_spaces) {
                    Editable text;
                    String content;
                    // Each item maps to one pattern whose matches are all removed: spaces and
                    // full-width spaces, ASCII letters, punctuation with the listed symbols, or
                    // newlines, e.g. removing newlines turns "a b\nc" into "a bc".
                    String regex = item.cmdStrId == R.string.rm_spaces ? "[ 　]" : item.cmdStrId == R.string.rm_words ? "[a-zA-Z]" : item.cmdStrId == R.string.rm_punctuations ? "[\\p{P}<>`~\\$￥\\^=]" : item.cmdStrId == R.string.rm_all_wrap ? "\\n+" : null;
                    // An unmatched item id gives no pattern and nothing is changed.
                    if (regex == null) {
                        return;
                    }
                    // The removal runs on fullContent in large mode and on the Editable otherwise.
                    if (largeMode) {
                        content = Pattern.compile(regex).matcher(fullContent).replaceAll("");
                        fullContent.replace(0, fullContent.length(), content);
                        loadBuffer(0, Math.min(fullContent.length(), 50000));
                    } else {
                        text = editText.getText();
                        content = Pattern.compile(regex).matcher(text).replaceAll("");
                        text.replace(0, text.length(), content);
                    }
                    modified = true;
                    setCursor(0);
                    Fusion.syncTTS("已删除");
                    d.dismiss();
                }
            }
        });
    }

    private void updateClipboard(boolean finish) {
        try {
            // The original clip is deleted from another app's clip provider by matching its
            // content; a failure is only logged and the update continues.
            Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
            getContentResolver().delete(uri, "content=?",
                    new String[]{clipboardOriginal});
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content = editText.getText().toString();
        // The new text goes onto the system clipboard.
        Util2.copyToClipboard(content, ContentDetailEditor.this);
        Fusion.syncForceTTS("更新成功。");
        // Recording the new text as original makes the back check treat the clipboard as up to
        // date.
        clipboardOriginal = content;
        if (finish) {
            finish();
        }
    }

    private void showSplitResult(final PromptListDialog dialog, final List<CommandItem> items) {
        // Shows split segments, each holding its absolute start in cmdStrId and its text in
        // cmdStr; tapping edits one, and a long press switches to multi-select to keep only chosen
        // segments.
        dialog.showLevel(new PromptListDialog.ListLevel() {
            // Long press toggles this; fillListView adds the select-all item only while it is on.
            boolean multiSelect = false;
            // Id -1 marks the select-all item, whose label flips between selecting and clearing
            // all.
            CommandItem selectAllItem = new CommandItem(-1, "全部选中") {
                @Override
                protected String getItem() {
                    return isMultiSelected() ? "取消全部选中" : "全部选中";
                }

                @Override
                protected String getSpeakString() {
                    return getItem();
                }
            };

            // Also sets whether each segment can be multi-selected, so it follows the current
            // mode.
            private void setAllSelected(boolean selected) {
                for (int i = 0; i < items.size(); i++) {
                    CommandItem item = items.get(i);
                    item.setMultiSelected(selected);
                    item.setMultiSelectable(multiSelect);
                }
            }

            @Override
            public void fillListView(List<BaseItem2> list) {
                // The select-all item is added in front of the segments only in multi-select mode.
                if (multiSelect) {
                    list.add(selectAllItem);
                }
                list.addAll(items);
            }

            @Override
            public String getPrompt() {
                return "拆分编辑界面";
            }

            @Override
            public void onCmdItemClicked(final PromptListDialog current, final CommandItem item) {
                // In multi-select mode a tap flips one item's mark; the select-all item flips all
                // of them.
                if (multiSelect) {
                    boolean selected = !item.isMultiSelected();
                    item.setMultiSelected(selected);
                    // The select-all mark itself was flipped above, and every segment follows it.
                    if (item.cmdStrId == -1) {
                        setAllSelected(selected);
                        SpeakManager.getInstance().speakDefault(selected ? "已全部选中" : "已取消全部选中");
                    } else {
                        SpeakManager.getInstance().speakDefault((selected ? "已选中" : "取消选中")
                                + item.cmdStr + "," + item.cmdDes);
                        // Selecting a segment may complete the set, so the select-all mark is
                        // recomputed from the loop; deselecting any segment always clears it.
                        if (selected) {
                            boolean allSelected = true;
                            for (int i = 1; i < items.size(); i++) {
                                if (!items.get(i).isMultiSelected()) {
                                    allSelected = false;
                                    break;
                                }
                            }
                            selectAllItem.setMultiSelected(allSelected);
                        } else {
                            selectAllItem.setMultiSelected(false);
                        }
                    }
                    current.refresh();
                } else {
                    // Outside multi-select mode the segment opens for editing with its current
                    // text filled in.
                    InputDialog.setBackConfirm(true);
                    InputDialog.openInput(ContentDetailEditor.this, "", null, item.cmdStr, InputType.TYPE_CLASS_TEXT, new Validator() {
                        @Override
                        public String getLimitString() {
                            return null;
                        }

                        @Override
                        public int getMaxLength() {
                            return -1;
                        }

                        @Override
                        public boolean isMultiLine() {
                            return true;
                        }

                        @Override
                        public String isValid(String str) {
                            return null;
                        }
                    }, new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(String newText) {
                            // The old text gives the replaced length at the segment's start.
                            String oldText = item.cmdStr;
                            item.cmdStr = newText;
                            // A single-position replacement at the segment's start.
                            replaceAllOccurrences(oldText, newText, item.cmdStrId);
                            int delta = newText.length() - oldText.length();
                            // 后续片段的起始位置随替换后的长度变化而平移
                            for (CommandItem other : items) {
                                // Only segments starting after the edited one move, e.g. starts 0,
                                // 10 and 20 with segment 10 growing from 5 to 8 characters turn 20
                                // into 23.
                                if (other.cmdStrId <= item.cmdStrId) {
                                    continue;
                                }
                                other.cmdStrId = other.cmdStrId + delta;
                            }
                            current.refresh();
                        }
                    });
                }
            }

            @Override
            public void onDoubleFlingRight() {
                teleprompter(items);
                dialog.dismiss();
            }

            @Override
            public void onFlingRight() {
                // In multi-select mode the chosen segments replace the whole text, each followed
                // by a newline; otherwise the fling just closes the list.
                if (multiSelect) {
                    StringBuilder builder = new StringBuilder();
                    boolean anySelected = false;
                    for (CommandItem item : items) {
                        if (item.isMultiSelected()) {
                            // E.g. selected "a" and "c" give "a\nc\n".
                            builder.append(item.cmdStr);
                            builder.append("\n");
                            anySelected = true;
                        }
                    }
                    if (anySelected) {
                        // Large mode assigns the builder as fullContent and setCursor(0) reloads
                        // the window from it; short texts go straight into the editor.
                        if (largeMode) {
                            fullContent = builder;
                        } else {
                            editText.setText(builder);
                        }
                        modified = true;
                        setCursor(0);
                        dialog.dismiss();
                    } else {
                        Fusion.syncTTS("您还未选中任何内容");
                    }
                } else {
                    dialog.dismiss();
                }
            }

            @Override
            public void onLongPress() {
                // Switching either way clears every mark, so multi-select always starts empty.
                multiSelect ^= true;
                setAllSelected(false);
                Fusion.syncTTS(multiSelect ? "切换为多选模式" : "退出多选模式");
                dialog.refresh();
            }
        });
    }

    private void updateCloud(final boolean finish) {
        final String content = editText.getText().toString();
        // Type 0 clips live in another app's local provider and are updated there by id; any other
        // type is posted to the cloud service.
        if (this.clipType == 0) {
            ContentValues values = new ContentValues();
            values.put("content", content);
            Uri uri = Uri.parse("content://com.elvator.inputmethod/clips");
            // A result only follows when at least one row changed.
            if (getContentResolver().update(uri, values, "id=" + clipId, null) > 0) {
                clipboardOriginal = content;
                Fusion.syncForceTTS("更新成功");
                Intent data = new Intent();
                data.putExtra("ContentDetail", content);
                setResult(RESULT_OK, data);
                if (finish) {
                    finish();
                }
            }
        } else {
            int length = content.length();
            // Clips are limited to 5000 characters and type 1 entries to 300.
            if (clipType == 2 && length > 5000) {
                Fusion.syncTTS("同步失败，内容超出长度，云剪贴板最大长度为5000字!");
                return;
            }
            if (clipType == 1 && length > 300) {
                Fusion.syncTTS("同步失败，内容超出长度，云短语最大长度为300字!");
                return;
            }
            AsyncPostDialog dialog = new AsyncPostDialog(ContentDetailEditor.this, null, "更新");
            dialog.setHeader("content", content);
            dialog.setHeader("id", String.valueOf(clipId));
            // Type 1 is sent as a sentence entry; anything else is sent as a clip.
            dialog.setHeader("type", this.clipType == 1 ? "SENTENCE" : "CLIP");
            dialog.setHeader("token", NewDAuth.getInstance().getAuthToken());
            dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
            // The signature covers the headers set above, so it is set last.
            dialog.setHeader("secret_key", SecretUtil.getSecrectKey(this, dialog.getHeaders()));
            dialog.request("http://cloud.example:8080/sync/api/cloud/addorupdateclip.do",
                    new AsyncPostDialog.IAsyncPostTask() {
                        @Override
                        public int handleResponse(String response) throws Exception {
                            return JSON.parseObject(response, ApiResponse.class).getCode();
                        }

                        @Override
                        public boolean onFail() {
                            return false;
                        }

                        @Override
                        public boolean onSuccess() {
                            // A successful update records the new original, returns the text to
                            // the caller and finishes when asked.
                            clipboardOriginal = content;
                            Intent data = new Intent();
                            data.putExtra("ContentDetail", content);
                            setResult(RESULT_OK, data);
                            if (finish) {
                                finish();
                            }
                            // Returns false here as every other post callback in this class does.
                            return false;
                        }
                    });
        }
    }

    private void showSplitMenu(PromptListDialog dialog) {
        // Lists the valid split modes by index, so an item id is always an index into
        // getSplitModes.
        PromptListDialog.ListLevel level = new PromptListDialog.ListLevel() {
            @Override
            public void fillListView(List<BaseItem2> items) {
                List<SplitMode> modes = textHelper.getSplitModes();
                for (int i = 0; i < modes.size(); i++) {
                    SplitMode mode = modes.get(i);
                    if (mode.isValid()) {
                        // Index 1 gets its own label, and its spoken version swaps the line
                        // character for a same-sounding one.
                        if (i == 1) {
                            items.add(new CommandItem(i, "按行拆分") {
                                @Override
                                protected String getSpeakString() {
                                    return "按航拆分";
                                }
                            });
                        } else {
                            items.add(new CommandItem(i, mode.getName() + "拆分"));
                        }
                    }
                }
            }

            @Override
            public String getPrompt() {
                return "拆分编辑界面";
            }

            @Override
            public void onCmdItemClicked(final PromptListDialog current, CommandItem item) {
                // The list index identifies the mode; its pattern is taken before the mode becomes
                // current.
                int index = item.cmdStrId;
                String reg = textHelper.getSplitModes().get(index).getReg();
                textHelper.setSplitMode(index);
                CharSequence sequence = largeMode ? fullContent : editText.getText();
                // Splitting runs in textHelper and returns its segment list through the refresh
                // callback, which opens the result level in the same dialog.
                textHelper.split(ContentDetailEditor.this, sequence, reg,
                        new CommonListFragment.RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object result) {
                                List list = (List) result;
                                showSplitResult(current, list);
                            }
                        });
            }
        };
        // With no dialog a new list dialog opens on this level; otherwise the level is pushed.
        if (dialog == null) {
            new PromptListDialog(this, level);
        } else {
            dialog.showLevel(level);
        }
    }

    private void teleprompter(List<CommandItem> items) {
        // Returns while EditorUtil reports busy.
        if (EditorUtil.isBusy()) {
            return;
        }
        // With no list given, the text is split by the current mode and the teleprompter opens on
        // the first segment starting at or after the caret.
        if (items == null) {
            CharSequence sequence = largeMode ? fullContent : editText.getText();
            String reg = textHelper.getCurrentSplitMode().getReg();
            textHelper.split(this, sequence, reg, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object result) {
                    List list = (List) result;
                    // Example: segments starting at 0, 12 and 30 with the caret at 5 give focus
                    // index 1; no segment at or after the caret gives -1.
                    int cursor = getCursorIndex();
                    int focusIndex = 0;
                    while (true) {
                        if (focusIndex >= list.size()) {
                            focusIndex = -1;
                            break;
                        }
                        CommandItem item = (CommandItem) list.get(focusIndex);
                        int start = item.cmdStrId;
                        int length = item.cmdStr.length();
                        // The second test holds for any non-empty segment, so the first start at
                        // or after the caret decides.
                        if (start >= cursor && start < length + start) {
                            break;
                        }
                        focusIndex++;
                    }
                    // Request code 6 returns a focus index that onActivityResult passes to
                    // setCursor.
                    TeleprompterActivity.launch(ContentDetailEditor.this, textHelper, list, focusIndex, 6);
                    needRefresh = true;
                }
            });
        } else {
            // A list from the split result view opens with no focus and no result.
            TeleprompterActivity.launch(this, textHelper, items, -1, -1);
            needRefresh = true;
        }
    }

    private void extractContent(PromptListDialog dialog) {
        // Extracts addresses, email addresses and codes by one pattern each; numeric kinds are
        // found by a combined pattern and then filtered by the chosen kind.
        dialog.showLevel(new PromptListDialog.ListLevel() {
            @Override
            public void fillListView(List<BaseItem2> items) {
                items.add(new CommandItem(R.string.extract_tel, getString(R.string.extract_tel)));
                items.add(new CommandItem(R.string.extract_url, getString(R.string.extract_url)));
                items.add(new CommandItem(R.string.extract_email, getString(R.string.extract_email)));
                items.add(new CommandItem(R.string.extract_id, getString(R.string.extract_id)));
                items.add(new CommandItem(R.string.extract_bank_num, getString(R.string.extract_bank_num)));
                items.add(new CommandItem(R.string.extract_dmrc_code, getString(R.string.extract_dmrc_code)));
            }

            @Override
            public String getPrompt() {
                return "提取内容界面";
            }

            @Override
            public void onCmdItemClicked(PromptListDialog current, CommandItem item) {
                // Non-null only for numeric kinds; every match must also fully match it.
                String filter = null;
                String regex;
                if (item.cmdStrId == R.string.extract_url) {
                    regex = "(((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))";
                } else if (item.cmdStrId == R.string.extract_email) {
                    regex = "[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+";
                } else if (item.cmdStrId == R.string.extract_dmrc_code) {
                    regex = "(dmrc\\d{8})";
                } else {
                    // Identity number: six digits not starting with 0, a year from 18, 19 or 20, a
                    // month, a day, three digits and a final digit or X.
                    if (item.cmdStrId == R.string.extract_id) {
                        filter = "[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])\\d{3}[0-9xX]";
                    } else if (item.cmdStrId == R.string.extract_bank_num) {
                        // Card numbers are 16 or 19 digits with no leading zero.
                        filter = "([1-9]{1})(\\d{18}|\\d{15})";
                    } else if (item.cmdStrId == R.string.extract_tel) {
                        // Same phone pattern as the quick menu uses.
                        filter = "((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})";
                    }
                    // 数字类内容先整体匹配，再按具体类型过滤
                    regex = "(([1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])\\d{3}[0-9xX])|([1-9]{1})(\\d{18}|\\d{15})|(((1[3-9][0-9])\\d{8})|((\\(?(\\d{3,4})\\)?[- ]?)?(\\d{3,4})[- ]?(\\d{4,5}))|(\\d{5,6})))";
                }
                // Matches the whole text, so positions in large mode are absolute.
                Matcher matcher = Pattern.compile(regex)
                        .matcher(largeMode ? fullContent : editText.getText());
                final List<CommandItem> results = new ArrayList<>();
                while (matcher.find()) {
                    String found = matcher.group();
                    // Example: with the phone filter, an 18-digit run is first matched whole by
                    // the identity alternative and then dropped, so no phone-like piece is cut out
                    // of it.
                    if (filter != null && !Pattern.matches(filter, found)) {
                        continue;
                    }
                    CommandItem result = new CommandItem();
                    // The match start is kept as the item id alongside its text.
                    result.cmdStrId = matcher.start();
                    result.cmdStr = found;
                    results.add(result);
                }
                if (results.isEmpty()) {
                    Fusion.syncTTS("提取不到相关内容");
                    return;
                }
                // Results open as a new level; choosing one opens its action menu inside the same
                // dialog.
                current.showLevel(new PromptListDialog.ListLevel() {
                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        items.addAll(results);
                    }

                    @Override
                    public String getPrompt() {
                        return "提取结果界面";
                    }

                    @Override
                    public void onCmdItemClicked(PromptListDialog d, CommandItem result) {
                        String found = result.cmdStr;
                        showExtractMenu(d, found);
                    }
                });
            }
        });
    }

    private void searchText(PromptListDialog dialog, boolean replace) {
        InputDialog.setBackConfirm(false);
        // Only non-empty text is accepted; SearchInputHandler runs the search and, for replace,
        // the replacement.
        InputDialog.openInput(this, "请输入查找的内容", null, null, InputType.TYPE_CLASS_TEXT,
                new Validator() {
                    @Override
                    public String getLimitString() {
                        return "";
                    }

                    @Override
                    public int getMaxLength() {
                        return -1;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }

                    @Override
                    public String isValid(String str) {
                        // Fusion.isEmpty decides emptiness here.
                        if (Fusion.isEmpty(str)) {
                            return "输入内容不能为空";
                        }
                        return null;
                    }
                }, new SearchInputHandler(this, replace, dialog));
    }

    private List<CommandItem> findMatches(final boolean showSelection, final String keyword,
                                          String replacement) {
        // Returns one item per match with its absolute position as id, a line and column label and
        // a short context line.
        List<CommandItem> itemList = new ArrayList<CommandItem>();
        List<Integer> indexes = new ArrayList<Integer>();

        Editable text = editText.getText();
        // Large mode searches fullContent itself so positions are absolute; otherwise a copy of
        // the editor text is searched.
        StringBuilder sb = largeMode ? fullContent : new StringBuilder(text);
        int index = 0;
        // Matches do not overlap because the search resumes after each one, e.g. "aa" in "aaaa" is
        // found at 0 and 2.
        while ((index = sb.indexOf(keyword, index)) != -1) {
            indexes.add(index);
            index += keyword.length();
        }
        // Lines are numbered from 1 by walking newline matches; each line's matches are labelled
        // as the walk passes them.
        if (!indexes.isEmpty()) {
            int charCount = sb.length();
            int start = 0, end = 0, lineNo = 1;
            // A text with no newline skips this loop and is handled whole by the last-line block.
            Matcher matcher = Pattern.compile("\n").matcher(sb);
            while (matcher.find()) {
                end = matcher.end();
                for (Integer integer : indexes) {
                    // A match belongs to the line from start up to and including its newline.
                    if (integer >= start && integer < end) {
                        final int lineNumber = lineNo;
                        // Example: a line starting at 10 and a match at 13 give column 4.
                        final int colNum = integer - start + 1;
                        // Left context runs up to 20 characters back but stops after the nearest
                        // punctuation or newline.
                        int leftstart = Math.max(0, integer - 20);
                        for (int i = integer - 1; i >= leftstart; i--) {
                            if (sb.substring(i, i + 1).matches("[\\p{P}\\n]")) {
                                leftstart = i + 1;
                                break;
                            }
                        }
                        // Right context runs up to 20 characters past the match and ends at the
                        // first punctuation or newline, which it includes.
                        int rightend = Math.min(charCount,
                                integer + keyword.length() + 20);
                        for (int i = integer + keyword.length(); i < rightend; i++) {
                            if (sb.substring(i, i + 1).matches("[\\p{P}\\n]")) {
                                rightend = i + 1;
                                break;
                            }
                        }
                        // At least one character before and after the match is shown when there is
                        // one.
                        CharSequence leftString = integer == 0 ? ""
                                : sb.subSequence(Math.max(0,
                                Math.min(leftstart, integer - 1)), integer);
                        // A match ending the text gets no right context.
                        CharSequence rightString = integer + keyword.length() == charCount ? ""
                                : sb.subSequence(
                                Math.min(charCount - 1, integer + keyword.length()),
                                Math.min(charCount, Math.max(integer
                                        + keyword.length() + 1, rightend)));
                        // The context line is what the item describes and speaks.
                        final String des = leftString + keyword + rightString;
                        itemList.add(new CommandItem(integer, "第" + lineNumber
                                + "行第" + colNum + "字", des) {
                            @Override
                            protected String getDescription() {
                                if (showSelection) {
                                    return cmdDes + (isMultiSelected() ? " [已选中]"
                                            : " [未选中]");
                                }
                                return cmdDes;
                            }

                            @Override
                            protected String getSpeakString() {
                                // [n2] is passed to the speech engine as part of the text, and the
                                // line character is swapped as in the menus.
                                return "[n2]第" + lineNumber + "航第" + colNum + "字。" + getDescription();
                            }
                        });
                    }
                }
                // The next line starts right after this newline.
                lineNo++;
                start = end;
            }
            // Text remains after the last newline, so matches there are labelled with the next
            // line number; a trailing newline leaves nothing here.
            if (end <= charCount - 1) {
                final int lineNumber = lineNo;
                for (Integer integer : indexes) {
                    if (integer >= start && integer < charCount) {
                        final int colNum = integer - start + 1;
                        // The last line uses four characters of context either side and stops only
                        // at punctuation.
                        int leftstart = Math.max(0, integer - 4);
                        for (int i = integer - 1; i >= leftstart; i--) {
                            if (sb.substring(i, i + 1).matches("\\p{P}")) {
                                leftstart = i + 1;
                                break;
                            }
                        }
                        int rightend = Math.min(charCount,
                                integer + keyword.length() + 4);
                        for (int i = integer + keyword.length(); i < rightend; i++) {
                            if (sb.substring(i, i + 1).matches("\\p{P}")) {
                                rightend = i + 1;
                                break;
                            }
                        }
                        CharSequence leftString = integer == 0 ? ""
                                : sb.subSequence(Math.max(0,
                                Math.min(leftstart, integer - 1)), integer);
                        CharSequence rightString = integer + keyword.length() == charCount ? ""
                                : sb.subSequence(
                                Math.min(charCount - 1, integer + keyword.length()),
                                Math.min(charCount, Math.max(integer
                                        + keyword.length() + 1, rightend)));
                        final String des = leftString + keyword + rightString;
                        itemList.add(new CommandItem(integer, "第" + lineNumber
                                + "行第" + colNum + "字", des) {
                            @Override
                            protected String getDescription() {
                                if (showSelection) {
                                    return cmdDes + (isMultiSelected() ? " [已选中]"
                                            : " [未选中]");
                                }
                                return cmdDes;
                            }

                            @Override
                            protected String getSpeakString() {
                                return "[n2]第" + lineNumber + "航第" + colNum
                                        + "字。" + getDescription();
                            }
                        });
                    }
                }
            }
        }
        return itemList;
    }

    /**
     * Dialogs shown with this activity as listener speak the screen title again when they close.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        updateTitleSpeech();
    }

    private FileHistory getHistory() {
        // Created on first use, which onPause relies on to skip saving when history was never
        // touched.
        if (history == null) {
            history = new FileHistory();
        }
        return history;
    }

    private CharSequence getSelectedText() {
        // Buffer-relative positions, so in large mode this is text from the window only.
        return editText.getText().subSequence(editText.getSelectionStart(),
                editText.getSelectionEnd());
    }

    private boolean isFileMode() {
        return currentFile != null;
    }

    private boolean isSelecting() {
        return selectionAnchor != -1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to keyDetector before the default handling.
        keyDetector.keyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the soft right key sets TYPE_NULL, which stops typing.
        if (KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()) {
            editText.setInputType(InputType.TYPE_NULL);
        }
        keyDetector.keyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    private void showKeyboard(InputMethodManager imm) {
        editText.requestFocus();
        // The keyboard is requested only when the input method is active for this view.
        if (imm.isActive(editText)) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onRemainderSpoken(final int step, int cbTaskId, int result) {
        // Result 0 from the remainder's speech goes on to announce the end or start; any other
        // result ends the tracking so the next announce is not blocked.
        if (result == 0) {
            announce(step > 0 ? ",已到末尾" : ",已到开头");
        } else {
            pendingTaskId = -1;
            pendingText = null;
        }
    }

    @SuppressLint("NewApi")
    private void loadFile() {
        // Reads the file off the main thread and fills the editor on completion; each call runs on
        // a new cached thread pool.
        new AsyncTask<Void, Integer, Boolean>() {
            private StringBuilder content = new StringBuilder();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // An unreadable file opened through a content URI is copied first; when the
                    // copy fails the original path is tried anyway.
                    if (dataUri != null && !currentFile.canRead()) {
                        File tmpFile = EditorUtil.copyUriToFile(ContentDetailEditor.this,
                                dataUri, currentFile.getName());
                        if (tmpFile != null) {
                            currentFile = tmpFile;
                        }
                    }
                    // The charset is detected from the file before reading it.
                    encoding = DeviceInfo2.detectEncoding(currentFile);
                    InputStream fis = new FileInputStream(currentFile);
                    InputStreamReader isr = new InputStreamReader(fis, encoding);
                    BufferedReader br = new BufferedReader(isr);
                    final char[] chars = new char[1024];
                    int count;
                    // Reads 1024 characters at a time until read reports no more.
                    while ((count = br.read(chars)) > 0) {
                        content.append(chars, 0, count);
                    }
                    br.close();
                    // A file with this name is a hand-over: it is deleted after reading and the
                    // text is treated as unsaved content with no file.
                    if (currentFile.getAbsolutePath().endsWith("contentdetail.temp")) {
                        currentFile.delete();
                        currentFile = null;
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // More than 50000 characters switches to large mode with the first 50000
                    // shown.
                    if (content.length() > 50000) {
                        largeMode = true;
                        fullContent = content;
                        // bufferOffset keeps its initial 0, so the window is 0 to 50000.
                        bufferEnd = 50000;
                        editText.append(content, 0, 50000);
                    } else {
                        editText.append(content);
                    }
                    // The caret starts collapsed at the beginning unless a saved position applies
                    // below.
                    editText.setSelection(0, 0);
                    // Only real files are recorded in history and can restore a read position.
                    if (currentFile != null) {
                        FileHistory history = getHistory();
                        history.addToHistory(currentFile.getAbsolutePath());
                        // The record holds window start, window end and caret in the window, as
                        // onPause saved them.
                        int[] record = history.getReadRecord(currentFile);
                        if (record != null) {
                            int start = record[0];
                            int end = record[1];
                            int index = record[2];
                            // A window is restored only when it started past 0, is non-empty and
                            // still fits the text; fullContent is null outside large mode.
                            if (start > 0 && end > start && fullContent != null
                                    && fullContent.length() >= end) {
                                loadBuffer(start, end);
                            }
                            // The caret is restored only when it lies inside the loaded text.
                            if (editText.length() > index) {
                                editText.setSelection(index, index + 1);
                            }
                        }
                    }
                    // Speaks the title and the text from the caret.
                    speakAroundCursor();
                } else {
                    // Read errors end the activity after telling the user.
                    Fusion.syncForceTTS("读取文件失败");
                    finish();
                }

            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private boolean moveLine(int step) {
        // Segment move with feedback, which also marks navigating.
        return moveCursor(step, false);
    }

    private boolean moveCursor(int step, boolean quickMode) {
        // findNextSegment returns the next segment's start and end in the step's direction, or -1
        // at the edge.
        if (step == 0) {
            return false;
        }

        int pos = getCursorIndex();

        // Positions come from the window, so segments are found only in the loaded text.
        int[] ret = textHelper.findNextSegment(editText, pos, step);
        // At the edge nothing moves and false tells callers such as the drag handler not to reset
        // their origin.
        if (ret[0] == -1) {
            String nomore = ",已到末尾";
            // Continuous reading just says the end.
            if (quickMode) {
                Fusion.syncTTS(nomore);
            } else {
                // A normal move first reads what remains from the caret, then onRemainderSpoken
                // announces the edge when that speech ends normally.
                CharSequence remainder = textHelper.getRemainingText(editText, pos);
                if (TextUtils.isEmpty(remainder)) {
                    announce(step > 0 ? nomore : ",已到开头");
                } else {
                    // The remainder's task id becomes pendingTaskId, so announce will not queue
                    // the edge message while the remainder is pending.
                    pendingTaskId = SpeakManager.getInstance().speakSceneWithCallback(
                            MainVoiceScene.DMEditer, remainder.toString(),
                            (cbTaskId, result) -> onRemainderSpoken(step, cbTaskId, result));
                }
            }
            return false;
        }

        // Continuous reading leaves navigating alone so a later delete keeps its earlier meaning.
        if (!quickMode) {
            navigating = true;
        }

        CharSequence line = editText.getText().subSequence(ret[0], ret[1]);
        String strLine = line.toString();
        // Skippable segments are passed silently: the caret moves onto them and the move repeats
        // from there.
        if (textHelper.isSkippable(strLine)) {
            setSelectionAt(step > 0, ret[0], false);
            return moveCursor(step, quickMode);
        } else {
            setSelectionAt(step > 0, ret[0], !quickMode);
        }

        // Continuous reading chains through speakFinishCallback; a manual move stores the segment
        // as lastRead.
        if (quickMode) {
            speakTaskId = SpeakManager.getInstance().speakSceneWithCallback(
                    MainVoiceScene.DMEditer, strLine, speakFinishCallback);
        } else {
            // Only manual moves change lastRead.
            lastRead = strLine;
            SpeakManager.getInstance().speakScene(MainVoiceScene.DMEditer, lastRead);
        }

        return true;
    }

    /**
     * True while onSelectionChanged reloads, so selection changes caused by the reload are
     * ignored.
     */
    private boolean adjusting = false;

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Only a collapsed caret in large mode can trigger a jump to a text edge.
        if (largeMode && !adjusting && selStart == selEnd) {
            adjusting = true;
            // A caret at the window's first position with earlier text present flushes pending
            // edits and loads the first 50000 characters.
            if (selStart == 0 && bufferOffset > 0) {
                onComposeEnd();
                loadBuffer(0, 50000);
                editText.setSelection(0);
            } else if (selEnd == editText.getText().length()) {
                // A caret at the window's end flushes edits and loads the last 50000 characters
                // with the caret at their end.
                onComposeEnd();
                loadBuffer(fullContent.length() - 50000, fullContent.length());
                editText.setSelection(50000);
            }
            // Reset after both branches so later changes are handled again.
            adjusting = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change in editText counts as a modification, including those made by loadBuffer.
        modified = true;
    }

    @Override
    public void onComposeEnd() {
        // Writes the whole window back over its old span in fullContent.
        if (largeMode) {
            CharSequence content = editText.getText();
            // Example: window 1000 to 51000 with three characters typed gives 50003 characters,
            // which replace that span.
            fullContent.replace(bufferOffset, bufferEnd, content.toString());
            // bufferEnd then becomes 51003, matching the new length.
            bufferEnd = bufferOffset + content.length();
        }
    }

    /**
     * Continuous reading: each segment whose speech ends with result 0 moves on in quick mode,
     * which speaks the next; any other result or the text end stops the chain.
     */
    private FinishCallback speakFinishCallback = new FinishCallback() {
        @Override
        public void onFinished(int taskId, int result) {
            // Only the current reading task advances, so a stale callback cannot skip ahead.
            if (speakTaskId == taskId && result == 0) {
                moveCursor(1, true);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored.
        if (resultCode == RESULT_OK) {
            // Code 2 is the file browser: text files open in a new editor and this one closes;
            // other files go to a viewer app.
            if (requestCode == 2) {
                String path = data.getStringExtra("FilePathName");
                File targetFile = new File(path);
                // Lower-casing with the English locale makes the extension test independent of the
                // device language.
                if (path.toLowerCase(Locale.ENGLISH).endsWith(".txt")) {
                    SpeakManager.getInstance().setStringRemote("super_editor_last_folder",
                            targetFile.getParent());
                    // The folder is remembered for the next browse before the new editor opens.
                    openFile(ContentDetailEditor.this, targetFile);
                    finish();
                } else {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("com.elvator.phoneapp");
                        Uri uri;
                        // From Android N on, a file URI cannot be handed to another app, so a
                        // FileProvider content URI with read permission is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(ContentDetailEditor.this,
                                    getPackageName() + ".fileprovider",
                                    targetFile);
                        } else {
                            uri = Uri.fromFile(targetFile);
                        }
                        // Files ending in .pdf get the PDF type; anything else is sent as a Word
                        // document.
                        String type = path.toLowerCase(Locale.ENGLISH).endsWith(".pdf") ?
                                "application/pdf" : "application/msword";
                        intent.setDataAndType(uri, type);
                        intent.putExtra("url", targetFile.getAbsolutePath());
                        intent.putExtra("title", targetFile.getName());
                        intent.putExtra("isLocal", true);
                        startActivity(intent);
                        finish();
                    } catch (final Exception e) {
                        SpeakManager.getInstance().speakDefault("请安装新版示例安卓后再试！");
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 3 || requestCode == 5) {
                // Codes 3 and 5 return a folder for a new file named defaultFileName; 5 finishes
                // after saving.
                String path = data.getStringExtra("FilePathName");
                if (path != null) {
                    // Stops onResume from speaking the title over the save messages.
                    skipSave = true;
                    File parent = new File(path);
                    if (parent.isDirectory()) {
                        File newFile = new File(parent, defaultFileName);
                        // The overwrite check is on because the name may already exist in that
                        // folder.
                        saveToFile(newFile, true, requestCode == 5);
                    } else {
                        Fusion.syncForceTTS("无法写入选择的目录");
                    }
                }
            } else if (requestCode == 4) {
                // The note-saving activity may report the id it assigned, which later saves
                // update.
                int newId = data.getIntExtra("noteId", -1);
                if (newId != -1) {
                    noteId = newId;
                }
            } else if (requestCode == 6) {
                // The teleprompter's focus index becomes the caret position.
                int index = data.getIntExtra("focusIndex", -1);
                if (index != -1) {
                    setCursor(index);
                }
            }
        }
    }

    /**
     * Time a back press last hid the keyboard; further presses within 1000 ms are ignored.
     */
    private long lastBackTime = -1;

    @Override
    public void onBackPressed() {
        // Ignores presses within 1000 ms of hiding the keyboard; the starting value -1 is far from
        // any elapsedRealtime reading.
        if (Math.abs(SystemClock.elapsedRealtime() - lastBackTime) < 1000) {
            return;
        }
        // With the keyboard shown, back only stops typing.
        if (editText.isKeyboardShown()) {
            lastBackTime = SystemClock.elapsedRealtime();
            editText.setInputType(InputType.TYPE_NULL);
            return;
        }
        // A caller waiting for a result always gets the text back and the activity finishes.
        if (returnResult) {
            try {
                Intent data = new Intent();
                data.putExtra("ContentDetail", editText.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                return;
            } catch (Exception e) {
            }
        }
        // A modified file or note offers to save and then finish; declining finishes without
        // saving.
        if ((currentFile != null || noteId != -1) && modified) {
            ConfirmDialog dialog = new ConfirmDialog(ContentDetailEditor.this,
                    "当前内容已经被修改，确定保存吗？保存后，原有内容将被覆盖，不可撤销。") {
                @Override
                public String optOkText() {
                    return "右划保存";
                }

                @Override
                public String optCancelText() {
                    return "左划放弃";
                }
            };
            dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        if (currentFile != null) {
                            saveToFile(currentFile, false, true);
                        } else {
                            saveToNote(null, true);
                        }
                    } else {
                        finish();
                    }
                }
            });
            dialog.show();
        } else if (contentType == 0
                && !TextUtils.isEmpty(editText.getText())) {
            // New content with text asks whether to save, then whether as file or note; both paths
            // finish afterwards.
            ConfirmDialog.open(ContentDetailEditor.this,
                    "您已经对内容进行了修改，是否现在保存?",
                    new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                PromptListDialog.showDialog(ContentDetailEditor.this,
                                        "请选择保存类型",
                                        new PromptListDialog.ListLevel() {
                                            @Override
                                            public void fillListView(List<BaseItem2> items) {
                                                items.add(new CommandItem(R.string.save_to_file,
                                                        getString(R.string.save_to_file)));
                                                items.add(new CommandItem(R.string.save_as_note,
                                                        getString(R.string.save_as_note)));
                                            }

                                            @Override
                                            public String getPrompt() {
                                                return "保存类型选择界面";
                                            }

                                            @Override
                                            public void onCmdItemClicked(PromptListDialog dialog,
                                                                         CommandItem item) {
                                                // The listener is cleared so closing this list does
                                                // not speak the title.
                                                dialog.setOnDismissListener(null);
                                                dialog.dismiss();
                                                if (item.cmdStrId == R.string.save_to_file) {
                                                    promptFileName(false, true);
                                                } else if (item.cmdStrId == R.string.save_as_note) {
                                                    if (!AppInstallGuard.isNotepadVersionOk(
                                                            ContentDetailEditor.this,
                                                            4120, true)) {
                                                        return;
                                                    }
                                                    promptFileName(true, true);
                                                }
                                            }
                                        }, ContentDetailEditor.this);
                            } else {
                                finish();
                            }
                        }
                    });
        } else if ((contentType == 1 || contentType == 2)
                && !TextUtils.equals(clipboardOriginal, editText.getText())) {
            // A changed clipboard or cloud clip offers to update it and finish; declining
            // finishes.
            ConfirmDialog clipDialog = new ConfirmDialog(ContentDetailEditor.this,
                    "您对剪贴板内容进行了修改，是否更新？") {
                @Override
                public String optOkText() {
                    // The button text depends on CursorMovementConfig.
                    return CursorMovementConfig.isEnabled() ? "更新" : "右划更新";
                }

                @Override
                protected String onOkText() {
                    return "更新";
                }
            };
            clipDialog.setOnResultListener(new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean ok) {
                    if (ok) {
                        if (contentType == 1) {
                            updateClipboard(true);
                        } else {
                            updateCloud(true);
                        }
                    } else {
                        finish();
                    }
                }
            });
            clipDialog.show();
        } else {
            // With nothing to save, back leaves normally.
            Fusion.syncForceTTS("返回");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the services, reads the launch extras and loads the content before the input
        // listeners are attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmeditor_view);

        // Sets the package on the shared static intent before binding.
        optionIntent.setPackage("com.elvator.dmoption");
        // fileWriter stays null until this connection completes, so early saves use direct
        // writing.
        bindService(optionIntent, optionConnection, Context.BIND_AUTO_CREATE);

        editText = (DMEditText) findViewById(R.id.text);
        textHelper = new EditorConfig(false);

        Intent intent = getIntent();

        // The speech service is bound only when SpeakManager has no service and both packages are
        // available.
        if (SpeakManager.getInstance().getRemoteSafe() == null &&
                DeviceInfo2.isPackageAvailable(this, getPackageName())
                && DeviceInfo2.isPackageAvailable(this, "com.elvator.phoneapp")) {
            Intent serviceIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
            serviceIntent.setPackage("com.elvator.phoneapp");
            bindService(serviceIntent, speakConnection, Context.BIND_AUTO_CREATE);
        }

        if (intent.hasExtra("EnterString")) {
            mEnterString = intent.getStringExtra("EnterString");
        }
        // -1 means the text is not yet a note.
        noteId = intent.getIntExtra("NoteId", -1);

        returnResult = intent.getBooleanExtra("RequestResult", false);
        // A TextSize extra overrides the configured size; the 14 default is never used because the
        // extra is checked first.
        float textSize = intent.hasExtra("TextSize") ?
                intent.getFloatExtra("TextSize", 14.0f) : textHelper.getTextSize();
        editText.setTextSize(textSize);

        // String content is shown at once; file content loads later in loadFile.
        if (intent.hasExtra("ContentDetail")) {
            String contentDetail = intent.getStringExtra("ContentDetail");
            editText.setText(contentDetail);
            speakAroundCursor();
            // Empty content means new text: typing is enabled and the keyboard requested.
            if (TextUtils.isEmpty(contentDetail)) {
                contentType = 0;
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE))).showSoftInput(editText, 0);
            } else if (TextUtils.equals("剪贴板编辑器界面", mEnterString)) {
                // The clipboard title marks local clipboard text and keeps its original for
                // comparison.
                contentType = 1; //clipboard
                clipboardOriginal = contentDetail;
            }
            // A clipboard_type extra overrides the earlier choice, making it a cloud clip with its
            // id and type.
            if (intent.hasExtra("clipboard_type")) {
                contentType = 2; // cloud clipboard
                clipboardOriginal = contentDetail;
                clipId = intent.getIntExtra("_id", -1);
                clipType = intent.getIntExtra("clipboard_type", -1);
            }
        } else if (intent.hasExtra("ContentFile")) {
            // A path that is not an existing file ends the activity.
            String contentFile = intent.getStringExtra("ContentFile");
            File targetFile = new File(contentFile);
            if (targetFile.isFile()) {
                currentFile = targetFile;
                // Kept for loadFile, which copies from it when the file cannot be read.
                dataUri = intent.getData();

                loadFile();
            } else {
                Fusion.syncForceTTS("文件不存在!");
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // Listeners are set up only when content was found, since every other path has already
        // returned.
        setupTouchListener();
        setupKeyListener();

        // Receives selection, text and compose callbacks from DMEditText.
        editText.setEditActionListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while the writer is connected.
        if (fileWriter != null) {
            unbindService(optionConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves window start, window end and caret so loadFile can restore them next time.
        if (currentFile != null && history != null) {
            int cursor = getCursorIndex();
            history.saveReadRecord(currentFile, bufferOffset,
                    bufferEnd, cursor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the configuration after settings or the teleprompter, picking up a new text
        // size.
        if (needRefresh) {
            textHelper = new EditorConfig(false);
            editText.setTextSize(textHelper.getTextSize());
            needRefresh = false;
        }
        // The title is spoken on every resume except the first and after a folder save.
        if (!skipSave) {
            updateTitleSpeech();
        }
        skipSave = false;
    }

    private int getCursorIndex() {
        // With a selection the moving end is returned: the start when it lies before the anchor,
        // otherwise the last selected character, e.g. anchor 5 and (2, 6) give 2 while (5, 9) give
        // 8.
        if (isSelecting()) {
            int selStart = editText.getSelectionStart();
            int selEnd = editText.getSelectionEnd();
            // Positions are buffer-relative like all editText indexes.
            return selStart < selectionAnchor ? selStart : selEnd - 1;
        } else {
            return editText.getSelectionStart();
        }
    }

    private String getBrowserName() {
        // Uses the installed app's label, with a fixed name when none is found.
        String name = Fusion.getApplicationName(this, getBrowserPackage());
        if (name == null) {
            name = "示例浏览器";
        }
        return name;
    }

    private String getBrowserPackage() {
        final SpeakManager speakManager = SpeakManager.getInstance();
        // A stored default that is no longer installed falls back to the built-in browser package.
        String pkgName = speakManager.getStringRemote("dm_default_browser", "com.elvator.browser");
        if (!DeviceInfo2.isPackageInstalled(this, pkgName)) {
            pkgName = "com.elvator.browser";
        }
        return pkgName;
    }

    private class BrowserItem extends BaseItem2 {
        /**
         * Label, icon and package of one app that can open a link, shown in the browser chooser.
         */
        private final String label;
        private final Drawable icon;
        private final String packageName;

        private BrowserItem(CharSequence label, Drawable icon, String packageName) {
            // The label is kept as a String for display, speech and the default-browser prompt.
            this.label = label.toString();
            this.icon = icon;
            this.packageName = packageName;
        }

        @Override
        public Drawable getIcon() {
            return icon;
        }

        @Override
        protected String getItem() {
            return label;
        }

        @Override
        protected String getSpeakString() {
            return label;
        }
    }

}
