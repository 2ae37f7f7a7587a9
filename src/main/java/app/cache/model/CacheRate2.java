/*
 * Maps an integer rating to one shared instance per value, and to the image that shows it, either
 * as an Android asset URL or as a drawable resource id. of() is the way in: it looks up or creates
 * the instance for a value. getAssetUrl and getDrawableRes apply the same table, with values 0 to
 * 50 in steps of 5, and any other value falls back to the 00 image. An edit to one switch
 * therefore needs the same edit in the other.
 */
package app.cache.model;

import com.velnefen.velnefen.R;

import java.util.Hashtable;

public class CacheRate2 {

	private int value;

	/**
	 * Cache of instances keyed by value, filled lazily by of() and never cleared, so of(25) called
	 * twice returns the same object.
	 */
	private static final Hashtable<Integer, CacheRate2> instances = new Hashtable<Integer, CacheRate2>();

	public static CacheRate2 of(int value) {
		// A miss builds the instance, sets its value and stores it before returning, so later
		// calls with the same value hit the cache.
		CacheRate2 result = instances.get(value);
		if (result == null) {
			result = new CacheRate2();
			result.setValue(value);
			instances.put(value, result);
		}
		return result;
	}

	public String getAssetUrl() {
		String name;
		switch (this.value) {
		case 50:
			name = "cacherate_50";
			break;
		case 45:
			name = "cacherate_45";
			break;
		case 40:
			name = "cacherate_40";
			break;
		case 35:
			name = "cacherate_35";
			break;
		case 30:
			name = "cacherate_30";
			break;
		case 25:
			name = "cacherate_25";
			break;
		case 20:
			name = "cacherate_20";
			break;
		case 15:
			name = "cacherate_15";
			break;
		case 10:
			name = "cacherate_10";
			break;
		case 5:
			// Asset names use two digits, so 5 maps to cacherate_05.
			name = "cacherate_05";
			break;
		// Values outside the table, such as 12 or 55, share this image with 0.
		case 0:
		default:
			name = "cacherate_00";
			break;
		}
		return "file:///android_asset/" + name + ".png";
	}

	public int getDrawableRes() {
		int result;
		switch (this.value) {
		case 50:
			result = R.drawable.cacherate_50;
			break;
		case 45:
			result = R.drawable.cacherate_45;
			break;
		case 40:
			result = R.drawable.cacherate_40;
			break;
		case 35:
			result = R.drawable.cacherate_35;
			break;
		case 30:
			result = R.drawable.cacherate_30;
			break;
		case 25:
			result = R.drawable.cacherate_25;
			break;
		case 20:
			result = R.drawable.cacherate_20;
			break;
		case 15:
			result = R.drawable.cacherate_15;
			break;
		case 10:
			result = R.drawable.cacherate_10;
			break;
		case 5:
			// Same two-digit naming as the asset table: 5 maps to cacherate_05.
			result = R.drawable.cacherate_05;
			break;
		// As in getAssetUrl, any unmatched value gets the 00 drawable.
		case 0:
		default:
			result = R.drawable.cacherate_00;
			break;
		}
		return result;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
