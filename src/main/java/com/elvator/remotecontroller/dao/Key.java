package com.elvator.remotecontroller.dao;

import com.alibaba.fastjson.JSON;
import com.elvator.support.RCFusion;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity mapped to table KEY: one key of a controller with its infrared wave (JSON list of
 * durations in 1/88200 s, mark first).
 */
public class Key extends DaoItem {

    private static final long serialVersionUID = -1905306587434281306L;

    /**
     * 存放能够上传到服务器的key
     */
    public static List<String> AllowedKeys = new ArrayList<String>() {
        {
            add("name");
            add("remark");
            add("type");
            add("infraredValue");
            add("infraredWav");
        }
    };

    /** Bytes of a learned-key packet before the durations: command, two length bytes, 20 carrier periods of 4 bytes. */
    private static final int LEARN_HEADER = 3 + 20 * 4;

    private Long id;
    private String name;
    private String remark;
    private Integer frequency;
    private Integer type;
    private String infraredValue;
    private String infraredWav;
    private String note;
    private long controllerId;

    private transient boolean learnMode = false;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient KeyDao myDao;

    public Key() {
    }

    public Key(Long id) {
        this.id = id;
    }

    public Key(Long id, String name, String remark, Integer frequency, Integer type, String infraredValue,
            String infraredWav, String note, long controllerId) {
        this.id = id;
        this.name = name;
        this.remark = remark;
        this.frequency = frequency;
        this.type = type;
        this.infraredValue = infraredValue;
        this.infraredWav = infraredWav;
        this.note = note;
        this.controllerId = controllerId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getKeyDao() : null;
    }

    /**
     * The durations of a learned-key packet (little-endian microseconds after the carrier
     * periods, the last byte is the checksum) as sample counts at 88200 Hz.
     */
    public static List<Integer> convertRawToWav(byte[] data) {
        List<Integer> wav = new ArrayList<Integer>();
        int end = 3 + (((data[1] & 0xff) << 8) + (data[2] & 0xff));
        for (int i = LEARN_HEADER; i + 1 < end; i += 2) {
            int micros = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8);
            wav.add((micros * 882 + 5000) / 10000);
        }
        return wav;
    }

    /**
     * 将学习到的数据转为采样数保存为红外波形
     */
    public void converToSampleCount(byte[] data) {
        setInfraredWav(JSON.toJSONString(convertRawToWav(data)));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getInfraredValue() {
        return infraredValue;
    }

    public void setInfraredValue(String infraredValue) {
        this.infraredValue = infraredValue;
    }

    public String getInfraredWav() {
        return infraredWav;
    }

    public void setInfraredWav(String infraredWav) {
        this.infraredWav = infraredWav;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getControllerId() {
        return controllerId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setLearnMode(boolean learnMode) {
        this.learnMode = learnMode;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    @Override
    public String getItem() {
        return RCFusion.isEmpty(remark) ? getName() : getName() + remark;
    }

    @Override
    protected String getDescription() {
        if (learnMode) {
            return RCFusion.isEmpty(infraredWav) ? "未学习" : "已学习";
        }
        return RCFusion.isEmpty(note) ? null : note;
    }

    /** User-added keys (frequency 1000) come after the ones the controller came with. */
    @Override
    public int compareTo(Object another) {
        Integer otherFrequency = ((Key) another).getFrequency();
        return Integer.compare(frequency == null ? 0 : frequency, otherFrequency == null ? 0 : otherFrequency);
    }

    @Override
    public String toString() {
        return "Key [id=" + id + ", name=" + name + ", remark=" + remark + ", type=" + type + "]";
    }

}
