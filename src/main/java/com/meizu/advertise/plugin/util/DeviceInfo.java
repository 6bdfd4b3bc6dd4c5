/*
 * Gathers device and network details as strings through static methods: model, serial number,
 * IMEI, Wi-Fi MAC, Android ID, time-zone offset, locale, IPv4 address and cellular data. Most
 * lookups catch every exception, log it and return null or an empty string, so callers must handle
 * both. Vendor classes are reached through reflection, with public Android APIs as the fallback
 * when those classes are absent. The serial number and the IMEI are cached in static fields.
 */
package com.meizu.advertise.plugin.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.meizu.advertise.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    /**
     * Filled by the first call of getSerialNo; once it is set, even to an empty string, the
     * property is not read again.
     */
    private static String serialNo;
    /**
     * Kept only once non-empty; a null or empty value makes the next getImei call look it up
     * again.
     */
    private static String imei;

    public static String getModel() {
        String model = null;
        // The vendor model field is read only when isFlymeRom returns false, which includes the
        // case where the class or method is missing.
        if (!isFlymeRom()) {
            try {
                Field field = Class.forName("android.os.BuildExt").getDeclaredField("MZ_MODEL");
                field.setAccessible(true);
                model = (String) field.get(null);
            } catch (Exception e) {
                Logger.warn("getModel exception");
            }
        }

        // Build.MODEL is used whenever the reflected field is missing, null or empty.
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
        }

        return model;
    }

    public static boolean isFlymeRom() {
        try {
            Method method = Class.forName("android.os.BuildExt").getDeclaredMethod("isFlymeRom");
            method.setAccessible(true);
            // Any failure, including a missing class or a null result on unboxing, yields false.
            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSerialNo(Context context) {
        if (serialNo == null) {
            serialNo = SystemPropertyUtils.getSystemProperty(context, "ro.serialno");
        }
        return serialNo;
    }

    public static String getEmptyId() {
        return "";
    }

    public static String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            try {
                Class clazz = Class.forName("android.telephony.MzTelephonyManager");
                Method method = clazz.getDeclaredMethod("getDeviceId");
                method.setAccessible(true);
                // invoke(null) calls getDeviceId as a static method; if that fails, the exception
                // is logged and the lookup falls through to TelephonyManager.
                imei = (String) method.invoke(null);
            } catch (Exception e) {
                Logger.warn("no MzTelephonyManager");
            }

            if (TextUtils.isEmpty(imei)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // TelephonyManager.getDeviceId needs the phone-state permission; a
                    // SecurityException is caught and imei stays empty.
                    imei = telephonyManager.getDeviceId();
                } catch (Exception e) {
                    Logger.warn("getIMEI exception");
                }
            }
        }

        return imei;
    }

    public static String getMacAddress() {
        try {
            String interfaceName = "wlan0";
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is read, and the name is compared without regard
                // to case.
                if (networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two uppercase hex digits plus a colon, and the last
                        // colon is removed below. For example, the bytes 00 1A 2B 3C 4D 5E give
                        // "00:1A:2B:3C:4D:5E".
                        buf.append(String.format("%02X:", b));
                    }

                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    return buf.toString();
                }
            }
        } catch (Exception e) {
            Logger.warn("getMac exception");
        }

        // Null means no wlan0 interface or an error, unlike "" for an interface without a hardware
        // address.
        return null;
    }

    public static String getAndroidId(Context context) {
        String androidId = null;

        try {
            androidId = Settings.System.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            Logger.error("getAndroidId exception", e);
        }

        if (!TextUtils.isEmpty(androidId)) {
            // Left-pads with zeros to 16 characters, so "1a2b3c" becomes "00000000001a2b3c"; ids
            // of 16 or more characters are kept as they are.
            while (androidId.length() < 16) {
                androidId = "0" + androidId;
            }
        }

        return androidId;
    }

    public static String getTimeZoneOffset() {
        try {
            final TimeZone tz = TimeZone.getDefault();
            // getRawOffset is in milliseconds and leaves out daylight saving; dividing by 60000
            // gives minutes. For example, -330 minutes gives sign '-' and then "GMT-05:30".
            int offset = tz.getRawOffset() / 60000;
            char sign = '+';
            if (offset < 0) {
                sign = '-';
                offset = -offset;
            }

            StringBuilder builder = new StringBuilder(9);
            builder.append("GMT");
            builder.append(sign);
            appendPadded(builder, 2, offset / 60);
            builder.append(':');
            appendPadded(builder, 2, offset % 60);
            return builder.toString();
        } catch (Exception e) {
            Logger.warn("getZone exception");
        }

        return null;
    }

    /**
     * Writes n with leading zeros up to pad digits; a number with more digits than pad is written
     * whole.
     */
    private static void appendPadded(StringBuilder builder, int pad, int n) {
        String str = Integer.toString(n);

        for (int i = 0; i < pad - str.length(); ++i) {
            builder.append('0');
        }

        builder.append(str);
    }

    public static String getLanguage() {
        String language = "";

        try {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
                // English in the US gives "en_US". With no country the result ends in "_", and
                // with no language it is the country alone.
                language = language + Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()) + "_";
            }

            if (!TextUtils.isEmpty(Locale.getDefault().getCountry().toUpperCase(Locale.getDefault()))) {
                language = language + Locale.getDefault().getCountry().toUpperCase(Locale.getDefault());
            }
        } catch (Exception e) {
            Logger.warn("getLanguage exception");
        }

        return language;
    }

    public static String getIpv4Address() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface order, or "" when
                    // there is none or an error.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("getIpv4 exception");
        }

        return "";
    }

    public static String getCellularInfo(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            StringBuilder str = new StringBuilder("");
            String operator = telephonyManager.getNetworkOperator();
            // For example, "310260" splits into MCC 310 and MNC 260. parseInt drops leading zeros,
            // so "46001" yields MNC 1.
            if (operator != null && operator.length() > 3) {
                int mcc = Integer.parseInt(operator.substring(0, 3));
                int mnc = Integer.parseInt(operator.substring(3));
                str.append(" MCC : ").append(mcc).append(" MNC : ").append(mnc);
            }

            CellLocation location = telephonyManager.getCellLocation();
            if (location instanceof GsmCellLocation) {
                GsmCellLocation loc = (GsmCellLocation) location;
                int lac = loc.getLac();
                int ci = loc.getCid();
                str.append(" LAC : ").append(lac).append(" CID : ").append(ci);
            } else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation loc = (CdmaCellLocation) location;
                // For CDMA, the network id and the base station id fill the LAC and CID fields.
                int lac = loc.getNetworkId();
                int ci = loc.getBaseStationId();
                str.append(" LAC : ").append(lac).append(" CID : ").append(ci);
            }

            List<NeighboringCellInfo> infoList = telephonyManager.getNeighboringCellInfo();
            if (infoList != null) {
                // The neighbour section starts with a line holding the cell count, then adds one
                // line per cell.
                str.append("总数 : ").append(infoList.size()).append("\n");
                for (NeighboringCellInfo info : infoList) {
                    str.append(" LAC : ").append(info.getLac());
                    str.append(" CID : ").append(info.getCid());
                    // signal strength converted from ASU to dBm
                    str.append(" BSSS : ").append(-113 + 2 * info.getRssi()).append("\n");
                }
            }

            return str.toString();
        } catch (Exception e) {
            Logger.warn("getCellularId exception");
            // Any failure, such as a missing permission, gives an empty string rather than null.
            return "";
        }
    }
}
