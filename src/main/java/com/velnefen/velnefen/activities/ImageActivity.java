package com.velnefen.velnefen.activities;

import android.content.Intent;
import android.os.Bundle;

import app.cache.db.DatabaseWrapper;
import app.cache.model.LogImage;
import app.cache.model.LogImage2;
import app.cache.model.TravelBugEvent;
import app.cache.model.TravelBugLogImage;
import app.cache.util.BitmapWrapper;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.views.LargeImageView;

/**
 * Shows one image full size: a stored image by "image_type" (0 log, 1 trackable, 2 trackable log,
 * other types from the same table) and "image_id", or an image file by "image_name".
 */
public class ImageActivity extends BaseActivity {

    private LargeImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new LargeImageView(this);
        setContentView(imageView);
        // Loading may download the image, so it runs off the UI thread
        new Thread(this::loadImage).start();
    }

    private void loadImage() {
        Intent intent = getIntent();
        BitmapWrapper image = null;
        String imageName = intent.getStringExtra("image_name");
        if (imageName != null) {
            image = new BitmapWrapper();
            image.load(imageName);
        } else {
            DatabaseWrapper db = ((MainApplication) getApplication()).getDatabase();
            int imageId = intent.getIntExtra("image_id", 0);
            LogImage<?> logImage = null;
            if (db != null) {
                switch (intent.getIntExtra("image_type", 0)) {
                    case 1:
                        logImage = TravelBugEvent.create(db, imageId);
                        break;
                    case 2:
                        logImage = TravelBugLogImage.findById(db, imageId);
                        break;
                    default:
                        logImage = LogImage2.loadById(db, imageId);
                        break;
                }
            }
            if (logImage != null) {
                image = logImage.getPrimaryImage(true);
            }
        }

        if (image == null || !image.isValid()) {
            ErrorReporter.showError(this, getRootView(), R.string.error_data_not_found);
            return;
        }
        final BitmapWrapper loaded = image;
        imageView.post(() -> {
            imageView.setImage(imageView.getWidth(), imageView.getHeight(), loaded);
            imageView.invalidate();
        });
    }
}
