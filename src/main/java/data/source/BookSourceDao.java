package data.source;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.novel.db.BookSourceEntity;

import java.util.List;

/**
 * 书源数据访问接口
 */
@Dao
public interface BookSourceDao {

    /**
     * 插入书源
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(BookSourceEntity entity);

    /**
     * 批量插入书源
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<BookSourceEntity> entities);

    /**
     * 根据ID查找书源
     */
    @Query("SELECT * FROM book_source WHERE id = :id LIMIT 1")
    BookSourceEntity findById(int id);
}
