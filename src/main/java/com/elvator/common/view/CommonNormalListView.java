/*
 * A plain ListView whose setItemsData overloads wrap either a list of BaseItem2 or an int array in
 * a new CommonListItemAdapter2 and install it. Any earlier adapter is replaced on each call.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elvator.common.BaseItem2;

import java.util.List;

public class CommonNormalListView extends ListView {
    public CommonNormalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonNormalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemsData(List<? extends BaseItem2> list) {
        this.setAdapter(new CommonListItemAdapter2(this.getContext(), list));
    }

    public void setItemsData(int[] list) {
        this.setAdapter(new CommonListItemAdapter2(this.getContext(), list));
    }
}
