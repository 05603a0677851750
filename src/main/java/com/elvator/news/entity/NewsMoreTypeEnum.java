package com.elvator.news.entity;

/**
 * Article channels of the data API. id is the category (1 门户, 3 博客, 4 专栏, 10 国家机构,
 * 15 学习强国); interfaceId is the channel number sent to the API.
 */
public enum NewsMoreTypeEnum {
	XINHUA(1, "新华网", 101),
	PEOPLE(1, "人民网", 102),
	BLOG(3, "博客精选", 301),
	COLUMN(4, "专栏文章", 401),
	GOV(10, "国务院", 1001),
	XXQG(15, "学习强国", 1501);

	private final int id;
	private final String name;
	private final int interfaceId;

	NewsMoreTypeEnum(int id, String name, int interfaceId) {
		this.id = id;
		this.name = name;
		this.interfaceId = interfaceId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getInterfaceId() {
		return interfaceId;
	}
}
