/*
 * Shows either saved online novels or online bookmarks read from a content provider, where each
 * row stores a reader object as JSON next to its class name. fillListView turns each row back into
 * a NetNovelRead and wraps it in a ShelfItem. Tapping an item opens a nested command fragment that
 * can read, change source, delete one record or delete all. Before reading, that fragment reloads
 * the row through loadReader, so it uses the latest saved state. The bookmark flag picks the
 * provider URI, the list order, the spoken labels and how reading starts.
 */
package app.novel.ui;

import android.database.Cursor;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.elvator.book.R;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.dmbook.DmNovelRead;
import com.elvator.legado.AllSiteSearchFragment;
import com.elvator.legado.LegadoNovelReader;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.MessageFormat;
import java.util.List;

public class NovelShelfFragment extends CommonListFragment {
    /**
     * Fixed at construction; getContentUri, getModeName, the query sort order and the read action
     * all branch on it.
     */
    private final boolean bookmark;

    public NovelShelfFragment(CommonListActivity commonListActivity, boolean isBookmark) {
        super(commonListActivity);
        this.bookmark = isBookmark;
    }

    /**
     * Holds the row id plus a reader parsed when the list was filled; that snapshot supplies the
     * displayed text but can fall behind the stored row.
     */
    private class ShelfItem extends BaseItem2 {
        private int recordId;
        private NetNovelRead reader;

        protected ShelfItem(int recordId, NetNovelRead reader) {
            this.recordId = recordId;
            this.reader = reader;
        }

        // Re-reads the latest saved state of this record
        public NetNovelRead loadReader() {
            // Queries only the "bookitem" column of this one row and parses it into the same
            // concrete class as the snapshot, so progress saved after the list was built is picked
            // up; returns null when the row no longer exists.
            Cursor cursor = mActivity.getContentResolver().query(getContentUri(), new String[]{"bookitem"}, "_id=" + recordId,
                    null, null);
            try {
                if (cursor.moveToNext()) {
                    // reader.getClass() gives the runtime subclass, which fastjson needs because
                    // NetNovelRead alone would not tell it which type to build.
                    NetNovelRead r = JSON.parseObject(cursor.getString(0), reader.getClass());
                    r.setId(recordId);
                    return r;
                }
                return null;
            } finally {
                cursor.close();
            }
        }

        @Override
        protected String getDescription() {
            return reader.currentChapterName();
        }

        @Override
        protected String getDescription2() {
            // Only Legado readers carry a source name; every other reader, or an empty name,
            // yields an empty string.
            if (reader instanceof LegadoNovelReader) {
                String sourceName = ((LegadoNovelReader) reader).getSourceName();
                if (sourceName != null && !sourceName.isEmpty()) {
                    return "来源:" + sourceName;
                }
            }
            return "";
        }

        @Override
        protected String getItem() {
            return reader.getBookName();
        }

        @Override
        protected String getSpeakString() {
            // With no source the text ends in a trailing comma, for example "BookName,Chapter 1,".
            return getItem() + "," + getDescription() + "," + getDescription2();
        }
    }

    private void showItemMenu(ShelfItem item) {
        // The menu is an anonymous fragment; each command is keyed by its string resource id, and
        // onCmdItemClicked dispatches on that same id.
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> dataItems) {
                dataItems.add(new CommandItem(R.string.readcontent, mActivity.getString(R.string.readcontent)));
                dataItems.add(new CommandItem(R.string.change_source, mActivity.getString(R.string.change_source)));
                dataItems.add(new CommandItem(R.string.delete, mActivity.getString(R.string.delete) + (bookmark ? "该网络书签" : "该网络小说")));
                dataItems.add(new CommandItem(R.string.deleteall, mActivity.getString(R.string.deleteall) + (bookmark ? "网络书签" : "网络小说")));
            }

