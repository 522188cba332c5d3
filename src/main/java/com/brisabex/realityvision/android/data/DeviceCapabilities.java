/*
 * Gathers a fixed set of device and application facts into a string map when constructed, keyed by
 * the public KEY_ constants. It records the platform, the build product, display and manufacturer,
 * and feature flags from the package manager. On devices with telephony it adds the line number
 * and carrier, and it always adds the installed version name. Callers may read or override single
 * entries by key, then turn the whole map into NameValue pairs.
 */
package com.brisabex.realityvision.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brisabex.realityvision.ws.rs.data.NameValue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Device capabilities encapsulation.
 */
public class DeviceCapabilities
{
    /**
     * These key strings are also the names emitted by toNameValue, so changing one changes the
     * name in every NameValue pair produced.
     */
    public static final String KEY_PLATFORM                 ="Platform";
    public static final String KEY_APP_VERSION              ="ApplicationVersion";
    public static final String KEY_MANUFACTURER             ="Manufacturer";
    public static final String KEY_CARRIER                  ="Carrier";
    public static final String KEY_PHONE_NUMBER             ="PhoneNumber";
    public static final String KEY_OS_VERSION               ="OSVersion";
    public static final String KEY_DEVICE_NAME              ="Name";
    public static final String KEY_SUPPORT_PHONE            ="SupportsPhoneCall";
    public static final String KEY_SUPPORT_GPS              ="SupportsGps";
    public static final String KEY_SUPPORT_VIDEO            ="SupportsVideo";
    public static final String KEY_SUPPORT_COMMANDS         ="SupportsCommandReceipt";

    private static final String PLATFORM_ANDROID            ="Android";

    /**
     * Constructs capabilities.
     *
     * @param context Context reference used for instantiating a package manager.
     */
    public DeviceCapabilities(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // Queried once and reused: it decides both the SupportsPhoneCall flag and whether the
        // TelephonyManager block below runs.
        boolean hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        values = new Hashtable<String,String>();
        values.put(KEY_PLATFORM, PLATFORM_ANDROID);
        values.put(KEY_DEVICE_NAME, android.os.Build.PRODUCT);
        values.put(KEY_OS_VERSION, android.os.Build.DISPLAY);
        values.put(KEY_MANUFACTURER, android.os.Build.MANUFACTURER);
        // Flags are stored as the strings "true" or "false" via String.valueOf, so getValue
        // callers get text, not booleans.
        values.put(KEY_SUPPORT_PHONE, String.valueOf(hasTelephony));
        values.put(KEY_SUPPORT_GPS, String.valueOf(packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)));
        values.put(KEY_SUPPORT_VIDEO, String.valueOf(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)));
        // Command receipt is reported as supported regardless of any device feature.
        values.put(KEY_SUPPORT_COMMANDS, String.valueOf(true));
        if (hasTelephony) {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String phoneNumber = telephonyMgr.getLine1Number();
            // Hashtable rejects null values with a NullPointerException, so the number is stored
            // only when the telephony service returns one; otherwise the PhoneNumber key is simply
            // absent.
            if (null != phoneNumber)
                values.put(KEY_PHONE_NUMBER, phoneNumber);

            String carrier = telephonyMgr.getNetworkOperatorName();
            // Falls back to the build brand when no operator name is available, so Carrier is
            // present whenever telephony is.
            values.put(KEY_CARRIER, (null != carrier)
                                         ? carrier
                                         : android.os.Build.BRAND);

        }

        PackageInfo appPackageInfo;
        try
        {
            appPackageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Looking up the app's own package is not expected to fail; if it does, construction
            // aborts with an unchecked exception instead of leaving ApplicationVersion unset.
            throw new RuntimeException(e);
        }
        values.put(KEY_APP_VERSION, appPackageInfo.versionName);
    }

    /**
     * Retrieves a value by key.
     */
    public String getValue(String key) {
        Object o = values.get(key);
        // Returns null for a key that was never stored, e.g. PhoneNumber on a device without
        // telephony.
        return (null == o) ? null : o.toString();
    }

    /**
     * Assigns a value for the given key.
     */
    public void setValue(String key, String value) {
        // Replaces any existing entry; being a Hashtable, a null key or value throws
        // NullPointerException.
        values.put(key, value);
    }

    /**
     * Retrieves a list of name-value entries representing this object.
     */
    public List<NameValue> toNameValue() {
        List<NameValue> result = new ArrayList<NameValue>();

        // Hashtable enumeration order is unspecified, so the resulting list has no fixed ordering
        // of entries.
        Enumeration<String> keys = values.keys();
        while (keys.hasMoreElements())
        {
            String name = keys.nextElement();
            NameValue nameValue = new NameValue(name, values.get(name).toString());
            result.add(nameValue);
        }

        return result;
    }

    /** Value store */
    private Hashtable<String,String> values;
}
