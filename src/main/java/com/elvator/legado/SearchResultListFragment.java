/*
 * Shows a fixed list of search-result book cards, ranked once at construction by how well each
 * matches the keyword. scoreCard weighs matches in the name, author and intro, and sortCards
 * orders the cards by descending score. fillListView adds the cards, then posts a model refresh to
 * the handler so it runs after the current call returns. Clicking a card opens BookDetailFragment
 * with the card's own category and source.
 */
package com.elvator.legado;

import android.os.Handler;

import com.elvator.common.BaseItem2;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.booksource.BookSourceDetail;
import app.booksource.LegadoBookCardItem;

public class SearchResultListFragment extends CommonListFragment {

	private BookSourceDetail bookSource;
	private List<LegadoBookCardItem> bookCards;
	private String keyword;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this fragment.
	 */
	private Handler handler = new Handler();

	public SearchResultListFragment(CommonListActivity a, BookSourceDetail detail, List<LegadoBookCardItem> bookCards, String keyword) {
		super(a);
		this.bookSource = detail;
		// A null list becomes empty, so later code needs no null checks.
		this.bookCards = bookCards != null ? bookCards : new ArrayList<>();
		this.keyword = keyword;
		
		if (!this.bookCards.isEmpty()) {
			sortCards();
		}
	}

	@Override
	public void fillListView(List<BaseItem2> lst) {
		Log.d("SourceSearchResultListFragment", "fillListView called");
		Log.d("SourceSearchResultListFragment", "source: " + (bookSource != null ? bookSource.getName() : "null"));
		Log.d("SourceSearchResultListFragment", "bookCards size: " + (bookCards != null ? bookCards.size() : "null"));
		
		if (bookCards != null && !bookCards.isEmpty()) {
			lst.addAll(bookCards);
			Log.d("SourceSearchResultListFragment", "Added " + bookCards.size() + " book cards to list");
			// 数据添加完成后，投递到消息队列再刷新模型
			handler.post(() -> refreshCards());
		} else {
			Log.d("SourceSearchResultListFragment", "No book cards to display");
		}
	}

	@Override
	public String getPromptText() {
		return "小说列表界面";
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof LegadoBookCardItem) {
			LegadoBookCardItem bookCard = (LegadoBookCardItem) item;
			openCard(bookCard);
		}
	}

	private void openCard(LegadoBookCardItem card) {
		// The card's category stands in as the search source, and no explore entry is passed.
		mActivity.enter(new BookDetailFragment(mActivity, card.getCategory(), null, card.getBookUrl(), card.getSource(), card));
	}
	
	/**
	 * 刷新卡片列表显示
	 */
	private void refreshCards() {
		refreshModel();
		Log.d("SourceSearchResultListFragment", "refreshModel called");
	}
	
	/**
	 * 对书籍卡片进行智能排序
	 * 排序依据：书名匹配 > 作者匹配 > 简介匹配
	 */
	private void sortCards() {
		if (keyword == null || keyword.trim().isEmpty()) {
			return;
		}
		
		final String lowerKeyword = keyword.toLowerCase().trim();
		
		// Scores are recomputed on each comparison. Collections.sort is stable, so cards with
		// equal scores keep their incoming order.
		Collections.sort(bookCards, new Comparator<LegadoBookCardItem>() {
			@Override
			public int compare(LegadoBookCardItem card1, LegadoBookCardItem card2) {
				float score1 = scoreCard(card1, lowerKeyword);
				float score2 = scoreCard(card2, lowerKeyword);
				// 分数高的排在前面
				return Float.compare(score2, score1);
			}
		});
	}
	
	/**
	 * 为书籍卡片计算匹配分数
	 * @param card 书籍卡片
	 * @param keyword 关键词（已转小写）
	 * @return 匹配分数
	 */
	private float scoreCard(LegadoBookCardItem card, String keyword) {
		float score = 0;
		
		String name = card.getName() != null ? card.getName().toLowerCase() : "";
		String author = card.getAuthor() != null ? card.getAuthor().toLowerCase() : "";
		String intro = card.getIntro() != null ? card.getIntro().toLowerCase() : "";
		
		// 完全匹配（权重最高）
		if (name.equals(keyword)) {
			score += 100;
		}
		// 包含关键词
		else if (name.contains(keyword)) {
			// Earlier matches score higher. A keyword at index 0 adds 60, and one at index 4 adds
			// 52.
			score += 50 + (10.0f / (name.indexOf(keyword) + 1)); // 越靠前分数越高
		}
		
		// 单独匹配每个词
		String[] words = keyword.split("\\s+");
		for (String word : words) {
			if (!word.isEmpty()) {
				if (name.contains(word)) {
					score += 30;
				}
				if (author.contains(word)) {
					score += 20;
				}
				if (intro.contains(word)) {
					score += 5;
				}
			}
		}
		
		// 作者匹配（权重较高）
		if (!author.isEmpty() && author.equals(keyword)) {
			score += 40;
		} else if (!author.isEmpty() && author.contains(keyword)) {
			score += 15;
		}
		
		// 简介匹配（权重较低）
		if (!intro.isEmpty() && intro.contains(keyword)) {
			score += 8;
			// 如果简介中出现多次关键词，分数更高
			int count = countOccurrences(intro, keyword);
			// Two points per occurrence, capped at 10. Three hits add 8+6=14, and five or more add
			// 18.
			score += Math.min(count * 2, 10);
		}
		
		return score;
	}
	
	/**
	 * 统计字符串中关键词出现的次数
	 * @param str 目标字符串
	 * @param keyword 关键词
	 * @return 出现次数
	 */
	private int countOccurrences(String str, String keyword) {
		// An empty keyword would always match at the same index without advancing, so the loop
		// below would never end.
		if (str.isEmpty() || keyword.isEmpty()) {
			return 0;
		}
		
		int count = 0;
		int index = 0;
		// Matches are counted without overlap. "aaaa" contains "aa" twice.
		while ((index = str.indexOf(keyword, index)) != -1) {
			count++;
			index += keyword.length();
		}
		return count;
	}

}
