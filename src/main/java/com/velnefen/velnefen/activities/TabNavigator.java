/*
 * Switches the main screen between four tabs (list, details, map and compass), each backed by its
 * own navigation host and container view. The constructor gets one NavController per tab and gives
 * each a freshly inflated graph. showTab hides every container and shows the requested one,
 * records the tab name in the settings store, sets the action bar title and tells the leaving and
 * entering fragments through MailListener.notifyStatus. The open methods save the requested
 * destination id, then post the navigation to the UI thread, where a fragment of the requested
 * kind that is already shown gets the new bundle through deliver instead of a fresh navigation.
 * restoreSavedTab replays the stored tab through the same open methods.
 */
package com.velnefen.velnefen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import app.cache.model.Settings;
import app.cache.model2.MailListener;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.fragments.CacheDetailFragment;
import com.velnefen.velnefen.fragments.GeoTourDetailFragment;
import com.velnefen.velnefen.fragments.UserDetailFragment;
import com.velnefen.velnefen.fragments.WayPointDetailFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 *  Helper Class to switch between tabs and keep track of the current tab.
 */
public class TabNavigator {
    // Shared components from the main activity
    private final MainActivity activity;
    /**
     * Its item ids are the same ids as the nav host fragments (R.id.tab_list and so on), so a
     * selected item id can be passed straight to getTabFragment and showTab.
     */
    private final BottomNavigationView bottomNavigation;
    private final ActionBar actionBar;
    /**
     * Holds the last shown tab as one of "list", "details", "map" or "compass", plus the last list
     * and details destination ids, which restoreSavedTab reads back.
     */
    private final Settings tabStore;

    // NavControllers for each tab
    private final NavController listNavController;
    private final NavController detailsNavController;
    private final NavController mapNavController;
    private final NavController compassNavController;

    // Id of the currently shown tab
    private int currentTab;

    // Containers for each tab
    private final View listContainer;
    private final View detailsContainer;
    private final View mapContainer;
    private final View compassContainer;

    // Current NavController
    private NavController currentNavController;

    /**
     * Every view and nav host fragment is looked up by id here, so the activity's layout must
     * already be set when this runs.
     */
    TabNavigator(MainActivity activity, Settings tabStore) {
        this.activity = activity;
        this.tabStore = tabStore;
        actionBar = this.activity.getSupportActionBar();

        bottomNavigation = activity.findViewById(R.id.bottom_navigation);

        // The nav hosts' views do not exist yet during the activity's onCreate, their fragments do
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Each tab owns a separate controller, so every tab keeps its own back stack.
        listNavController = NavHostFragment.findNavController(fragmentManager.findFragmentById(R.id.tab_list));
        detailsNavController = NavHostFragment.findNavController(fragmentManager.findFragmentById(R.id.tab_details));
        mapNavController = NavHostFragment.findNavController(fragmentManager.findFragmentById(R.id.tab_map));
        compassNavController = NavHostFragment.findNavController(fragmentManager.findFragmentById(R.id.tab_compass));

        listContainer = activity.findViewById(R.id.container_list);
        detailsContainer = activity.findViewById(R.id.container_details);
        mapContainer = activity.findViewById(R.id.container_map);
        compassContainer = activity.findViewById(R.id.container_compass);

        // Navigationsgraphen mit Start-Fragmenten vorbereiten
        NavGraph listGraph = listNavController.getNavInflater().inflate(R.navigation.navigation_list);
        // All four graphs are inflated with the list controller's inflater, but each resulting
        // graph is then attached to its own controller below.
        NavGraph detailsGraph = listNavController.getNavInflater().inflate(R.navigation.navigation_details);
        NavGraph mapGraph = listNavController.getNavInflater().inflate(R.navigation.navigation_map);
        NavGraph compassGraph = listNavController.getNavInflater().inflate(R.navigation.navigation_compass);

        // The start destinations are set here in code, so each tab opens on these fragments
        // whatever the graph resources declare.
        listGraph.setStartDestination(R.id.cacheListFragment);
        detailsGraph.setStartDestination(R.id.cacheDetailFragment);
        mapGraph.setStartDestination(R.id.mapVtmFragment);
        compassGraph.setStartDestination(R.id.compassFragment);

        // State des Navigation-Controllers zurücksetzen
        listNavController.setGraph(listGraph);
        detailsNavController.setGraph(detailsGraph);
        mapNavController.setGraph(mapGraph);
        compassNavController.setGraph(compassGraph);
    }

