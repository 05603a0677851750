package com.elvator.support.tts;

/**
 * The speech engines a reading voice can use. Stored settings keep the ordinal, so the order stays.
 */
public enum InVoiceEngine {
	SingleVoice("单音色语音", "内置语音引擎，中英文使用同一个音色"),
	DoubleVoice("中英双音色语音", "内置语音引擎，中文和英文分别使用各自的音色"),
	ThirdVoice("第三方语音引擎", "使用手机上安装的其他语音引擎朗读"),
	FollowDMVoice("跟随主程序语音", "使用读屏主程序当前的语音设置朗读"),
	ByteDanceVoice("字节跳动在线语音", "在线语音，需要网络连接"),
	VivoVoice("vivo在线语音", "在线语音，需要网络连接"),
	Off("关闭语音", "不朗读");

	private final String name;
	private final String desc;

	InVoiceEngine(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
