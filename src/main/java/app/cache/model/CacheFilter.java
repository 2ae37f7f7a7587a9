/*
 * Binds LogImage to OwnerType.Cache and adds static lookups that delegate to getByLogId and
 * getById on a fresh instance; create supplies new instances to the superclass, while count and
 * setLimit reuse the log image id and the log id.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class CacheFilter extends LogImage<CacheFilter>
{
	public CacheFilter()
	{
		super(OwnerType.Cache, true);
	}

	static ArrayList<CacheFilter> queryPage( DatabaseWrapper db, int page, int limited)
	{
		return new CacheFilter().getByLogId(db, page, limited);
	}

	@SuppressWarnings("unused")
	public static CacheFilter queryOne( DatabaseWrapper db, int id)
	{
		return new CacheFilter().getById( db, id);
	}

	@Override
	protected CacheFilter create()
	{
		return new CacheFilter();
	}

	int count()
	{
		return super.getLogImageId();
	}

	@SuppressWarnings("unused")
	public void setLimit(int limit)
	{
		setLogId(limit);
	}
}
