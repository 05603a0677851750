/* Stand-in for the Baidu location SDK (com.baidu.location): the options of a location request. */
package com.baidu.location;

public class LocationClientOption {
    boolean needAddress;
    String coorType;
    boolean openGps;
    boolean locationNotify;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }
}
