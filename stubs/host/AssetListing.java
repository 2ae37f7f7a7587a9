/*
 * Stands in for Android's asset listing (AssetManager.list) under Robolectric, for the app's
 * asset folders (the waypoint icon categories under assets/pointers). Android lists the files
 * and folders right inside the folder asked for; Robolectric's listing of the linked assets
 * (target/resources.ap_; android_merged_assets of test_config.properties is not read) names every
 * file below it with its sub-path ("markers/_index.png"). Here those names are cut to the folder
 * they lie in, each folder once, as Android lists it. All else is Robolectric's own asset manager.
 * Named in src/test/resources/robolectric.properties (shadows=).
 */
package stubs.host;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class AssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> inside = new LinkedHashSet<>();
        for (String name : names) {
            inside.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return inside.toArray(new String[0]);
    }
}
