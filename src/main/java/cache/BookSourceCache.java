package cache;

import android.content.Context;

import com.elvator.legado.db.LegadoDatabase;

import java.util.List;

import app.novel.db.BookSourceEntity;
import data.source.BookSourceDao;

/**
 * 书源缓存：书源列表与详情（含源JSON）存入 legado.db，供全站搜索按id取用。
 */
public class BookSourceCache {
    private static volatile BookSourceCache instance;
    private final BookSourceDao dao;

    private BookSourceCache(Context context) {
        dao = LegadoDatabase.getInstance(context).getDao();
    }

    public static BookSourceCache getInstance(Context context) {
        if (instance == null) {
            synchronized (BookSourceCache.class) {
                if (instance == null) {
                    instance = new BookSourceCache(context);
                }
            }
        }
        return instance;
    }

    public void saveAll(List<BookSourceEntity> entities) {
        dao.insertAll(entities);
    }

    public void save(BookSourceEntity entity) {
        dao.insert(entity);
    }

    public BookSourceEntity findById(int id) {
        return dao.findById(id);
    }
}
