/*
 * A LogImage for user profile photos, which stores the user id as its log id. getForUser loads the
 * photos stored for a user, deletes all but the last from the database and returns that one, or
 * null when there is none.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

public class ProfilePhoto extends LogImage<ProfilePhoto>
{
	public ProfilePhoto()
	{
		super(OwnerType.UserProfilePhoto, true);
	}

	public static ProfilePhoto getForUser(DatabaseWrapper db, int userId)
	{
		ArrayList<ProfilePhoto> profiles = new ProfilePhoto().getByLogId(db,
				userId, Integer.MAX_VALUE);

		if (profiles.size() == 0)
			return null;
		while (profiles.size() > 1)
		{
			profiles.get(0).delete(db);
			profiles.remove(0);
		}
		return profiles.get(0);
	}

	@Override
	protected ProfilePhoto create()
	{
		return new ProfilePhoto();
	}

	public void setUserId(int userId)
	{
		super.setLogId(userId);
	}
}
