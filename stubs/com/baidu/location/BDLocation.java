/* Stand-in for the Baidu location SDK (com.baidu.location, no registry serves it): a located place,
 * with the members the game client reads. */
package com.baidu.location;

public class BDLocation {
    private int locType;
    private String addrStr;
    private String province;
    private String city;
    private String district;

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
