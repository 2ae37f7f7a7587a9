/*
 * Builds a style block by reading a raw CSS resource, replacing @-prefixed placeholders with the
 * current theme's colors as #RRGGBB, and caching the result in a static field. injectStyles pastes
 * that block into HTML in place of an empty style element. The colors are fixed at the first call,
 * so the cache has to be dropped through clearStyleCache or applyTheme whenever the theme changes.
 * applyTheme also sets the activity theme and the AppCompat night mode; the other helpers resolve
 * theme attributes through TypedValue or read the night bits of the configuration.
 */
package app.cache.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import app.cache.model.Settings;

import com.velnefen.velnefen.R;

import java.io.IOException;

// Functions for injecting theme styles into HTML and querying theme attributes
public class ThemeUtils
{
	/**
	 * Holds the resolved style element; it is null until the next injectStyles call rebuilds it.
	 */
	private static String cachedStyles;
	private static int themeResId;

	// Adds stylistic CSS elements paying attention to colors and theme settings
	public static String injectStyles(Context context, String html) throws IOException
	{
		// The block is built from the context passed on that first call and reused for every later
		// call.
		if (ThemeUtils.cachedStyles == null)
		{
			String styles = HtmlEditor.readRaw(context, R.raw.details_styles);
			styles = styles.replace("@workspace_solid_color", ThemeUtils.getColorHex(context, R.attr.workspace_solid_color));
			styles = styles.replace("@workspace_text_color", ThemeUtils.getColorHex(context, R.attr.workspace_text_color));
			styles = styles.replace("@header_solid_color", ThemeUtils.getColorHex(context, R.attr.header_solid_color));
			styles = styles.replace("@header_text_normal_color", ThemeUtils.getColorHex(context, R.attr.header_text_normal_color));
			styles = styles.replace("@detail_solid_color", ThemeUtils.getColorHex(context, R.attr.detail_solid_color));
			styles = styles.replace("@detail_text_normal_color", ThemeUtils.getColorHex(context, R.attr.detail_text_normal_color));
			styles = styles.replace("@description_solid_color", ThemeUtils.getColorHex(context, R.attr.description_solid_color));
			styles = styles.replace("@pane_solid_color", ThemeUtils.getColorHex(context, R.attr.pane_solid_color));
			styles = styles.replace("@pane_text_normal_color", ThemeUtils.getColorHex(context, R.attr.pane_text_normal_color));
			cachedStyles = "<style>" + styles + "</style>";
		}
		// HTML without an exact empty "<style></style>" pair comes back unchanged.
		return html.replace("<style></style>", cachedStyles);
	}

	public static void clearStyleCache()
	{
		cachedStyles = null;
	}

	// Gets a value from a VelneFen theme reference
	public static int getAttrValue(Context context, int attrId)
	{
		return ThemeUtils.resolveAttr(context, attrId).data;
	}

	private static int getUiMode(Context context)
	{
		// Keeps only the night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
		// UI_MODE_NIGHT_UNDEFINED.
		return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	// Gets an app dimension, converting density-independent pixels to device pixels
	public static float getAttrDimension(Context context, int attrId)
	{
		Resources resources = context.getResources();
		if (resources != null)
		{
			DisplayMetrics metrics = resources.getDisplayMetrics();
			if (metrics != null) return resolveAttr(context, attrId).getDimension(metrics);
		}
		// Without resources or display metrics, the attribute's raw data is returned unconverted.
		return ThemeUtils.resolveAttr(context, attrId).data;
	}

	private static String getColorHex(Context context, int attrId)
	{
		// Masks off alpha and pads to six hex digits; e.g. 0xFF336699 becomes "#336699".
		return String.format("#%06X", 0xFFFFFF & getAttrValue(context, attrId));
	}

	@NonNull
	private static TypedValue resolveAttr(Context context, int key)
	{
		TypedValue tv = new TypedValue();
		// References are followed to the final value; an unresolved attribute leaves data at 0.
		context.getTheme().resolveAttribute(key, tv, true);
		return tv;
	}

	// Checks the current configuration to determine whether the UI is in night mode
	public static boolean isNightMode(Context context)
	{
		int mode = getUiMode(context);
		return mode == Configuration.UI_MODE_NIGHT_YES;
	}

	// Sets the app's default night mode according to user-selected option
	public static void applyNightMode(String nightMode)
	{
		// Any value other than "day" or "night" follows the system, and a null string throws as
		// any String switch does. Each case changes the mode only when it differs from the current
		// default.
		switch (nightMode)
		{
			default:
			{
				if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
				{
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
				}
				break;
			}
			case "day":
			{
				if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
				{
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
				break;
			}
			case "night":
			{
				if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
				{
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				}
			}
			break;
		}
	}

	// Applies VelneFen's light theme and the user's night mode setting.
	public static void applyTheme(Activity activity, Settings settings)
	{
		// Every theme name maps to the light theme. Clearing cachedStyles makes the next
		// injectStyles call resolve colors from the theme just set.
		switch (settings.getTheme())
		{
			case "Theme_VelneFen_Light":
			default:
			{
				themeResId = R.style.Theme_VelneFen_Light;
				activity.setTheme(R.style.Theme_VelneFen_Light);
				applyNightMode(settings.getNightMode());
				cachedStyles = null;
			}
			break;
		}
	}
}
