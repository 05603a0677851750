/*
 * Keeps the pending edits of one audio file. The user sets two points on the playing timeline,
 * then uses a menu to play, delete or save the range between them. Deleted ranges are kept as
 * Selection objects; marks are kept in memory or written through a RecordDbHelper. Positions move
 * between the edited timeline and the source file through toSourcePos and toEditedPos, which
 * depend on the selections list staying in deletion order. saveEdited asks for a new name, then
 * saveWithMarks writes either a plain copy or the audio samples minus the deleted ranges, and
 * stores the surviving editor marks through a RecordDbHelper opened on the new file.
 */
package app.audio;

import android.app.Activity;
import android.content.Context;
import android.media.MediaExtractor;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.recorder.MusicPlayUI;
import com.elvator.recorder.bean.Mark;
import com.elvator.music.bean.Selection;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SelectionEditor {
    private final String filePath;
    /**
     * -1 means no start point is set. The menu's delete and cancel commands reset it to -1, but
     * play and save leave both points set.
     */
    private int selectionStart = -1;
    private int selectionEnd;
    /**
     * Deleted ranges in the order they were deleted, which toSourcePos relies on when it walks
     * them newest first.
     */
    private final List<Selection> selections = new ArrayList<>();
    /**
     * Marks added while editing. Their positions are in source-file coordinates until
     * saveWithMarks rewrites them.
     */
    private final List<Mark> marks = new ArrayList<>();

    public SelectionEditor(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The first call only records the start. A later call supplies the second point, which may
     * fall on either side of the start.
     */
    public void setSelectionPoint(final MusicPlayUI ui, int progress) {
        if (selectionStart == -1) {
            selectionStart = progress;
            Fusion.syncForceTTS("设为起始点");
        } else {
            // A second point closer than 200 is refused and the start is kept, so a start of 5000
            // rejects 5150 but accepts 5200.
            if (Math.abs(progress - selectionStart) < 200) {
                Fusion.syncTTS("结束点和起始点距离太小！");
                return;
            }
            // Swaps the points so that start never exceeds end: a start of 5000 followed by a
            // point at 3000 gives the range 3000 to 5000.
            if (progress < selectionStart) {
                selectionEnd = selectionStart;
                selectionStart = progress;
            } else {
                selectionEnd = progress;
            }
            showOperationMenu(ui);
        }
    }

    public void addMark(Activity activity, final RecordDbHelper recordDb, final int pos, final boolean inEditor) {
        // The suggested name numbers from the editor's own marks or from the database count, so
        // the first mark becomes number 1 either way.
        int num = inEditor ? marks.size() : recordDb.getMarkCount();
        InputDialog.openInput(activity, "请输入标记名称", null, "标记" + (num + 1), 1, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String name) {
                // The dialog receives a position on the edited timeline, and the mark is stored at
                // the matching source position.
                int newPos = toSourcePos(pos);
                Mark m = new Mark(name, newPos);
                if (inEditor) {
                    marks.add(m);
                } else {
                    recordDb.addMark(m);
                }

                Fusion.syncForceTTS("添加成功");
            }
        });
    }

    /**
     * Compares pos with source-file positions, with both ends inclusive. It returns the first
     * match in deletion order, or null if none matches.
     */
    public Selection findSelectionAt(int pos) {
        for (int i = 0; i < selections.size(); i++) {
            Selection s = selections.get(i);
            if (s.getAudioStartPos() <= pos && pos <= s.getAudioEndPos()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Subtracts every deleted duration regardless of where it lies: with two selections of 1000
     * each, 10000 becomes 8000, and so does any smaller position.
     */
    public int toTrimmedPos(int origPos) {
        for (Selection s : selections) {
            origPos -= s.getSelectDuration();
        }
        return origPos;
    }

    public List<Mark> getMergedMarks(RecordDbHelper recordDb) {
        // A null result from the database is tolerated; only the editor's marks are used then.
        List<Mark> list = recordDb.getMarks();
        List<Mark> merged = new ArrayList<>();
        if (list != null) merged.addAll(list);
        merged.addAll(marks);

        Iterator<Mark> iterator = merged.iterator();
        while (iterator.hasNext()) {
            Mark m = iterator.next();
            // Drops marks strictly inside a deleted range. The kept marks still carry source
            // positions.
            if (isMarkInSelection(m)) {
                iterator.remove();
            }
        }
        // Sorting uses Mark's own natural ordering.
        Collections.sort(merged);
        return merged;
    }

    // Maps a position in the trimmed (edited) file back to the original file:
    // iterates selections in reverse, adding back duration for each deleted
    // range that starts before the position.
    public int toSourcePos(int trimmedPos) {
        // Each start position was taken on the timeline left by earlier deletions, so undoing the
        // newest first puts pos on the timeline each older selection used. Example: one selection
        // starting at 2000 with duration 1000 maps 5000 to 6000 and leaves 1500 unchanged.
        int pos = trimmedPos;
        for (int i = selections.size() - 1; i >= 0; i--) {
            Selection s = selections.get(i);
            if (pos >= s.getStartPos()) {
                pos += s.getSelectDuration();
            }
        }
        return pos;
    }

    // Maps a position in the original file to the trimmed (edited) timeline:
    // iterates selections forward, subtracting duration for each deleted
    // range that ended before the position.
    public int toEditedPos(int origPos) {
        // Example: one selection ending at 3000 with duration 1000 maps 5000 to 4000 and leaves
        // 2500 unchanged. A position equal to the end is also shifted.
        int pos = origPos;
        for (int i = 0; i < selections.size(); i++) {
            Selection s = selections.get(i);
            if (pos >= s.getEndPos()) {
                pos -= s.getSelectDuration();
            }
        }
        return pos;
    }

    public boolean hasEdits() {
        return !selections.isEmpty() || !marks.isEmpty();
    }

    public boolean hasStartPoint() {
        return selectionStart != -1;
    }

    public void saveEdited(final MusicPlayUI ui, final RecordDbHelper recordDb, final String path) {
        if (!hasEdits()) {
            Fusion.syncTTS("没有需要保存的操作！");
            return;
        }

        // The extension keeps its dot, so ".wav" for "rec/a.wav". A path with no dot makes
        // substring(-1) throw.
        final String ext = path.substring(path.lastIndexOf("."));
        InputDialog.openInput(ui, "请输入需要保存的文件名", null, null, 1, new Validator() {
            @Override
            public boolean isMultiLine() { return false; }

            @Override
            public String isValid(String text) {
                // Returning a message rejects the input and returning null accepts it. A name that
                // already exists in the source file's folder, after the extension is appended, is
                // rejected.
                if (Fusion.isEmpty(text)) {
                    return getLimitString();
                }

                File srcFile = new File(path);
                if (!text.endsWith(ext)) {
                    text += ext;
                }
                File newFile = new File(srcFile.getParentFile(), text);
                if (newFile.exists()) {
                    return "此文件名已经存在，请重新输入";
                }

                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不能为空";
            }

            @Override
            public int getMaxLength() {
                return -1;
            }
        }, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String inputStr) {
                // The validator's appended extension was local to isValid, so the same name is
                // built again here before saving.
                File srcFile = new File(path);
                if (!inputStr.endsWith(ext)) {
                    inputStr += ext;
                }
                File dstFile = new File(srcFile.getParentFile(), inputStr);
                saveWithMarks(ui, recordDb, path, dstFile.getAbsolutePath());
            }
        });
    }

    /**
     * Copies in 2048-byte chunks. On any exception it deletes the partial destination, closes
     * whichever streams were opened, and returns false.
     */
    private boolean copyFile(String src, String dst) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(dst);
            fis = new FileInputStream(src);
            byte[] buffer = new byte[2048];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            fis.close();
            return true;
        } catch (Exception e) {
            new File(dst).delete();
            if (fos != null) try { fos.close(); } catch (IOException ignored) {}
            if (fis != null) try { fis.close(); } catch (IOException ignored) {}
            return false;
        }
    }

    // Copies the audio samples of src to dst, skipping every selected range.
    private boolean exportSegments(Context c, String src, String dst) {
        File dstFile = new File(dst);
        MediaExtractor extractor = null;
        BufferedOutputStream out = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(src);
            // A negative index means the source has no usable audio track, and nothing is written.
            int aIndex = AudioCutter.findAudioTrack(extractor);
            if (aIndex < 0) {
                extractor.release();
                return false;
            }
            extractor.selectTrack(aIndex);

            // The output receives raw sample data from the extractor, one sample after another,
            // with no container around it.
            out = new BufferedOutputStream(new FileOutputStream(dstFile), 200 * 1024);
            // Sorts a copy by source start, so the selections list keeps its deletion order for
            // the position mapping.
            List<Selection> ordered = new ArrayList<>(selections);
            Collections.sort(ordered, new Comparator<Selection>() {
                @Override
                public int compare(Selection a, Selection b) {
                    return Long.compare(a.getAudioStartPos(), b.getAudioStartPos());
                }
            });
            // Requires at least one selection; saveWithMarks calls this only when the list is
            // non-empty.
            Selection curSelection = ordered.get(0);
            int selectionIndex = 0;
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (true) {
                final ByteBuffer buffer = ByteBuffer.allocate(200 * 1024);
                final int length = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                // Audio positions are multiplied by 1000 to compare with sample times in
                // microseconds. Past the last sample the time is -1, so this test fails and the
                // length check below ends the loop.
                if (curSelection != null && timeUs >= curSelection.getAudioStartPos() * 1000L) {
                    selectionIndex++;
                    // The seek lands on the sync sample at or before the selection end. continue
                    // skips advance() so that sample is the next one read. Selections are consumed
                    // in order of their source start position; those inside this one are skipped.
                    extractor.seekTo(curSelection.getAudioEndPos() * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // Example: with ordered ranges 1000–3000, 2000–2500 and 2800–5000, reaching
                    // 1000 seeks to 3000 and skips 2000–2500. 2800–5000 becomes current, and a
                    // later sample at or past 2800 seeks to 5000.
                    while (selectionIndex < ordered.size() && ordered.get(selectionIndex).getAudioEndPos() <= curSelection.getAudioEndPos()) {
                        selectionIndex++;
                    }
                    if (selectionIndex < ordered.size()) {
                        curSelection = ordered.get(selectionIndex);
                    } else {
                        curSelection = null;
                    }
                    continue;
                }

                // A zero or negative length marks the end of the track, so the output is flushed
                // and closed only here.
                if (length <= 0) {
                    out.flush();
                    out.close();
                    break;
                } else {
                    byte[] tmp = new byte[length];
                    buffer.get(tmp, 0, length);
                    out.write(tmp);
                }
                extractor.advance();
            }
            extractor.release();
        } catch (IOException e) {
            e.printStackTrace();
            if (extractor != null) extractor.release();
            if (out != null) {
                try { out.close(); } catch (IOException e1) { e1.printStackTrace(); }
            }
            dstFile.delete();
            return false;
        } catch (RuntimeException | Error e) {
            if (extractor != null) extractor.release();
            if (out != null) {
                try { out.close(); } catch (IOException e1) { e1.printStackTrace(); }
            }
            throw e;
        }

        // Output with no bytes counts as failure, and the empty file is removed.
        if (dstFile.length() != 0) {
            return true;
        }
        dstFile.delete();
        return false;
    }

    private void saveWithMarks(final MusicPlayUI ui, final RecordDbHelper recordDb, final String src, final String dst) {
        AsyncTaskDialog.open(ui, null, "保存", new IAsyncTask() {

            @Override
            public void onCanceled() {
            }

            @Override
            public boolean onFail(int tag) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                ui.finish();
                return false;
            }

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // With no deletions the file is copied byte for byte. Otherwise only the kept
                // samples are exported. A failed write returns -1 and skips the marks.
                boolean result = selections.isEmpty() ? copyFile(src, dst) : exportSegments(ui, src, dst);
                if (!result) return -1;

                // The list is new, but it holds the editor's own Mark objects, so the setPos calls
                // below change the in-memory marks too. Database marks are not carried over.
                List<Mark> list = new ArrayList<>();
                list.addAll(marks);
                Iterator<Mark> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Mark m = iterator.next();
                    if (isMarkInSelection(m)) {
                        iterator.remove();
                    } else {
                        // Marks outside every deleted range are moved onto the edited timeline, so
                        // they line up with the exported audio.
                        int newPos = toEditedPos(m.getPos());
                        m.setPos(newPos);
                    }
                }

                if (!list.isEmpty()) {
                    Collections.sort(list);

                    File dstFile = new File(dst);
                    // Marks are stored only when some survive, through a helper opened on the
                    // destination file and closed right after.
                    RecordDbHelper helper = new RecordDbHelper(ui, dstFile);
                    helper.saveMarksAndPos(list, 0);
                    helper.close();
                }
                return 200;
            }
        });
    }

    /**
     * Both ends are excluded, unlike findSelectionAt: for a range of 1000 to 3000, a mark at 1000
     * is kept and one at 2000 is dropped.
     */
    private boolean isMarkInSelection(Mark m) {
        int pos = m.getPos();
        for (int i = 0; i < selections.size(); i++) {
            Selection selection = selections.get(i);
            if (selection.getAudioStartPos() < pos && pos < selection.getAudioEndPos()) {
                return true;
            }
        }
        return false;
    }

    private void showOperationMenu(final MusicPlayUI ui) {
        ListNavDialog.openListPage(ui, "操作菜单", new ListNavDialog.ListPage() {

            @Override
            public String getTitle() {
                return "操作菜单界面";
            }

            @Override
            public void loadItems(List<BaseItem2> items) {
                // The command ids are 0, 1, 3, 2 in display order. onSubItemSelected switches on
                // the id, not on the position. The play or pause label is fixed when the list
                // loads.
                items.add(new CommandItem(0, MusicPlayServiceHolder.getInstance().getPlayService().isPlaying() ? "暂停" : "播放"));
                items.add(new CommandItem(1, "删除选区"));
                items.add(new CommandItem(3, "保存选区"));
                items.add(new CommandItem(2, "取消选择"));
            }

            @Override
            public void onSubItemSelected(final ListNavDialog dialog, CommandItem item) {
                switch (item.cmdStrId) {
                    case 0: {
                        // Returns without dismissing, so the menu stays open while the range plays
                        // and both points stay set.
                        Selection selection = new Selection(selectionStart, selectionEnd, toSourcePos(selectionStart), toSourcePos(selectionEnd));
                        ui.playSelection(selection, dialog);
                        return;
                    }

                    case 1: {
                        // Records the deletion before clearing the points. Its source positions
                        // are computed against the earlier deletions only.
                        Selection selection = new Selection(selectionStart, selectionEnd, toSourcePos(selectionStart), toSourcePos(selectionEnd));
                        selections.add(selection);
                        ui.deleteSelection(selection);
                        selectionEnd = selectionStart = -1;
                        break;
                    }

                    case 2: {
                        // Cancelling only clears the points; recorded selections and marks stay.
                        selectionStart = selectionEnd = -1;
                        Fusion.syncTTS("已取消选择");
                        break;
                    }

                    case 3: {
                        final Selection selection = new Selection(selectionStart, selectionEnd, toSourcePos(selectionStart), toSourcePos(selectionEnd));
                        // Uses the editor's own file path to get the extension and the folder
                        // checked for duplicate names.
                        final String ext = filePath.substring(filePath.lastIndexOf("."));
                        askFileName(ui, filePath, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String fileName) {
                                // The menu closes only once a name is accepted. Backing out of the
                                // name dialog leaves it open because of the return below.
                                dialog.dismiss();
                                if (!fileName.endsWith(ext)) {
                                    fileName += ext;
                                }
                                ui.saveSelection(fileName, selection);
                            }
                        });
                        return;
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Applies the same name rules as saveEdited, but passes the raw input to the handler, which
     * must append the extension itself.
     */
    private void askFileName(MusicPlayUI activity, final String path, InputDialog.IInputHandler iInputHandler) {
        final String ext = path.substring(path.lastIndexOf("."));
        InputDialog.openInput(activity, "请输入需要保存的文件名", null, null, 1, new Validator() {
            @Override
            public boolean isMultiLine() { return false; }

            @Override
            public String isValid(String text) {
                if (Fusion.isEmpty(text)) {
                    return getLimitString();
                }

                File srcFile = new File(path);
                if (!text.endsWith(ext)) {
                    text += ext;
                }
                File newFile = new File(srcFile.getParentFile(), text);
                if (newFile.exists()) {
                    return "此文件名已经存在，请重新输入";
                }

                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不能为空";
            }

            @Override
            public int getMaxLength() {
                return -1;
            }
        }, iInputHandler);
    }
}
