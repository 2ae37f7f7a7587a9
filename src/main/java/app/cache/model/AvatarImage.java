package app.cache.model;

import android.database.Cursor;

import app.cache.db.DatabaseWrapper;

import com.velnefen.velnefen.activities.MainApplication;

import java.util.ArrayList;

public class AvatarImage extends LogImage<AvatarImage> {

    public AvatarImage() {
        super(LogImage.OwnerType.UserAvatar, true);
    }

    /**
     * The user id is used as the log id, and at most one row is fetched. Returns null when the
     * user has none.
     */
    public static AvatarImage loadForUser(DatabaseWrapper db, int userId) {
        AvatarImage li = new AvatarImage();
        ArrayList<AvatarImage> emp = li.getByLogId(db, userId, 1);
        if (emp.size() == 0) {
            return null;
        } else {
            return emp.get(0);
        }
    }

    /**
     * Return the file path of the given Avatar or the default avatar if it can't be obtained.
     * @param avatar the avatar, may be null
     * @return the file path
     */
    public static String getAvatarUrl(AvatarImage avatar, MainApplication ma, boolean noDl) {
        if (avatar != null && avatar.hasTertiaryFile()) {
            return avatar.getTertiaryUri(ma, noDl);
        } else {
            // Use the default avatar stored in the assets directory.
            return "file:///android_asset/icon_avatar.png";
        }
    }

    @Override
    protected AvatarImage create() {
        return new AvatarImage();
    }

    public boolean hasThumbUrl(DatabaseWrapper db, int userId) {
        // Matches on this user and this owner type's ordinal. Returns false when there is no row
        // or the stored thumbUrl is NULL.
        Cursor cursor = db.rawQuery("select thumbUrl from logimage where log_id = ? and type = ?", new String[]{String.valueOf(userId), String.valueOf(type.ordinal())});
        boolean equal = false;
        if (cursor.moveToNext()) {
            if (!cursor.isNull(0)) {
                equal = cursor.getString(0).equals(this.thumbUrl);
            }
        }
        cursor.close();
        return equal;
    }

    /**
     * Stores the user id in the log id field, matching the lookup in loadForUser.
     */
    public void setId(int userId) {
        super.setLogId(userId);
    }
}
