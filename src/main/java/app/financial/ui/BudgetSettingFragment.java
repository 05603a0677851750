/*
 * Shows and edits expense budgets: an overall total budget plus one budget per top-level category,
 * with remaining amounts shown from recorded consumption. The first fillListView starts a chain of
 * async loads (budgets, then categories, then consumption), and only the last step refreshes the
 * list with real rows. Constant top categories take a single amount; others open a nested list
 * page that edits their sub-categories and saves them in one batch. Both pages share budgetInfos,
 * totalBudgetText and consumedAmounts, and every save keeps one rule: if the top-level budgets add
 * up to more than the total, the total is raised to their sum.
 */
package app.financial.ui;

import android.text.TextUtils;
import android.util.SparseArray;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.BudgetConsumed;
import com.elvator.financial.db.BudgetEntity;
import com.elvator.financial.db.BudgetInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetSettingFragment extends CommonListFragment {
	/**
	 * Stays null until the first load finishes, which is how fillListView knows to start loading;
	 * keyed by category id and holds both top-level and sub-category entries.
	 */
	private SparseArray<BudgetInfo> budgetInfos;//记录每一个分类预算的信息
	private List<RevenueExpenditureCateEntity> topCategories = new ArrayList<RevenueExpenditureCateEntity>();//顶级分类列表
	private SparseArray<List<RevenueExpenditureCateEntity>> subCategories = new SparseArray<List<RevenueExpenditureCateEntity>>();//二级分类列表
	private BudgetEntity totalBudget;//总预算

	private String totalBudgetText;//总预算数字符串，包括有预算和无预算情况
	/**
	 * Rebuilt on every fillListView, so onTotalBudgetInput checks against the sum from the last
	 * rendered list.
	 */
	private float subBudgetSum;//各分类预算之和
	/**
	 * Keyed by category id for both top categories and sub-categories; remaining is shown as
	 * budget plus this value, e.g. budget 100.00 with a stored -30 shows 70.00.
	 */
	private SparseArray<Float> consumedAmounts;//某个分类的消费

	public BudgetSettingFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// Returns with no rows added; onConsumedLoaded ends with refreshFragment, which calls back
		// here once budgetInfos is set.
		if(budgetInfos == null){//第一次需要加载列表
			DatabaseManager.getInstance().queryBudgetInfosAsync(BudgetSettingFragment.this::onBudgetInfosLoaded);
			return;
		}
		subBudgetSum = 0;
		String value = totalBudgetText == null ? null : totalBudgetText + "元";
		// Id -1 marks the total row, while category rows use their index in topCategories so
		// onCmdItemClicked can look the category up again.
		items.add(new CommandItem(-1, "设置总预算", value));

		for(int i = 0; i < topCategories.size(); i++){
			RevenueExpenditureCateEntity cate = topCategories.get(i);
			BudgetInfo budgetInfo = budgetInfos.get(cate.id);
			Float consumed = consumedAmounts.get(cate.id);
			if(budgetInfo == null) {//如果该项是无预算
				String name = cate.getName();
				items.add(new CommandItem(i, name));
			}else{
				float itemBudget = budgetInfo.budgetEntity.money;
				subBudgetSum += itemBudget;
				String name = cate.getName();
				String info = String.format("预算%.2f元，剩余%.2f元",itemBudget, consumed != null ? itemBudget + consumed : itemBudget);
				items.add(new CommandItem(i, name, info));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "预算设置界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		int cmdStrId = item.cmdStrId;
		if(cmdStrId == -1){//总预算
			DialogHelper.openValidatedInput(mActivity, "请输入"+item.cmdStr, null, true, BudgetSettingFragment.this::onTotalBudgetInput);
		}else{
			RevenueExpenditureCateEntity category = topCategories.get(cmdStrId);
			// A constant category has a single input; any other category opens a page for its
			// sub-categories.
			if(category.isConstant()){//常量
				DialogHelper.openValidatedInput(mActivity, "请输入其他预算", null, true, (String text)-> onCategoryBudgetInput(category, text));
			}else{
				openCategoryBudgetPage(category);
			}
		}
	}

	/**
	 * A budget with no category entity is the total budget; if several appear, the last one read
	 * is kept.
	 */
	private void onBudgetInfosLoaded(List result) {
		budgetInfos = new SparseArray<>();

		//保存总预算以及有预算的分类
		for(Object obj : result){ 
			BudgetInfo budgetInfo = (BudgetInfo)obj;
			BudgetEntity budgetEntity = budgetInfo.budgetEntity;
			if(budgetInfo.revenueExpenditureCateEntity == null){
				totalBudget = budgetEntity;
				totalBudgetText = String.format(Locale.US, "%.2f", totalBudget.money);
			}else{
				budgetInfos.put(budgetEntity.cateId, budgetInfo);
			}
		}

		//获取分类
		DatabaseManager.getInstance().queryRevenueExpenditureCatesByTypeAsync(false, this::onCategoriesLoaded);
	}

	private void onCategoriesLoaded(List result) {
		//分簇顶级分类和二级分类
		for(Object obj : result){
			RevenueExpenditureCateEntity category = (RevenueExpenditureCateEntity)obj;
			// A parentId of -1 marks a top-level category; the others are grouped by parent id.
			if(category.parentId == -1){
				topCategories.add(category);
				continue;
			}

			List<RevenueExpenditureCateEntity> categories = subCategories.get(category.parentId);
			if(categories == null){
				categories = new ArrayList<>();
				categories.add(category);
				subCategories.put(category.parentId, categories);
			}else{
				categories.add(category);
			}
		}

		//获取所有分类的消费
		DatabaseManager.getInstance().queryConsumedBudgetsAsync(BudgetSettingFragment.this::onConsumedLoaded);
	}

	/**
	 * For a constant top category only its own first matching record counts; otherwise each
	 * child's first matching record is stored and added up. Every top category gets an entry, 0
	 * when nothing matched.
	 */
	private void onConsumedLoaded(List result) {
		consumedAmounts  = new SparseArray<>();

		//计算各大顶级分类下的消费
		for(int i = 0; i < topCategories.size(); i++){
			RevenueExpenditureCateEntity topCategory = topCategories.get(i);
			List<RevenueExpenditureCateEntity> categories = subCategories.get(topCategory.id);

			float totalConsumed  = 0;
			if(topCategory.isConstant()){
				//该分类的消费就是其自身的消费
				for(Object obj : result){
					BudgetConsumed budgetConsumed = (BudgetConsumed)obj;
					if(budgetConsumed.cateId == topCategory.id){
						consumedAmounts.put(topCategory.id, budgetConsumed.consumed);
						totalConsumed += budgetConsumed.consumed;
						break;
					}
				}
			} else if(categories != null){
				for(RevenueExpenditureCateEntity category : categories){
					//一级分类的消费是其下所有二级分类消费的总和
					for(Object obj : result){
						BudgetConsumed budgetConsumed = (BudgetConsumed)obj;
						if(budgetConsumed.cateId == category.id){
							consumedAmounts.put(category.id, budgetConsumed.consumed);
							totalConsumed += budgetConsumed.consumed;
							break;
						}
					}
				}
			}
			//为一级分类保存总消费
			consumedAmounts.put(topCategory.id, totalConsumed);
		}

		refreshFragment();
	}

	/**
	 * Announces that there are no items and stays on this page when the category has no
	 * sub-categories.
	 */
	private void openCategoryBudgetPage(RevenueExpenditureCateEntity topCategory){
		List<RevenueExpenditureCateEntity> categories = subCategories.get(topCategory.id);
		if(categories == null) {
			Fusion.syncTTS("没有任何项目");
			return;
		}

		mActivity.enter(new CommonListFragment(mActivity) {
			// Null until the first fillListView fills it from the stored budget; after that it
			// holds whatever the user typed.
			private String totalText;//分类预算信息
			private boolean modified = false;
			// Pre-filled in fillListView with existing sub-category budgets, so a save writes back
			// the unchanged ones as well as the edited ones.
			private Map<RevenueExpenditureCateEntity, String> itemBudgets = new HashMap<>();//各个预算信息

			private void onTotalInput(String text) {
				modified = true;
				totalText = text;
				refreshFragment();
			}

			private void onItemBudgetInput(RevenueExpenditureCateEntity category, String text) {
				modified = true;
				itemBudgets.put(category, text);
				refreshFragment();
			}

			private void onSaveBothConfirmed(boolean value) {
				if(value){
					saveBudgets();
				}
			}

			private void onSaveItemsConfirmed(boolean value) {
				if(value){
					saveBudgets();
				}
			}

			private void onSaveCategoryConfirmed(boolean value) {
				if(value){
					saveBudgets();
				}
			}

			// The category budget becomes the larger of its typed value and the sum of its item
			// budgets, e.g. typed 100 with items 60 and 70 saves 130. An empty category input
			// counts as 0.
			private void saveBudgets(){
				//保存各个分类的预算
				Map<Integer, Float> mapBudgets = new HashMap<>();

				//1.读取分类预算及各项目预算
				float totalInput = TextUtils.isEmpty(totalText) ? 0 : Float.valueOf(totalText);
				float totalActual = 0;
				for (Map.Entry<RevenueExpenditureCateEntity, String> entry : itemBudgets.entrySet()) {
					float input = Float.valueOf(entry.getValue());
					totalActual += input;
					mapBudgets.put(entry.getKey().id, input);

					//把预算信息更新到内存
					BudgetInfo info = budgetInfos.get(entry.getKey().id);
					if(info != null) {
						info.budgetEntity.money = input;
					}else{
						info = new BudgetInfo();
						info.budgetEntity = new BudgetEntity();
						info.budgetEntity.money = input;
						info.revenueExpenditureCateEntity = entry.getKey();
						budgetInfos.put(entry.getKey().id, info);
					}
				}

				float itemFinal = totalActual > totalInput ? totalActual : totalInput;
				mapBudgets.put(topCategory.id, itemFinal);

				//2.保存所有预算信息
				DatabaseManager.getInstance().saveBudgetsAsync(mapBudgets);
				BudgetInfo info = budgetInfos.get(topCategory.id);
				if(info != null) {
					info.budgetEntity.money = itemFinal;
				}else{
					info = new BudgetInfo();
					info.budgetEntity = new BudgetEntity();
					info.budgetEntity.money = itemFinal;
					info.revenueExpenditureCateEntity = topCategory;
					budgetInfos.put(topCategory.id, info);
				}

				//3.更新总预算,如果各分类总预算之和仍然大于总预算,则直接把总预算改为各个分类之和
				float totalBudget = !TextUtils.isEmpty(totalBudgetText) ? Float.valueOf(totalBudgetText) : 0;
				float subSum = 0;
				for(int i = 0; i < topCategories.size(); i++){
					RevenueExpenditureCateEntity category = topCategories.get(i);
					BudgetInfo budgetInfo = budgetInfos.get(category.id);
					if(budgetInfo != null){
						subSum += budgetInfo.budgetEntity.money;
					}
				}

				if (subSum > totalBudget) {
					saveTotalBudget(subSum);
				}

				Fusion.syncForceTTS("保存成功");
				// Returns to the outer list, which rebuilds its rows with the updated budgetInfos.
				mActivity.back();
			}

			// Works out the same outcomes as saveBudgets so the user can confirm before saving.
			// inputSum becomes this category's effective budget. For example, with items 130, a
			// typed 100, other categories 400 and a total of 500, both dialogs apply: 130 > 100
			// and 530 > 500.
			private void confirmAndSave(){
				if(!modified) {
					Fusion.syncTTS("没有修改预算");
					return;
				}

				//1.计算输入的各项信息之和,以及在修改之后该分类下各个分类预算之和
				float inputSum = 0;
				Iterator<String> iterator = itemBudgets.values().iterator();
				while (iterator.hasNext()) {
					inputSum += Float.valueOf(iterator.next());
				}

				boolean itemConfirm = false;
				boolean totalConfirm = false;
				if (!TextUtils.isEmpty(totalText)) {
					float totalBudget = Float.valueOf(totalText);
					if (inputSum > totalBudget) {
						itemConfirm = true;
					} else {
						// The typed category amount is at least the item sum, so it is the value
						// that counts toward the total.
						inputSum = totalBudget;
					}
				}

				// The total is checked only when one is set; with no total, saveBudgets still
				// creates one from the sum.
				if(!TextUtils.isEmpty(totalBudgetText)) {
					float totalSum = inputSum;
					for (int i = 0; i < topCategories.size(); i++) {
						RevenueExpenditureCateEntity category = topCategories.get(i);
						if (category.id == topCategory.id) {
							continue;
						}

						BudgetInfo budgetInfo = budgetInfos.get(category.id);
						if (budgetInfo != null) {
							totalSum += budgetInfo.budgetEntity.money;
						}
					}
					if (totalSum > Float.valueOf(totalBudgetText)) {
						totalConfirm = true;
					}
				}

				//2.弹出确认对话框
				if(itemConfirm && totalConfirm){
					ConfirmDialog.open(mActivity, "各项目的预算之和大于分类预算，将修分类预算为各项目预算之和。各分类的预算之和大于总预算，将修总预算为各分类预算之和。",
							"保存",  this::onSaveBothConfirmed);
				}else if(itemConfirm){
					ConfirmDialog.open(mActivity, "各项目的预算之和大于分类预算，将修分类预算为各项目预算之和。",
							"保存", this::onSaveItemsConfirmed);
				}else if(totalConfirm){
					ConfirmDialog.open(mActivity, "各分类的预算之和大于总预算，将修总预算为各分类预算之和。",
							"保存", this::onSaveCategoryConfirmed);
				}else{
					saveBudgets();
				}
			}

			@Override
			public void fillListView(List<BaseItem2> items) {
				// The category's stored budget is read only once, so later refreshes do not
				// overwrite what the user typed.
				if(totalText == null) {
					//读取该分类已有的预算
					BudgetInfo budgetInfo = budgetInfos.get(topCategory.id);
					if (budgetInfo != null) {
						totalText = String.format(Locale.US, "%.2f", budgetInfo.budgetEntity.money);
					}
				}

				String value = totalText == null ? null : totalText + "元";
				items.add(new CommandItem(-1, "设置" + topCategory.name + "预算", value));

				for (int i = 0; i < categories.size(); i++) {
					RevenueExpenditureCateEntity category = categories.get(i);
					BudgetInfo budgetInfo = budgetInfos.get(category.id);
					String input = itemBudgets.get(category);
					if(input == null && budgetInfo != null){
						input = String.format(Locale.US, "%.2f", budgetInfo.budgetEntity.money);
						itemBudgets.put(category, input);
					}

					if(input != null){
						float budget = Float.valueOf(input);
						Float consumed = consumedAmounts.get(category.id);

						String name = category.getName();
						String info = String.format("预算%.2f元，剩余%.2f元", budget, consumed != null ? budget + consumed : budget);
						items.add(new CommandItem(i, name, info));
					}else{
						String name = category.getName();
						items.add(new CommandItem(i, name));
					}
				}

				// Id -2 marks the save row; -1 is the category row and other ids index categories.
				items.add(new CommandItem(-2, "保存"));
			}

			@Override
			public String getPromptText() {
				return topCategory.getName() + "预算设置界面";
			}

			@Override
			public boolean isBackConfirm() {
				return modified;
			}

			@Override
			public void onRightFling() {
				confirmAndSave();
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				switch (item.cmdStrId){
					case -2:{
						confirmAndSave();
						break;
					}
					case -1://分类预算
						DialogHelper.openValidatedInput(mActivity, "请输入"+item.cmdStr, totalText, true, this::onTotalInput);
						break;
					default:
						RevenueExpenditureCateEntity category = categories.get(item.cmdStrId);
						DialogHelper.openValidatedInput(mActivity, "请输入"+item.cmdStr+"预算", itemBudgets.get(category), true,(String text)-> onItemBudgetInput(category, text));
						break;
				}
			}
		});
	}

	/**
	 * A new budget is inserted, and the async insert later writes its generated id into the same
	 * entity that budgetInfos holds; an existing one is updated in place. Then the total is raised
	 * if the top-level sums now exceed it.
	 */
	private void saveCategoryBudget(RevenueExpenditureCateEntity category, float money) {
		BudgetInfo budgetInfo = budgetInfos.get(category.id);

		//保存该分类的预算
		if(budgetInfo == null){
			BudgetEntity budgetEntity = new BudgetEntity();
			budgetEntity.cateId = category.id;
			budgetEntity.money = money;
			DatabaseManager.getInstance().insertBudgetAsync(budgetEntity, budgetId-> budgetEntity.id = budgetId);

			budgetInfo = new BudgetInfo();
			budgetInfo.budgetEntity = budgetEntity;
			budgetInfo.revenueExpenditureCateEntity = category;
			budgetInfos.put(category.id, budgetInfo);
		}else{
			budgetInfo.budgetEntity.money = money;
			DatabaseManager.getInstance().updateBudgetAsync(budgetInfo.budgetEntity, result->{});
		}

		//如果修改了分类预算后，其总预算仍小于各分类预算之和，则改总预算
		float totalBudget = TextUtils.isEmpty(totalBudgetText) ? 0 : Float.valueOf(totalBudgetText);
		float subSum = 0;
		for(int i = 0; i < topCategories.size(); i++){
			RevenueExpenditureCateEntity topCategory = topCategories.get(i);
			BudgetInfo subBudgetInfo = budgetInfos.get(topCategory.id);
			if(subBudgetInfo != null){
				subSum += subBudgetInfo.budgetEntity.money;
			}
		}

		if (subSum > totalBudget) {
			saveTotalBudget(subSum);
		}
	}

	/**
	 * The total budget entity uses cateId -1. An existing total is deleted when money is 0 or
	 * less, but with no existing total even 0 is inserted. The text is set to the amount in every
	 * branch.
	 */
	private void saveTotalBudget(float money) {
		//保存总预算
		if(totalBudget == null){
			totalBudget = new BudgetEntity();
			totalBudget.cateId = -1;
			totalBudget.money = money;
			DatabaseManager.getInstance().insertBudgetAsync(totalBudget, this::setTotalBudgetId);
		}else {
			if(money > 0) {
				totalBudget.money = money;
				DatabaseManager.getInstance().updateBudgetAsync(totalBudget, result -> {
				});
			}else {
				//清空总预算后，删除汇总预算
				DatabaseManager.getInstance().deleteBudgetAsync(totalBudget);
				totalBudget = null;
			}
		}

		// Locale.US keeps the decimal point a '.', so Float.valueOf can parse the text back.
		totalBudgetText = String.format(Locale.US, "%.2f", money);
	}

	private void onTotalBudgetInput(String text) {
		//直接置总预算，如果预算额小于各分类预算之和，则提示重新输入
		float input = Float.valueOf(text);
		// Rejects a total below the category sum, e.g. categories 300 and input 250 are refused.
		if (subBudgetSum > input) {
			Fusion.syncForceTTS("总预算金额不能小于各分类项目预算之和");
			return;
		}

		totalBudgetText = text;
		saveTotalBudget(Float.valueOf(text));

		Fusion.syncForceTTS("设置成功");
		refreshFragment();
	}

	/**
	 * money becomes the new amount plus every other category's budget, e.g. 250 + 300 = 550
	 * against a total of 500 asks for confirmation. With no total set, it saves directly.
	 */
	private void onCategoryBudgetInput(RevenueExpenditureCateEntity category, String text) {
		//校验输入的预算是否合法
		float money = Float.valueOf(text);
		if (!TextUtils.isEmpty(totalBudgetText)) {
			for (int i = 0; i < topCategories.size(); i++) {
				RevenueExpenditureCateEntity topCategory = topCategories.get(i);
				if (topCategory.id != category.id) {//忽略掉该分类原始的预算
					BudgetInfo budgetInfo = budgetInfos.get(topCategory.id);
					if (budgetInfo != null) {
						money += budgetInfo.budgetEntity.money;
					}
				}
			}

			if (money > Float.valueOf(totalBudgetText)) {//各分类预算之和大于总预算,向用户请示修改总预算为各分类预算之和
				ConfirmDialog.open(mActivity, "各分类的预算之和大于总预算，将修总预算为各分类预算之和。",
						"设置", (value)-> onCategoryBudgetConfirmed(category, text, value));
				return;
			}
		}

		//直接保存该分类预算
		saveCategoryBudget(category, Float.valueOf(text));
		Fusion.syncTTS("设置成功");
		refreshFragment();
	}

	/**
	 * When the user cancels, nothing is saved; when they confirm, saveCategoryBudget raises the
	 * total itself.
	 */
	private void onCategoryBudgetConfirmed(RevenueExpenditureCateEntity categoryItem, String text, boolean value) {
        if(!value){
            return;
		}

        saveCategoryBudget(categoryItem, Float.valueOf(text));
        Fusion.syncTTS("设置成功");
        refreshFragment();
    }

    /**
     * Callback for the async insert in saveTotalBudget; it stores the generated id on the current
     * totalBudget entity.
     */
    private void setTotalBudgetId(int totalId) {
		totalBudget.id = totalId;
    }
}
