/*
 * Sums distance and duration over consecutive points of a route, adding the leg from the last
 * point back to the first when the first has the route flag. Totals are computed in the
 * constructor unless calculate is false, and again on each recalculate.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

public class RouteDistance {
	
	private final DatabaseWrapper database;
	private final Leg[] points;
	private long distance;
	private long duration;
	
	public RouteDistance(final DatabaseWrapper database, final Leg[] points) {
		this(database, points, true);
	}
	
	public RouteDistance(final DatabaseWrapper database, final Leg[] points, boolean calculate) {
		this.database = database;
		// Only the array is copied; the Leg objects stay shared with the caller.
		this.points = points.clone();
		if (calculate) {
			recalculate();
		}
	}

	public void recalculate() {
		duration = distance = 0;
		for (int i = 0; i < points.length -1; i++) {
			long d = points[i].getDistanceTo(database, points[i+1]);
			long t = points[i].calculateDistance(database, points[i+1]);
			distance += d;
			duration += t;
		}
		// Example: with three points and the flag set, pairs 0-1, 1-2 and then 2-0 are summed;
		// zero or one point gives 0.
		if (points.length > 1 && points[0].isRouteFlag()) {
			long d = points[points.length-1].getDistanceTo(database, points[0]);
			long t = points[points.length-1].calculateDistance(database, points[0]);
			distance += d;
			duration += t;
		}
	}

	public Leg[] getPoints() {
		return points;
	}

	public double getDuration() {
		return duration;
	}
	
	public long getDistance() {
		return distance;
	}
}
