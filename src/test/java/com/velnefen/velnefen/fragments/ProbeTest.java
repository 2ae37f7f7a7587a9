package com.velnefen.velnefen.fragments;

import static org.robolectric.Shadows.shadowOf;
import android.webkit.WebView;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        AppDriver.openWithApp("/gpx/two-caches.gpx");
        MainActivity activity = AppDriver.launch().get();
        CacheListFragment list = (CacheListFragment) AppDriver.tabFragment(activity, R.id.tab_list);
        AppDriver.waitForRows(list, 2);
        list.getListView().performItemClick(list.getListView().getChildAt(1), 1, 0);
        AppDriver.idle();
        CacheDetailFragment details = (CacheDetailFragment) AppDriver.tabFragment(activity, R.id.tab_details);
        WebView web = (WebView) details.getView();
        AppDriver.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Gate Multi"));
        System.out.println("DBG args=" + details.getArguments() + " frag=" + details + " act=" + details.getActivity() + " last=" + ((com.velnefen.velnefen.activities.MainApplication) activity.getApplication()).getSettings().getCacheDetailsLastId());
        System.out.println("DBG frags=" + activity.getSupportFragmentManager().findFragmentById(R.id.tab_details).getChildFragmentManager().getFragments());
        System.out.println("HTML>>>" + (shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data) + "<<<");
    }
}
