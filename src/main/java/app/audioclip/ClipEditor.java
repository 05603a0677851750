/*
 * Keeps the ranges deleted from one audio file and converts positions between the edited timeline
 * and the source file. markPoint collects a start and an end mark, then opens a menu that plays,
 * deletes or saves the marked range, or clears the marks. Each deletion is appended to the
 * selections list, which toOriginalPosition and toEditedPosition walk to undo or apply the
 * deletions. saveSelections asks for a file name, and its handler later calls exportClip to write
 * the source with every deleted range skipped. The marks and the list are shared state: the marks
 * are cleared only by the menu's delete and cancel commands, and the list is never cleared.
 */
package app.audioclip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.music.MusicPlayUI;
import com.elvator.music.MusicSessionManager;
import com.elvator.music.bean.Selection;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClipEditor {
	/**
	 * A startPos of -1 means no start mark; endPos is meaningful only after markPoint has accepted
	 * a second point.
	 */
	private int startPos = -1, endPos;
	/**
	 * Deletions in the order they were made. Each one's edited positions were taken after all
	 * earlier deletions had been applied, and both position mappings depend on that order.
	 */
	private final List<Selection> selections = new ArrayList<Selection>();
	private final String sourcePath;

	public ClipEditor(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/**
	 * Commands 0 and 3 return before the final dismiss: playback is handed the dialog, and saving
	 * dismisses it only once a name is entered. Delete and cancel fall through and dismiss at
	 * once. Play and save keep the marks, so the same range can be used again.
	 */
	private void showOperationMenu(final MusicPlayUI ui) {
		NavigableListDialog.open(ui, "操作菜单", new NavigableListDialog.ListPage() {
			@Override
			public void populateItems(List<BaseItem2> items) {
				items.add(new CommandItem(0, MusicSessionManager.getInstance().getPlayerControl().isPlaying() ? "暂停" : "播放"));
				items.add(new CommandItem(1, "删除选区"));
				items.add(new CommandItem(3, "保存选区"));
				items.add(new CommandItem(2, "取消选择"));
			}

			@Override
			public String getTitle() {
				return "操作菜单界面";
			}

			@Override
			public void onSubItemClick(final NavigableListDialog dialog, CommandItem item) {
				Selection selection;
				switch (item.cmdStrId) {
				case 0:
					selection = new Selection(startPos, endPos, toOriginalPosition(startPos), toOriginalPosition(endPos));
					ui.playSelection(selection, dialog);
					return;
				case 1:
					// The original positions are computed before the add, so the new deletion does
					// not shift its own endpoints.
					selection = new Selection(startPos, endPos, toOriginalPosition(startPos), toOriginalPosition(endPos));
					selections.add(selection);
					ui.deleteSelection(selection);
					startPos = endPos = -1;
					break;
				case 2:
					startPos = endPos = -1;
					Fusion.syncTTS("已取消选择");
					break;
				case 3:
					final Selection clip = new Selection(startPos, endPos, toOriginalPosition(startPos), toOriginalPosition(endPos));
					// The extension keeps its dot, as in ".mp3" from "a/b.mp3". A path without a
					// dot makes lastIndexOf return -1, and substring then throws.
					final String extension = sourcePath.substring(sourcePath.lastIndexOf("."));
					promptSaveName(ui, sourcePath, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String input) {
							dialog.dismiss();
							String file = input;
							if (!file.endsWith(extension))
								file = file + extension;
							ui.saveClip(file, clip);
						}
					});
					return;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * The validator returns null to accept a name, or a message to show. It appends the extension
	 * the same way onInput does, then rejects the name if that file already exists in the folder
	 * of the given path.
	 */
	private void promptSaveName(MusicPlayUI ui, final String sourcePath, InputDialog.IInputHandler handler) {
		final String extension = sourcePath.substring(sourcePath.lastIndexOf("."));
		InputDialog.openInput(ui, "请输入需要保存的文件名", null, null, 1, new Validator() {
			@Override
			public String getLimitString() {
				return "输入内容不能为空";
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
			public String isValid(String input) {
				String file = input;
				if (Fusion.isEmpty(file))
					return "输入内容不能为空";
				File f = new File(sourcePath);
				if (!file.endsWith(extension))
					file = file + extension;
				File dest = new File(f.getParentFile(), file);
				if (dest.exists())
					return "此文件名已经存在，请重新输入";
				return null;
			}
		}, handler);
	}

	/**
	 * Works on a copy, so the field keeps its add order. Sorting is by original start, and
	 * Collections.sort is stable, so equal starts keep their add order.
	 */
	private List<Selection> sortedSelections() {
		List<Selection> sorted = new ArrayList<Selection>(selections);
		Collections.sort(sorted, new Comparator<Selection>() {
			@Override
			public int compare(Selection a, Selection b) {
				return a.getAudioStartPos() < b.getAudioStartPos() ? -1 : (a.getAudioStartPos() > b.getAudioStartPos() ? 1 : 0);
			}
		});
		return sorted;
	}

	/**
	 * Copies the source's audio to dst, skipping every deleted range, and returns true only when a
	 * non-empty file was written. On failure the partial file is deleted.
	 */
	@SuppressLint("NewApi")
	final boolean exportClip(Context context, String src, String dst) {
		MediaExtractor extractor = null;
		MediaMuxer muxer = null;
		OutputStream stream = null;
		File dstFile = new File(dst);
		try {
			extractor = new MediaExtractor();
			String mime = null;
			int audioTrack = -1;
			extractor.setDataSource(src);
			// The loop does not stop at the first match, so the last audio track is the one used.
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String fmime = format.getString(MediaFormat.KEY_MIME);
				if (fmime.startsWith("audio")) {
					audioTrack = i;
					mime = fmime;
				}
			}
			if (audioTrack < 0)
				return false;

			extractor.selectTrack(audioTrack);
			// AAC goes through an MP4 muxer with its timestamps rewritten. Any other audio type is
			// written as the raw sample data, one sample after another.
			if (TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_AAC)) {
				muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			} else {
				stream = new BufferedOutputStream(new FileOutputStream(dstFile), 200 * 1024);
			}
			if (stream != null) {// 非AAC音频，直接拷贝数据块
				List<Selection> ordered = sortedSelections();
				// At least one deletion is required, because get(0) throws on an empty list.
				// saveSelections checks hasSelections before this method can be reached.
				Selection currentSelection = ordered.get(0);
				extractor.seekTo(0, 0);
				int selectionIndex = 0;
				ByteBuffer buf = ByteBuffer.allocate(200 * 1024);
				while (true) {
					int size = extractor.readSampleData(buf, 0);
					// Selections are consumed in order of original start. Audio positions are in milliseconds
					// and sample times in microseconds, hence the factor 1000. The continue
					// re-reads the sample at the seek target before anything is written.
					if (currentSelection != null && extractor.getSampleTime() >= currentSelection.getAudioStartPos() * 1000L) {
						extractor.seekTo(currentSelection.getAudioEndPos() * 1000L, 0);
						selectionIndex++;
						// Deletions that end no later than the one just skipped start no earlier
						// and so lie inside the range already jumped over. For example, with
						// ranges 1000–5000 ms and 2000–4000 ms, the second is passed over after
						// the seek to 5000 ms.
						while (selectionIndex < ordered.size() && ordered.get(selectionIndex).getAudioEndPos() <= currentSelection.getAudioEndPos())
							selectionIndex++;
						if (selectionIndex < ordered.size())
							currentSelection = ordered.get(selectionIndex);
						else
							currentSelection = null;
						continue;
					}
					if (size <= 0)
						break;
					byte[] data = new byte[size];
					buf.get(data, 0, size);
					stream.write(data);
					((Buffer) buf).clear();
					extractor.advance();
				}
				stream.flush();
				stream.close();
			} else {
				MediaFormat format = extractor.getTrackFormat(audioTrack);
				// The buffer holds at least the track's largest sample size, or 200 KB if that is
				// larger.
				int bufferSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
				ByteBuffer buf = ByteBuffer.allocate(Math.max(200 * 1024, bufferSize));
				int size = 0;
				int offset = 0;
				long timeOffset = 0;
				int newTrack = muxer.addTrack(format);
				muxer.start();
				List<Selection> ordered = sortedSelections();
				Selection currentSelection = ordered.get(0);
				extractor.seekTo(0, 0);
				int selectionIndex = 0;
				while (true) {
					// Samples are read at a moving offset, which advances by each sample's size
					// and wraps to 0 once it reaches bufferSize.
					size = extractor.readSampleData(buf, offset);
					if (currentSelection != null && extractor.getSampleTime() >= currentSelection.getAudioStartPos() * 1000L) {
						long last = extractor.getSampleTime();
						extractor.seekTo(currentSelection.getAudioEndPos() * 1000L, 0);
						// The removed span is measured from where the seek actually landed. For
						// example, seeking from 5,000,000 µs to a sample at 8,000,000 µs adds
						// 3,000,000 to timeOffset.
						long remove = extractor.getSampleTime() - last;
						timeOffset += remove;
						selectionIndex++;
						while (selectionIndex < ordered.size() && ordered.get(selectionIndex).getAudioEndPos() <= currentSelection.getAudioEndPos())
							selectionIndex++;
						if (selectionIndex < ordered.size())
							currentSelection = ordered.get(selectionIndex);
						else
							currentSelection = null;
						continue;
					}
					if (size < 0) {
						break;
					} else {
						MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
						bi.offset = buf.position();
						bi.size = size;
						// The accumulated offset closes the gaps. After the jump above, a sample
						// at 8,020,000 µs is written at 5,020,000 µs.
						bi.presentationTimeUs = extractor.getSampleTime() - timeOffset;
						muxer.writeSampleData(newTrack, buf, bi);
						offset += size;
						if (offset >= bufferSize)
							offset = 0;
					}
					((Buffer) buf).clear();
					extractor.advance();
				}
				muxer.stop();
				muxer.release();
				muxer = null;
			}
			// An empty output file counts as failure: it is deleted, and false is returned.
			if (dstFile.length() == 0) {
				if (extractor != null)
					extractor.release();
				dstFile.delete();
				return false;
			}
		} catch (IOException e) {
			// On an I/O error the muxer is stopped and released, and the partial file is removed.
			e.printStackTrace();
			try {
				if (muxer != null)
					muxer.stop();
				if (muxer != null)
					muxer.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			muxer = null;
			if (extractor != null)
				extractor.release();
			dstFile.delete();
			return false;
		} finally {
			try {
				if (muxer != null)
					muxer.stop();
				if (muxer != null)
					muxer.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (extractor != null)
				extractor.release();
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Returns the first deletion in add order whose original range contains pos, with both ends
	 * inclusive, or null if none does.
	 */
	public Selection findSelectionAt(int pos) {
		for (int i = 0; i < selections.size(); i++) {
			Selection s = selections.get(i);
			if (s.getAudioStartPos() <= pos && pos <= s.getAudioEndPos())
				return s;
		}
		return null;
	}

	/**
	 * Subtracts every deletion's length. For example, 60000 with deletions of 5000 and 3000 gives
	 * 52000.
	 */
	public int remainingTime(int duration) {
		for (Selection s : selections)
			duration -= s.getSelectDuration();
		return duration;
	}

	/**
	 * Undoes the deletions newest first, so each test uses the timeline that deletion was marked
	 * on. With one deletion starting at 1000 that is 500 long, pos 2000 becomes 2500, while pos
	 * 800 stays.
	 */
	public int toOriginalPosition(int pos) {
		for (int i = selections.size() - 1; i >= 0; i--) {
			Selection s = selections.get(i);
			if (pos >= s.getStartPos())
				pos += s.getSelectDuration();
		}
		return pos;
	}

	/**
	 * Applies the deletions oldest first, each moving later positions back. With a deletion ending
	 * at 1500 that is 500 long, pos 2500 becomes 2000.
	 */
	public int toEditedPosition(int pos) {
		for (int i = 0; i < selections.size(); i++) {
			Selection s = selections.get(i);
			if (pos >= s.getEndPos())
				pos -= s.getSelectDuration();
		}
		return pos;
	}

	public boolean hasSelections() {
		return !selections.isEmpty();
	}

	public boolean hasStartMarked() {
		return startPos != -1;
	}

	/**
	 * Only the extension is taken from destPath. The chosen name goes to a SaveNameHandler, which
	 * starts the export.
	 */
	public void saveSelections(MusicPlayUI ui, String destPath) {
		if (!hasSelections()) {
			Fusion.syncTTS("没有需要保存的操作！");
			return;
		}
		final String extension = destPath.substring(destPath.lastIndexOf("."));
		promptSaveName(ui, destPath, new SaveNameHandler(this, extension, ui, destPath));
	}

	/**
	 * The first call sets the start mark. A later call less than 200 from the start is refused and
	 * keeps the start mark. Otherwise the two points are ordered, so marking 5000 and then 3000
	 * gives start 3000 and end 5000, and the menu opens.
	 */
	public void markPoint(MusicPlayUI ui, int pos) {
		if (startPos == -1) {
			startPos = pos;
			Fusion.syncForceTTS("设为起始点");
		} else {
			if (Math.abs(pos - startPos) < 200) {
				Fusion.syncTTS("结束点和起始点距离太小！");
				return;
			} else {
				if (pos < startPos) {
					endPos = startPos;
					startPos = pos;
				} else
					endPos = pos;
				showOperationMenu(ui);
			}
		}
	}
}
