/*
 * Builds an expandable list screen in code and connects it to an adapter that may be supplied
 * before or after the view exists. onCreateView makes a FrameLayout root holding an inner
 * container with an empty-text TextView and an ExpandableListView. onViewCreated then calls
 * ensureList, which finds those views by id (or uses the root itself when it is an
 * ExpandableListView), wires item clicks, applies any stored adapter and posts a focus request.
 * listView works as a lazy cache: null means the views must be looked up again, and onDestroyView
 * resets it and drops the pending focus callback. listShown tracks whether the inner container is
 * visible.
 */
package com.velnefen.velnefen.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.cache.util.DebugLog;

public class ExpandableListFragment extends Fragment implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
        /**
         * Bound to the main looper, so focusRunnable runs later on the UI thread, after ensureList
         * has returned.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Sends list item clicks to handleItemClick, which casts the parent to ListView before
         * calling onListItemClick.
         */
        private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> handleItemClick(parent, view, position, id);
        /**
         * Tells listView that a focusable view is available; it is posted from ensureList and
         * removed in onDestroyView, before listView is set to null.
         */
        private final Runnable focusRunnable = new Runnable() {
                @Override
                public void run() {
                        listView.focusableViewAvailable(listView);
                }
        };
        /**
         * Null until ensureList finds it and null again after onDestroyView, so the next
         * ensureList searches the new view tree.
         */
        ExpandableListView listView;
        private ExpandableListAdapter listAdapter;
        private TextView emptyText;
        private View emptyView;
        private View progressContainer;
        /**
         * Set to true by ensureList, which then lowers it through setListShown(false, false) when
         * no adapter is present yet.
         */
        private boolean listShown;

        /**
         * Returns early when the view tree is missing or the state already matches, so repeated
         * calls do not restart the fade. For example, ensureList with no adapter hides the
         * container without animation; a later first setListAdapter shows it again, fading in only
         * when the view has a window token.
         */
        private void setListShown(boolean shown, boolean setAnimation) {
                if (!ensureList())
                        return;

                if (listShown == shown)
                        return;

                listShown = shown;

                // Null when the root is itself an ExpandableListView or has no view with that id;
                // then only listShown changes.
                if (progressContainer != null) {
                        if (shown) {
                                if (setAnimation)
                                        progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                                        android.R.anim.fade_in));
                                progressContainer.setVisibility(View.VISIBLE);
                        } else {
                                if (setAnimation)
                                        progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                                        android.R.anim.fade_out));
                                progressContainer.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * Returns true once listView is known, false while there is no content view yet, and
         * throws RuntimeException when the view with id list is missing or is not an
         * ExpandableListView.
         */
        private boolean ensureList() {

                if (listView != null)
                        return true;

                // getView is null before onCreateView has returned a view and after the view is
                // destroyed.
                View root = getView();
                if (root == null) {
                        DebugLog.log(this, "Content view not yet created");
                        return false;
                }

                if (root instanceof ExpandableListView) {
                        listView = (ExpandableListView) root;
                } else {

                        // 16711681 is the id of the internal empty text view created in onCreateView
                        emptyText = root.findViewById(16711681);
                        // The android.R.id.empty view is only looked up when the internal text
                        // view is absent, as in a layout not built by onCreateView.
                        if (emptyText == null) {
                                emptyView = root.findViewById(android.R.id.empty);
                        }

                        // 16711683 is the id of the internal container created in onCreateView
                        progressContainer = root.findViewById(16711683);
                        View rawListView = root.findViewById(android.R.id.list);
                        if (!(rawListView instanceof ExpandableListView)) {
                                if (rawListView == null) {
                                        throw new RuntimeException(
                                                        "Your content must have a ExpandableListView whose id attribute is " +
                                                                        "'android.R.id.list'");
                                }
                                throw new RuntimeException(
                                                "Content has view with id attribute 'android.R.id.list' "
                                                                + "that is not a ExpandableListView class");
                        }
                        listView = (ExpandableListView) rawListView;
                        if (emptyView != null) {
                                listView.setEmptyView(emptyView);
                        }
                }

                // listView is already non-null here, so the nested setListAdapter and setListShown
                // calls pass their own ensureList check at once instead of recursing.
                listShown = true;
                listView.setOnItemClickListener(itemClickListener);
                ExpandableListAdapter adapter = listAdapter;
                if (adapter != null) {
                        // Applies an adapter set before the view existed; hadAdapter is then true,
                        // so listShown stays true and the container stays visible.
                        setListAdapter(adapter);
                } else {

                        setListShown(false, false);
                }
                // Posted rather than run inline so the focus request happens after the current
                // call finishes.
                handler.post(focusRunnable);
                return true;
        }

        private void handleItemClick(AdapterView parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // With no activity no view is created; getView stays null and ensureList keeps
                // returning false.
                if (getActivity() == null)
                        return null;
                FrameLayout root = new FrameLayout(getActivity());

                FrameLayout pframe = new FrameLayout(getActivity());
                // This id and the text view's id below are the ones ensureList searches for, so
                // the two methods must change together.
                pframe.setId(16711683);

                TextView emptyView = new TextView(getActivity());
                emptyView.setId(16711681);
                emptyView.setGravity(Gravity.CENTER);
                pframe.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                ExpandableListView lframe = new ExpandableListView(getActivity());
                lframe.setId(android.R.id.list);
                lframe.setDrawSelectorOnTop(false);
                pframe.addView(lframe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                root.addView(pframe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                root.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT));

                return root;

        }

        @Override
        public void onDestroyView() {
                // Stops a pending focus request from running after listView has been cleared.
                handler.removeCallbacks(focusRunnable);
                listView = null;
                super.onDestroyView();
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
                return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                ensureList();
        }

        public ExpandableListAdapter getListAdapter() {
                return listAdapter;
        }

        public ExpandableListView getListView() {
                if (ensureList()) {
                        return listView;
                }
                return null;
        }

        /**
         * When the view does not exist yet, the adapter is only stored and ensureList applies it
         * later.
         */
        public void setListAdapter(ExpandableListAdapter adapter) {
                boolean hadAdapter = listAdapter != null;
                listAdapter = adapter;
                if (listView != null && getView() != null) {
                        listView.setAdapter(adapter);
                        // Only the first adapter on a hidden list reveals it; replacing an
                        // existing adapter leaves visibility alone.
                        if (!listShown && !hadAdapter) {

                                // Animates only when the view is attached to a window.
                                setListShown(true, getView().getWindowToken() != null);
                        }
                }
        }

        private void onListItemClick(ListView l, View v, int position, long id) {

        }

        /**
         * Returning false reports the child click as not handled.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
        }

        @Override
        public void onGroupCollapse(int groupPosition) {

        }

        @Override
        public void onGroupExpand(int groupPosition) {

        }

        @Override
        public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {

        }

}
