/*
 * Extends the mutating solver with a crossover step: mutate picks two different routes from the
 * first max entries of the population, and crossover appends six children to it. orderCrossover
 * builds a child by starting from the first leg of one parent and repeatedly taking the nearer of
 * the two parents' successors of the last placed leg, so short edges found in either parent tend
 * to survive.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CrossoverSolver extends MutatingSolver
{
	CrossoverSolver(DatabaseWrapper db)
	{
		super(db);
	}

	// Returns the leg after i in parent; when i is the last leg or is not found, wraps to
	// parent[0].
	private Leg findSuccessor(Leg[] parent, Leg i)
	{
		for (int x = 0; x < parent.length - 1; x++)
			if ( parent[x].equals(i))
				return parent[x + 1];
		return parent[0];
	}


	@Override
	protected void mutate(int max)
	{
		int index1 = random.nextInt(max);
		int index2 = random.nextInt(max);
		if ( index1 == index2)
		{
			if (index2 > 0)
				index2--;
			else
				index2++;
		}
		RouteDistance parent1 = population.get(index1);
		RouteDistance parent2 = population.get(index2);
		crossover(parent1, parent2);
	}

	// The children are mutated copies of both parents, the two crossover results, and mutated
	// copies of those; mutateRoute works in place, which is why every mutated child is a clone.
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

		population.add(new RouteDistance(db, childA1));
		population.add(new RouteDistance(db, childA2));
		population.add(new RouteDistance(db, childC1));
		population.add(new RouteDistance(db, childC2));
		population.add(new RouteDistance(db, childD1));
		population.add(new RouteDistance(db, childD2));

	}


	Leg[] orderCrossover(RouteDistance parentA, RouteDistance parentB)
	{
		Leg[] pA = parentA.getPoints();
		Leg[] pB = parentB.getPoints();
		int len = pA.length;

		LinkedList<Leg> childX = new LinkedList<>();
		childX.add(pA[0]);

		// Holds the legs not yet placed; at least two legs are needed, since with one the slice is
		// empty and getLast throws.
		LinkedList<Leg> sliceX = new LinkedList<>(Arrays.asList(pA).subList(1, len));

		while( sliceX.size() > 1)
		{
			Leg x = childX.getLast();
			Leg successorA = findSuccessor(pA, x);
			Leg successorB = findSuccessor(pB, x);

			if ( successorA != null)
			{
				if (successorB == null)
					successorB = successorA;
				else
				{
					double distanceA = x.calculateDistance(db,successorA);
					double distanceB = x.calculateDistance(db,successorB);
					// After this swap successorA is the nearer candidate, with parent B's choice
					// winning ties.
					if (distanceA >= distanceB)
					{
						Leg tmp = successorA;
						successorA = successorB;
						successorB = tmp;
					}
				}
			}
			else
				successorA = successorB;

			if (childX.contains(successorA))
				successorA = successorB;
			// If both successors are already placed, the first unplaced leg is taken, so every
			// step moves exactly one leg out of sliceX.
			if ((successorA == null) || childX.contains(successorA))
				successorA = sliceX.getFirst();
			childX.add(successorA);
			sliceX.remove(successorA);
		}
		childX.add(sliceX.getLast());

		Leg[] childResults = new Leg[len];
		Iterator<Leg> iter = childX.iterator();
		System.arraycopy(pA, 0, childResults, 0, 0);
		for (int x = 0; x < len; x++)
			childResults[x] = iter.next();
		return childResults;

	}

}
