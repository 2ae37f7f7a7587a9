/*
 * Overrides addMutant so that each mutated copy of a route is also improved by
 * TwoOptSolver.optimize before joining the population.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

public class MutatingSolver extends PopulationSolver
{
	MutatingSolver(DatabaseWrapper db)
	{
		super(db);
	}

	@Override
	protected void addMutant(RouteDistance p)
	{
		Leg[] points = p.getPoints().clone();
		mutateRoute(points);
		TwoOptSolver.optimize( db,points);
		population.add(new RouteDistance(db,points));
	}
}
