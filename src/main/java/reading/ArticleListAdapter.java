package reading;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvator.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sentences of the article being read, one row each; the sentence being read is highlighted.
 */
public class ArticleListAdapter extends BaseAdapter {
	private final Context context;
	private List<String> items = new ArrayList<String>();
	private int selectedIndex = -1;

	public ArticleListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(List<String> items) {
		this.items = items;
		this.selectedIndex = -1;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(items.get(position));
		view.setTextColor(context.getResources().getColor(
				position == selectedIndex ? R.color.read_text_select : R.color.read_title));
		return view;
	}
}
