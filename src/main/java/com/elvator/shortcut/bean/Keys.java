package com.elvator.shortcut.bean;

/**
 * The keys a shortcut can be put on; the setting key is "new_" + name().
 */
public enum Keys {
	KEY_0("0键"), KEY_1("1键"), KEY_2("2键"), KEY_3("3键"), KEY_4("4键"),
	KEY_5("5键"), KEY_6("6键"), KEY_7("7键"), KEY_8("8键"), KEY_9("9键"),
	KEY_STAR("星号键"), KEY_POUND("井号键"), KEY_CALL("拨号键"), KEY_MENU("菜单键"),
	KEY_BACK("返回键"), KEY_HOME("主页键"), KEY_VOLUME_UP("音量加键"), KEY_VOLUME_DOWN("音量减键");

	private final String name;

	Keys(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
