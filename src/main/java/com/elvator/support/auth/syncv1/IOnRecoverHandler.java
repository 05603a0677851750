package com.elvator.support.auth.syncv1;

public interface IOnRecoverHandler {
	void run(SyncFile syncFile);
}
