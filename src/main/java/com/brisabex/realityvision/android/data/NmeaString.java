package com.brisabex.realityvision.android.data;

import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats Android locations as NMEA GGA sentences.
 */
public class NmeaString
{
    private static final String gpggaFormat = "$GPGGA,%s,%.4f,%s,%.4f,%s,%d,%d,%.1f,%f,M,%f,M,,";
    /**
     * Shared formatter fixed to GMT. "SSS" prints milliseconds as three digits, e.g. 12:34:56.045
     * gives "123456.045".
     */
    private static SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS", Locale.US);

    static
    {
        df.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
    }


    private NmeaString()
    {
    }

    // Builds a GPGGA sentence without checksum; HDOP and ellipsoid height are reported as zero
    public static String getGpggaFromLocation(Location location)
    {
        long time = location.getTime();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        String latitudeHemi = lat >= 0 ? "N" : "S";
        String longitudeHemi = lon >= 0 ? "E" : "W";
        int gpsType = 2; // 0 - fix unavailable, 1 - GPS fix, 2- DGPS fix
        int satCount = 4;

        Bundle extras = location.getExtras();
        if (extras != null)
        {
            // A missing or zero satellite count falls back to 4.
            satCount = extras.getInt("satellites");
            if (satCount == 0) satCount = 4;
        }

        float hDopFactor = 0f;

        float msl = (float) (location.hasAltitude() ? location.getAltitude() : 0d);
        float elp = 0.0f;

        // Locale.US keeps the decimal point, since a comma would split the fields.
        return String.format(Locale.US, gpggaFormat, df.format(new Date(time)), getDegreesMinutes(lat), latitudeHemi, getDegreesMinutes(lon), longitudeHemi, gpsType, satCount, hDopFactor, msl, elp);
    }


    /**
     * Converts degrees to NMEA ddmm.mmmm with the sign dropped, since the hemisphere letter
     * carries it. For example, 38.5 gives 38*100 + 30 = 3830.0.
     */
    private static double getDegreesMinutes(double val)
    {
        val = Math.abs(val);
        double degrees = Math.floor(val);
        double minutes = 60 * (val - degrees);
        return degrees * 100d + minutes;
    }
}
