package com.elvator.support.ui;

import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;

/**
 * List row spoken as item, then description after a full-width comma.
 */
public class BeanListItem extends BaseItem2 {
	@Override
	protected String getSpeakString() {
		String description = getDescription();
		return Fusion.isEmpty(description) ? getItem() : getItem() + "，" + description;
	}
}
