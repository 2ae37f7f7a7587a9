/*
 * Collects plain parameters, fields, expansions and filters in separate lists and renders them in
 * appendTo. There fields, expand and q are added after the plain parameters, each as a single
 * comma or space joined value. The LinkedHashMap keeps insertion order, so the URL lists
 * parameters in the order they were first set. Instances come only from create, and several can be
 * combined with merge before rendering.
 */
package api.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the query string of one API call: plain parameters, paging (skip, take), the fields to
 * return, the expansions with their counts and the search filters. The filters go into one q
 * parameter as space separated "name:value" terms; a term that must not match starts with "!".
 */
public class GeocacheQuery {
    /**
     * A name set twice keeps its first position but takes the later value.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final ArrayList<String> fields = new ArrayList<>();
    private final ArrayList<String> expansions = new ArrayList<>();
    private final ArrayList<String> filters = new ArrayList<>();

    /**
     * The fields read for a lite cache: no descriptions, hints, attributes, waypoints or logs.
     */
    private static final String[] GEOCACHE_FIELDS = {
            "referenceCode", "name", "difficulty", "terrain", "favoritePoints", "placedDate", "geocacheType",
            "geocacheSize", "status", "postedCoordinates", "owner", "ownerAlias", "location", "isPremiumOnly",
            "userData"
    };

    /**
     * The fields read besides GEOCACHE_FIELDS for a full cache.
     */
    private static final String[] GEOCACHE_FULL_FIELDS = {
            "shortDescription", "longDescription", "hints", "attributes", "additionalWaypoints"
    };

    private GeocacheQuery() {
    }

    public static GeocacheQuery create() {
        return new GeocacheQuery();
    }

    /**
     * URL-encodes a value as UTF-8.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Appends "?name=value&..." to the URL; nothing when the query is empty.
     */
    public void appendTo(StringBuilder sb) {
        // Works on a copy, so params stays unchanged and appendTo can run more than once. A plain
        // parameter named fields, expand or q is overwritten here.
        LinkedHashMap<String, String> all = new LinkedHashMap<>(params);
        if (fields.size() > 0) {
            all.put("fields", join(fields, ","));
        }
        if (expansions.size() > 0) {
            all.put("expand", join(expansions, ","));
        }
        if (filters.size() > 0) {
            all.put("q", join(filters, " "));
        }
        // The first pair gets '?' and the later ones '&'. Names and values are both encoded, so
        // the spaces joining q terms become '+' and the colons become %3A.
        char separator = '?';
        for (Map.Entry<String, String> entry : all.entrySet()) {
            sb.append(separator);
            sb.append(encode(entry.getKey()));
            sb.append('=');
            sb.append(encode(entry.getValue()));
            separator = '&';
        }
    }

    public void setPaging(int skip, int take) {
        setInt("skip", skip);
        setInt("take", take);
    }

    public void setInt(String name, int value) {
        params.put(name, String.valueOf(value));
    }

    public void setBool(String name, boolean value) {
        params.put(name, String.valueOf(value));
    }

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    public void addField(String name) {
        // Duplicates are dropped, so selectGeocacheLogFields and merge can repeat a field without
        // it showing twice.
        if (!fields.contains(name)) {
            fields.add(name);
        }
    }

    /**
     * Asks for up to count items of a related list, e.g. "geocachelogs:30".
     */
    public void addExpansion(String name, int count) {
        // Unlike fields, expansions are not deduplicated; adding the same one twice lists it
        // twice.
        expansions.add(name + ":" + count);
    }

    public void addFilter(String name, String value) {
        filters.add(name + ":" + value);
    }

    public void addFilterBool(String name, boolean value) {
        filters.add(name + ":" + value);
    }

    /**
     * The name carries its own separator, e.g. "minFav:".
     */
    public void addFilterInt(String name, int value) {
        // For example, addFilterInt("minFav:", 10) adds "minFav:10"; a name without the colon
        // would give "minFav10".
        filters.add(name + value);
    }

    public void addNotFilter(String name, String value) {
        // For example, name "type" and value "3" give the term "!type:3".
        filters.add("!" + name + ":" + value);
    }

    /**
     * Adds the other query's parameters, fields, expansions and filters to this one.
     */
    public void merge(GeocacheQuery other) {
        // On a clash the other query's parameter wins. Fields pass through addField so they stay
        // unique, while expansions and filters are appended as they are.
        params.putAll(other.params);
        for (String field : other.fields) {
            addField(field);
        }
        expansions.addAll(other.expansions);
        filters.addAll(other.filters);
    }

    /**
     * The fields of a lite cache.
     */
    public void selectGeocacheFields() {
        for (String field : GEOCACHE_FIELDS) {
            addField(field);
        }
    }

    /**
     * The fields of a full cache with its logs and trackables.
     */
    public void selectGeocacheLogFields() {
        // Adds the lite fields first, then the full ones, then logs and trackables up to 30 each,
        // and images of those logs up to 10.
        selectGeocacheFields();
        for (String field : GEOCACHE_FULL_FIELDS) {
            addField(field);
        }
        addExpansion("geocachelogs", 30);
        addExpansion("trackables", 30);
        addExpansion("geocachelogs.images", 10);
    }

    /**
     * Adds no trailing separator, and an empty list gives an empty string; appendTo calls this
     * only on lists that are not empty.
     */
    private static String join(ArrayList<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