            @Override
            public String getPromptText() {
                return getModeName() + "操作界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem commandItem) {
                int cmdStrId = commandItem.cmdStrId;
                if (cmdStrId == R.string.readcontent) {
                    // Reads the stored row again instead of using item.reader, so reading resumes
                    // from the position saved most recently.
                    NetNovelRead reader = item.loadReader();
                    if (reader != null) {
                        // Bookmarks resume directly with next; books open the chapter list that
                        // matches their concrete reader class, and a reader of any other class
                        // leads to no action.
                        if (bookmark) {
                            reader.next(mActivity, null);
                        } else if (reader instanceof DmNovelRead) {
                            mActivity.enter(new com.elvator.dmbook.ChapterListFragment(mActivity, (DmNovelRead) reader));
                        } else if (reader instanceof NovelChapterReader) {
                            mActivity.enter(new com.elvator.crawlerbook.ChapterListFragment(mActivity, (NovelChapterReader) reader));
                        } else if (reader instanceof com.elvator.book.zssqbook.NovelChapterReader) {
                            mActivity.enter(new com.elvator.book.zssqbook.ChapterListFragment(mActivity, (com.elvator.book.zssqbook.NovelChapterReader) reader));
                        } else if (reader instanceof CrawlNovelReader) {
                            mActivity.enter(new com.elvator.newcrawler.ChapterListFragment(mActivity, (CrawlNovelReader) reader));
                        } else if (reader instanceof LegadoNovelReader) {
                            mActivity.enter(new com.elvator.legado.ChapterListFragment(mActivity, (LegadoNovelReader) reader));
                        }
                    } else {
                        // A null from loadReader means the row was deleted after the list was
                        // built, so the user hears a message instead.
                        Fusion.syncForceTTS("资源已经被删除，无法阅读！");
                    }
                } else if (cmdStrId == R.string.change_source) {
                    // Searches all sites by the book name, because getItem returns
                    // reader.getBookName().
                    mActivity.enter(new AllSiteSearchFragment(mActivity, item.getItem()));
                } else if (cmdStrId == R.string.delete) {
                    ConfirmDialog.open(mActivity, MessageFormat.format("您确定要删除该{0}吗？", bookmark ? "网络书签" : "网络小说"), new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                // After deleting, the activity goes back to the list if any
                                // records remain; if none remain it finishes, so the user is never
                                // left on an empty shelf.
                                mActivity.getContentResolver().delete(getContentUri(), "_id=?", new String[]{String.valueOf(item.recordId)});
                                SpeakManager.getInstance().speakPriorityDefault("删除成功");
                                if (RecordProvider.hasRecords(mActivity, getContentUri())) {
                                    mActivity.back();
                                } else {
                                    mActivity.finish();
                                }
                            }
                        }
                    });
                } else if (cmdStrId == R.string.deleteall) {
                    ConfirmDialog.open(mActivity, MessageFormat.format("您确定要删除所有{0}吗？", bookmark ? "网络书签" : "网络小说"), new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean confirm) {
                            if (confirm) {
                                // A null selection deletes every row under the current URI, so
                                // only the chosen mode is cleared; the activity then finishes
                                // because nothing is left to show.
                                mActivity.getContentResolver().delete(getContentUri(), null, null);
                                SpeakManager.getInstance().speakPriorityDefault("删除成功");
                                mActivity.finish();
                            }
                        }
                    });
                }
            }
        });
    }

    private String getModeName() {
        return bookmark ? "网络书签" : "网络书架";
    }

    /**
     * Bookmarks and books live under separate provider URIs, so every query and delete in this
     * fragment touches only the current mode's records.
     */
    private Uri getContentUri() {
        return bookmark ? RecordProvider.myRecordsUri : RecordProvider.myBooksUri;
    }

    @Override
    public void fillListView(List<BaseItem2> dataItems) {
        // Bookmarks are sorted newest first by descending _id; for books the provider's default
        // order is used.
        Cursor cursor = mActivity.getContentResolver().query(getContentUri(), null, null, null, bookmark ? "_id desc" : null);
        while (cursor.moveToNext()) {
            try {
                // columns: 0 = record id, 1 = reader as JSON, 2 = reader class name
                int recordId = cursor.getInt(0);
                // The class is loaded from its stored name, so a renamed or removed reader class
                // throws here and only that row is skipped, because the catch sits inside the
                // loop.
                Class<?> readerClass = Class.forName(cursor.getString(2));
                Object reader = JSON.parseObject(cursor.getString(1), readerClass);
                // A row whose class parses but is not a NetNovelRead is dropped silently.
                if (reader instanceof NetNovelRead) {
                    ((NetNovelRead) reader).setId(recordId);
                    dataItems.add(new ShelfItem(recordId, (NetNovelRead) reader));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    @Override
    public String getPromptText() {
        return getModeName() + "主界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        // Command items inherited from the base list are not handled here; only shelf entries open
        // the item menu.
        if (dataItem instanceof ShelfItem) {
            showItemMenu((ShelfItem) dataItem);
        }
    }
}
