package app.cache.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text of dates, times, durations, distances, speeds, sizes and counts in the units chosen in the
 * settings, and the conversion between reference codes (GC1A2B3, TB..., GL..., PR..., TL...) and
 * their numeric ids.
 */
public class DateUtils {

    /**
     * Date patterns by date unit setting; unit 0 (and any unknown unit) uses the device's short
     * date format.
     */
    private static final String[] DATE_PATTERNS = {null, "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd/MM/yyyy"};

    /**
     * Codes from 65536 on are written in base 31 with this alphabet (no I, L, O, S, U), offset by
     * 411120, so that GCG000 follows GCFFFF. Lower ids are plain hexadecimal.
     */
    private static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRTVWXYZ";
    private static final long CODE_OFFSET = 411120;

    private static final String[] MAIL_DATE_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static volatile String datePattern;
    private static volatile String timePattern = "HH:mm";

    /**
     * Applies the date unit and the 12/24 hour setting to all later date and time texts.
     */
    public static void setFormat(int dateUnit, boolean timeUnit24) {
        datePattern = dateUnit > 0 && dateUnit < DATE_PATTERNS.length ? DATE_PATTERNS[dateUnit] : null;
        timePattern = timeUnit24 ? "HH:mm" : "h:mm a";
    }

    private static DateFormat dateFormat() {
        final String pattern = datePattern;
        return pattern == null ? DateFormat.getDateInstance(DateFormat.SHORT) : new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String formatDate(long time) {
        return dateFormat().format(new Date(time));
    }

    public static String formatTime(long time) {
        return new SimpleDateFormat(timePattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatDateTime(long time) {
        return formatDate(time) + " " + formatTime(time);
    }

    /**
     * ISO 8601 in UTC, e.g. 2011-03-05T14:07:09Z, as GPX files, field notes and the web API take it.
     */
    public static String formatIsoTime(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * Local time usable in a file name, e.g. 20110305_140709.
     */
    public static String formatFileTimestamp(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }

    /**
     * A time that was read as UTC though it is wall-clock time becomes the same wall-clock time
     * in the device's time zone.
     */
    public static long toLocalTime(long time) {
        return time - TimeZone.getDefault().getOffset(time);
    }

    /**
     * Whole days from earliest to latest.
     */
    public static int elapsedUnits(long earliest, long latest) {
        return (int) ((latest - earliest) / DAY_MILLIS);
    }

    /**
     * Milliseconds as "45 s", "12 min", "1:05 h" or "2 d 3 h".
     */
    public static String formatDuration(long millis) {
        final long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + " s";
        }
        final long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " min";
        }
        final long hours = minutes / 60;
        if (hours < 24) {
            return String.format(Locale.US, "%d:%02d h", hours, minutes % 60);
        }
        return (hours / 24) + " d " + (hours % 24) + " h";
    }

    /**
     * Reads mail header dates (RFC 822) and ISO dates. Returns null when the text fits none.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // A trailing comment such as "(UTC)" is not part of the date.
        final String value = text.replaceAll("\\(.*\\)", "").trim();
        for (String pattern : MAIL_DATE_PATTERNS) {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    public static String formatNumber(double value, int decimals) {
        final NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /**
     * Reads a decimal number typed with either a point or a comma.
     */
    public static double parseNumber(String text) {
        return Double.parseDouble(text.trim().replace(',', '.'));
    }

    /**
     * Bytes as "512 B", "1.5 kB", "3.2 MB"; si counts in 1000s (kB, MB), otherwise in 1024s
     * (KiB, MiB).
     */
    public static String formatSize(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Meters in the distance unit: 0 metric (m, km), 1 imperial (ft, mi).
     */
    public static String formatDistance(double meters, int unit) {
        if (unit == 1) {
            final double feet = meters * 3.28084;
            if (Math.abs(feet) < 1000) {
                return String.format(Locale.getDefault(), "%d ft", Math.round(feet));
            }
            return scaled(meters / 1609.344, "mi");
        }
        if (Math.abs(meters) < 1000) {
            return String.format(Locale.getDefault(), "%d m", Math.round(meters));
        }
        return scaled(meters / 1000, "km");
    }

    private static String scaled(double value, String unitName) {
        final double size = Math.abs(value);
        final String pattern = size < 10 ? "%.2f %s" : size < 100 ? "%.1f %s" : "%.0f %s";
        return String.format(Locale.getDefault(), pattern, value, unitName);
    }

    /**
     * Speed in millimeters per second in the speed unit: 0 m/s, 1 km/h, 2 mph, 3 knots.
     */
    public static String formatSpeed(long speed, int unit) {
        final double metersPerSecond = speed / 1000d;
        switch (unit) {
            case 0:
                return String.format(Locale.getDefault(), "%.1f m/s", metersPerSecond);
            case 2:
                return String.format(Locale.getDefault(), "%.1f mph", metersPerSecond * 3600 / 1609.344);
            case 3:
                return String.format(Locale.getDefault(), "%.1f kn", metersPerSecond * 3600 / 1852);
            default:
                return String.format(Locale.getDefault(), "%.1f km/h", metersPerSecond * 3.6);
        }
    }

    /**
     * Numeric id of any reference code; the two-letter prefix (GC, TB, GL, PR, TL) is skipped.
     * Returns 0 for a missing code.
     */
    public static int codeToId(String code) {
        if (code == null || code.length() <= 2) {
            return 0;
        }
        final String digits = code.substring(2).trim().toUpperCase(Locale.US);
        if (digits.length() < 4 || (digits.length() == 4 && CODE_ALPHABET.indexOf(digits.charAt(0)) < 16)) {
            return Integer.parseInt(digits, 16);
        }
        long value = 0;
        for (int i = 0; i < digits.length(); i++) {
            final int digit = CODE_ALPHABET.indexOf(digits.charAt(i));
            if (digit < 0) {
                throw new NumberFormatException("Invalid code " + code);
            }
            value = value * 31 + digit;
        }
        return (int) (value - CODE_OFFSET);
    }

    private static String idToCode(String prefix, long id) {
        // No id gives no code.
        if (id <= 0) {
            return "";
        }
        if (id < 0x10000) {
            return prefix + Long.toHexString(id).toUpperCase(Locale.US);
        }
        final StringBuilder code = new StringBuilder();
        for (long value = id + CODE_OFFSET; value > 0; value /= 31) {
            code.insert(0, CODE_ALPHABET.charAt((int) (value % 31)));
        }
        return code.insert(0, prefix).toString();
    }

    public static String formatCacheCode(long id) {
        return idToCode("GC", id);
    }

    public static String formatLogCode(long id) {
        return idToCode("GL", id);
    }

    public static String formatTrackableCode(long id) {
        return idToCode("TB", id);
    }

    public static String formatTrackableLogCode(long id) {
        return idToCode("TL", id);
    }

    public static String formatUserCode(long id) {
        return idToCode("PR", id);
    }
}
