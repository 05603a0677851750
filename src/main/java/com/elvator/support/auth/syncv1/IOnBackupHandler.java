package com.elvator.support.auth.syncv1;

public interface IOnBackupHandler {
	void run(SyncType syncType);
}
