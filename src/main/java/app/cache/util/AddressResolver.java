/*
 * Turns Android Geocoder lookups into display strings. geocodeName fetches up to five matches for
 * a place name, and buildResults turns each match into a primary line and a comma-joined
 * remainder, using three instance fields that it resets for every address and that addUniqueLine
 * fills. reverseGeocode looks up one address for a packed coordinate, and formatAddresses turns it
 * into a single line, falling back to the formatted coordinate. Both paths skip null fields and
 * repeated text, so a city that is also the admin area appears once.
 */
package app.cache.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Provide some useful address related functions, Encapsulate the geocoder
 * library
 * 
 */
public class AddressResolver {
	/**
	 * Three parallel lists: entry i of addressLines and of formattedLines describes
	 * addresses.get(i). An addressLines entry is null when every field of that address was null.
	 */
	public class GeocodeResult {
		public ArrayList<Address> addresses = new ArrayList<>();
		public ArrayList<String> addressLines = new ArrayList<>();
		public ArrayList<String> formattedLines = new ArrayList<>();
	}

	private StringBuilder addressBuilder;
	private String primaryLine;
	private Hashtable<String, String> seenLines;

	/**
	 * The first distinct non-null text becomes primaryLine, and later texts are appended to
	 * addressBuilder with ", " between them. seenLines is only used for its keys, as a set.
	 */
	private void addUniqueLine(String text) {
		if (text != null && !seenLines.containsKey(text)) {
			if (primaryLine == null)
				primaryLine = text;
			else {
				if (addressBuilder.length() > 0)
					addressBuilder.append(", ");
				addressBuilder.append(text);
			}
			seenLines.put(text, text);
		}
	}

	private void appendUniquePart(StringBuilder builder, String part,
			Hashtable<String, String> parts) {
		if (part != null && !parts.containsKey(part)) {
			if (builder.length() > 0)
				builder.append(", ");
			builder.append(part);
			parts.put(part, part);
		}
	}
	
	/**
	 * An address that has lines contributes only its first line. Otherwise its named fields, from
	 * street to country, are joined with ", " and repeats are dropped. Example: thoroughfare "Main
	 * St", locality "Springfield" and admin area "Springfield" give "Main St, Springfield".
	 */
	private ArrayList<String> formatAddresses(List<Address> addresses) {
		final ArrayList<String> uniqueLines = new ArrayList<>();
		for (final Address address : addresses) {
			final StringBuilder builder = new StringBuilder();
			if (address.getMaxAddressLineIndex() >= 0) {
				uniqueLines.add(address.getAddressLine(0));
			} else {
				final Hashtable<String, String> parts = new Hashtable<>();
				appendUniquePart(builder, address.getThoroughfare(), parts);
				appendUniquePart(builder, address.getSubThoroughfare(), parts);
				appendUniquePart(builder, address.getFeatureName(), parts);
				appendUniquePart(builder, address.getSubLocality(), parts);
				appendUniquePart(builder, address.getLocality(), parts);
				appendUniquePart(builder, address.getSubAdminArea(), parts);
				appendUniquePart(builder, address.getAdminArea(), parts);
				appendUniquePart(builder, address.getCountryName(), parts);
				uniqueLines.add(builder.toString());
			}
		}
		return uniqueLines;
	}
	
	private GeocodeResult buildResults(List<Address> addresses) {
		final GeocodeResult result = new GeocodeResult();
		if (addresses != null) {
			for (final Address address : addresses) {
				// Resetting the shared fields here keeps the text of one address out of the next
				// one.
				primaryLine = null;
				addressBuilder = new StringBuilder();
				seenLines = new Hashtable<>();
				if (address.getMaxAddressLineIndex() > 0)
					addUniqueLine(address.getAddressLine(0));
				addUniqueLine(address.getSubThoroughfare());
				addUniqueLine(address.getThoroughfare());
				addUniqueLine(address.getFeatureName());
				addUniqueLine(address.getSubLocality());
				addUniqueLine(address.getLocality());
				addUniqueLine(address.getSubAdminArea());
				addUniqueLine(address.getAdminArea());
				addUniqueLine(address.getCountryName());
				result.addresses.add(address);
				result.addressLines.add(primaryLine);
				result.formattedLines.add(addressBuilder.toString().trim());
			}
		}
		return result;
	}

	public GeocodeResult geocodeName(Context context, String name)
			throws IOException {
		List<Address> addresses = new Geocoder(context, Locale.getDefault())
				.getFromLocationName(name, 5);
		return buildResults(addresses);
	}

	/**
	 * Get the address lines for one packed coordinate, falling back to the
	 * formatted coordinates when no address is found
	 * 
	 * @return the address lines list
	 * @throws IOException
	 */
	public ArrayList<String> reverseGeocode(Context context, long coordinate) throws IOException {
		// Both packed components are divided by 1E06 before they are passed as latitude and
		// longitude, and at most one address is requested.
		List<Address> addresses = new Geocoder(context, Locale.getDefault())
				.getFromLocation(GeoUtils.latitudeOf(coordinate)
						/ 1E06,
						GeoUtils.longitudeOf(coordinate)
								/ 1E06, 1);
		final ArrayList<String> lines = formatAddresses(addresses);
		if (lines.size() == 0)
			lines.add(GeoUtils.formatCoordinates(coordinate)); // Add GPS
																	// coordinates
																	// as
																	// fallback
		return lines;
	}
}
