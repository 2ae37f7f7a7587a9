/*
 * Stores one recorded track: a row in the trail table (id, name, created and updated times) plus a
 * list of TrailPoint objects that is loaded from the database only when first needed. Live
 * recording appends points through addPoint, which also keeps running totals of duration and
 * distance; fetchPoints with summarize rebuilds those totals from stored points and then drops the
 * list. The static query methods build Trail objects from trail rows, and save inserts or updates
 * that row. The export methods write the points as GPX or zipped KML into an exports directory,
 * and the share methods pass that file to a chooser. A private lock guards the point list and
 * totals while recording and exporting.
 */
package app.cache.model;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.cache.db.CacheDatabaseHelper;
import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DateUtils;
import app.cache.util.FileUtil;
import app.cache.util.GeoUtils;
import app.cache.util.TileBounds;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Trail
{

    /**
     * Starts empty rather than null; setName stores the value trimmed, and save binds it as the
     * name column.
     */
    private String name = "";

    /**
     * Milliseconds since the epoch, read from date_inserted or set by the first save.
     */
    private long createdTime = 0;

    /**
     * Set to the current time by each update in save; an insert writes it as date_updated with
     * whatever value it holds, 0 for a new Trail.
     */
    private long updatedTime = 0;

    /**
     * Guards points, the running totals and summarized between addPoint, fetchPoints and the
     * exports.
     */
    private final Object lock = new Object();

    /**
     * Null until reset, getPoints or loadPointIds fills it; fetchPoints with summarize sets it
     * back to null after computing totals, and addPoint needs it non-null.
     */
    private ArrayList<TrailPoint> points;

    /**
     * Insert time of the last point given to addPoint, used for the next duration step.
     */
    private long lastPointTime = 0;

    /**
     * Packed coordinates of the last point given to addPoint; 0 means no point yet, so the first
     * point adds no distance or time.
     */
    private long lastLocation = 0;

    /**
     * Milliseconds, summed from the time gaps between consecutive points.
     */
    private long duration;

    /**
     * Sum of GeoUtils.distance between consecutive points, shown through formatDistance.
     */
    private int distance;

    /**
     * 0 until the first save; save treats any value above 0 as an existing row to update.
     */
    private int trailId;

    /**
     * True once distance and duration match the points, which stops fetchPoints from recomputing
     * them and releasing the list.
     */
    private boolean summarized;

    /**
     * Holds the coordinates value of each point, filled by addPoint and loadPointIds; null until
     * reset or loadPointIds.
     */
    private ArrayList<Long> pointIds;

    public static int countAll(final DatabaseWrapper dbw)
    {
        // A count query yields one long, cast to int; the statement is compiled per call and
        // closed before returning.
        SQLiteStatement stmt = dbw.compileStatement("select count(*) from trail");
        int result = (int) stmt.simpleQueryForLong();
        stmt.close();
        return result;
    }

    /**
     * Builds a GPX 1.1 document under the lock, so addPoint cannot change the list during the
     * loops. Coordinates are packed longs; GeoUtils gives latitude and longitude in millionths of
     * a degree, so a latitude of 48123456 becomes 48.123456.
     */
    private String exportGpx(final Context ctx, final DatabaseWrapper dbw) throws IOException
    {
        final String lf = "\n";

        synchronized (lock)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>").append(lf);
            sb.append("<gpx").append(lf);
            sb.append("\tversion=\"1.1\"").append(lf);
            sb.append("\tcreator=\"").append(ctx.getText(R.string.app_name)).append(" ")
                    .append(CacheDatabaseHelper.getFullVersion()).append("\"").append(lf);
            sb.append("\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(lf);
            sb.append("\txmlns=\"http://www.topografix.com/GPX/1/1\"").append(lf);
            sb.append("\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ").append("http://www.topografix.com/GPX/1/1/gpx.xsd\">").append(lf);

            sb.append("\t<metadata>").append(lf);
            // htmlEncode escapes characters such as & and < in the name so the XML stays well
            // formed.
            sb.append("\t\t<name>").append(TextUtils.htmlEncode(name)).append("</name>").append(lf);
            sb.append("\t\t<time>").append(DateUtils.formatIsoTime(createdTime)).append("</time>").append(lf);

            // computeBounds goes through getPoints, which also loads the points from the database
            // when the list is null, so the loops below see a loaded list.
            final TileBounds bounds = computeBounds(dbw);
            if (bounds != null)
            {
                // The X extent of the bounds is written as latitude and the Y extent as longitude,
                // each divided by 1E6 like the points.
                sb.append("\t\t<bounds")//
                        .append(" minlat=\"").append((double) bounds.getMinX() / 1E6).append("\"")//
                        .append(" minlon=\"").append((double) bounds.getMinY() / 1E6).append("\"")//
                        .append(" maxlat=\"").append((double) bounds.getMaxX() / 1E6).append("\"")//
                        .append(" maxlon=\"").append((double) bounds.getMaxY() / 1E6).append("\"")//
                        .append("/>").append(lf);
            }
            sb.append("\t</metadata>").append(lf);

            double lat, lon;

            // Waypoints and the track are written only when there is at least one point; otherwise
            // the file holds just the metadata.
            if (points.size() > 0)
            {

                final TrailPoint startPoint = points.get(0);
                final long startLocation = startPoint.getCoordinates();
                lat = (double) GeoUtils.latitudeOf(startLocation) / 1E6d;
                lon = (double) GeoUtils.longitudeOf(startLocation) / 1E6d;
                sb.append("\t<wpt")//
                        .append(" lat=\"").append(lat).append("\"")//
                        .append(" lon=\"").append(lon).append("\">")//
                        .append("<ele>").append(startPoint.getAltitude()).append("</ele>")//
                        .append("<time>").append(DateUtils.formatIsoTime(startPoint.getDateInserted())).append("</time>")//
                        .append("<name>").append(ctx.getText(R.string.label_trail_start_header)).append("</name>")//
                        .append("</wpt>").append(lf);

                // With a single point the end waypoint repeats the start waypoint.
                final TrailPoint endPoint = points.get(points.size() - 1);
                final long endLocation = endPoint.getCoordinates();
                lat = (double) GeoUtils.latitudeOf(endLocation) / 1E6d;
                lon = (double) GeoUtils.longitudeOf(endLocation) / 1E6d;
                sb.append("\t<wpt")//
                        .append(" lat=\"").append(lat).append("\"")//
                        .append(" lon=\"").append(lon).append("\">")//
                        .append("<ele>").append(endPoint.getAltitude()).append("</ele>")//
                        .append("<time>").append(DateUtils.formatIsoTime(endPoint.getDateInserted())).append("</time>")//
                        .append("<name>").append(ctx.getText(R.string.label_trail_end_header)).append("</name>")//
                        .append("</wpt>").append(lf);

                // This local shadows the field of the same name and starts at 0; the first point's
                // huge gap is ignored because lastPoint is still null.
                long lastPointTime = 0;
                TrailPoint lastPoint = null;
                for (TrailPoint tp : points)
                {
                    final long dateInserted = tp.getDateInserted();
                    // Integer division gives whole minutes, so a pause needs a gap of at least two
                    // minutes: points at 10:00:00 and 10:02:30 give 150000 / 60000 = 2 and a
                    // waypoint, while a gap of 1:59 gives 1 and none.
                    long pause = (dateInserted - lastPointTime) / 60000;
                    if (pause > 1 && lastPoint != null)
                    {
                        // The pause waypoint sits at the point before the gap and carries that
                        // point's time.
                        final long location = lastPoint.getCoordinates();
                        lat = (double) GeoUtils.latitudeOf(location) / 1E6d;
                        lon = (double) GeoUtils.longitudeOf(location) / 1E6d;
                        sb.append("\t<wpt")//
                                .append(" lat=\"").append(lat).append("\"")//
                                .append(" lon=\"").append(lon).append("\">")//
                                .append("<ele>").append(lastPoint.getAltitude()).append("</ele>")//
                                .append("<time>").append(DateUtils.formatIsoTime(lastPoint.getDateInserted())).append("</time>")//
                                .append("<name>").append(ctx.getString(R.string.label_trail_pause_header)).append("</name>")//
                                .append("<desc>")//
                                .append(String.format(ctx.getString(R.string.label_trail_pause_detail), pause))//
                                .append("</desc>").append("</wpt>").append(lf);
                    }
                    lastPoint = tp;
                    lastPointTime = dateInserted;
                }

                // All points go into one trkseg in list order; pauses add waypoints but do not
                // split the segment.
                sb.append("\t<trk>").append(lf);
                sb.append("\t\t<name>").append(TextUtils.htmlEncode(name)).append("</name>").append(lf);
                sb.append("\t\t<trkseg>").append(lf);
                for (int i = 0, S = points.size(); i < S; i++)
                {
                    TrailPoint tp = points.get(i);
                    final long coords = tp.getCoordinates();
                    lat = (double) GeoUtils.latitudeOf(coords) / 1E6d;
                    lon = (double) GeoUtils.longitudeOf(coords) / 1E6d;
                    sb.append("\t\t\t<trkpt")//
                            .append(" lat=\"").append(lat).append("\"")//
                            .append(" lon=\"").append(lon).append("\">")//
                            .append("<ele>").append(tp.getAltitude()).append("</ele>")//
                            .append("<time>").append(DateUtils.formatIsoTime(tp.getDateInserted())).append("</time>")//
                            .append("</trkpt>").append(lf);
                }
                sb.append("\t\t</trkseg>").append(lf);
                sb.append("\t</trk>").append(lf);
            }
            sb.append("</gpx>").append(lf);
            // The file name is fixed, so each GPX export overwrites the previous one; the
            // directory is created first so writeText has a place to write.
            String storageDir = MainApplication.storageDir + "exports/";
            FileUtil.makeDirsWithNoMedia(storageDir);
            String fileName = storageDir + "track.gpx";
            FileUtil.writeText(sb.toString(), fileName);
            return fileName;
        }

    }

    /**
     * Builds a KML 2.2 document under the lock, writes it as a temporary .kml file and zips it
     * into a .kmz, whose path is returned for shareKmz.
     */
    private String exportKmz(final Context ctx, final DatabaseWrapper dbw) throws IOException
    {
        final String lf = "\n";

        synchronized (lock)
        {
            // Loads the points from the database if they are not in memory yet.
            getPoints(dbw);
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lf);
            sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"").append(lf);
            sb.append("     xmlns:gx=\"http://www.google.com/kml/ext/2.2\"").append(lf);
            sb.append("     xmlns:kml=\"http://www.opengis.net/kml/2.2\"").append(lf);
            sb.append("     xmlns:atom=\"http://www.w3.org/2005/Atom\">").append(lf);
            sb.append("   <Document>").append(lf);

            // The document name is the escaped trail name with a .kmz suffix appended.
            sb.append("      <name>").append(TextUtils.htmlEncode(name)).append('.').append("kmz").append("</name>").append(lf);

            // Two pushpin styles (normal and highlight) and a style map that links them; both
            // styles use the same line colour and width, and the track placemark refers to the
            // map.
            sb.append("<Style id=\"sh_ylw-pushpin\">").append(lf);
            sb.append("<IconStyle>").append(lf);
            sb.append("<scale>1.3</scale>").append(lf);
            sb.append("<Icon>").append(lf);
            sb.append("<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>").append(lf);
            sb.append("</Icon>").append(lf);
            sb.append("<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>").append(lf);
            sb.append("</IconStyle>").append(lf);
            sb.append("<LineStyle>").append(lf);
            sb.append("<color>ffff00ff</color>").append(lf);
            sb.append("<width>2</width>").append(lf);
            sb.append("</LineStyle>").append(lf);
            sb.append("</Style>").append(lf);
            sb.append("<StyleMap id=\"msn_ylw-pushpin\">").append(lf);
            sb.append("<Pair>").append(lf);
            sb.append("<key>normal</key>").append(lf);
            sb.append("<styleUrl>#sn_ylw-pushpin</styleUrl>").append(lf);
            sb.append("</Pair>").append(lf);
            sb.append("<Pair>").append(lf);
            sb.append("<key>highlight</key>").append(lf);
            sb.append("<styleUrl>#sh_ylw-pushpin</styleUrl>").append(lf);
            sb.append("</Pair>").append(lf);
            sb.append("</StyleMap>").append(lf);
            sb.append("<Style id=\"sn_ylw-pushpin\">").append(lf);
            sb.append("<IconStyle>").append(lf);
            sb.append("<scale>1.1</scale>").append(lf);
            sb.append("<Icon>").append(lf);
            sb.append("<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>").append(lf);
            sb.append("</Icon>").append(lf);
            sb.append("<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>").append(lf);
            sb.append("</IconStyle>").append(lf);
            sb.append("<LineStyle>").append(lf);
            sb.append("<color>ffff00ff</color>").append(lf);
            sb.append("<width>2</width>").append(lf);
            sb.append("</LineStyle>").append(lf);
            sb.append("</Style>").append(lf);

            sb.append("      <Placemark>").append(lf);
            sb.append("         <name>").append(TextUtils.htmlEncode(name)).append("</name>").append(lf);
            sb.append("         <description>Track recorded with VelneFen</description>").append(lf);
            sb.append("         <styleUrl>#msn_ylw-pushpin</styleUrl>").append(lf);
            sb.append("         <LineString>").append(lf);
            sb.append("            <tessellate>1</tessellate>").append(lf);
            sb.append("            <coordinates>").append(lf);

            // KML wants longitude first, then latitude, then altitude, space separated, for
            // example "11.5,48.1,0 "; altitude is always written as 0 here.
            for (TrailPoint tp : this.points)
            {
                final long coords = tp.getCoordinates();
                sb.append(GeoUtils.longitudeOf(coords) / 1E6).append(',') //
                        .append(GeoUtils.latitudeOf(coords) / 1E6).append(',') //
                        .append('0') //
                        .append(' ');
            }
            sb.append('\n');
            sb.append("            </coordinates>").append(lf);
            sb.append("         </LineString>").append(lf);
            sb.append("      </Placemark>").append(lf);

            // Reused for the start, end and pause placemarks.
            TrailPoint location;

            // The start and end placemarks are written only when the trail has at least one point.
            if (this.points.size() > 0)
            {
            TrailPoint firstLocation = this.points.get(0);
            sb.append("      <Placemark>").append(lf);
            sb.append("         <name>").append(ctx.getText(R.string.label_trail_start_header)).append("</name>").append(lf);
            sb.append("         <description>").append(DateUtils.formatDateTime(firstLocation.getDateInserted())).append("</description>").append(lf);
            sb.append("         <Point>").append(lf);
            sb.append("            <coordinates>").append(lf);
            location = firstLocation;
            sb.append(GeoUtils.longitudeOf(location.getCoordinates()) / 1E6).append(',') //
                    .append(GeoUtils.latitudeOf(location.getCoordinates()) / 1E6).append(',') //
                    .append('0') //
                    .append(' ');
            sb.append("            </coordinates>").append(lf);
            sb.append("         </Point>").append(lf);
            sb.append("      </Placemark>").append(lf);

            // This final local shadows the lastLocation field within this block.
            final TrailPoint lastLocation = this.points.get(this.points.size() - 1);
            sb.append("      <Placemark>").append(lf);
            sb.append("         <name>").append(ctx.getText(R.string.label_trail_end_header)).append("</name>").append(lf);
            sb.append("         <description>").append(DateUtils.formatDateTime(lastLocation.getDateInserted())).append("</description>").append(lf);
            sb.append("         <Point>").append(lf);
            sb.append("            <coordinates>").append(lf);
            location = lastLocation;
            sb.append(GeoUtils.longitudeOf(location.getCoordinates()) / 1E6).append(',') //
                    .append(GeoUtils.latitudeOf(location.getCoordinates()) / 1E6).append(',') //
                    .append('0') //
                    .append(' ');
            sb.append("            </coordinates>").append(lf);
            sb.append("         </Point>").append(lf);
            sb.append("      </Placemark>").append(lf);
            }

            // Same pause rule as in the GPX export: whole minutes above 1, measured from the
            // previous point, with the first point skipped.
            long lastPointTime = 0;
            TrailPoint lastPoint = null;
            for (TrailPoint tp : this.points)
            {
                long dateInserted = tp.getDateInserted();
                long pause = (dateInserted - lastPointTime) / 60000;
                if (pause > 1 && lastPoint != null)
                {
                    sb.append("      <Placemark>").append(lf);
                    sb.append("         <name>").append(ctx.getText(R.string.label_trail_pause_header)).append("</name>").append(lf);
                    // The description lists the time before the gap, the time after it and the
                    // pause in minutes, one per line.
                    final String desc = new StringBuilder()//
                            .append(DateUtils.formatDateTime(lastPoint.getDateInserted())).append('\n')//
                            .append(DateUtils.formatDateTime(tp.getDateInserted())).append('\n')//
                            .append(String.format(ctx.getString(R.string.label_trail_pause_detail), pause))//
                            .toString();//
                    sb.append("         <description>").append(desc).append("</description>").append(lf);
                    sb.append("         <Point>").append(lf);
                    sb.append("            <coordinates>").append(lf);
                    location = lastPoint;
                    sb.append(GeoUtils.longitudeOf(location.getCoordinates()) / 1E6).append(',') //
                            .append(GeoUtils.latitudeOf(location.getCoordinates()) / 1E6).append(',') //
                            .append('0') //
                            .append(' ');
                    sb.append("            </coordinates>").append(lf);
                    sb.append("         </Point>").append(lf);
                    sb.append("      </Placemark>").append(lf);
                }
                lastPoint = tp;
                lastPointTime = dateInserted;
            }

            // end document
            sb.append("   </Document>").append(lf);
            sb.append("</kml>").append(lf);

            // Fixed names again, so each KMZ export replaces the previous one; the plain .kml is
            // deleted once it has been zipped.
            String storageDir = MainApplication.storageDir + "exports/";
            FileUtil.makeDirsWithNoMedia(storageDir);
            String kmlFile = storageDir + "track.kml";
            String kmzFile = storageDir + "track.kmz";

            FileUtil.writeText(sb.toString(), kmlFile);
            FileUtil.zipFile(kmlFile, kmzFile);
            new File(kmlFile).delete();

            return kmzFile;
        }
    }

    /**
     * Builds one SELECT: a non-null filter becomes the WHERE clause, order is appended after ORDER
     * BY, and a limit above 0 is appended, so 0 or less returns every row. The filter's ?
     * placeholders are bound from params. Only the four row columns are read; points stay null and
     * the totals stay 0.
     */
    private static ArrayList<Trail> queryTrails(final DatabaseWrapper dbw,
            String filter, String order, String[] params, int limit)
    {
        String sql = "select trail_id, name, date_inserted, date_updated from trail ";
        if (filter != null)
            sql = "select trail_id, name, date_inserted, date_updated from trail where " + filter;
        if (order != null)
            sql += " order by " + order;
        if (limit > 0)
            sql += " limit " + limit;

        Cursor cursor = dbw.rawQuery(sql, params);
        ArrayList<Trail> trails = new ArrayList<Trail>();
        // Sizes the list once from the row count so adding rows does not grow it step by step.
        trails.ensureCapacity(cursor.getCount());

        while (cursor.moveToNext())
        {
            Trail trail = new Trail();
            // Column indexes follow the order of the SELECT list.
            trail.trailId = cursor.getInt(0);
            trail.name = cursor.getString(1);
            trail.createdTime = cursor.getLong(2);
            trail.updatedTime = cursor.getLong(3);

            trails.add(trail);
        }
        cursor.close();

        return trails;
    }

    /**
     * Newest update first; for example a limit of 10 appends "limit 10", and a limit of 0 returns
     * all trails.
     */
    public static ArrayList<Trail> loadRecent(final DatabaseWrapper dbw, int limit)
    {
        return queryTrails(dbw, null, "date_updated desc", null, limit);
    }

    public static Trail findById(final DatabaseWrapper dbw, int trailId)
    {
        // The id is bound as a string parameter, and no limit is applied.
        ArrayList<Trail> result = queryTrails(dbw, "trail_id = ?", null, new String[]
        { String.valueOf(trailId) }, 0);
        // Returns null when no row has that id.
        return result.size() > 0 ? result.get(0) : null;

    }

    /**
     * Returns null when the trail has no points; otherwise the bounds start as the first point in
     * both corners and are widened by every point in turn, the first one included again.
     */
    private TileBounds computeBounds(final DatabaseWrapper dbw)
    {
        TileBounds result = null;
        ArrayList<TrailPoint> points = getPoints(dbw);
        if (points.size() > 0)
        {
            result = new TileBounds(points.get(0).getCoordinates(), points.get(0)
                    .getCoordinates());
            for (TrailPoint tp : points)
                result.include(tp.getCoordinates());
        }
        return result;
    }

    /**
     * Appends a live point and keeps the totals current, so the trail must have its lists from
     * reset or a load first. The trail id is copied into the point before locking, so saving the
     * trail beforehand gives the point a real id.
     */
    public void addPoint(TrailPoint point)
    {
        point.setTrailId(trailId);
        synchronized (lock)
        {
            long pointTime = point.getInsertTime();
            long coordinates = point.getCoordinates();

            // For the first point only the time and location are recorded; each later point adds
            // its time gap and distance from the previous one.
            if (lastLocation != 0)
            {
                duration += pointTime - lastPointTime;
                distance += GeoUtils.distance(coordinates, lastLocation);
            }
            lastPointTime = pointTime;
            lastLocation = coordinates;

            points.add(point);
            // The coordinates are stored in pointIds as well, keeping it in step with each added
            // point.
            pointIds.add(point.getCoordinates());

            // Drop the first point and the totals if the second point lies far away from it
            if (points.size() == 2)
            {
                final long p1 = points.get(0).getCoordinates();
                final long p2 = point.getCoordinates();
                if (GeoUtils.distance(p1, p2) > 200)
                {
                    duration = 0;
                    distance = 0;
                    points.remove(0);
                }
            }
            // The totals are kept up to date on each add, so fetchPoints with summarize will not
            // recompute them or drop the list.
            summarized = true;
        }
    }

    /**
     * Gives the trail fresh empty lists for recording and marks the totals as not summarized. Only
     * the lists and the flag change; the totals and last-point fields keep their values.
     */
    public void reset()
    {
        points = new ArrayList<TrailPoint>();
        pointIds = new ArrayList<Long>();
        summarized = false;
    }

    /**
     * Removes the trail's points and then the trail row in one transaction; if either step throws,
     * endTransaction runs without success and both are rolled back.
     */
    public void delete3(final DatabaseWrapper dbw)
    {
        dbw.beginTransaction();
        try
        {
            TrailPoint.deleteForTrail(dbw, trailId);
            dbw.execSqlWithArgs("delete from trail where trail_id = ?", new Object[] { trailId });
            dbw.setTransactionSuccessful();
        } finally
        {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the live list, which is null before reset or loadPointIds.
     */
    public ArrayList<Long> getPointIds()
    {
        return this.pointIds;
    }

    /**
     * Returns the cached list if there is one; otherwise loads all points when needed and collects
     * each point's coordinates. The loaded points stay in memory for later calls.
     */
    public ArrayList<Long> loadPointIds(final DatabaseWrapper dbw)
    {
        if (pointIds != null)
            return pointIds;

        if (this.points == null)
            points = TrailPoint.findByTrail(dbw, trailId, Integer.MAX_VALUE);

        pointIds = new ArrayList<Long>();
        for (TrailPoint locxation : points)
            pointIds.add(locxation.getCoordinates());
        return pointIds;
    }

    /**
     * The unit code is passed through unchanged to DateUtils.formatDistance together with the
     * stored distance.
     */
    public String formatDistance(int unit)
    {
        return DateUtils.formatDistance(distance, unit);
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Loads without summarizing, so the list is kept and returned.
     */
    public ArrayList<TrailPoint> getPoints(final DatabaseWrapper dbw)
    {
        return fetchPoints(dbw, false);
    }

    /**
     * Loads every point when the list is null, using Integer.MAX_VALUE as the limit. When
     * summarize is true and the totals are not yet summarized, it recomputes them and sets the
     * list to null, so that call returns null and a later getPoints reads the points again.
     */
    public ArrayList<TrailPoint> fetchPoints(final DatabaseWrapper dbw, boolean summarize)
    {
        if (this.points == null)
            this.points = TrailPoint.findByTrail(dbw, trailId, Integer.MAX_VALUE);

        // Recompute distance and duration from the stored points, then release them
        if (summarize && !summarized)
        {
            synchronized (lock)
            {
                duration = 0;
                distance = 0;
                if (this.points != null)
                {
                    // 0 marks no previous point, so the first point adds nothing; points at 0,
                    // 60000 and 180000 ms give a duration of 180000.
                    long lastCoordinates = 0;
                    long lastTime = 0;
                    for (TrailPoint p : this.points)
                    {
                        final long coordinates = p.getCoordinates();
                        final long currentTime = p.getDateInserted();
                        if (lastCoordinates != 0)
                        {
                            distance += GeoUtils.distance(coordinates, lastCoordinates);
                            duration += currentTime - lastTime;
                        }
                        lastCoordinates = coordinates;
                        lastTime = currentTime;
                    }

                    // Releases the points after summarizing so that summarized trails do not keep
                    // their points in memory.
                    this.points = null;
                }
                summarized = true;
            }
        }

        return this.points;
    }

    /**
     * duration is in milliseconds, summed from point timestamps.
     */
    public String getDurationText()
    {
        return DateUtils.formatDuration(duration);
    }

    public int getId()
    {
        return this.trailId;
    }

    /**
     * False for a trail with fewer than two points or right after the 200 jump rule cleared the
     * totals.
     */
    public boolean hasDistance()
    {
        return distance > 0;
    }

    public boolean isSummarized()
    {
        return this.summarized;
    }

    /**
     * Compiled on first use and shared by all Trail objects, so later calls reuse the statement
     * compiled against the first DatabaseWrapper passed to save.
     */
    private static SQLiteStatement insertStatement = null;
    private static SQLiteStatement updateStatement = null;

    /**
     * Updates the row when trailId is above 0, setting date_updated to now, and returns false;
     * otherwise inserts a new row with date_inserted set to now, stores the new row id and returns
     * true. Both paths run inside a transaction.
     */
    public synchronized boolean save(final DatabaseWrapper dbw) throws DatabaseUnavailableException
    {
        boolean result = false;
        dbw.beginTransaction();
        try
        {
            if (trailId > 0)
            {
                updatedTime = System.currentTimeMillis();

                if (updateStatement == null)
                    updateStatement = dbw.compileStatement("update trail set name=?, date_updated=? where trail_id=?");
                updateStatement.bindString(1, name);
                updateStatement.bindLong(2, updatedTime);
                updateStatement.bindLong(3, trailId);
                updateStatement.execute();
                // Clearing the bindings keeps values from this call out of the next use of the
                // shared statement.
                updateStatement.clearBindings();
            } else
            {
                createdTime = System.currentTimeMillis();

                if (insertStatement == null)
                    insertStatement = dbw.compileStatement("insert into trail (name, date_inserted, date_updated) values(?,?,?)");
                insertStatement.bindString(1, name);
                insertStatement.bindLong(2, createdTime);
                insertStatement.bindLong(3, updatedTime);
                // executeInsert returns the new row id, cast to int, or -1 when the insert fails.
                trailId = (int) insertStatement.executeInsert();
                insertStatement.clearBindings();

                // Throwing here skips setTransactionSuccessful, so the transaction is rolled back
                // and trailId keeps -1.
                if (trailId == -1)
                    throw new DatabaseUnavailableException("insert trail failed");

                result = true;
            }

            dbw.setTransactionSuccessful();
        } finally
        {
            dbw.endTransaction();
        }

        return result;
    }

    public void setName(String name)
    {
        // The name is stored trimmed; passing null throws a NullPointerException.
        this.name = name.trim();
    }

    /**
     * Writes the GPX file, turns its path into a content URI through FileProvider and opens a
     * chooser with an ACTION_SEND intent whose subject is the name plus ".gpx". The ClipData
     * carries the same URI so that the read and write grant flags reach the receiving app.
     */
    public void shareGpx(Context ctx, final DatabaseWrapper dbw) throws IOException
    {
        final String trackFileName = exportGpx(ctx, dbw);
        File trackFile = new File(trackFileName);
        final Uri uri = FileProvider.getUriForFile(ctx, "com.velnefen.fileprovider", trackFile);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

        sendIntent.setType("application/xml");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, name + ".gpx");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, ctx.getText(R.string.label_trail_mailtext));
        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        sendIntent.setClipData(ClipData.newRawUri("", uri));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(sendIntent, ctx.getText(R.string.menu_list_trail_share_gpx));
        ctx.startActivity(chooserIntent);
    }

    /**
     * Same flow as shareGpx but for the KMZ file, with its own MIME type and the plain trail name
     * as the subject.
     */
    public void shareKmz(Context ctx, final DatabaseWrapper dbw) throws IOException
    {
        final String trackFileName = exportKmz(ctx, dbw);
        File trackFile = new File(trackFileName);
        final Uri uri = FileProvider.getUriForFile(ctx, "com.velnefen.fileprovider", trackFile);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("application/vnd.google-earth.kmz");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, ctx.getText(R.string.label_trail_mailtext));
        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        sendIntent.setClipData(ClipData.newRawUri("", uri));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(sendIntent, ctx.getText(R.string.menu_list_trail_share_kmz));
        ctx.startActivity(chooserIntent);
    }
}
