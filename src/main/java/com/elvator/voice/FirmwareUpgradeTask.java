/*
 * Upgrades the device firmware over the audio link as a background task. It sends the enter-IAP
 * command (-116), waits, and streams the firmware file in framed chunks with command -118. It then
 * sends the exit-IAP command (-117) whatever the write result was. Progress is published as a
 * percentage into the inherited progress dialog. In partial mode frame 0 is skipped and the loop
 * stops after frame 1.
 */
package com.elvator.voice;

import android.os.SystemClock;

import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FirmwareUpgradeTask extends RaidCommandTask {

    /**
     * When true, frame 0 is logged but not sent, and the loop breaks after frame 1, so only one
     * frame goes to the device.
     */
    private final boolean partialUpload;

    public FirmwareUpgradeTask(byte command, boolean isVoice) {
        super(command, null);
        partialUpload = isVoice;
    }

    private int writeFirmware(File firmware) {
    	VoiceRaid voiceRaid = VoiceRaid.getInstance();
        RandomAccessFile fileReader = null;
        // 8 on an I/O failure or an unplugged device, 4 on success. The caller treats only 4 as
        // success.
        int result = 8;

        try {
            fileReader = new RandomAccessFile(firmware, "r");

            // 每帧发送数据最大为128字节
            int FRAME_LENGTH = 128;

            // The first 0x9000 bytes of the file are skipped and only the rest is sent. Example: a
            // file of 0x9000 + 300 bytes gives a dataLength of 300.
            long dataLength = fileReader.length() - 0x9000;
            byte[] data = new byte[FRAME_LENGTH];

            // 最大发送帧数
            int maxFrame = (int) ((dataLength + FRAME_LENGTH - 1) / FRAME_LENGTH);
            // Each frame is byte 0 = total frame count, byte 1 = frame number, then 128 data
            // bytes. The (byte) casts keep only the low 8 bits of each count.
            byte[] frame = new byte[FRAME_LENGTH + 2];

            if (dataLength > 0) {
                // 开始读取固件文件写入数据
                fileReader.seek(0x9000);

                // 循环写入数据
                int readCount;
                int frameNum = 0;
                while ((readCount = fileReader.read(data)) > 0) {
                    if (readCount < data.length) {
                        // A short last read is padded with 0xFF, so every frame carries 128 data
                        // bytes. Example: reading 44 bytes adds 84 padding bytes.
                        Arrays.fill(data, readCount, data.length, (byte) 0xFF);
                    }

                    System.arraycopy(data, 0, frame, 2, data.length);
                    frame[0] = (byte) (maxFrame);  // total frame count
                    frame[1] = (byte) (frameNum);  // frame number

                    // 发送数据指令
                    if (!partialUpload || frameNum != 0) {
                        RaidCommandTask task = new RaidCommandTask((byte) -118, frame);
                        byte[] protocol = voiceRaid.sendCommand(task);

                        // Resends the same frame until reply byte 3 is 0x04, and gives up with 8
                        // once the device is unplugged.
                        while (protocol == null || protocol[3] != 0x04) {
                            if (!voiceRaid.isEarphoneConnected()) {
                                return result;
                            }
                            protocol = voiceRaid.sendCommand(task);
                            Log.d(String.format("固件失败 等待重试: [%d/%d]", frameNum, maxFrame));
                        }
                    } else {
                        Log.d("忽略第一帧");
                    }

                    // for debug
                    Log.d(String.format("固件升级进度:写入: [%d/%d]", frameNum, maxFrame));

                    if (partialUpload && frameNum == 1) {
                        break;
                    }

                    // Percent is computed before the increment. With 3 frames it reports 0, 33 and
                    // 66, so 100 is never published here.
                    publishProgress(frameNum++ * 100 / maxFrame);
                }
            }

            // This is also reached when dataLength <= 0, so a file no longer than the skipped
            // header counts as success with nothing sent.
            result = 4;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage passed to publishProgress in writeFirmware.
        progressDialog.setMessage("固件更新进度 ：" + values[0]);
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
    	VoiceRaid voiceRaid = VoiceRaid.getInstance();
        if (!voiceRaid.isEarphoneConnected()) {
            message = "没有检测到红外设备,请重新插入红外设备";
            return false;
        }

        // 发送进入IAP模式命令
        RaidCommandTask task = new RaidCommandTask((byte) -116);
        byte[] protocol = voiceRaid.sendCommand(task);
        
        // A missing reply, or a reply with byte 3 equal to 0x00, counts as refusal to enter IAP
        // mode, and nothing is written.
        if (protocol == null || protocol[3] == 0x00) {
            message = "无法进入IAP模式";
            return false;
        } else {
            SystemClock.sleep(500);
            File firmware = new File(RCFusion.DEBUG_DIR, "MYDATA.BIN");
            int ret = writeFirmware(firmware);
            if (ret != 4) {
                message = "固件升级失败: " + ret;
                Log.d("固件升级失败" + ret);
            } else {
                message = "固件升级成功";
                Log.d("固件升级成功");
            }
            
            // 发送退出IAP模式命令
            task = new RaidCommandTask((byte) -117);
            protocol = voiceRaid.sendCommand(task);
            
            if (protocol == null || protocol[3] == 0x00) {
                message = "无法退出iap模式";
                return false;
            }
            // Only a write result of 4 together with a successful exit gives true.
            return ret == 4;
        }
    }
}
