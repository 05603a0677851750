package com.elvator.legado;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 章节菜单页码状态容器（按 bookUrl 缓存至 static Map）。
 */
public class ReadPageState {

	/** bookUrl -> 页码状态。进程级缓存，不落盘 */
	private static final Map<String, ReadPageState> cache =
			new ConcurrentHashMap<String, ReadPageState>();

	/** 当前章节页码 */
	public int page = 1;
	/** 是否已手动跳转过（防首次构造用进度覆盖用户跳转） */
	public boolean chapterHasJump = false;

	private ReadPageState() {}

	/**
	 * 获取对应书的页码状态（同一 bookUrl 永远返回同一实例）。
	 * bookUrl 为 null 时按空串处理，避免 Map key 为空。
	 */
	public static ReadPageState forBookUrl(String bookUrl) {
		String key = bookUrl == null ? "" : bookUrl;
		ReadPageState s = cache.get(key);
		if (s == null) {
			s = new ReadPageState();
			// If two callers race, the loser adopts the stored instance, so each key maps to
			// exactly one state object.
			ReadPageState exist = cache.putIfAbsent(key, s);
			if (exist != null) s = exist;
		}
		return s;
	}
}
