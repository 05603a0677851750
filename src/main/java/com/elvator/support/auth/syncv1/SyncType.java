package com.elvator.support.auth.syncv1;

/**
 * The app whose data a cloud backup holds; the server keeps each type's backups apart.
 */
public enum SyncType {
	SYNC_NOTE, SYNC_MUSIC, SYNC_BOOK, SYNC_STOCK, SYNC_FINANCIAL, SYNC_REMOTE_CONTROLER
}
