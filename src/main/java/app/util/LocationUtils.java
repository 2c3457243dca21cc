/*
 * Returns the most accurate last-known fix among the enabled location providers, or null when none
 * of them has one; it makes no new location request.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtils {
    /**
     * getLastKnownLocation 方法用于获取最后已知的位置.
     *
     * @param context 用于访问系统服务的Context对象。
     * @return Location 最后已知的位置对象。
     */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        Context applicationContext = context.getApplicationContext();

        // 获取位置管理器
        LocationManager mLocationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

        // 获取所有可用的位置提供器
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;

        // The caller must already hold location permission; the suppressions only silence lint, so
        // a missing permission surfaces as a SecurityException.
        for (String provider : providers) {
            // 获取上次已知的位置
            @SuppressLint("MissingPermission") Location l = mLocationManager.getLastKnownLocation(provider);

            if (l == null) {
                continue;
            }

            // 如果之前没有记录，或者当前位置比之前更精确，则更新记录
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }
}
