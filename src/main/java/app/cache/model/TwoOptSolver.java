/*
 * Adds 2-opt local improvement to the crossover solver. optimize treats the array as a closed loop
 * and reverses a segment whenever that shortens the two edges it replaces, and crossover runs it
 * on all six children before they join the population.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TwoOptSolver extends CrossoverSolver
{
	TwoOptSolver(DatabaseWrapper db)
	{
		super( db);
	}

	static void optimize(DatabaseWrapper db, Leg[] w)
	{
		final int length = w.length;
		boolean progress = false;
		int improvementCount = 0;
		// progress turns true only when a full pass swaps nothing; the loop stops then, or after
		// length passes.
		while( !progress && improvementCount < length)
		{
			improvementCount++;
			progress = true;
			for (int x = 0; x < length; x++)
			{
				for ( int y = x + 2; y < length; y++)
				{
					// Compares edges x to x+1 and y to y+1, the last wrapping to w[0], against x
					// to y and x+1 to y+1.
					if (w[x].getDistanceTo( db, w[(x+1)%length]) + w[y].getDistanceTo( db, w[(y+1)%length])
						> w[x].getDistanceTo(db, w[ y]) + w[(  x + 1) % length].getDistanceTo(db, w[(  y + 1) % length]))
					{
						// Swapping the ends and reversing between them reverses x+1..y; for x 0
						// and y 3, w1 and w3 swap and reverse(2,2) does nothing.
						Leg tmp = w[x + 1];
						w[x + 1] = w[y];
						w[y] = tmp;
						reverse( w, x + 2, y - 1);
						progress = false;
					}
				}
			}
		}
	}

	private static void reverse(Leg[] a, int i, int j)
	{
		if (i < j)
			if ((i < a.length) && (j >= 0))
				while( i < j)
				{
					Leg tmp = a[i];
					a[i] = a[j];
					a[j] = tmp;
					i++;
					j--;
				}
	}

	@Override
	protected void crossover(RouteDistance parentA, RouteDistance parentB)
	{
		Leg[] childA1 = parentA.getPoints().clone();
		Leg[] childA2 = parentB.getPoints().clone();

		Leg[] childC1 = orderCrossover(parentA, parentB);
		Leg[] childC2 = orderCrossover(parentB, parentA);

		Leg[] childD1 = childC1.clone();
		Leg[] childD2 = childC2.clone();

		mutateRoute(childA1);
		mutateRoute(childA2);
		mutateRoute(childD1);
		mutateRoute(childD2);

		optimize( db, childA1);
		optimize( db, childA2);
		optimize( db, childC1);
		optimize( db, childC2);
		optimize( db, childD1);
		optimize( db, childD2);

		population.add(new RouteDistance(db, childA1));
		population.add(new RouteDistance(db, childA2));
		population.add(new RouteDistance(db, childC1));
		population.add(new RouteDistance(db, childC2));
		population.add(new RouteDistance(db, childD1));
		population.add(new RouteDistance(db, childD2));

	}


}
