/*
 * Enumerates cache sizes and converts between the constants, their string names, numeric size
 * codes and icon or asset images. Two maps filled in static blocks drive the lookups: nameMap from
 * name to constant and sizeValueMap from constant to code. Input that matches neither map falls
 * back to Unknown.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

import java.util.HashMap;

public enum CacheSize
{
	Unknown,
	Micro,
	Small,
	Regular,
	Large,
	Virtual,
	Other;

	private static final HashMap<String, CacheSize> nameMap = new HashMap<>();

	static
	{
		nameMap.put("Unknown", Unknown);
		nameMap.put("Micro", Micro);
		nameMap.put("Small", Small);
		nameMap.put("Regular", Regular);
		nameMap.put("Large", Large);
		nameMap.put("Virtual", Virtual);
		nameMap.put("Other", Other);
	}

	/**
	 * Codes do not follow declaration order: Small has code 8, while Regular, Large, Virtual and
	 * Other run from 3 to 6.
	 */
	private static final HashMap<CacheSize, Integer> sizeValueMap;

	static
	{
		sizeValueMap = new HashMap<>();
		sizeValueMap.put(CacheSize.Unknown, 1);
		sizeValueMap.put(CacheSize.Micro, 2);
		sizeValueMap.put(CacheSize.Small, 8);
		sizeValueMap.put(CacheSize.Regular, 3);
		sizeValueMap.put(CacheSize.Large, 4);
		sizeValueMap.put(CacheSize.Virtual, 5);
		sizeValueMap.put(CacheSize.Other, 6);
	}

	/**
	 * Scans every mapping for a matching code; for example 8 returns Small, and 7 or 0 returns
	 * Unknown.
	 */
	public static CacheSize fromSizeCode( int code)
	{
		for( CacheSize cs: sizeValueMap.keySet())
		{
			Integer value = sizeValueMap.get( cs);
			if ( value != null)
				if ( value == code)
					return cs;
		}
		return CacheSize.Unknown;
	}

	/**
	 * Returns null, not Unknown, when ord is outside 0 to 6.
	 */
	public static CacheSize fromOrdinal(int ord)
	{
		for( CacheSize u1: values())
			if (u1.ordinal() == ord)
				return u1;
		return null;
	}

	/**
	 * The lookup is exact and case-sensitive, so "micro" or null returns Unknown.
	 */
	public static CacheSize fromName( String name)
	{
		CacheSize value = nameMap.get(name);
		if (value != null)
			return value;
		return CacheSize.Unknown;
	}

	/**
	 * Unknown, Virtual and Other all share the unknown icon.
	 */
	public int getIconRes()
	{
		switch( this)
		{
			case Micro:	return R.drawable.cachesize_micro;
			case Small:		return R.drawable.cachesize_small;
			case Regular:	return R.drawable.cachesize_regular;
			case Large:	return R.drawable.cachesize_large;
		}
		return R.drawable.cachesize_unknown;
	}

	public int getCode()
	{
		Integer value = sizeValueMap.get(this);
		if (value != null)
			return value;
		return 0;
	}

	public String getName()
	{
		for( String name: nameMap.keySet())
			if ( nameMap.get( name) == this)
				return name;
		return "Other";
	}

	public String getAssetPath()
	{
		String filename;

		switch( this)
		{
			case Micro:	filename = "cachesize_micro";
							break;
			case Small:		filename = "cachesize_small";
							break;
			case Regular:	filename = "cachesize_regular";
							break;
			case Large:	filename = "cachesize_large";
							break;
			default: filename = "cachesize_unknown";
						break;
		}
		return "file:///android_asset/" + filename + ".png";
	}
}
