/*
 * Lists the FAQ entries handed in by the caller, one row per Faq in list order, with the title as
 * the label and the content as the detail.
 */
package com.elvator.remotecontroller.listui;

import com.elvator.common.BaseItem2;
import com.elvator.remotecontroller.dao.Faq;
import com.elvator.support.CommandListItem;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;

import java.util.List;

public class AboutFaqPage extends CommonList {
	private List<Faq> faqs;

	public AboutFaqPage(CommonListActivity activity, List<Faq> faqs) {
		super(activity);
		this.faqs = faqs;
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		for (Faq faq : faqs) {
			itemList.add(new CommandListItem(0, faq.getTitle(), faq.getContent()));
		}
	}

	@Override
	public String getPromptText() {
		return "常见问题列表";
	}

}
