/*
 * Shows a paged list of novels from a category, from a name search, or from a list handed in. When
 * no list is held, fillListView starts loadPage, and each successful page is appended and the list
 * rebuilt, with a load-more command while the server reports a next page. loadedPage only advances
 * in onSuccess, so a failed load-more asks for the same page again. Clicking a novel opens its
 * detail screen.
 */
package bookstore;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.R;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.dmbook.QueryConditions;
import com.elvator.news.entity.Pagination;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Cate;
import com.elvator.newdmbook.bean.Novel;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.menu.StringResCommand;

import java.util.List;

public class NovelListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask {

	private List<Novel> novels;
	private Cate category;
	private String keyword;
	
	private QueryResponse<Novel> novelResponse;
	/**
	 * pageIndex is the page being requested; loadedPage is the last page that arrived.
	 */
	private int pageIndex, loadedPage = 0;
	
	public NovelListFragment(CommonListActivity activity, Cate category) {
		super(activity);
		this.category = category;
	}
	
	public NovelListFragment(CommonListActivity activity, String keyword) {
		super(activity);
		this.keyword = keyword;
	}
	
	public NovelListFragment(CommonListActivity activity, List<Novel> novels) {
		super(activity);
		this.novels = novels;
	}
	
	private void loadPage() {
		// For example, after page 2 has loaded the next request asks for page 3.
		pageIndex = loadedPage + 1;
		AsyncPostDialog dlg = new AsyncPostDialog(mActivity, null, 
				"加载小说");
		if(!TextUtils.isEmpty(keyword)){
			// The keyword is wrapped in % signs for a substring match on the novel name.
			String criteria = QueryConditions.likeCondition("name", "%" + keyword + "%");
			Log.e("Util_", "criteria:" + criteria);
			dlg.setHeader("criteria", criteria);
		}
		if(category != null)
			dlg.setHeader("oid", String.valueOf(category.getId()));
		dlg.setHeader("page", String.valueOf(pageIndex));
		Log.e("Util_", "url:" + ApiUrl.buildUrl("queryfilelist.do"));
		dlg.request(ApiUrl.buildUrl("queryfilelist.do"), this);
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// A null list means nothing has loaded yet; a list handed to the constructor is shown
		// without any request.
		if(novels == null){
			loadPage();
		}
		else{
			items.addAll(novels);
			if(novelResponse != null){
				Pagination pageInfo = novelResponse.getPage();
				if(pageInfo != null && pageInfo.isHasNext()){
					items.add(new StringResCommand(R.string.loadmore, mActivity));
				}
			}
		}
	}

	@Override
	public String getPromptText() {
		return "小说列表界面";
	}

	@Override
	public int handleResponse(String response) throws Exception {
		novelResponse = JSON.parseObject(response, new TypeReference<QueryResponse<Novel>>(){});
		int code = novelResponse.getCode();
		// An empty page is reported as 9004 instead of the server's code, while novelResponse
		// keeps the server's own code.
		if(Fusion.isEmpty(novelResponse.getItems()))
			code = 9004;
		return code;
	}

	@Override
	public boolean onSuccess() {
		Fusion.syncTTS("加载成功");
		// The first page adopts the reply's list; later pages are appended to it.
		if(novels == null)
			novels = novelResponse.getItems();
		else
			novels.addAll(novelResponse.getItems());
		List<BaseItem2> models = getListModel();
		models.clear();
		fillListView(models);
		refreshModel();
		// Advanced only after the list is rebuilt, so the next load-more asks for the following
		// page.
		loadedPage = pageIndex;
		return true;
	}

	@Override
	public boolean onFail() {
		try{
			if(novelResponse == null)
				return false;
			// The stored code is the server's, so 200 here means the query worked but returned no
			// novels.
			if(novelResponse.getCode() == 200)
				Fusion.syncForceTTS("搜索失败，找不到相关的小说");
			else
				Fusion.syncForceTTS(novelResponse.getResult());
		}
		finally{
			// The screen is left only when nothing has loaded; a failed load-more keeps the pages
			// already shown.
			if(novels == null) 
				mActivity.back();
		}
		return true;
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		if(cmdItem.cmdStrId == R.string.loadmore){
			loadPage();
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 dataBean) {
		if (!(dataBean instanceof Novel)) {
			return;
		}
		Novel novel = (Novel) dataBean;
		mActivity.enter(new NovelDetailFragment(mActivity, novel));
	}
}
