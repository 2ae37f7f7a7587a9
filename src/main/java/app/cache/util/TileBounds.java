/*
 * Keeps a rectangle over packed positions, taking X from GeoUtils.latitudeOf and Y from
 * GeoUtils.longitudeOf. set and the long constructor order the corners so that min never exceeds
 * max; include widens the rectangle, and contains tests with inclusive edges.
 */
package app.cache.util;

import androidx.annotation.NonNull;

// Axis-aligned bounds over packed coordinates
public class TileBounds
{
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	public TileBounds(long min, long max)
	{
		set(min, max);
	}

	private void updateSpan()
	{
		int dx = Math.abs(maxX - minX);
		int dy = Math.abs(maxY - minY);
	}

	public void include(long record)
	{
		int recordX = GeoUtils.latitudeOf(record);
		int recordY = GeoUtils.longitudeOf(record);
		minX = Math.min(minX, recordX);
		minY = Math.min(minY, recordY);
		maxX = Math.max(maxX, recordX);
		maxY = Math.max(maxY, recordY);
		updateSpan();
	}

	public boolean contains(long record)
	{
		int recordX = GeoUtils.latitudeOf(record);
		int recordY = GeoUtils.longitudeOf(record);
		return recordX >= minX && recordX <= maxX && recordY >= minY && recordY <= maxY;
	}

	/**
	 * The corner accessors repack X and Y through GeoUtils.pack.
	 */
	long minMinCorner()
	{
		return GeoUtils.pack(minX, minY);
	}

	long maxMinCorner()
	{
		return GeoUtils.pack(maxX, minY);
	}

	long minMaxCorner()
	{
		return GeoUtils.pack(minX, maxY);
	}

	long maxMaxCorner()
	{
		return GeoUtils.pack(maxX, maxY);
	}

	public boolean isEmpty()
	{
		// Any box collapsed onto 0,0 also reports as empty.
		return minX == 0 && maxX == 0 && minY == 0 && maxY == 0;
	}

	public int getMaxX()
	{
		return maxX;
	}

	public int getMaxY()
	{
		return maxY;
	}

	public int getMinX()
	{
		return minX;
	}

	public int getMinY()
	{
		return minY;
	}

	public void set(long min, long max)
	{
		// Either corner order works, because min and max are taken per axis.
		minX = Math.min(GeoUtils.latitudeOf(min), GeoUtils.latitudeOf(max));
		minY = Math.min(GeoUtils.longitudeOf(min), GeoUtils.longitudeOf(max));
		maxX = Math.max(GeoUtils.latitudeOf(min), GeoUtils.latitudeOf(max));
		maxY = Math.max(GeoUtils.longitudeOf(min), GeoUtils.longitudeOf(max));
		updateSpan();
	}

	@Override
	@NonNull
	public String toString()
	{
		// Prints the corners in the order max-min, max-max, min-min, min-max.
		return String.format("(%s), (%s), (%s), (%s)",
			GeoUtils.formatCoordinates(maxMinCorner()),
			GeoUtils.formatCoordinates(maxMaxCorner()),
			GeoUtils.formatCoordinates(minMinCorner()),
			GeoUtils.formatCoordinates(minMaxCorner()));
	}

	/**
	 * Stores the values as given, without ordering them.
	 */
	public TileBounds(int minX, int minY, int maxX, int maxY)
	{
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;

		updateSpan();
	}

}
