/*
 * Shows one level of the book category tree and lets the user drill down. fillListView runs twice
 * per load: with no response yet it posts the category request, passing the parent id in the "oid"
 * header for sub-levels; handleResponse stores the parsed reply, and onSuccess calls
 * refreshListView, which calls fillListView again to add the items. A category of type 1 opens its
 * novel list, any other type opens a nested CateListFragment. Only the top level adds a search
 * command, which opens a novel list filtered by the typed keyword.
 */
package bookstore;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.R;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.newdmbook.bean.Cate;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.menu.StringResCommand;

import java.util.List;

public class CateListFragment extends CommonListFragment 
	implements AsyncPostDialog.IAsyncPostTask {
	
	private QueryResponse<Cate> categoryResponse;
	private Cate parentCate;
	
	public CateListFragment(CommonListActivity activity, Cate parentCate){
		super(activity);
		this.parentCate = parentCate;
	}
	
	public CateListFragment(CommonListActivity activity){
		super(activity);
	}
	
	@Override
	public int handleResponse(String response) throws Exception {
		// The parsed reply is kept so the second fillListView pass and onFail can read it; its
		// code is returned as the request status.
		categoryResponse = JSON.parseObject(response, new TypeReference<QueryResponse<Cate>>(){});
		return categoryResponse.getCode();
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// A null reply marks the first pass, which only starts the request and leaves the list
		// empty.
		if(categoryResponse == null){
			AsyncPostDialog dlg = new AsyncPostDialog(mActivity, null, 
					"加载分类列表");
			if(parentCate != null)
				dlg.setHeader("oid", String.valueOf(parentCate.getId()));
			dlg.request(ApiUrl.buildUrl("querycategorylist.do"), this);
		}
		else{
			// The search command appears only at the top level, where there is no parent category.
			if(parentCate == null)
				items.add(new StringResCommand(R.string.search, mActivity));
			items.addAll(categoryResponse.getItems());
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 dataBean) {
		if (!(dataBean instanceof Cate)) {
			return;
		}
		Cate category = (Cate) dataBean;
		// Type 1 categories hold novels; other types hold sub-categories.
		if(category.getCategoryType() == 1){
			mActivity.enter(new NovelListFragment(mActivity, category));
		}
		else{
			mActivity.enter(new CateListFragment(mActivity, category));
		}
	}

	
	@Override
	public String getPromptText() {
		return "小说分类界面";
	}

	@Override
	public boolean onFail() {
		try{
			// With no parsed reply there is no message to pass on, but the finally block still
			// leaves the screen.
			if(categoryResponse == null)
				return false;
			Fusion.syncTTS(categoryResponse.getResult());
		}
		finally{
			// Runs even after the early return, so every failure leaves this screen.
			mActivity.back();
		}
		return true;
	}

	@Override
	public boolean onSuccess() {
		List<Cate> categories = categoryResponse.getItems(); 
		// A null or empty category list leaves the screen instead of showing an empty list.
		if(categories != null && !categories.isEmpty()){
			Fusion.syncTTS("加载成功");
			refreshListView();
		}
		else{
			Fusion.syncTTS("内容为空");
			mActivity.back();
		}
		return true;
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		if(cmdItem.cmdStrId == R.string.search){
			InputDialog.openInput(this, mActivity.getString(R.string.input_search_word), null, 
					InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler() {
						@Override
						public void onInput(String result) {
							// The typed text becomes the keyword for a name search.
							mActivity.enter(new NovelListFragment(mActivity, result));
						}
			});
		}
	}
	
	

}
