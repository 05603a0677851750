/*
 * Lombok bean that pairs a code and a description with one nested AsrData record and string
 * metadata.
 */
package com.elvator.audiototext.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AsrResult {
    private String sid;
    private String action;
    private AsrData data;
    private int code;
    private String desc;
    private String type;
}
