/*
 * Pairs an optional remark with a folder path, and shows the remark or the folder's name plus how
 * many of its entries pass FileUtils.fileFilter. setPath derives the File and the count, so only
 * remark and path are kept by PROPERTY_FILTER when written with fastjson.
 */
package com.elvator.filemanager.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;
import com.elvator.filemanager.FileUtils;

import java.io.File;

public class CustomQuickAccess extends BaseItem2 {
    private String remark; // 备注
    private String path; // 路径
    private int count = 0; // 文件数量
    private File file;

    public CustomQuickAccess() {
    }

    public CustomQuickAccess(String remark, String path) {
        this.remark = remark;
        setPath(path);
    }

    @Override
    protected String getDescription() {
        return count + "项";
    }

    public File getFile() {
        return file;
    }

    @Override
    protected String getItem() {
        // A null or empty remark falls back to the folder's own name.
        return TextUtils.isEmpty(remark) ? file.getName() : remark;
    }

    public String getPath() {
        return path;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    protected String getSpeakString() {
        return getItem() + "，" + getDescription();
    }

    /**
     * The count is taken at call time; if listing fails, count keeps its previous value, which is
     * 0 for a new object.
     */
    public void setPath(String path) {
        this.path = path;
        this.file = new File(path);
        File[] files = this.file.listFiles(FileUtils.fileFilter);
        if (files != null) {
            this.count = files.length;
        }
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Keeps only the remark and path properties in fastjson output; file and count come back
     * through setPath.
     */
    public static final PropertyFilter PROPERTY_FILTER = new PropertyFilter() {
        @Override
        public boolean apply(Object object, String name, Object value) {
            return TextUtils.equals(name, "remark") || TextUtils.equals(name, "path");
        }
    };
}
