package com.elvator.common;

/**
 * 一个标识接口
 */
public interface CommonMarker {


}
