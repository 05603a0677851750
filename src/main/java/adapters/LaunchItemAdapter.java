package adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.stock.R;
import com.elvator.toolbox.bean.LaunchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the launcher grid: each item's name, under its icon when icons are shown. The focused
 * cell keeps the selected background of the list theme when the grid redraws it.
 */
public class LaunchItemAdapter extends BaseAdapter {

    private final Activity   activity;
    private final boolean    showIcon;
    private List<LaunchItem> items     = new ArrayList<>();
    private int              selection = -1;
    private int              theme     = 0;
    private int              textColor = Color.WHITE;

    public LaunchItemAdapter(Activity activity, boolean showIcon) {
        this.activity = activity;
        this.showIcon = showIcon;
    }

    public void setItems(List<LaunchItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Marks the focused cell; with refresh the grid redraws at once.
     */
    public void setSelection(int position, boolean refresh) {
        selection = position;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setTheme(Context context, int theme) {
        this.theme = theme;
        textColor = context.getResources().getColor(theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2
                ? R.color.common_list_item_title_color_normal_2 : R.color.common_list_item_title_color_normal);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LaunchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView != null ? (TextView) convertView : new TextView(activity);
        LaunchItem item = getItem(position);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 16, 8, 16);
        cell.setText(item.getAppName());
        cell.setTextColor(textColor);
        cell.setCompoundDrawablesWithIntrinsicBounds(0, showIcon ? item.getDrawableId() : 0, 0, 0);
        if (position != selection) {
            cell.setBackgroundColor(Color.TRANSPARENT);
        } else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            cell.setBackgroundResource(R.color.common_list_item_bg_selected);
        } else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            cell.setBackgroundResource(R.color.common_list_item_bg_selected_2);
        } else {
            cell.setBackgroundResource(R.drawable.listview_bg);
        }
        return cell;
    }
}
