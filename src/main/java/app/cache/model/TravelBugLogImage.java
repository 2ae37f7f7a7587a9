/*
 * Image attached to a travel bug log, with downloads allowed. The static lookups create a
 * temporary instance only to call the inherited queries, and listByLogId's type filter keeps its
 * results to TravelBugLog rows.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class TravelBugLogImage extends LogImage<TravelBugLogImage> {

	public TravelBugLogImage() {
		super(OwnerType.TravelBugLog, true);
	}
	
	public static ArrayList<TravelBugLogImage> listByLogId(DatabaseWrapper db, int id, int limit) {
		return new TravelBugLogImage().getByLogId(db, id, limit);
	}
	
	public static TravelBugLogImage findById(DatabaseWrapper db, int id) {
		return new TravelBugLogImage().getById(db, id);
	}
	
	@Override
	protected TravelBugLogImage create() {
		return new TravelBugLogImage();
	}
	
	/**
	 * Public route to the package-visible setLogId.
	 */
	public void assignLogId(int value) {
		setLogId(value);
	}
	
}
