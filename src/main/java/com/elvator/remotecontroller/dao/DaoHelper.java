/*
 * Static helpers over the session returned by DaoManager.getSession(): an insert that skips rows
 * whose property already holds a given value, an insert-or-update that hands out ids above a
 * floor, and cascading deletes. The deletes go product to vendors, vendor to controllers, and
 * controller to keys, with each level's children removed before the parent row.
 */
package com.elvator.remotecontroller.dao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;

import database.DaoManager;

import java.util.List;

public class DaoHelper {	
	/**
	 * Counts rows where prop equals value and inserts only when that count is 0, returning the new
	 * row id. It returns -1 when a match exists or when item is neither a Product nor a
	 * Controller. prop must be a column of the item's own table.
	 */
	public static <T>long insertUnique(T item, Property prop, String value) {
		DaoSession session = DaoManager.getSession();
		if(item instanceof Product) {
			ProductDao dao = session.getProductDao();
			QueryBuilder<Product> qb = dao.queryBuilder();
			qb.where(prop.eq(value));
			if(qb.count() == 0) {
				return dao.insert((Product) item);
			}else {
				return -1;
			}
		}else if(item instanceof Controller) {
			ControllerDao dao = session.getControllerDao();
			QueryBuilder<Controller> qb = dao.queryBuilder();
			qb.where(prop.eq(value));
			if(qb.count() == 0) {
				return dao.insert((Controller) item);
			}
		}
		return -1;
	}
	
	/**
	 * An item with a positive id is updated and that id is returned. Otherwise it gets the id
	 * max(highest existing id, start) + 1 and is inserted. For example, highest 7 and start 100
	 * gives 101; highest 150 gives 151; an empty table gives start + 1. Other types return -1.
	 */
	public static <T>long insertAfter(T item, long start) {
		DaoSession session = DaoManager.getSession();
		if(item instanceof Product) {
			ProductDao dao = session.getProductDao();
			Product product = (Product) item;
			if(product.getId() != null && product.getId() > 0) {
				dao.update(product);
				return product.getId();
			} else {
				long index = 0;
				QueryBuilder<Product> qb = dao.queryBuilder();
				// All rows are fetched in descending id order; only the first one's id is used as
				// the current highest.
				qb.orderDesc(ProductDao.Properties.Id);
				List<Product> items = qb.list();
				if(items != null && items.size() > 0) {
					index = items.get(0).getId();
				}	
				
				if(index <= start) {
					index = start;
				}
				product.setId(index + 1);
				
				return dao.insert(product);
			}
		} else if(item instanceof Vendor) {
			VendorDao dao = session.getVendorDao();
			Vendor vendor = (Vendor) item;
			if(vendor.getId() != null && vendor.getId() > 0) {
				dao.update(vendor);
				return vendor.getId();
			}else {
				long index = 0;
				QueryBuilder<Vendor> qb = dao.queryBuilder();
				qb.orderDesc(VendorDao.Properties.Id);
				List<Vendor> items = qb.list();
				if(items != null && items.size() > 0) {
					index = items.get(0).getId();
				}
				
				if(index <= start) {
					index = start;
				}
				vendor.setId(index + 1);
				
				return dao.insert(vendor);
			}
		} else if(item instanceof Controller) {
			ControllerDao dao = session.getControllerDao();
			Controller controller = (Controller) item;
			if(controller.getId() != null && controller.getId() > 0) {
				dao.update(controller);
				return controller.getId();
			} else {
				long index = 0;
				QueryBuilder<Controller> qb = dao.queryBuilder();
				qb.orderDesc(ControllerDao.Properties.Id);
				List<Controller> items = qb.list();
				if(items != null && items.size() > 0) {
					index = items.get(0).getId();
				}	
				
				if(index <= start) {
					index = start;
				}
				controller.setId(index + 1);
				
				return dao.insert(controller);
			}
		}
		return -1;
	}
	
	public static long insertKey(Key key) {
		DaoSession session = DaoManager.getSession();
		KeyDao dao = session.getKeyDao();
		return dao.insert(key);
	}
	
	public static void removeProduct(Product product) {
		// Resetting drops the cached relation list so getVendors reads the current rows from the
		// database.
		product.resetVendors();
		for(Vendor vendor :product.getVendors()) {
			removeVendor(vendor);
		}
		product.delete();
	}
	
	public static void removeVendor(Vendor vendor) {
		vendor.resetControllers();
		for(Controller controller : vendor.getControllers()) {
			removeController(controller);
		}
		vendor.delete();
	}
	
	public static void removeController(Controller controller) {
		DaoSession session = DaoManager.getSession();
		KeyDao dao = session.getKeyDao();
		// Keys are refreshed, deleted in one transaction, and only then is the controller row
		// deleted.
		controller.resetKeys();
		dao.deleteInTx(controller.getKeys());
		controller.delete();
	}
}
