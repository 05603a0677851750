package com.elvator.telrolix;

import com.elvator.audiototext.AudioToTextForgroundService;

/**
 * 文本转音频期间的前台服务。
 */
public class TelroLixForgroundService extends AudioToTextForgroundService {

    @Override
    protected String getTitle() {
        return "文本转音频正在转换";
    }
}
