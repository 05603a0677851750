/*
 * Room entity for the "book_source" table, describing one book source: a caller-chosen id, a name,
 * a remark, an official URL, a JSON definition and several nullable numeric settings. The
 * no-argument constructor fills in a creation time, an enabled flag and a sort order. Plain
 * getters and setters give access to every column.
 */
package app.novel.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "book_source")
public class BookSourceEntity {

    /**
     * The id is not generated, so callers must assign it with setId before inserting; two sources
     * given the same id collide on the primary key.
     */
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    private int id;

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "remark")
    private String remark;

    @ColumnInfo(name = "officialUrl")
    private String officialUrl;

    @ColumnInfo(name = "sourceJson")
    private String sourceJson;

    /**
     * The boxed Integer and Long columns can hold null and are stored as SQL NULL, so callers that
     * unbox them must check first; vs and page get no default.
     */
    @ColumnInfo(name = "vs")
    private Integer vs;

    @ColumnInfo(name = "page")
    private Integer page;

    /**
     * Epoch milliseconds, set to the construction time by default and replaceable through
     * setCdate.
     */
    @ColumnInfo(name = "cdate")
    private Long cdate;

    /**
     * Defaults to 1 in the constructor; it is an Integer, so a null can still be stored through
     * setEnabled.
     */
    @ColumnInfo(name = "enabled")
    private Integer enabled;

    @ColumnInfo(name = "sortOrder")
    private Integer sortOrder;

    /**
     * A freshly built source is enabled, sorted at 0 and stamped with the current time, while vs,
     * page and all the strings stay null until set.
     */
    public BookSourceEntity() {
        this.cdate = System.currentTimeMillis();
        this.enabled = 1;
        this.sortOrder = 0;
    }

    public Long getCdate() {
        return cdate;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOfficialUrl() {
        return officialUrl;
    }

    public Integer getPage() {
        return page;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getSourceJson() {
        return sourceJson;
    }

    public Integer getVs() {
        return vs;
    }

    public void setCdate(Long cdate) {
        this.cdate = cdate;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOfficialUrl(String officialUrl) {
        this.officialUrl = officialUrl;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSourceJson(String sourceJson) {
        this.sourceJson = sourceJson;
    }

    public void setVs(Integer vs) {
        this.vs = vs;
    }

    @Override
    public String toString() {
        // Prints sourceJson in full, so the output grows with the size of the source definition;
        // vs is printed inside quotes although it is numeric.
        return "BookSourceEntity{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", remark='" + remark + '\'' +
                ", sortOrder=" + sortOrder +
                ", officialUrl='" + officialUrl + '\'' +
                ", enabled=" + enabled +
                ", sourceJson='" + sourceJson + '\'' +
                ", cdate=" + cdate +
                ", vs='" + vs + '\'' +
                '}';
    }
}
