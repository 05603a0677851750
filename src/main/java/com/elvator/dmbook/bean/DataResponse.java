/*
 * Adds one payload object of type T to ApiResponse's return code and message; the package-private
 * empty constructor leaves the payload null.
 */
package com.elvator.dmbook.bean;

import com.elvator.game.DTO.ApiResponse;

public class DataResponse<T> extends ApiResponse {

    T object;

    DataResponse() {

    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }


    public DataResponse(int retcode, String retmsg) {
        super(retcode, retmsg);
    }

    public DataResponse(int retcode, String retmsg, T object) {
        super(retcode, retmsg);
        this.object = object;
    }
}
