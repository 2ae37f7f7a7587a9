/*
 * Searches for a short ordering of a route's legs with a genetic algorithm. solve copies the legs,
 * and initPopulation fills a shared synchronized population with random shuffles using several
 * threads and sorts it by duration. refinePopulation then repeats: keep the better half, let
 * worker threads add mutated routes, sort and trim. The loop ends once the best route's distance
 * has stayed the same for 100 rounds in a row, and that route's legs are returned.
 */
package app.cache.model;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.cache.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class PopulationSolver
{
	Random random;

	// Bound for random.nextInt in mutateRoute; at 2 a route is changed on about half the calls.
	private int mutationChance;

	List<RouteDistance> population = Collections.synchronizedList(new ArrayList<>());
	private int populationSize;

	protected DatabaseWrapper db;

	PopulationSolver(DatabaseWrapper db)
	{
		this.db = db;
	}

	private RouteDistance getBest()
	{
		return population.get(0);
	}

	private void initPopulation(Leg[] legs)
	{
		random = new Random();
		population.clear();

		populationSize = 100;

		// Called with the leg count before any worker thread starts.
		Leg.initDistanceMatrix(legs.length);

		final List<Integer> working = Collections.synchronizedList(new ArrayList<>());
		final Thread parentThread = Thread.currentThread();

		// Each worker adds one entry to working and removes one in its finally block, so working
		// empties once every thread has ended; interrupting the parent cuts its sleep short, and
		// that interruption is swallowed.
		final int threadCount = Runtime.getRuntime().availableProcessors() * 2;
		for (int x = 0; x < threadCount; x++)
		{
			working.add(1);
			new Thread(() -> fillPopulation(legs,working, parentThread)).start();
		}

		while( working.size() > 0)
		{
			try
			{
				Thread.sleep(100);
			}
			catch( Throwable ignored)
			{
			}
		}

		sortPopulation();
		mutationChance = 2;
	}

	private void fillPopulation(Leg[] legs, List<Integer> working, Thread parentThread)
	{
		try
		{
			// Several threads can pass this size check before adding, so the population can end
			// slightly above populationSize.
			while ( population.size() < populationSize)
			{
				RouteDistance rd = new RouteDistance(db, legs);
				shuffleRoute(random, rd.getPoints());
				rd.recalculate();
				population.add(rd);
			}
		}
		catch (DatabaseUnavailableException ignored)
		{
		}
		finally
		{
			working.remove(0);
			parentThread.interrupt();
		}

	}

	private void refinePopulation()
	{
		// With 100 routes keep is 50; the list is sorted by duration, so removing from the end
		// drops the slowest routes.
		final int keep = (int)(populationSize * 0.5);
		for ( int idx = population.size(); idx > keep; idx--)
			population.remove(idx-1);

		final List<Integer> working = Collections.synchronizedList(new ArrayList<>());
		final Thread parentThread = Thread.currentThread();

		final int threadCount = Runtime.getRuntime().availableProcessors() * 2;
		// Integer division: with 16 threads each runs 3 mutate calls, 48 in all, and if the
		// threads outnumber keep, no new routes are made.
		final int perThread = keep / threadCount;

		for (int x = 0; x < threadCount; x++)
		{
			working.add(1);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						for( int cnt = 0; cnt < perThread; cnt++)
							mutate(keep);
					}
					catch (DatabaseUnavailableException e)
					{
						DebugLog.logException(this, e);
					}
					finally
					{
						working.remove(0);
						parentThread.interrupt();
					}

				}
			}).start();
		}

		while( working.size() > 0)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch( Throwable ignored)
			{
			}
		}
		sortPopulation();
		for ( int x = population.size(); x > populationSize; x--)
			population.remove(x-1);
		// Truncation matters here: 100 times 1.00075 is 100.075, which casts back to 100, so from
		// a start of 100 the size stays unchanged.
		populationSize = (int)(populationSize * 1.00075);
	}

	private void sortPopulation()
	{
		Collections.sort(population, (p, p1) -> Double.compare(p.getDuration(), p1.getDuration()));
	}

	private static void shuffleRoute(Random random, Leg[] points)
	{
		final int len = points.length;
		// When the first leg carries the route flag, it stays in place and only the rest is
		// shuffled.
		final int start = points[0].isRouteFlag() ? 1 : 0;

		for ( int i = start; i < len; i++)
		{
			// Index i is never swapped with itself; a clash moves randIndex one step down, or one
			// step up when it sits at start.
			int randIndex = random.nextInt(len - start) + start;
			if (randIndex == i)
			{
				if (randIndex > start)
					--randIndex;
				else
					++randIndex;
			}
			Leg waypoint = points[i];
			points[i] = points[randIndex];
			points[randIndex] = waypoint;
		}

		for ( int i = 0; i < len * 10; i++)
		{
			int randNum1 = random.nextInt(len - start) + start;
			int randNum2 = random.nextInt(len - start) + start;
			if (randNum1 != randNum2)
			{
				Leg waypoint = points[randNum1];
				points[randNum1] = points[randNum2];
				points[randNum2] = waypoint;
			}
		}
	}

	protected void addMutant(RouteDistance p)
	{
		Leg[] points = p.getPoints().clone();
		mutateRoute(points);
		RouteDistance nrd = new RouteDistance(db, points);
		population.add(nrd);
	}

	protected void mutate(int max)
	{
		RouteDistance p = population.get(random.nextInt(max));
		addMutant(p);
	}

	void mutateRoute(Leg[] points)
	{
		if (random.nextInt(mutationChance) == 0)
		{
			final int start = points[0].isRouteFlag() ? 1 : 0;

			int randIndex1 = random.nextInt(points.length - start) + start;
			int randIndex2 = random.nextInt(points.length - start) + start;
			if (randIndex1 == randIndex2)
			{
				if (randIndex2 > start)
					--randIndex2;
				else
					++randIndex2;
			}
			Leg wayPoint = points[randIndex1];
			points[randIndex1] = points[randIndex2];
			points[randIndex2] = wayPoint;
		}
	}

	public ArrayList<Leg> solve(Route r)
	{
		long lastdist = 0;
		long repeatCount = 0;
		Leg[] points  = new Leg[ r.getPoints().size()];
		r.getPoints().toArray(points);
		initPopulation(points);
		for (;;)
		{
			RouteDistance bestRouteDistance = getBest();
			long nextdist = bestRouteDistance.getDistance();
			// Stopping is judged by getDistance, while the population is ordered by getDuration.
			if ( lastdist == nextdist)
				repeatCount++;
			else
				repeatCount = 0;
			lastdist = nextdist;
			if ( repeatCount >= 100)
			{
				ArrayList<Leg> wayPointList = new ArrayList<>();
				Collections.addAll(wayPointList, bestRouteDistance.getPoints());
				return wayPointList;
			}
			refinePopulation();
		}
	}


}
