/*
 * Wraps a rate value and maps it to a drawable resource or an asset image path. of keeps one
 * instance per rate in a Hashtable, so repeated calls with the same rate return the same object.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

import java.util.Hashtable;

@SuppressWarnings("WeakerAccess")
public class CacheRate
{
	private static final Hashtable<Integer,CacheRate> drawableCache = new Hashtable<>();

	private int rate;

	static CacheRate of(int rate)
	{
		Integer key = rate;
		CacheRate value = drawableCache.get(key);
		if (value != null)
			return value;
		value = new CacheRate();
		value.setRate(rate);
		drawableCache.put(key, value);
		return value;
	}

	/**
	 * Only multiples of 5 from 5 to 50 have their own image; any other value, such as 0 or 23,
	 * falls back to cacherate_00.
	 */
	public int getDrawableResId()
	{
		switch( rate)
		{
			case 5:	return R.drawable.cacherate_05;
			case 10:	return R.drawable.cacherate_10;
			case 15:	return R.drawable.cacherate_15;
			case 20:	return R.drawable.cacherate_20;
			case 25:	return R.drawable.cacherate_25;
			case 30:	return R.drawable.cacherate_30;
			case 35:	return R.drawable.cacherate_35;
			case 40:	return R.drawable.cacherate_40;
			case 45:	return R.drawable.cacherate_45;
			case 50:	return R.drawable.cacherate_50;
		}
		return R.drawable.cacherate_00;
	}

	public String getAssetPath()
	{
		String filename;

		switch( rate)
		{
			case 5:	filename = "cacherate_05";
						break;
			case 10:	filename = "cacherate_10";
						break;
			case 15:	filename = "cacherate_15";
						break;
			case 20:	filename = "cacherate_20";
						break;
			case 25:	filename = "cacherate_25";
						break;
			case 30:	filename = "cacherate_30";
						break;
			case 35:	filename = "cacherate_35";
						break;
			case 40:	filename = "cacherate_40";
						break;
			case 45:	filename = "cacherate_45";
						break;
			case 50:	filename = "cacherate_50";
						break;
			default: filename = "cacherate_00";
						break;
		}
		return "file:///android_asset/" + filename + ".png";
	}

	public int getRate()
	{
		return rate;
	}

	public void setRate(int rate)
	{
		this.rate = rate;
	}
}
