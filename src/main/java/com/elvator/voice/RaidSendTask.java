/*
 * Holds raw bytes to send with no reply expected. doInBackground passes the task to
 * VoiceRaid.sendSequenced, which plays it and waits, and then reports true. It shows no progress
 * dialog and plays no sound, but the listener is still called. SendResultListener forwards
 * onExecute to onSendResult.
 */
package com.elvator.voice;

public class RaidSendTask extends RaidCommandTask {

    private final byte[] data;

    public RaidSendTask(byte[] data) {
        // The byte[] superclass constructor sets command 0x83, a null payload and replyLength 12.
        super(data);
        this.data = data;
    }

    /**
     * 获取数据载荷
     *
     * @return 数据载荷
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取声道配置
     */
    public int getChannelConfig() {
        // Returns the inherited replyLength, which is 12 for this class.
        return replyLength;
    }

    /**
     * 发送结果监听器
     */
    public interface SendResultListener extends ExecuteListener {
        void onSendResult(RaidCommandTask cmd);

        @Override
        default void onExecute(RaidCommandTask task) {
            onSendResult(task);
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onExecute(this);
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
    	VoiceRaid voiceRaid = VoiceRaid.getInstance();
        if (!voiceRaid.isEarphoneConnected()) {
            message = "没有检测到红外设备,请重新插入红外设备";
            return false;
        }

        voiceRaid.sendSequenced(this);

        // True means only that the data was played; no reply is read. sendSequenced may clear the
        // listener, and then onPostExecute notifies nobody.
        return true;
    }
}
