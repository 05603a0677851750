package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvator.common.DeviceInfo2;
import com.elvator.remotecontroller.dao.ControllerDao;
import com.elvator.remotecontroller.dao.DaoSession;
import com.elvator.remotecontroller.dao.KeyDao;
import com.elvator.remotecontroller.dao.KeyDefineDao;
import com.elvator.remotecontroller.dao.LayoutElementDao;
import com.elvator.remotecontroller.dao.ProductDao;
import com.elvator.remotecontroller.dao.VendorDao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote controller's one greenDAO session over its database, opened on first use with the
 * application context; the tables are created with the database.
 */
public class DaoManager extends DaoSession {
	public static final String DB_NAME = "remotecontroller-db";
	private static DaoManager instance;

	private DaoManager(SQLiteDatabase db, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs) {
		super(db, IdentityScopeType.Session, configs);
	}

	public static Context getContext() {
		return DeviceInfo2.appContext;
	}

	@SuppressWarnings("unchecked")
	public static synchronized DaoManager getInstance() {
		if (instance == null) {
			SQLiteOpenHelper helper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					ProductDao.createTable(db, true);
					VendorDao.createTable(db, true);
					ControllerDao.createTable(db, true);
					LayoutElementDao.createTable(db, true);
					KeyDefineDao.createTable(db, true);
					KeyDao.createTable(db, true);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			// one file holds all the data, so a backup can copy it
			helper.setWriteAheadLoggingEnabled(false);
			SQLiteDatabase db = helper.getWritableDatabase();
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configs = new HashMap<>();
			for (Class<?> dao : new Class<?>[] {ProductDao.class, VendorDao.class, ControllerDao.class,
					LayoutElementDao.class, KeyDefineDao.class, KeyDao.class}) {
				configs.put((Class<? extends AbstractDao<?, ?>>) dao, new DaoConfig(db, (Class<? extends AbstractDao<?, ?>>) dao));
			}
			instance = new DaoManager(db, configs);
		}
		return instance;
	}

	/**
	 * Closes the database, for a restore that replaces its file; the next use opens it again.
	 */
	public static synchronized void close() {
		if (instance != null) {
			instance.getDatabase().close();
			instance = null;
		}
	}

	public static DaoManager getSession() {
		return getInstance();
	}

	public static DaoManager getDaoSession() {
		return getInstance();
	}
}
