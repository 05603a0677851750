/*
 * Lombok @Data bean holding one recognition segment's fields, with generated accessors, equals and
 * toString.
 */
package com.elvator.audiototext.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AsrData {
    private String onebest;
    private String recvid;
    private int sn;
    private int speaker;
    private int bg;
    private int ed;
    private String src;
    private String var;
}
