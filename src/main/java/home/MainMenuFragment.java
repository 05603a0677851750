package home;

import android.content.Intent;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.news.CrawlEngineTestActivity;
import com.elvator.news.EastdayNewsActivity;
import com.elvator.news.GetNewsActivity;
import com.elvator.news.NewsMainActivity;
import com.elvator.news.NewsSettingActivity;
import com.elvator.news.R;
import com.elvator.news.entity.NewsEnum;
import com.elvator.news.service.NewReadHistoryActivity;
import com.elvator.news.service.NewsAutoReadActivity;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import app.crawl.NewsListFragment;

/**
 * The news main menu: crawler sources, the news categories, the current reading, the reading
 * history, settings and the crawler test.
 */
public class MainMenuFragment extends CommonListFragment {

	private static final int[] MENU_IDS = new int[] {R.string.crawler_engine, R.string.new_old,
			R.string.news_huanqiu, R.string.eastday_line, R.string.new_mh, R.string.new_bk, R.string.new_zl,
			R.string.new_gjjg, R.string.new_xxqg, R.string.current_read_news, R.string.item_about_history,
			R.string.news_settings, R.string.crawler_engine_test};

	public MainMenuFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		for (int id : MENU_IDS) {
			items.add(new CommandItem(id, mActivity.getString(id)));
		}
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.news) + "主界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		int id = item.cmdStrId;
		if (id == R.string.crawler_engine) {
			mActivity.enter(new NewsListFragment(mActivity));
		} else if (id == R.string.news_huanqiu) {
			mActivity.startActivity(new Intent(mActivity, GetNewsActivity.class)
					.putExtra("newsType", NewsEnum.NEWSHUANQIU.name()));
		} else if (id == R.string.eastday_line) {
			mActivity.startActivity(new Intent(mActivity, EastdayNewsActivity.class));
		} else if (id == R.string.current_read_news) {
			NewsAutoReadActivity.launchReader(mActivity);
		} else if (id == R.string.item_about_history) {
			mActivity.startActivity(new Intent(mActivity, NewReadHistoryActivity.class));
		} else if (id == R.string.news_settings) {
			mActivity.startActivity(new Intent(mActivity, NewsSettingActivity.class));
		} else if (id == R.string.crawler_engine_test) {
			CrawlEngineTestActivity.start(mActivity);
		} else {
			mActivity.startActivity(new Intent(mActivity, NewsMainActivity.class).putExtra("cmdId", id));
		}
	}
}
