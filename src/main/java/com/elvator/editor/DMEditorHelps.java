/*
 * Lists the non-directory entries of a zip packed as a raw resource and shows one entry's text on
 * demand. onCreate scans the archive once to fill entries and then builds the list fragment, whose
 * rows carry each entry's index. A click maps that index back to an entry, and readEntryText
 * reopens the archive to read the entry by name and hands the text to ContentDetailEditor.
 */
package com.elvator.editor;

import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 展示打包在资源中的超级编辑器帮助文档
public class DMEditorHelps extends CommonListActivity {

	/**
	 * Filled only by onCreate, in archive order; a row's cmdStrId is its index in this list.
	 */
	private final List<ZipEntry> entries = new ArrayList<>();

	/**
	 * Scans a fresh stream from the start until an entry name matches. Returns null when no entry
	 * matches, or after a read failure, which also finishes the activity.
	 */
	private String readEntryText(String name) {
		ZipInputStream zi = null;
		try {
			InputStream is = getResources().openRawResource(R.raw.dmeditor_helps);
			zi = new ZipInputStream(is);
			ZipEntry entry;
			ByteArrayOutputStream bos;
			while (null != (entry = zi.getNextEntry())) {
				if (entry.isDirectory()) continue;
				if (!TextUtils.equals(name, entry.getName())) continue;
				bos = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				int n = 0;
				try {
					// Reads in 512-byte chunks until read returns a non-positive count; toString
					// decodes the bytes with the platform default charset.
					while (0 < (n = zi.read(buf))) {
						bos.write(buf, 0, n);
					}
					return bos.toString();
				} finally {
					bos.close();
				}
			}
		} catch (Exception ignore) {
			finish();
		} finally {
			try {
				zi.close();
			} catch (Exception ignore) {
			}
		}
		return null;
	}

	private void enterMainFragment() {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> list) {
				for (int i = 0; i < entries.size(); ++i) {
					ZipEntry entry = entries.get(i);
					String name = entry.getName();
					list.add(new CommandItem(i, name));
				}
			}

			@Override
			public String getPromptText() {
				return "超级编辑器帮助界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem ci) {
				final ZipEntry entry = entries.get(ci.cmdStrId);
				final String content = readEntryText(entry.getName());
				ContentDetailEditor.startWithContent(mActivity, content, "");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZipInputStream zi = null;
		try {
			InputStream is = getResources().openRawResource(R.raw.dmeditor_helps);
			zi = new ZipInputStream(is);
			ZipEntry entry;
			while (null != (entry = zi.getNextEntry())) {
				if (entry.isDirectory()) continue;
				entries.add(entry);
			}
			enterMainFragment();
		} catch (Exception ignore) {
			finish();
		} finally {
			try {
				zi.close();
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		entries.clear();
		super.onDestroy();
	}
}
