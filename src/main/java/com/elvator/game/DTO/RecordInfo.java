/*
 * Public-field holder for one numbered record with a title, level, count and expiry time.
 */
package com.elvator.game.DTO;

public class RecordInfo {
    public int id;        // 序号
    public int status;
    public String title;  // 名称
    public int level;     // 等级
    public int count;     // 数量
    public int expireTime; // 过期时间
    

    public RecordInfo(int id, String title, int level, int count, int expireTime) {
        this.id = id;
        // The constructor takes no status argument, so each new record starts at status 0.
        this.status = 0;
        this.title = title;
        this.level = level;
        this.count = count;
        this.expireTime = expireTime;
    }
}
