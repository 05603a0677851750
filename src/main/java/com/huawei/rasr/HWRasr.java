package com.huawei.rasr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.huawei.rasr.bean.EventType;
import com.huawei.rasr.bean.RasrRequest;
import com.huawei.rasr.bean.RasrResponse;
import com.huawei.rasr.bean.RespType;
import com.huawei.rasr.bean.UserInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * 实时语音识别：取得 token 后经 WebSocket 连接识别服务，发送 START 配置，再把麦克风的 16kHz 16bit 单声道 PCM
 * 按帧发出；服务端的结果、事件和错误在主线程上交给监听者。
 */
public class HWRasr {
    private static final int SAMPLE_RATE = 16000;
    private static final String REGION = "cn-north-4";
    // 账号未随源码提供
    private static final String USER_NAME = "";
    private static final String PASSWORD = "";
    private static final String DOMAIN_NAME = "";
    private static final String PROJECT_ID = "";

    private final Context context;
    private final UserInfo userInfo = new UserInfo(USER_NAME, PASSWORD, DOMAIN_NAME, REGION, PROJECT_ID);
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RasrListener listener;
    private WebSocket webSocket;
    private volatile boolean recording;
    private volatile boolean cancelled;

    public HWRasr(Context context) {
        this.context = context;
    }

    /**
     * 设置监听并开始识别。
     */
    public void start(RasrListener listener) {
        this.listener = listener;
        cancelled = false;
        new Thread(this::connect).start();
    }

    private void connect() {
        try {
            String token = TokenService.getCachedToken(userInfo.getProjectId());
            if (token == null) {
                token = TokenService.fetchToken(userInfo);
            }
            Request request = new Request.Builder().url(userInfo.getUrl()).header("X-Auth-Token", token).build();
            WebSocket socket = client.newWebSocket(request, socketListener);
            webSocket = socket;
            if (cancelled) {
                socket.close(1000, null);
            }
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            recording = true;
            if (cancelled) {
                recording = false;
                socket.close(1000, null);
                return;
            }
            socket.send(new RasrRequest("pcm16k16bit", "chinese_16k_general").constructParams());
            new Thread(() -> record(socket)).start();
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            RasrResponse response = JSON.parseObject(text, RasrResponse.class);
            RespType type = response.getResp_type();
            if (type == RespType.RESULT) {
                handler.post(() -> {
                    if (listener != null) listener.onResult(response);
                });
            } else if (type == RespType.EVENT) {
                if (response.getEvent() == EventType.VOICE_END || response.getEvent() == EventType.EXCEEDED_SILENCE) {
                    handler.post(() -> {
                        if (listener != null) listener.onSpeechEnd();
                    });
                }
            } else if (type == RespType.ERROR || type == RespType.FATAL_ERROR) {
                stopRecording();
                handler.post(() -> {
                    if (listener != null) listener.onError(response);
                });
            } else if (type == RespType.END) {
                stopRecording();
                socket.close(1000, null);
                handler.post(() -> {
                    if (listener != null) listener.onComplete();
                });
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            stopRecording();
            fail(t.getMessage());
        }
    };

    private void fail(String message) {
        RasrResponse response = new RasrResponse();
        response.setResp_type(RespType.ERROR);
        response.setError_code("SIS.0303");
        response.setError_msg(message);
        handler.post(() -> {
            if (listener != null) listener.onError(response);
        });
    }

    private void record(WebSocket socket) {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1280);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        byte[] frame = new byte[1280];
        try {
            recorder.startRecording();
            while (recording) {
                int n = recorder.read(frame, 0, frame.length);
                if (n > 0) {
                    socket.send(ByteString.of(frame, 0, n));
                } else if (n < 0) {
                    break;
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    private void stopRecording() {
        recording = false;
    }

    /**
     * 说话结束：停止录音，发送 END，等待最后的结果。
     */
    public void endSpeech() {
        stopRecording();
        if (webSocket != null) {
            webSocket.send("{\"command\":\"END\",\"cancel\":\"false\"}");
        }
    }

    /**
     * 取消：停止录音，放弃结果并断开。
     */
    public void cancel() {
        cancelled = true;
        stopRecording();
        if (webSocket != null) {
            webSocket.send("{\"command\":\"END\",\"cancel\":\"true\"}");
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    /**
     * 释放：取消识别，此后不再回调。
     */
    public void release() {
        listener = null;
        cancel();
    }
}
