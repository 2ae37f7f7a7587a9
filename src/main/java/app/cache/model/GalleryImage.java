/*
 * Gallery images owned by a user, fetched as a list through LogImage's getByLogId with the
 * UserGallery owner type and false passed to the base constructor.
 */
package app.cache.model;

import app.cache.db.DatabaseWrapper;

import java.util.ArrayList;

/**
 * User gallery images.
 */
public class GalleryImage extends LogImage<GalleryImage> {
    public GalleryImage() {
        super(LogImage.OwnerType.UserGallery, false);
    }

    public static ArrayList<GalleryImage> loadList(DatabaseWrapper db, int cacheId, int limit) {
        GalleryImage log = new GalleryImage();
        return log.getByLogId(db, cacheId, limit);
    }

    @Override
    protected GalleryImage create() {
        return new GalleryImage();
    }

    /**
     * Returns the base class's log image id unchanged; nothing is counted here.
     */
    public int getCount() {
        return super.getLogImageId();
    }

    public void setLogIdValue(int userId) {
        super.setLogId(userId);
    }
}
