/*
 * Static helpers that answer device and environment questions from platform state: whether the app
 * is debuggable, its manifest channel name, whether Build.MODEL falls in one of three hard-coded
 * model lists, whether the UI language is Chinese and so which policy or agreement page to show,
 * and whether a Bluetooth headset profile is active. Nothing is cached; each call rereads the
 * platform or the shared DeviceState singleton, so isFlaggedModelB can change between calls.
 * isDebuggable and isBluetoothProfileConnected turn any exception into false.
 */
package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import app.settings.DeviceState;

public class DeviceUtils {
    /**
     * Masks the FLAG_DEBUGGABLE bit out of the application flags, so a nonzero result means the
     * app is marked debuggable; any exception, such as one from a null context, yields false.
     */
    public static boolean isDebuggable(Context context) {
        try {
            return  ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the app's own ApplicationInfo with GET_META_DATA so its metaData bundle is filled,
     * then reads the CHANNEL_NAME string; a missing key gives null, and a failed package lookup
     * prints the trace and also returns null.
     */
    public static String getChannelName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            //从ApplicationInfo中获取我们存放的渠道名
            return appInfo.metaData.getString("CHANNEL_NAME");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches by substring, not equality, and the OR chain stops at the first hit. A model "Mi 10
     * Pro" already matches the "Mi 10" entry and "Redmi Note 10 Pro" matches "Redmi Note 10", so
     * longer entries containing a shorter listed one never change the result. Matching is
     * case-sensitive, so "mi 10" would not match. The answer depends only on Build.MODEL and is
     * the same for the whole process.
     */
    public static boolean isFlaggedModelA() {
        String deviceModel = Build.MODEL;
        return
                deviceModel.contains("V1938T") || deviceModel.contains("V2002A") || deviceModel.contains("V2046A") || deviceModel.contains("V2115A") || deviceModel.contains("V2054A")
                        || deviceModel.contains("V1934A") || deviceModel.contains("V2057A") || deviceModel.contains("V2121A") || deviceModel.contains("V1921A") || deviceModel.contains("V1913A")
                        || deviceModel.contains("V1963A") || deviceModel.contains("V1831A") || deviceModel.contains("V1928A") || deviceModel.contains("V1950A") || deviceModel.contains("V1981A")
                        || deviceModel.contains("V1836A") || deviceModel.contains("V2024A") || deviceModel.contains("V1813BA") || deviceModel.contains("V2020A") || deviceModel.contains("V1911A")
                        || deviceModel.contains("V2011A") || deviceModel.contains("V1932T") || deviceModel.contains("V2005A") || deviceModel.contains("V1945A") || deviceModel.contains("V1955A")
                        || deviceModel.contains("V2012A") || deviceModel.contains("V2134A") || // vivo
                        deviceModel.contains("SM-A6060") || deviceModel.contains("SM-G9550") || deviceModel.contains("SM-G9750")
                        || deviceModel.contains("SM-N9500") || deviceModel.contains("SM-G9600") || deviceModel.contains("SM-G9650") // SAMSUNG
                        || deviceModel.contains("SM-G9500")
                        || deviceModel.contains("SM-N9810") || deviceModel.contains("SM-G7810") || deviceModel.contains("SM-N9600") || deviceModel.contains("SM-G8870")
                        || deviceModel.contains("SM-G9980") || deviceModel.contains("SM-G9960")  || deviceModel.contains("SM-G9910")
                        || deviceModel.contains("SM-A7050") || deviceModel.contains("SM-E5260")  || deviceModel.contains("SM-F7110") || deviceModel.contains("SM-F9000")
                        || deviceModel.contains("SM-F9160") || deviceModel.contains("SM-F9260")  || // Xiaomi; Redmi;
                        deviceModel.contains("Xiaomi 12X") || deviceModel.contains("MI 8 SE") || deviceModel.contains("Redmi K40 Pro")
                        || deviceModel.contains("Redmi Note 5") || deviceModel.contains("Mi 11") || deviceModel.contains("MI 9") || deviceModel.contains("Redmi K30 5G")
                        || deviceModel.contains("MI 8 Lite") || deviceModel.contains("21091116C") || deviceModel.contains("Xiaomi 12") || deviceModel.contains("Mi 10 Pro")
                        || deviceModel.contains("MI 9 SE") || deviceModel.contains("M2007J1SC") || deviceModel.contains("M2101K9C") || deviceModel.contains("Redmi K20")
                        || deviceModel.contains("M2012K11AC") || deviceModel.contains("Mi MIX 3 5G") || deviceModel.contains("AWM-A0") || deviceModel.contains("Mi 10")
                        || deviceModel.contains("Redmi Note 11 Pro+") || deviceModel.contains("MI MAX 3") || deviceModel.contains("Redmi Note 10 Pro") || deviceModel.contains("Redmi K40 Gaming")
                        || deviceModel.contains("Redmi K50G") || deviceModel.contains("Redmi Note9") || deviceModel.contains("MIX 2S") || deviceModel.contains("Redmi 8")
                        || deviceModel.contains("Redmi K30S Ultra") || deviceModel.contains("MI 8 UD") || deviceModel.contains("Mi 11 Pro") || deviceModel.contains("Mi 11 Ultra")
                        || deviceModel.contains("MIX4") || deviceModel.contains("M2103K19C") || deviceModel.contains("Xiaomi Civi") || deviceModel.contains("Redmi Note 10")
                        || deviceModel.contains("MI 8") || deviceModel.contains("Redmi K30 Pro") || deviceModel.contains("Xiaomi 12 Pro") || deviceModel.contains("Redmi Note 11 5G")
                        || deviceModel.contains("Reno6") || // OPPO
                        deviceModel.contains("PDYM20") || deviceModel.contains("A92") || deviceModel.contains("FindX3pro") || deviceModel.contains("KB2000") || deviceModel.contains("oppo pad")
                        || deviceModel.contains("Reno6 PRO") || deviceModel.contains("PCHM10") || deviceModel.contains("PCRM00") || deviceModel.contains("PCKM00") || deviceModel.contains("OPPO R11s")
                        || deviceModel.contains("PAAM00") || deviceModel.contains("PDHM00") || deviceModel.contains("PDAM10") || deviceModel.contains("PCNM00") || deviceModel.contains("PDRM00")
                        || deviceModel.contains("PCHM30") || deviceModel.contains("PCDM10") || deviceModel.contains("PCCM00") || deviceModel.contains("PEHM00") || deviceModel.contains("PCLM10")
                        || deviceModel.contains("PDNM00") || deviceModel.contains("PDEM10") || deviceModel.contains("PDPM00") || deviceModel.contains("PEQM00");  // OPPO

    }

    /**
     * Requires both conditions: Build.MODEL contains one of the listed strings, and
     * DeviceState.instance.deviceKind is 1, 2 or 3 at call time. A listed model with deviceKind 0
     * or 4 returns false, and the same model can return true later once deviceKind changes.
     * Because && short-circuits, DeviceState.instance is only dereferenced when the model matches.
     */
    public static boolean isFlaggedModelB() { // 机型
        String deviceModel = Build.MODEL;
        return (deviceModel.contains("LIO-AN00")
                || deviceModel.contains("BRA-AL00") || deviceModel.contains("MAA-AN10") || deviceModel.contains("BRA-LX9")
                || deviceModel.contains("ALN-AL00") || deviceModel.contains("ALN-LX9") || deviceModel.contains("ALN-AL10") || deviceModel.contains("ALN-AL80")
                || deviceModel.contains("LNA-AL00") || deviceModel.contains("MNA-AL00") || deviceModel.contains("NOP-AN00") || deviceModel.contains("TAS-AL00")
                || deviceModel.contains("HMA-AL00") || deviceModel.contains("EVR-AL00") || deviceModel.contains("ELE-AL00")
                || deviceModel.contains("VOG-AL00") || deviceModel.contains("BRQ-AN00") || deviceModel.contains("JER-AN10") || deviceModel.contains("SEA-AL10")
                || deviceModel.contains("EBG-AN10") || deviceModel.contains("ANG-AN00"))
                &&
                (
                        DeviceState.instance.deviceKind == 1 ||
                                DeviceState.instance.deviceKind == 2 ||
                                DeviceState.instance.deviceKind == 3);

    }

    /**
     * Another substring list checked the same way as isFlaggedModelA. The two lists overlap, for
     * example "SM-G9910" and "Mi 10" are in both, so one device can be flagged by several checks.
     * Short entries such as "K30 5G" match any model that contains them, like "Redmi K30 5G".
     */
    public static boolean isFlaggedModelC() {
        String deviceModel = Build.MODEL;
        return deviceModel.contains("SM-A5360") || deviceModel.contains("SM-G9910") || deviceModel.contains("SM-G9960")
                || deviceModel.contains("SM-G9980") || deviceModel.contains("SM-S9080") || deviceModel.contains("SM-S9060")
                || deviceModel.contains("SM-G7810") || deviceModel.contains("SM-E5260") || deviceModel.contains("SM-F7110")
                || deviceModel.contains("SM-F7210") || deviceModel.contains("SM-G9750")  || deviceModel.contains("SM-F9260")
                || deviceModel.contains("SM-S9010") || deviceModel.contains("SM-G9600") || deviceModel.contains("SM-N9500")
                || deviceModel.contains("SM-A7050") || deviceModel.contains("SM-G9880") || deviceModel.contains("SM-G9810")
                || deviceModel.contains("SM-G8870") || 
                deviceModel.contains("PHK110") || deviceModel.contains("V2073A") || deviceModel.contains("V2118A")
                || deviceModel.contains("V2134A") || deviceModel.contains("V2054A") || deviceModel.contains("PEGM00")
                || deviceModel.contains("PEXM00") || 
                // Xiaomi;redmi；
                deviceModel.contains("2106118C") || deviceModel.contains("Mi 10") || deviceModel.contains("M2007J1SC")
                || deviceModel.contains("M2102K1AC") || deviceModel.contains("M2101K9C") || deviceModel.contains("2201123C")
                || deviceModel.contains("2112123AC") || deviceModel.contains("2206123SC") || deviceModel.contains("2206122SC")
                || deviceModel.contains("2203121C") || deviceModel.contains("2211133C") || deviceModel.contains("2210132C")
                || deviceModel.contains("2109119BC") || deviceModel.contains("M2006C3LC") || deviceModel.contains("22011119TI")
                || deviceModel.contains("Redmi K20") || deviceModel.contains("M2007J3SC") || deviceModel.contains("K30 5G")
                || deviceModel.contains("M2012K11AC") || deviceModel.contains("22021211RC") || deviceModel.contains("M2012K11C")
                || deviceModel.contains("21121210C") || deviceModel.contains("22081212C") || deviceModel.contains("23013RK75C")
                || deviceModel.contains("22127RK46C") || deviceModel.contains("mojito") || deviceModel.contains("21121119SC")
                || deviceModel.contains("22101320C");
    }

    /**
     * Only the language part of the locale is tested and the region is ignored, so zh_CN, zh_TW
     * and zh_HK all return true. Locale reports Chinese as the lowercase code "zh".
     */
    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Chooses between two fixed pages by isChineseLocale: a Chinese language setting gets the
     * first page, and every other language gets the English-suffixed one.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        if (isChineseLocale(context)) {
            return "https://www.vendor.example/capture/privacy-policy.html";
        } else {
            return "https://www.vendor.example/capture/privacy-policy-en.html";
        }
    }

    /**
     * Same language switch as getPrivacyPolicyUrl, applied to the user agreement pages.
     */
    public static String getUserAgreementUrl(Context context) {
        if (isChineseLocale(context)) {
            return "https://www.vendor.example/capture/user-agreement.html";
        } else {
            return "https://www.vendor.example/capture/user-agreement-en.html";
        }
    }

    /**
     * Checks only the HEADSET profile, and any state other than STATE_DISCONNECTED counts, so a
     * headset that is still connecting or disconnecting returns true. On a device without
     * Bluetooth, getDefaultAdapter returns null; the resulting exception, like any other, gives
     * false.
     */
    public static boolean isBluetoothProfileConnected() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

            // 耳机配置文件不是断开状态，即视为已经连接了蓝牙设备
            if (headsetState != BluetoothAdapter.STATE_DISCONNECTED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
