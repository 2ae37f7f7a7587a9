/*
 * Accepts only strings equal to UUID.toString of their parse, so null, malformed, uppercase and
 * unpadded forms are rejected.
 */
package app.cache.util;

import java.util.UUID;

public class UuidValidator
{
	public static boolean isUuid(String guid)
	{
		boolean result = false;
		if (guid != null) try
		{
			result = guid.equals(UUID.fromString(guid).toString());
		}
		catch (IllegalArgumentException e) { }
		return result;
	}
}
