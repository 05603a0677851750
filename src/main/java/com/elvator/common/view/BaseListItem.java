/*
 * Base for list row models: the spoken text comes from a subclass hook through a final accessor,
 * and a flag records whether the row's serial number is left out of reports.
 */
package com.elvator.common.view;

import android.content.Context;

import speech.CustomSpeaker;

public abstract class BaseListItem {

	private CustomSpeaker custSpeaker;
	private boolean notToReportSerialNum = false;
	
	protected abstract String getDfCommonSpeakString(Context context);
	
	/**
	 * Final, so callers get the subclass hook's text with no override in between.
	 */
	public final String getCommonSpeakString(Context context) {
		return getDfCommonSpeakString(context);
	}
	
	public CustomSpeaker getCustSpeaker() {
		return null;
	}
	
	public boolean notToReportSerialNum(){
		return notToReportSerialNum;
	}
	
	public void setCustSpeaker(CustomSpeaker speaker) {
		
	}
	
	public void setNotToReportSerialNum(boolean b){
		notToReportSerialNum = b;
	}
	
	public BaseListItem() {
		this(null);
	}
	
	public BaseListItem(CustomSpeaker speaker) {
		setCustSpeaker(speaker);
	}

}
