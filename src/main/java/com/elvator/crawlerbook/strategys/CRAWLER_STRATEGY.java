/*
 * Enumerates the crawl strategy classes, each constant named after the class it wraps, and maps a
 * class back to its constant.
 */
package com.elvator.crawlerbook.strategys;

public enum CRAWLER_STRATEGY {
	AiqidianzishuStrategy(AiqidianzishuStrategy.class),
	BixiawenxueStrategy(BixiawenxueStrategy.class),
	ChangfengwenxueStrategy(ChangfengwenxueStrategy.class),
	DajiadushuyuanStrategy(DajiadushuyuanStrategy.class),
	DingdianxueStrategy(DingdianxueStrategy.class),
	JiujiuxiaoshuoStrategy(JiujiuxiaoshuoStrategy.class),
	JunzijuyiStrategy(JunzijuyiStrategy.class),
	ShuhahaStrategy(ShuhahaStrategy.class),
	SuimengxiaoshuoStrategy(SuimengxiaoshuoStrategy.class),
	YisouxiaoshuoStrategy(YisouxiaoshuoStrategy.class),
	Zei8Strategy(Zei8Strategy.class),
	BiqugeStrategy(BiqugeStrategy.class);
	
	private final Class<? extends BaseCrawlStrategy> strategyClass;
	
	private CRAWLER_STRATEGY(Class<? extends BaseCrawlStrategy> strategyClass) {
		this.strategyClass = strategyClass;
	}
	
	public Class<? extends BaseCrawlStrategy> getStrategyClass() {
		return strategyClass;
	}
	
	/**
	 * Linear search by class identity over all constants; a class not listed here, including a
	 * subclass of a listed one, gives null.
	 */
	public static CRAWLER_STRATEGY getStrategyByClass(Class<? extends BaseCrawlStrategy> strategyClass) {
		for(CRAWLER_STRATEGY crawler_strategy : CRAWLER_STRATEGY.values()) {
			if(crawler_strategy.getStrategyClass() == strategyClass) {
				return crawler_strategy;
			}
		}
		return null;
	}
}
