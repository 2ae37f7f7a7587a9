/*
 * Estimates speed, heading and an arrival time from timestamped packed positions that addSample
 * keeps newest-first in a list capped at 20 entries. currentSpeed sums the distances between
 * consecutive recent samples. nextFireTime goes through computeInterval and computeSpeed, which
 * measure how fast the distance to a target location changes, average that rate over up to 180
 * values taken at most once per second, and divide the remaining distance by it. Only samples from
 * the last 4000 ms count toward speed. addSample, reset, currentSpeed, heading, computeSpeed and
 * computeInterval do their work under one lock object.
 */
package app.cache.util;

import java.util.LinkedList;

// Speed estimator that ensures the speed reporting responds appropriately to
// movement while taking into account recent data
public class SpeedEstimator
{
	/**
	 * Newest sample first; once capacity is reached, addSample reuses the oldest Sample object.
	 */
	private final LinkedList<Sample> samples = new LinkedList<>();
	/**
	 * Rate magnitudes, newest first, at most 180 of them; their average smooths the interval.
	 */
	private final LinkedList<Long> intervals = new LinkedList<>();
	/**
	 * Previous currentSpeed result, which caps the next one at five times its value.
	 */
	private long lastSpeed;
	private long lastInterval;
	/**
	 * Previous signed computeSpeed result; it caps the next one and gates readiness in
	 * nextFireTime.
	 */
	private long lastRate;
	private long lastIntervalTime;
	private long lastCountTime;
	/**
	 * Counts consecutive nextFireTime calls with lastRate at or above 1000 before readiness.
	 */
	private long idleCount;
	private boolean ready;
	private final int capacity = 20;
	private final Object lock = new Object();

	private class Sample
	{
		long position;
		long time;
	}
	
	/**
	 * Measures how fast the distance to location changes. totalTime sums the gaps between
	 * consecutive samples, and totalDistance ends up as the last visited sample's distance to
	 * location minus the newest sample's, so the result is positive while approaching. With
	 * includePrevious false the scan stops after three steps; fewer than three steps return 0.
	 */
	private long computeSpeed(long location, boolean includePrevious)
	{
		synchronized (lock)
		{
			int sidx = samples.size();
			if (sidx < 3) return 0;
			Sample s0 = samples.get(0);
			long lastPosition = s0.position;
			long lastTime = s0.time;
			long lastDistance = GeoUtils.distance(lastPosition, location);
			long threshold = System.currentTimeMillis() - 4000;
			long totalTime = 0;
			long totalDistance = 0;
			int recorded = 0;
			for (int i = 1; i < sidx; i ++)
			{
				Sample s1 = samples.get(i);
				long position = s1.position;
				long time = s1.time;
				// Samples are newest first, so the first one older than 4 s ends the scan.
				if (time < threshold) break;
				long distance = GeoUtils.distance(position, location);
				totalTime += lastTime - time;
				totalDistance = distance - lastDistance;
				recorded ++;
				if (!includePrevious && recorded >= 3) break;
				lastTime = time;
			}
			if (totalTime > 0 && recorded >= 3)
			{
				long min = lastRate == 0 ? 1 : lastRate;
				long result = totalDistance * 1_000_000 / totalTime;
				// The magnitude is capped at five times the previous rate, or 5 when there is
				// none; e.g. previous 2000 and raw 15000 give 10000.
				lastRate = Math.abs(result) > Math.abs(min * 5) ? min * 5 : result;
				return lastRate;
			}
			return 0;
		}
	}

	private long computeInterval(long location)
	{
		long time = System.currentTimeMillis();
		synchronized (lock)
		{
			long speed = Math.abs(computeSpeed(location, true));
			// With no samples or no rate, control skips to the fallback below, which keeps the
			// previous interval for 30 s after it was computed and then reports 0.
			if (samples.size() <= 0 || speed <= 0);
			else
			{
				int idx = intervals.size();
				// A rate is added only when the list is empty or a second has passed, so calls
				// within one second reuse the same average.
				if (lastCountTime == 0 || idx == 0 || time > lastCountTime + 1000)
				{
					if (intervals.size() >= 180) intervals.removeLast();
					intervals.addFirst(speed);
					lastCountTime = time;
					idx = intervals.size();
				}
				long avgSpeed = 0;
				if (idx > 0)
				{
					for (int i = 0; i < idx; i ++)
					{
						avgSpeed += intervals.get(i);
					}
					avgSpeed = avgSpeed / idx;
				}
				Sample s0 = samples.get(0);
				long lastPosition = s0.position;
				long distanceModifier = GeoUtils.distance(lastPosition, location) * 1_000_000;
				// Distance times 1_000_000 over the average rate gives milliseconds; e.g. distance
				// 500 and average 10000 give 50000 ms. Every stored rate is positive, so the
				// divisor is too.
				long interval = distanceModifier / avgSpeed;
				if (interval < 0 || interval > 43200000) return lastInterval; // over 12 hours
				lastInterval = interval;
				lastIntervalTime = time;
				return interval;
			}
		}
		if (time > lastIntervalTime + 30000) lastInterval = 0;
		return lastInterval;
	}
	
