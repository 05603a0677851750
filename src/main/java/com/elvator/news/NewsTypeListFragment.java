/*
 * A second-level menu for one news category, given as a string-resource id. For new_old it lists
 * fixed source commands. For any other category it maps the id to a numeric type and lists every
 * NewsMoreTypeEnum with that id as a data item. Command clicks start source activities, some
 * through GetNewsActivity with a NewsEnum name extra, and data clicks open a NewsItemListFragment
 * for the chosen enum.
 */
package com.elvator.news;

import android.content.Intent;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.entity.NewsEnum;
import com.elvator.news.entity.NewsMoreTypeEnum;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class NewsTypeListFragment extends CommonListFragment {

	private int newsType;
	
	private int[] newsSourceIds = new int[] {R.string.news_sina, R.string.news_tencent, R.string.news_ifeng};
	
	public NewsTypeListFragment(CommonListActivity activity, int newsType) {
		super(activity);
		this.newsType = newsType;
	}
	
	@Override
	public void fillListView(List<BaseItem2> items) {
		if (newsType == R.string.new_old) {
			for (int id : newsSourceIds) {
				items.add(new CommandItem(id, mActivity.getString(id)));
			}
		} else {
			// Mapping: new_mh gives 1, new_bk 3, new_zl 4, new_gjjg 10 and new_xxqg 15. Any other
			// id keeps the default of 1, the same as new_mh.
			int intNewsType = 1;
			if (newsType == R.string.new_mh) {
				intNewsType = 1;
			} else if (newsType == R.string.new_bk) {
				intNewsType = 3;
			} else if (newsType == R.string.new_zl) {
				intNewsType = 4;
			} else if (newsType == R.string.new_gjjg) {
				intNewsType = 10;
			} else if (newsType == R.string.new_xxqg) {
				intNewsType = 15;
			}
			// A category with no matching enum constants leaves the list empty.
			for (NewsMoreTypeEnum type : NewsMoreTypeEnum.values()) {
				if (type.getId() == intNewsType) {
					// The enum constant is stored as the entity so onDataItemClicked can cast it
					// back.
					items.add(new BeanListItem(type.getName(), null, type));
				}
			}
		}
	}

	@Override
	public String getPromptText() {
	return mActivity.getString(newsType) + "主界面";
	}
	
	@Override
	public void onCmdItemClicked(CommandItem item) {
		int id = item.cmdStrId;
		if (id == R.string.eastday_line) {
			Intent intent = new Intent(mActivity, EastdayNewsActivity.class);
			mActivity.startActivity(intent);
		} else if (id == R.string.news_tencent) {
			// GetNewsActivity receives the NewsEnum constant name as the string extra "newsType".
			mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class).
					putExtra("newsType", NewsEnum.NEWSTENCENT.name()));
		} else if (id == R.string.news_sina) {
			Intent intent = new Intent(mActivity, SinaNewsActivity.class);
			mActivity.startActivity(intent);
		} else if (id == R.string.news_ifeng) {
			mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class).
					putExtra("newsType", NewsEnum.NEWSIFENG.name()));
		} else if (id == R.string.news_huanqiu) {
			mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class).
					putExtra("newsType", NewsEnum.NEWSHUANQIU.name()));
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		// The cast holds because data items here are only the BeanListItems built above, each
		// holding a NewsMoreTypeEnum.
		NewsMoreTypeEnum type = (NewsMoreTypeEnum)((BeanListItem)item).getEntity();
		mActivity.enter(new NewsItemListFragment(mActivity, type));
		
	}
}
