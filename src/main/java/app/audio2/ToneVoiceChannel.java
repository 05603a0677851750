package app.audio2;

import com.elvator.voice.RaidCommandTask;

/**
 * 学习指令: the device waits for a key of another remote and answers with what it received.
 */
public class ToneVoiceChannel extends RaidCommandTask {
    public ToneVoiceChannel() {
        super((byte) 0x86);
        // 等待用户按下遥控器按键, 约10秒
        maxRetry = 100;
    }
}
