/*
 * Requests one location fix with address lookup and caches the resulting address text in a
 * process-wide singleton. requestAddress starts a new location client with handleLocation as its
 * listener. handleLocation stops the client on its first callback, so each request gives at most
 * one update, and stores the address for the static getAddress. The province, city and district of
 * an accepted fix become a prefix, which is stripped from later addresses that start with it.
 */
package app.qualavik;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 获取当前地理位置，缓存定位得到的地址字符串。
 * 首次记录地址前缀，之后以相同前缀开头的地址去掉该前缀。
 */
public class AddressLocator {

    private static AddressLocator instance = null;

    private final Context context;

    private LocationClient locationClient = null;

    private String lastPrefix = null;

    private String address = null;

    private AddressLocator(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed wins; later calls return the same instance and ignore their
     * argument.
     */
    public static AddressLocator getInstance(Context context) {
        if (instance == null) {
            instance = new AddressLocator(context);
        }
        return instance;
    }

    /**
     * Returns null until an instance exists and an accepted fix has arrived.
     */
    public static String getAddress() {
        if (instance == null) {
            return null;
        }
        return instance.address;
    }

    private void handleLocation(BDLocation bdLocation) {
        // Stopping first makes every request a single fix, even when the result is rejected below.
        locationClient.stop();

        String addrStr = bdLocation.getAddrStr();
        if (addrStr != null) {
            // 只处理定位类型为 61 或 161 的结果
            switch (bdLocation.getLocType()) {
                case 61:
                case 161:
                    // Example: the first accepted fix has a null prefix, so it is stored whole and
                    // sets the prefix to "PCD". A later "PCDroad 5" is then stored as "road 5". An
                    // address that does not start with the prefix replaces it and is stored whole.
                    if (lastPrefix != null && addrStr.startsWith(lastPrefix)) {
                        addrStr = addrStr.substring(lastPrefix.length());
                    } else {
                        lastPrefix = bdLocation.getProvince() + bdLocation.getCity() + bdLocation.getDistrict();
                    }
                    Log.d("Util_", "[]===========addrStr:" + addrStr);
                    address = addrStr;
                    break;
            }
        }
    }

    public void startLocation(BDLocationListener listener) {
        if (locationClient != null) {
            locationClient.stop();
            locationClient.unregisterLocationListener(listener);
        }

        // Each call builds a new client, with options asking for an address, GPS and location
        // notifications.
        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(listener);

        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setCoorType("bd09ll");
        option.setOpenGps(true);
        option.setLocationNotify(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    public void requestAddress() {
        Log.d("Util_", "[requestAddr]===========");
        startLocation(this::handleLocation);
    }
}
