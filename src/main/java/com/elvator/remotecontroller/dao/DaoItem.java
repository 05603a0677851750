/*
 * Base for list items whose spoken text is built from the item name and an optional description. A
 * few exact names are swapped for pronunciation-marked spellings, and each part is prefixed with
 * tags chosen by four protected flags that subclasses can change. It also carries a display suffix
 * that is never null through its setter.
 */
package com.elvator.remotecontroller.dao;

import com.elvator.common.BaseItem2;
import com.elvator.support.RCFusion;

import java.io.Serializable;
import java.util.HashMap;

public abstract class DaoItem extends BaseItem2 implements Serializable {
	private static final long serialVersionUID = 6318851211247226307L;
	
	/**
	 * Exact-match table from a name to a marked-up spelling used in speech; adjustPolyphonic reads
	 * it.
	 */
	private static final HashMap<String, String> PolyphMap = new HashMap<String, String>(){
		{
			put("美的","美的[=di4]");
			put("乐华","乐[=le4]华");
		}
	};
	
	/**
	 * 调整多音字
	 */
	String adjustPolyphonic(String originalName) {
		// A linear scan with equals. The first matching key's value replaces the name, and a name
		// with no entry is returned unchanged.
		for (String item : PolyphMap.keySet()) {
			if (item.equals(originalName)) {
				originalName = PolyphMap.get(item);
				break;
			}
		}
		return originalName;
	}
	
	transient private String mSuffix = "";
	
	@Override
	protected String getSpeakString() {
		// When speech is disabled, it returns an empty string before any work.
		if(!RCFusion.TTS_ALLOWED) return "";
		
		String item = adjustPolyphonic(getItem());
		
		StringBuilder sb = new StringBuilder();
		
		// Tag pairs are chosen by the title flags, so by default the title gets "[h1][n1]" and the
		// description gets "[h0][n0]".
		sb.append(TitleChacter ? "[h1]" : "[h0]");
		sb.append(TitleNumberic ? "[n1]" : "[n0]");
		sb.append(item);
		
		// The description is added after a comma only when it is non-null.
		if(getDescription() != null) {
			sb.append(",");
			sb.append(SubTitleChacter ? "[h1]" : "[h0]");
			sb.append(SubTitleNumberic ? "[n1]" : "[n0]");
			sb.append(getDescription());
		}
		
		return sb.toString();
	}
	
	protected boolean TitleChacter = true;
	protected boolean TitleNumberic = true;
	protected boolean SubTitleChacter = false;
	protected boolean SubTitleNumberic = false;
	
	public String getSuffix() {
		return mSuffix;
	}

	public void setSuffix(String suffix) {
		// null is stored as "", so getSuffix returns "" rather than null after a null set.
		if(suffix != null) {
			mSuffix = suffix;
		} else {
			mSuffix = "";
		}
	}
}
