/*
 * Builds one DAO per entity type over a shared database and wires each DAO back to this session.
 * The DAOs reach one another through it; ControllerDao, for example, gets the vendor DAO for deep
 * loads. Each DAO gets its own cloned config with an identity scope of the requested type. It also
 * registers each DAO under its entity class for the generic session calls. clear empties the
 * identity scopes of all six DAOs.
 */
package com.elvator.remotecontroller.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig productDaoConfig;
    private final DaoConfig vendorDaoConfig;
    private final DaoConfig controllerDaoConfig;
    private final DaoConfig layoutElementDaoConfig;
    private final DaoConfig keyDefineDaoConfig;
    private final DaoConfig keyDaoConfig;

    private final ProductDao productDao;
    private final VendorDao vendorDao;
    private final ControllerDao controllerDao;
    private final LayoutElementDao layoutElementDao;
    private final KeyDefineDao keyDefineDao;
    private final KeyDao keyDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope out of the shared template config. The map
        // must hold an entry for each of the six DAO classes, or get(...).clone() throws.
        productDaoConfig = daoConfigMap.get(ProductDao.class).clone();
        productDaoConfig.initIdentityScope(type);

        vendorDaoConfig = daoConfigMap.get(VendorDao.class).clone();
        vendorDaoConfig.initIdentityScope(type);

        controllerDaoConfig = daoConfigMap.get(ControllerDao.class).clone();
        controllerDaoConfig.initIdentityScope(type);

        layoutElementDaoConfig = daoConfigMap.get(LayoutElementDao.class).clone();
        layoutElementDaoConfig.initIdentityScope(type);

        keyDefineDaoConfig = daoConfigMap.get(KeyDefineDao.class).clone();
        keyDefineDaoConfig.initIdentityScope(type);

        keyDaoConfig = daoConfigMap.get(KeyDao.class).clone();
        keyDaoConfig.initIdentityScope(type);

        // Every DAO receives this session, which attachEntity passes to loaded entities so their
        // relations can load through sibling DAOs.
        productDao = new ProductDao(productDaoConfig, this);
        vendorDao = new VendorDao(vendorDaoConfig, this);
        controllerDao = new ControllerDao(controllerDaoConfig, this);
        layoutElementDao = new LayoutElementDao(layoutElementDaoConfig, this);
        keyDefineDao = new KeyDefineDao(keyDefineDaoConfig, this);
        keyDao = new KeyDao(keyDaoConfig, this);

        // Registration maps each entity class to its DAO, so session-level calls given only an
        // entity can find the right DAO.
        registerDao(Product.class, productDao);
        registerDao(Vendor.class, vendorDao);
        registerDao(Controller.class, controllerDao);
        registerDao(LayoutElement.class, layoutElementDao);
        registerDao(KeyDefine.class, keyDefineDao);
        registerDao(Key.class, keyDao);
    }
    
    public void clear() {
        // Only the in-memory entity caches are emptied; rows in the database are untouched.
        productDaoConfig.getIdentityScope().clear();
        vendorDaoConfig.getIdentityScope().clear();
        controllerDaoConfig.getIdentityScope().clear();
        layoutElementDaoConfig.getIdentityScope().clear();
        keyDefineDaoConfig.getIdentityScope().clear();
        keyDaoConfig.getIdentityScope().clear();
    }

    public ProductDao getProductDao() {
        return productDao;
    }

    public VendorDao getVendorDao() {
        return vendorDao;
    }

    public ControllerDao getControllerDao() {
        return controllerDao;
    }

    public LayoutElementDao getLayoutElementDao() {
        return layoutElementDao;
    }

    public KeyDefineDao getKeyDefineDao() {
        return keyDefineDao;
    }

    public KeyDao getKeyDao() {
        return keyDao;
    }

}
