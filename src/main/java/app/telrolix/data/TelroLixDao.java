/*
 * Room DAO for the TelroLix table: it inserts a row and returns its id, updates and deletes rows
 * by primary key, lists rows with stored status 2 newest first, and clears all rows.
 */
package app.telrolix.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TelroLixDao {
    @Insert
    long insert(TelroLixEntity task);

    @Update
    void update(TelroLixEntity task);

    @Delete
    void delete(TelroLixEntity task);

    @Query("SELECT * FROM TelroLix WHERE status = 2 ORDER BY id DESC")
    List<TelroLixEntity> getFinishedTasks();

    @Query("DELETE FROM TelroLix WHERE 1=1")
    void clear();
}
