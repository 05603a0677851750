/*
 * Room row for the TelroLix table; Lombok @Data generates the getters and setters that
 * TelroLixDaoImpl binds and fills, including getInVoice and setInVoice for inVoice.
 */
package app.telrolix.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.telrolix.enums.AudioOutputFormat;
import com.elvator.telrolix.enums.TelroLixStatus;

import lombok.Data;

// 文字转语音任务模型
@Data
@Entity(tableName = "TelroLix")
public class TelroLixEntity {

  /**
   * Stored as text; bound as NULL when null.
   */
  @ColumnInfo(name = "content")
  public String content;

  // 输入文本文件的输入路径
  @ColumnInfo(name = "textpath")
  public String textPath;

  // 输出音频文件的输出路径
  @ColumnInfo(name = "audiopath")
  public String audioPath;

  // 输出音频格式
  @ColumnInfo(name = "audiooutputformat")
  public AudioOutputFormat audioOutputFormat;

  // 任务进度
  @ColumnInfo(name = "progress", defaultValue = "0")
  public int progress;

  // 任务状态
  @ColumnInfo(name = "status", defaultValue = "0")
  public TelroLixStatus status = TelroLixStatus.PENDING;

  // 任务备注
  @ColumnInfo(name = "remark")
  public String remark;

  /**
   * Stored under the column name invoice; bound as NULL when null.
   */
  @ColumnInfo(name = "invoice")
  public String inVoice;

  // 任务 ID，自增主键
  @PrimaryKey(autoGenerate = true)
  public int id;

}
