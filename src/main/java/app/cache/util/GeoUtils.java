/*
 * Converts and formats geographic positions held in one long, with latitude in microdegrees in the
 * upper 32 bits and longitude in microdegrees in the lower 32. pack, latitudeOf and longitudeOf
 * define that layout, and most other methods unpack through them before doing great-circle math,
 * building SQL distance expressions or formatting degree-and-minute text. Several methods treat a
 * packed 0, which is 0°,0°, as no position. loadBearings must run before bearingName is used.
 */
package app.cache.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnefen.velnefen.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class GeoUtils {

    /**
     * These formatters are static and shared by all callers; DecimalFormat keeps mutable state,
     * which is why the format methods lock on lon3Format.
     */
    private static final NumberFormat lat2Format = new DecimalFormat("00");

    private static final NumberFormat lon3Format = new DecimalFormat("000");

    private static final NumberFormat minuteFormat = new DecimalFormat("00.000");

    private static String[] bearings;

    public static void populateViews(final long coordinates, final Spinner latSignSpinner, final EditText latDegreeEdit, final EditText latMinuteEdit, final Spinner lonSignSpinner,
                                     final EditText lonDegreeEdit, final EditText lonMinuteEdit) {
        // Fills the degree and minute fields, e.g. latitude -33500000 gives spinner index 1,
        // degrees "33" and minutes "30.000", since the fraction -0.5 times 60 is -30 and its
        // absolute value is taken.
        double latitude = (double) latitudeOf(coordinates) / 1000000d;
        double longitude = (double) longitudeOf(coordinates) / 1000000d;
        latSignSpinner.setSelection(latitude >= 0d ? 0 : 1);
        latDegreeEdit.setText(lat2Format.format(Math.floor(Math.abs(latitude))));
        latMinuteEdit.setText(minuteFormat.format(Math.abs((latitude - (int) latitude) * 60d)));
        // Longitudes from 0 up to but not including 180 select index 0 (east); negative values and
        // 180 select index 1.
        lonSignSpinner.setSelection(longitude >= 0d && longitude < 180d ? 0 : 1);
        lonDegreeEdit.setText(lon3Format.format(Math.floor(Math.abs(longitude))));
        lonMinuteEdit.setText(minuteFormat.format(Math.abs((longitude - (int) longitude) * 60d)));
    }

    public static long encode(double latitude, double longitude) {
        return pack((int)(latitude*1000000d), (int)(longitude*1000000d));
    }

    public static long destination(final long start, final double bearing, final long distance) {
        // The radius in meters varies with latitude by up to 21 m on either side of 6378000;
        // distance divided by it gives the angular distance d in radians.
        final double R = 6378000 - 21 * Math.sin(Math.toRadians(latitudeOf(start) / 1000000d)); // => Earth ellipsoid
        final double lat1 = Math.toRadians(latitudeOf(start) / 1000000d);
        final double lon1 = Math.toRadians(longitudeOf(start) / 1000000d);
        final double brng1 = Math.toRadians(360d - bearing); // => anticlockwise bearing
        final double d = distance / R;
        final double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng1));
        final double lon2 = ((lon1 - Math.atan2(Math.sin(brng1) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2))) + Math.PI) % (2 * Math.PI) - Math.PI; // normalise to -180..+180°
        final int offLat = (int) (Math.toDegrees(lat2) * 1000000);
        final int offLon = (int) (Math.toDegrees(lon2) * 1000000);
        return pack(offLat, offLon);
    }

    public static long encodeLocation(final Location location) {
        return pack((int) (1000000 * location.getLatitude()),
                    (int) (1000000 * location.getLongitude()));
    }

    public static String formatAccuracy(final int accuracyMeters, final int units) {
        return new StringBuilder().append("± ").append(DateUtils.formatDistance(accuracyMeters, units)).toString();
    }

    public static String formatOffset(final int offsetFeet, final int units) {
        // Adds "+" only for zero or positive offsets; negative offsets get no added prefix.
        return new StringBuilder().append(offsetFeet >= 0 ? "+" : "").append(DateUtils.formatDistance(offsetFeet, units)).toString();
    }

    public static float bearingDegrees(final long start, final long end) {
        // If either position is the packed 0, the method returns 0 instead of a bearing.
        if (start == 0 || end == 0) {
            return 0;
        }
        final float[] result = new float[2];
        Location.distanceBetween((double) latitudeOf(start) / 1000000, (double) longitudeOf(start) / 1000000,
                (double) latitudeOf(end) / 1000000, (double) longitudeOf(end) / 1000000, result);
        // result[1] is the initial bearing from Location.distanceBetween, in degrees from -180 to
        // 180; the long cast drops the fraction, e.g. -45.7 becomes -45.
        return (long) result[1];
    }

    public static String bearingName(int bearing) {
        // bearing is in tenths of a degree; each name covers a 45° sector starting at 22.5°, so
        // index i matches the range [225 + 450i, 675 + 450i).
        int i = 0, from = 225, to = 675;
        // Negative bearings are lifted into the positive range, e.g. -900 becomes 2700 (270°),
        // which falls in index 5's range [2475, 2925).
        while (bearing < 0) {
            bearing += 3600;
        }
        for (String b : bearings) {
            if (bearing >= from && bearing < to) {
                return bearings[i];
            }
            i++;
            from += 450;
            to += 450;
        }
        // Values below 225, north of 22.5°, match no range and use index 7.
        return bearings[7];
    }

    public static String bearingNameBetween(final long start, final long end) {
        if (start == 0 || end == 0) {
            return "";
        }
        final int bearing = (int) (10f * bearingDegrees(start, end));
        return bearingName(bearing);
    }

    public static long distance(final long start, final long end) {
        final double lat1 = (double) latitudeOf(start) / 1000000, lng1 = (double) longitudeOf(start) / 1000000,
                     lat2 = (double) latitudeOf(end) / 1000000, lng2 = (double) longitudeOf(end) / 1000000;
        final double earthRadius = 6370991d;
        final double dlat = Math.toRadians(lat1), dlng = Math.toRadians(lng1), dlat2 = Math.toRadians(lat2), dlng2 = Math.toRadians(lng2);
        // Applies the haversine formula on a sphere of radius 6370991 m: a is the squared
        // half-chord, c is the central angle in radians, and the result is truncated to whole
        // meters.
        final double a = Math.pow(Math.sin((dlat2 - dlat) / 2.0), 2) + Math.cos(dlat) * Math.cos(dlat2) * Math.pow(Math.sin((dlng2 - dlng) / 2.0), 2);
        final double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return (long) (earthRadius * c);
    }

    public static TileBounds bounds(final long coordinates, final int meters) {
        final int latitude = latitudeOf(coordinates), longitude = longitudeOf(coordinates);
        final double meters1Lat = 110.574235d;
        final double meters1Lon = 110.572833 * Math.cos(Math.toRadians(latitude / 1000000d));
        // Computes half-widths in microdegrees, e.g. 1000 m gives 1 / 110.574235 × 1e6 ≈ 9043 for
        // latitude, and about 9043 for longitude at the equator, since longitude is scaled by
        // cos(latitude).
        final int deltaLat = (int) (meters / 1000d / meters1Lat * 1000000), deltaLon = (int) (meters / 1000d / meters1Lon * 1000000);
        return new TileBounds(latitude - deltaLat, longitude - deltaLon, latitude + deltaLat, longitude + deltaLon);
    }

    /**
     * Index 0 holds the distance in meters and index 1 the initial bearing; both stay 0 when
     * either position is the packed 0.
     */
    static float[] distanceAndBearing(final long start, final long end) {
        final float[] result = new float[2];
        if (start != 0 && end != 0) {
            Location.distanceBetween((double) latitudeOf(start) / 1000000, (double) longitudeOf(start) / 1000000,
                    (double) latitudeOf(end) / 1000000, (double) longitudeOf(end) / 1000000, result);
        }
        return result;
    }

    public static long pack(final int latitude, final int longitude) {
        // The mask stops the longitude's sign extension from overwriting the latitude bits, e.g.
        // pack(1, -1) is 0x00000001FFFFFFFF.
        return (((long) latitude) << 32) | (longitude & 0xffffffffL);
    }

    public static int latitudeOf(final long coordinates) {
        return (int) (coordinates >> 32);
    }

    public static int longitudeOf(final long coordinates) {
        return (int) coordinates;
    }

    @SuppressLint("DefaultLocale")
    public static String nearestSqlExpression(final long coordinates) {
        final int latitude = latitudeOf(coordinates), longitude = longitudeOf(coordinates);
        // Builds the squared Euclidean distance in microdegrees against the columns of alias c;
        // each value is parenthesized so a negative number cannot form "--", which SQL reads as a
        // comment.
        return String.format("(c.latitude-(%d))*(c.latitude-(%d))+(c.longitude-(%d))*(c.longitude-(%d))",
                latitude, latitude, longitude, longitude);
    }

    @SuppressLint("DefaultLocale")
    public static String nearestSqlExpressionFor(final long coordinates, final String alias) {
        final int latitude = latitudeOf(coordinates), longitude = longitudeOf(coordinates);
        return String.format("(%s.latitude-(%d))*(%s.latitude-(%d))+(%s.longitude-(%d))*(%s.longitude-(%d))",
            alias, latitude, alias, latitude, alias, longitude, alias, longitude);
    }

    public static void loadBearings(final Context context) {
        bearings = context.getResources().getStringArray(R.array.array_bearing);
    }

    public static String formatLatitude(final long coordinates) {
        if (coordinates == 0) {
            return "";
        }
        final int latitude = latitudeOf(coordinates);
        // la holds the absolute degrees and the hemisphere comes from the int latitude, so
        // -33500000 prints "S 33° 30.000".
        final double la = Math.abs((double) latitudeOf(coordinates) / 1000000d);
        synchronized (lon3Format) {
            return String.format("%s %s° %s", latitude >= 0 ? "N" : "S",
                    lat2Format.format(Math.floor(Math.abs(la))), minuteFormat.format(Math.abs((la - (int) la) * 60d)));
        }
    }

    public static String formatLongitude(final long coordinates) {
        if (coordinates == 0) {
            return "";
        }
        final double lo = (double) longitudeOf(coordinates) / 1000000d;
        final boolean longitude = lo >= 0d && lo < 180d;
        synchronized (lon3Format) {
            return String.format("%s %s° %s", longitude ? "E" : "W",
                    lon3Format.format(Math.floor(Math.abs(lo))), minuteFormat.format(Math.abs((lo - (int) lo) * 60d)));
        }
    }

    public static String formatCoordinates(final long coordinates) {
        if (coordinates == 0) {
            return "";
        }
        final int latitude = latitudeOf(coordinates), longitude = longitudeOf(coordinates);
        final double la = Math.abs((double) latitude / 1000000d), lo = (double) longitude / 1000000d;
        final boolean longitudeEast = lo >= 0d && lo < 180d;
        synchronized (lon3Format) {
            // Joins latitude and longitude with three spaces, e.g. 50500000 and -2250000 give "N
            // 50° 30.000   W 002° 15.000".
            return String.format("%s %s° %s   %s %s° %s", latitude >= 0 ? "N" : "S",
                    lat2Format.format(Math.floor(Math.abs(la))), minuteFormat.format(Math.abs((la - (int) la) * 60d)),
                    longitudeEast ? "E" : "W", lon3Format.format(Math.floor(Math.abs(lo))), minuteFormat.format(Math.abs((lo - (int) lo) * 60d)));
        }
    }
}
