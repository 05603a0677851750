/*
 * Wraps one command to the audio-jack device as an AsyncTask. The constructors encode the command,
 * with optional data, into a short[] waveform through VoiceProtocol. doInBackground hands the task
 * to the VoiceRaid singleton, which plays the waveform and waits for a reply. onPostExecute plays
 * a success or error sound, dismisses the optional progress dialog and notifies the listener.
 * showProgress must be called before execute for the dialog to appear in onPreExecute. Subclasses
 * replace doInBackground and reuse message, listener and progressDialog.
 */
package com.elvator.voice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.elvator.common.Util2;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import app.audio2.VoiceProtocol;

/**
 * 红外设备指令任务
 */
public class RaidCommandTask extends AsyncTask<Integer, Integer, Boolean> {
    byte command;
    /**
     * Encoded waveform played by VoiceRaid. It is null when built with the byte[] constructor.
     */
    private final short[] payload;
    private byte[] response = null;
    protected String message = null;
    protected ExecuteListener listener = null;
    ProgressDialog progressDialog = null;
    /**
     * VoiceRaid polls for a reply every 100 ms until the retry counter passes this value. With 20
     * that is at most 22 polls, about 2.2 seconds.
     */
    protected int maxRetry = 20;
    /**
     * 4 for command tasks and 12 for the byte[] constructor. RaidSendTask reports it as its
     * channel config.
     */
    protected int replyLength;
    
    public RaidCommandTask(byte command) {
        this(command, null);  // 发送不带数据的工具命令
    }

    public RaidCommandTask(byte command, byte[] data) {
        this.replyLength = 4;
        this.command = command;
        // If VoiceProtocol has a predefined tone packet for the command, it is used and data is
        // not encoded. Otherwise a packet is built from the command and data.
        byte[] protocol = VoiceProtocol.getToneData(command);

        if (protocol == null) {
            protocol = VoiceProtocol.buildPacket(this.command, data);
        }

        payload = VoiceProtocol.buildWaveform(this.command, protocol);

        Log.d("[创建指令] " + toString() + "  DATA: SND LEN " + payload.length);
    }

    /**
     * 创建渠道代理请求 发送数据
     *
     * @param data 数据
     */
    public RaidCommandTask(byte[] data, boolean sendData) {
        this.replyLength = 4;
        // The first byte of data is the command, and the whole array, command byte included, is
        // encoded. data must not be empty.
        this.command = data[0];
        this.payload = VoiceProtocol.buildWaveform(command, data);

        Log.d("[创建指令] " + toString() + "  DATA:" + RCFusion.echoByteArray(data));
    }

    /**
     * The bytes argument is not stored here. command is fixed to 0x83 and payload stays null.
     * RaidSendTask keeps the bytes itself.
     */
    public RaidCommandTask(byte[] bytes) {
    	this.command = (byte)0x83;
        this.payload = null;
        this.replyLength = 12;
    }
    public int getReplyLength() {
    	return replyLength;
    }
    
    /**
     * 用户提示
     *
     * @return 执行后信息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 获取命令
     *
     * @return Command
     */
    public byte getCommand() {
        return command;
    }
    
    public int getMaxRetry() {
        return maxRetry;
    }

    /**
     * 获取回应数据
     *
     * @return 回应数据
     */
    public byte[] getResponse() {
        return response;
    }

    /**
     * 获取数据载荷
     *
     * @return 数据载荷
     */
    public short[] getPayload() {
        return payload;
    }

    /**
     * 检测回应数据有效性
     *
     * @param response 回应数据
     * @return 是否有效
     */
    public boolean checkResponse(byte[] response) {
        return VoiceProtocol.isValidPacket(response);
    }

    /**
     * 获取指令简称
     *
     * @return 指令简称
     */
    public String getCommandName() {
        return VoiceProtocol.getToneName(command);
    }

    @Override
    public String toString() {
        String leading = "";

        // The cases are signed bytes: -116 = 0x8C, -117 = 0x8B, -118 = 0x8A, -125 = 0x83, -122 =
        // 0x86, -124 = 0x84. Other commands get no prefix.
        switch (command) {
            case -116:
                leading = "IAP::ENTER: ";
                break;

            case -117:
                leading = "IAP::EXIT: ";
                break;

            case -118:
                leading = "IAP::DOWNLOAD: ";
                break;

            case -125:
                leading = "DATA::KEY: ";
                break;

            case -122:
                leading = "DATA::LEARN: ";
                break;

            case -124:
                leading = "DATA::INFO: ";
                break;
        }

        return leading + VoiceProtocol.getToneName(command);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
    	VoiceRaid voiceRaid = VoiceRaid.getInstance();
        if (!voiceRaid.isEarphoneConnected()) {
            message = "没有检测到红外设备,请重新插入红外设备";
            return false;
        }
        
        // The reply is kept for getResponse. null means no matching reply came within the retries.
        if ((response = voiceRaid.sendCommand(this)) == null) {
            message = "无法和红外设备进行通信";
            return false;
        }
        
        return true;
    }

    /***
     * 指令执行完毕
     *
     * @param result 执行结果
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // A null result skips the sound but still dismisses the dialog and notifies the listener.
        if (result != null) {
            if (result) {
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
            } else {
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_ERROR);
            }
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (listener != null) {
            listener.onExecute(this);
        }
    }

    /**
     * 添加监听器
     *
     * @param listener 监听器
     */
    public void setListener(ExecuteListener listener) {
        this.listener = listener;
    }

    /**
     * 显示执行进度
     *
     * @param context     Context
     * @param title       标题
     * @param description 描述
     */
    public void showProgress(Context context, String title, String description) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(description);
        progressDialog.setCancelable(false);
    }

    /**
     * 指令执行监听器
     */
    public interface ExecuteListener {
        /**
         * 指令执行完毕
         *
         * @param task 当前指令
         */
        void onExecute(RaidCommandTask task);
    }

    @Override
    protected void onPreExecute() {
        // The dialog exists only if showProgress was called before execute.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
