/*
 * Holds a name, code, size, limit and count that callers set and read through plain getters and
 * setters, with no checks or derived values.
 */
package app.cache.model;

public class CacheStats
{
	private String name;
	private String code;
	/**
	 * size is a long, while limit and count are ints.
	 */
	private long size;
	private int limit;
	private int count;

	public int getCount()
	{
		return count;
	}

	public long getSize()
	{
		return size;
	}

	public String getCode()
	{
		return code;
	}

	public int getLimit()
	{
		return limit;
	}

	public String getName()
	{
		return name;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