    /**
     * Finds the nav host by the tab id and returns the fragment it currently shows, which is the
     * primary navigation fragment of the host's child fragment manager; returns null when no
     * fragment has that id.
     */
    private Fragment getTabFragment(int tabId) {
        Fragment navHostFragment = activity.getSupportFragmentManager().findFragmentById(tabId);

        if (navHostFragment == null) {
            return null;
        }

        return navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private void openCompassTab() {
        compassNavController.navigate(R.id.compassFragment, null);

        selectTab(R.id.tab_compass);
    }

    /**
     * When the details tab already shows a fragment of the kind named by detailsFragmentId, the
     * bundle is handed to it through deliver, and the tab is brought forward only if scrollToTab
     * is set. Otherwise a new destination is opened, but only when scrollToTab is set. For
     * example, a waypoint request with scrollToTab false while a cache detail is shown changes
     * nothing on screen, although openDetails has already stored the waypoint id.
     */
    private void navigateDetails(int detailsFragmentId, boolean scrollToTab, Bundle bundle) {
        // If the same details fragment is already open, we deliver the new data
        Fragment fragment = getTabFragment(R.id.tab_details);

        if ((detailsFragmentId == R.id.cacheDetailFragment && fragment instanceof CacheDetailFragment) ||
                (detailsFragmentId == R.id.wayPointDetailFragment && fragment instanceof WayPointDetailFragment) ||
                (detailsFragmentId == R.id.userProfileFragment && fragment instanceof UserDetailFragment) ||
                (detailsFragmentId == R.id.geoTourDetailFragment && fragment instanceof GeoTourDetailFragment)) {
            // Uses showTab rather than a navigation, so the existing fragment and its back stack
            // stay in place.
            if(scrollToTab) { showTab(R.id.tab_details); }

            ((MailListener) fragment).deliver(bundle);
        } else {
            // If the other details fragment is open, we change fragment
            if (scrollToTab) {
                detailsNavController.navigate(detailsFragmentId, bundle);
                selectTab(R.id.tab_details);
            }
        }
    }

    /**
     * Navigates every time, even to the destination already shown, and then selects the list item.
     */
    private void navigateList(int listFragmentId, Bundle bundle) {
        // If the other list fragment is open, we change fragment
        listNavController.navigate(listFragmentId, bundle);
        selectTab(R.id.tab_list);
    }

    /**
     * Any MailListener shown in the map tab receives the bundle in place; otherwise the map
     * destination is navigated to with it.
     */
    private void navigateMap(Bundle bundle) {
        // If the map fragment is already open, we send the new data
        Fragment fragment = getTabFragment(R.id.tab_map);
        if (fragment instanceof MailListener) {
            showTab(R.id.tab_map);
            ((MailListener) fragment).deliver(bundle);
        } else {
            mapNavController.navigate(R.id.mapVtmFragment, bundle);
            selectTab(R.id.tab_map);
        }
    }

    /**
     * Unlike openDetails and openList, this stores nothing before posting.
     */
    private void postOpenCompassTab() {
        activity.runOnUiThread(this::openCompassTab);
    }

    /**
     * Only changes the bottom bar's selected item; the containers, the title and currentTab are
     * changed by showTab.
     */
    private void selectTab(int tabId) {
        bottomNavigation.setSelectedItemId(tabId);
    }

    /**
     * currentTab stays 0 until the first showTab, and resource ids are never 0, so all four checks
     * return false before then.
     */
    public boolean isCompassTab() {return currentTab == R.id.tab_compass; }

    public boolean isDetailsTab() {return currentTab == R.id.tab_details; }

    public boolean isListTab() { return currentTab == R.id.tab_list; }

    public boolean isMapTab() { return currentTab == R.id.tab_map; }

    /**
     * The id is stored before the navigation is posted, so restoreSavedTab reopens it even when
     * navigateDetails decides not to navigate. runOnUiThread runs the work at once on the UI
     * thread and queues it from any other thread.
     */
    void openDetails(int fragmentId, Bundle bundle, boolean scrollToTab) {
        tabStore.setLastDetailsId(fragmentId);
        activity.runOnUiThread(() -> navigateDetails(fragmentId, scrollToTab, bundle));
    }

    /**
     * Replays the saved tab with null bundles, opening details with scrollToTab true. An unknown
     * name does nothing. A null name makes the string switch throw, and the catch discards that
     * along with any other exception.
     */
    void restoreSavedTab() {
        try {
            String lastTab = tabStore.getLastTab();

            switch (lastTab) {
                case "compass":
                    postOpenCompassTab();
                    break;
                case "details":
                    openDetails(tabStore.getLastDetailsId(), null, true);
                    break;
                case "list":
                    openList(tabStore.getLastListId(), null);
                    break;
                case "map":
                    openMap(null);
                    break;
            }
        } catch (Exception ignored) {
            // Ignore
        }
    }

    /**
     * Stores the list destination id for restoreSavedTab before posting the navigation.
     */
    void openList(int fragmentId, Bundle bundle) {
        tabStore.setLastListId(fragmentId);
        activity.runOnUiThread(() -> navigateList(fragmentId, bundle));
    }

    /**
     * No destination id is stored, since navigateMap always targets the map destination.
     */
    void openMap(Bundle bundle) {
        activity.runOnUiThread(() -> navigateMap(bundle));
    }

    /**
     * Pops only the back stack of the visible tab. Before the first showTab there is no
     * controller, and the call does nothing.
     */
    public void navigateBack() {
        if(currentNavController != null) {
            currentNavController.popBackStack();
        }
    }

    /**
     * The intent is not used; up navigation goes to the visible tab's controller.
     */
    void navigateUp(Intent intent) {
        if(currentNavController != null) {
            currentNavController.navigateUp();
        }
    }

    /**
     * Asking for the tab already shown returns at once, so the store writes, title changes and
     * notifications are not repeated.
     */
    void showTab(int tabId) {
        if (tabId == currentTab) {
            return;
        }

        // The leaving fragment is told it is inactive before currentTab changes, because
        // getTabFragment looks it up by currentTab.
        Fragment oldFragment = getTabFragment(currentTab);
        if (oldFragment instanceof MailListener) {
            ((MailListener)oldFragment).notifyStatus(false);
        }

        currentTab = tabId;

        // All containers are hidden first and only the matching case shows one; an id that matches
        // no case leaves them all hidden and currentNavController unchanged.
        listContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        compassContainer.setVisibility(View.GONE);

        switch (tabId) {
            case R.id.tab_list:
                tabStore.setLastTab("list");

                currentNavController = listNavController;
                listContainer.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.label_tab_list);

                break;
            case R.id.tab_details:
                tabStore.setLastTab("details");

                currentNavController = detailsNavController;
                detailsContainer.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.label_tab_details);

                break;
            case R.id.tab_map:
                tabStore.setLastTab("map");

                currentNavController = mapNavController;
                mapContainer.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.label_tab_map);

                break;
            case R.id.tab_compass:
                tabStore.setLastTab("compass");

                currentNavController = compassNavController;
                compassContainer.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.label_tab_compass);

                break;
        }

        // The entering fragment is notified only after its container is visible.
        Fragment currentFragment = getTabFragment(tabId);
        if (currentFragment instanceof MailListener) {
            ((MailListener)currentFragment).notifyStatus(true);
        }

        // Keeps the bottom bar in step when showTab is called directly, as navigateDetails and
        // navigateMap do.
        bottomNavigation.setSelectedItemId(tabId);

        // Makes the activity prepare its options menu again for the new tab.
        activity.invalidateOptionsMenu();
    }
}
