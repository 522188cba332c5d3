/*
 * Turns a server-supplied list of name/value settings into typed client configuration. The
 * constructor copies the pairs into a table and parses the numeric settings once, falling back to
 * a fixed default for each one that is missing or not a whole number. String and boolean getters
 * read the table on every call, so they return null or false when a key is absent.
 */
package com.brisabex.realityvision.android.data;

import com.brisabex.realityvision.ws.rs.data.NameValue;

import java.util.Hashtable;
import java.util.List;

public class ClientConfiguration {

    private static final String KEY_ALERT_PHONE_NUMBER = "AlertModePhoneNumber";
    private static final String KEY_COMMAND_DISPLAY_COUNT = "ClientCommandDisplayCount";
    private static final String KEY_COMMAND_NOTIFICATION_THROTTLE = "CommandNotificationThrottle";
    private static final String KEY_CONNECTION_ACTIVE_RATE = "ClientConnectionActiveRate";
    private static final String KEY_GPS_THRESHOLD_DISTANCE = "GpsThresholdDistance";
    private static final String KEY_MAX_GPS_TRANSMISSION_RATE = "MaximumGpsTransmissionRate";
    private static final String KEY_PRODUCT_VERSION = "ProductVersion";
    private static final String KEY_REQUIRE_SSL_FOR_CREDENTIALS = "RequireSslForCredentials";
    private static final String KEY_STORE_USERNAME = "ClientCanStoreUserID";
    private static final String KEY_X509_CERT_NAME = "X509CertificateName";
    private static final String KEY_TALK_BUTTON_LATCH_TIMEOUT = "MaxPushToTalkTimeSeconds";
    
    /**
     * Holds the raw settings by name. If a name appears twice in the input list, the later pair
     * replaces the earlier one. Hashtable rejects null keys and values, so every pair must carry
     * both a name and a value.
     */
    private Hashtable<String, String> configTable = new Hashtable<String, String>();

    @SuppressWarnings("hiding")
    private int commandNotificationThrottle;
    private int clientConnectionActiveRate;
    private int gpsThresholdDistance;
    private int maximumGpsTransmissionRate;
    private int commandDisplayCount;
    private int talkButtonLatchTimeout;

    public ClientConfiguration(List<NameValue> values) {
        // A null list leaves the table empty, so every numeric field takes its default and every
        // string getter returns null.
        if (values != null) {
            for (NameValue nv : values) {
                this.configTable.put(nv.getName(), nv.getValue());
            }
        }

        // Each integer is parsed here, once. Later changes cannot reach these fields because the
        // table is private and has no setter. For example, a throttle value of "45" gives 45,
        // while "4.5" or a missing key gives the default 15.
        commandNotificationThrottle = tryIntegerParse(getSetting(KEY_COMMAND_NOTIFICATION_THROTTLE),
                15);
        clientConnectionActiveRate = tryIntegerParse(getSetting(KEY_CONNECTION_ACTIVE_RATE), 150);
        gpsThresholdDistance = tryIntegerParse(getSetting(KEY_GPS_THRESHOLD_DISTANCE), 20);
        maximumGpsTransmissionRate = tryIntegerParse(getSetting(KEY_MAX_GPS_TRANSMISSION_RATE), 10);
        commandDisplayCount = tryIntegerParse(getSetting(KEY_COMMAND_DISPLAY_COUNT), 30);

        talkButtonLatchTimeout = tryIntegerParse(getSetting(KEY_TALK_BUTTON_LATCH_TIMEOUT), 30);
    }

    public String getAlertModePhoneNumber() {
        return getSetting(KEY_ALERT_PHONE_NUMBER);
    }

    public int getCommandDisplayCount() {
        return commandDisplayCount;
    }

    public int getCommandNotificationThrottle() {
        return commandNotificationThrottle;
    }

    public int getClientConnectionActiveRate() {
        return clientConnectionActiveRate;
    }

    public int getGpsThresholdDistance() {
        return gpsThresholdDistance;
    }

    public int getMaximumGpsTransmissionRate() {
        return maximumGpsTransmissionRate;
    }

    public String getProductVersion() {
        return getSetting(KEY_PRODUCT_VERSION);
    }

    public boolean getRequireSslForCredentials() {
        String value = getSetting(KEY_REQUIRE_SSL_FOR_CREDENTIALS);
        // True only when the stored text equals "true" ignoring case: "TRUE" gives true, while
        // "yes", "1" or a missing key give false.
        return (value != null) && (value.equalsIgnoreCase(String.valueOf(true)));
    }

    public String getSetting(String key) {
        return configTable.get(key);
    }

    public boolean getStoreUsername() {
        String value = getSetting(KEY_STORE_USERNAME);
        return (value != null) && (value.equalsIgnoreCase(String.valueOf(true)));
    }

    public String getX509CertificateName() {
        return getSetting(KEY_X509_CERT_NAME);
    }

    public int getTalkButtonLatchTimeout() {
        return talkButtonLatchTimeout;
    }

    private static int tryIntegerParse(String string, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as malformed text, so
            // a missing key also falls through to the default.
            defaultValue = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // missing or malformed value: keep the default
        }

        return defaultValue;
    }
}
