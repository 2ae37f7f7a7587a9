/*
 * Lets the user pick a waypoint icon from asset images grouped by category, with one tab per
 * category. showFor stores the dismiss listener, the preselected icon name and the screen density,
 * then shows the dialog. onCreateView loads the category-to-icon-names map and builds a ViewPager
 * whose WayPointPagerAdapter creates one TabFragment per category, each holding a grid fed by
 * IconListAdapter. The nested classes reach the dialog only through weak references and read its
 * density, icon map and selected icon, so showFor must run before the view is built. Tapping a
 * cell stores that icon's name and dismisses; Cancel dismisses and leaves the preselected name in
 * place.
 */
package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cache.model.WayPointType;
import app.cache.util.BitmapLoader;
import app.cache.util.DebugLog;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.widgets.ScrollableGridView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class WayPointIconDialog extends BaseDialog implements View.OnClickListener {

	public static class TabFragment extends Fragment {
		/**
		 * A weak reference, so the fragment does not keep the dialog alive; it is empty when the
		 * fragment is built through the no-argument constructor.
		 */
		private WeakReference<WayPointIconDialog> dialogRef;
		private String category;

		public TabFragment() {
			// Empty constructor required for fragment subclasses. No dialog is known here.
			this.dialogRef = new WeakReference<>(null);
		}

		TabFragment(WayPointIconDialog dialog, String category) {
			this.dialogRef = new WeakReference<>(dialog);
			this.category = category;
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ScrollView scrollview = new ScrollView(getContext());
			// Without a dialog, for example after the fragment is recreated through the empty
			// constructor, an empty ScrollView is returned.
			WayPointIconDialog dialog = dialogRef.get();
			if (dialog != null) {
				scrollview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				scrollview.setBackgroundResource(R.drawable.border);
				scrollview.setFillViewport(true);
				scrollview.setScrollbarFadingEnabled(false);
				scrollview.setVerticalScrollBarEnabled(true);
				scrollview.setVerticalFadingEdgeEnabled(false);

				ScrollableGridView gridview = new ScrollableGridView(getContext());
				gridview.setHaveScrollbar(false);
				gridview.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				gridview.setFocusableInTouchMode(true);
				gridview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Spacing is 10dp and columns are 48dp; at density 2.0 this gives 20px gaps and
				// 96px columns.
				gridview.setHorizontalSpacing((int) (10f * dialog.density));
				gridview.setVerticalSpacing((int) (10f * dialog.density));
				gridview.setNumColumns(GridView.AUTO_FIT);
				gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridview.setColumnWidth((int) (48f * dialog.density));
				gridview.setAdapter(new IconListAdapter(dialogRef, category));
				// The item is the icon file name from IconListAdapter.getItem; it is stored before
				// dismiss so it is already set when dismissal runs.
				gridview.setOnItemClickListener((parent, view, position, id) -> {
					dialog.selectedIcon = (String) parent.getItemAtPosition(position);
					dialog.dismiss();
				});

				scrollview.addView(gridview);
			}
			return scrollview;
		}
	}

	static class IconListAdapter extends BaseAdapter {
		private final WeakReference<WayPointIconDialog> dialogRef;
		/**
		 * This is the dialog's own list for the category, taken from the map rather than built
		 * here; it stays null when the dialog is gone.
		 */
		private ArrayList<String> icons;
		private final String category;

		IconListAdapter(WeakReference<WayPointIconDialog> dialogRef, String category) {
			this.dialogRef = dialogRef;
			this.category = category;
			WayPointIconDialog dialog = dialogRef.get();
			if (dialog != null) {
				this.icons = dialog.iconsByCategory.get(category);
			}
		}

		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			return icons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item shares id 0; selection goes by position instead.
			return 0;
		}

		// create or reuse an ImageView for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int padding = 8;
			ImageView view = null;
			WayPointIconDialog dialog = dialogRef.get();
			if (dialog != null) {
				// Reuses a recycled view when one is given; new views are 48dp square with 8 raw
				// pixels of padding.
				if (convertView == null) {
					view = new ImageView(dialog.getContext());
					view.setLayoutParams(new GridView.LayoutParams((int) (48f * dialog.density), (int) (48f * dialog.density)));
					view.setScaleType(ImageView.ScaleType.FIT_CENTER);
					view.setPadding(padding, padding, padding, padding);
				} else {
					view = (ImageView) convertView;
				}
				String iconName = icons.get(position);

				try {
					// Read icon
					String iconPath = "pointers/" + category + "/" + iconName;

					if (dialog.getContext() != null) {
						// The bitmap is decoded again on every getView call; if reading fails, the
						// error is logged and a recycled view keeps its previous image.
						Bitmap icon = BitmapFactory.decodeStream(dialog.getContext().getAssets().open(iconPath));
						view.setImageBitmap(icon);
					}
				} catch (IOException e) {
					DebugLog.logException(this, e);
				}

				// Marks the cell whose name matches the current selection with the title
				// background color.
				if (iconName.equals(dialog.selectedIcon)) {
					view.setBackgroundColor(dialog.resolveThemeColor(R.attr.dialog_title_background));
				}
			}

			return view;
		}
	}

	public class WayPointPagerAdapter extends FragmentPagerAdapter {
		private final WeakReference<WayPointIconDialog> dialogRef;
		private final String[] categories;

		WayPointPagerAdapter(FragmentManager fm, WayPointIconDialog dialog, String[] categories) {
			// Only the fragment of the visible tab is moved to the resumed state; the others stay
			// started.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.dialogRef = new WeakReference<>(dialog);
			this.categories = categories;
		}

		@Override
		public int getCount() {
			return categories.length;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it has no fragment for that position yet,
			// and each call builds a new TabFragment.
			return new TabFragment(dialogRef.get(), categories[position]);
		}
	}

	static void show6(MainActivity activity, String selectedIcon, DialogInterface.OnDismissListener listener) {
		new WayPointIconDialog().showFor(activity, selectedIcon, listener);
	}

	/**
	 * Maps each category name to its icon file names; filled in onCreateView.
	 */
	private HashMap<String, ArrayList<String>> iconsByCategory;
	private float density;
	/**
	 * Holds the preselected icon name until the user taps a cell, then the tapped name.
	 */
	private String selectedIcon;

	public String getSelectedIcon() {
		return selectedIcon;
	}

	public void showFor(MainActivity activity, String selectedIcon, DialogInterface.OnDismissListener listener) {
		setDismissListener(listener);
		this.selectedIcon = selectedIcon;
		// Stored here because the grid and cell sizes are computed from it in dp.
		density = activity.getResources().getDisplayMetrics().density;
		show2(activity);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_cancel) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.waypoint_icon_dialog, container, false);

		View view = v;
		this.setIconAndTitleRes(R.drawable.pointer_user, R.string.label_icon);
		// Loaded before the pager adapter is built, because the adapters read this map.
		iconsByCategory = WayPointType.awaitIcons();

		ViewPager viewPager = v.findViewById(R.id.view_pager);
		TabLayout tabLayout = v.findViewById(R.id.tab_layout);
		tabLayout.setTabIconTint(null);

		if (getActivity() != null) {
			FragmentManager fragMan = getActivity().getSupportFragmentManager();
			String[] categories = iconsByCategory.keySet().toArray(new String[0]);
			WayPointPagerAdapter adapter = new WayPointPagerAdapter(getChildFragmentManager(), this, categories);
			viewPager.setAdapter(adapter);
			tabLayout.setupWithViewPager(viewPager);

			String[] entries = iconsByCategory.keySet().toArray(new String[0]);
			int tabId = 0;
			int tempIndex = 0;
			for (String entry : entries) {
				try {
					// Each tab's icon is pointers/<category>/_index.png; if the file is missing,
					// the tab simply has no icon.
					Drawable drawable = BitmapLoader.loadAssetDrawable(getContext(), "pointers/" + entry + "/_index.png");
					TabLayout.Tab tab = tabLayout.getTabAt(tabId);
					Objects.requireNonNull(tab);
					tab.setIcon(drawable);
				} catch (IOException e) {
					// ignore
				}
				// tempIndex ends at the last tab containing the selected name, or stays 0 when
				// nothing matches or nothing is selected; a name found in tabs 1 and 3 selects tab
				// 3.
				if (selectedIcon != null) {
					ArrayList<String> iconList = iconsByCategory.get(entry);
					if (iconList != null) {
						for (String tempIcon : iconList) {
							if (tempIcon.equals(selectedIcon)) {
								tempIndex = tabId;
							}
						}
					}
				}
				tabId++;
			}
			// A limit equal to the tab count keeps every page's fragment alive while the user
			// switches tabs.
			viewPager.setOffscreenPageLimit(tabId);
			TabLayout.Tab tab = tabLayout.getTabAt(tempIndex);
			if (tab != null){
				tab.select();
			}
		}
		((Button) view.findViewById(R.id.button_cancel)).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected boolean useLargeWindow() {
		return true;
	}
}
