package com.elvator.remotecontroller.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table KEY_DEFINE: one key that a product's remotes have, with its serial as
 * remark and its place in the product's key list as frequency.
 */
public class KeyDefine extends DaoItem {

    private static final long serialVersionUID = -3170569711466612338L;

    private Long id;
    private String name;
    private String remark;
    private Integer frequency;
    private long productId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Product product;
    private Long product__resolvedKey;

    public KeyDefine() {
    }

    public KeyDefine(Long id) {
        this.id = id;
    }

    public KeyDefine(Long id, String name, String remark, Integer frequency, long productId) {
        this.id = id;
        this.name = name;
        this.remark = remark;
        this.frequency = frequency;
        this.productId = productId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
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

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        long __key = this.productId;
        if (product__resolvedKey == null || !product__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Product productNew = daoSession.getProductDao().load(__key);
            synchronized (this) {
                product = productNew;
                product__resolvedKey = __key;
            }
        }
        return product;
    }

    /** To-one relationship, resolved on first access. */
    public void setProduct(Product product) {
        if (product == null) {
            throw new DaoException("To-one property 'productId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.product = product;
            productId = product.getId();
            product__resolvedKey = productId;
        }
    }

    @Override
    public String getItem() {
        return getName();
    }

}