	/*
	* Records a position sample; samples not newer than the latest one are ignored.
	*/
	public void addSample(long position, long time)
	{
		synchronized (lock)
		{
			int count = samples.size();
			if (count == 0 || time > samples.getFirst().time)
			{
				Sample s;
				if (count >= capacity) s = samples.removeLast();
				else s = new Sample();
				s.position = position;
				s.time = time;
				samples.addFirst(s);
			}
		}
	}

	private float heading;
	private float headingDelta;
	/**
	 * Averages the bearings of up to four steps between consecutive samples as unit vectors and
	 * returns their circular mean in degrees, or NaN if fewer than three steps are usable. Steps
	 * under 3 units are skipped without moving lastPosition, so short moves merge into the next
	 * step. A used step of 200 or more rejects the result.
	 */
	public float heading()
	{
		synchronized (lock)
		{
			int count = samples.size();
			if (count < 3) return Float.NaN;
			long lastPosition = samples.get(0).position;
			long sd = 0;
			int used = 0;
			double sinh = 0, cosh = 0;
			long maxd = 0;
			for (int i = 1; i < count; i ++)
			{
				long position = samples.get(i).position;
				float[] distanceAndBearing = GeoUtils.distanceAndBearing(position, lastPosition);
				long d = (long) distanceAndBearing[0];
				if (d < 3) continue;
				sd += d;
				if (d > maxd) maxd = d;
				double a = Math.toRadians(distanceAndBearing[1]);
				cosh += Math.cos(a);
				sinh += Math.sin(a);
				used ++;
				if (used > 3) break;
				lastPosition = position;
			}
			if (used >= 3 && sd > 3 && maxd < 200)
			{
				float h = (float) Math.toDegrees(Math.atan2(sinh, cosh));
				if (!Float.isNaN(h))
				{
					// The returned value is unsmoothed; separately, the heading field moves by a
					// stepped, attenuated amount. E.g. delta 25 gives a step of 4, headingDelta
					// rises from 0 to 0.8, and heading drops by 0.8.
					float delta = Math.abs(heading - h);
					float signed;
					if (Math.abs(delta) > 30) signed = 8f * Math.signum(delta);
					else if (Math.abs(delta) > 20) signed = 4f * Math.signum(delta);
					else if (Math.abs(delta) > 10) signed = 2f * Math.signum(delta);
					else if (Math.abs(delta) > 5) signed = 0.5f * Math.signum(delta);
					else if (Math.abs(delta) > 2) signed = 0.2f * Math.signum(delta);
					else signed = 0;
					double attenuation = 0.2;
					if (signed < 0 && headingDelta > signed)
					{
						headingDelta -= ((headingDelta - signed) * attenuation);
					}
					else if (signed > 0 && headingDelta < signed)
					{
						headingDelta += ((signed - headingDelta) * attenuation);
					}
					else
					{
						headingDelta = signed;
					}
					heading -= headingDelta;
				}
				return h;
			}
			return Float.NaN;
		}
	}

	/*
	* Returns the estimated time at which the given location will be reached, or 0 while
	* the last sample is too close to it or not enough steady movement has been seen yet.
	*/
	public long nextFireTime(long location)
	{
		if (samples.size() == 0);
		else if (GeoUtils.distance(samples.get(0).position, location) < 100);
		else
		{
			// computeInterval also refreshes lastRate through computeSpeed, which the check below
			// reads.
			long lastFired = computeInterval(location);
			if (!ready)
			{
				// A call with lastRate below 1000 restarts the count. The ten qualifying calls
				// before readiness return 0, and the eleventh sets ready.
				if (lastRate < 1000)
				{
					idleCount = 0;
					return 0;
				}
				if (idleCount ++ < 10) return 0;
				ready = true;
			}
			return System.currentTimeMillis() + lastFired;
		}
		return 0;
	}

	/**
	 * Returns the speed at the first step, from the third on, where elapsed time is positive.
	 * Otherwise it returns 0 and leaves lastSpeed unchanged.
	 */
	public long currentSpeed()
	{
		synchronized (lock)
		{
			int sidx = samples.size();
			if (sidx >= 3)
			{
				Sample s = samples.get(0);
				long lastPosition = s.position;
				long lastTime = s.time;
				long threshold = System.currentTimeMillis() - 4000;
				long totalTime = 0;
				long totalDistance = 0;
				int recorded = 0;
				for (int i = 1; i < sidx; i ++)
				{
					Sample s1 = samples.get(i);
					long position = s1.position;
					long time = s1.time;
					if (time < threshold) break;
					long distance = GeoUtils.distance(lastPosition, position);
					totalTime += lastTime - time;
					totalDistance += distance;
					recorded ++;
					lastPosition = position;
					lastTime = time;
					if (totalTime > 0 && recorded >= 3)
					{
						long min = lastSpeed == 0 ? 1 : lastSpeed;
						long result = totalDistance * 1_000_000 / totalTime;
						// E.g. 30 units over 3000 ms gives 10000, but a first call reports only 5.
						lastSpeed = result > min * 5 ? min * 5 : result;
						return lastSpeed;
					}
				}
			}
			return 0;
		}
	}

	public void reset()
	{
		synchronized (lock)
		{
			samples.clear();
			lastSpeed = 0;
			intervals.clear();
			lastCountTime = 0;
			lastRate = 0;
			lastInterval = 0;
			idleCount = 0;
			ready = false;
		}
	}
}
