package com.velnefen.velnefen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import app.cache.db.DatabaseWrapper;
import app.cache.model.Settings;
import app.cache.util.DisplayUtils;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;
import com.velnefen.velnefen.activities.MainNavigator;

import java.util.ArrayList;

/**
 * Base class of the dialogs with helpers to set the icon and title and to show the dialog.
 */
@SuppressWarnings({"ParameterCanBeLocal", "WeakerAccess", "SameParameterValue", "unused"})
public class BaseDialog extends AppCompatDialogFragment implements DialogInterface {
    // Tags of the dialogs now shown, shared by every instance. A tag already in the list is not
    // shown a second time.
    private final static ArrayList<String> openDialogTags = new ArrayList<>();
    private DialogInterface.OnDismissListener dismissListener;
    private String dialogTag;
    private int titleIcon;

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    protected MainActivity activity;
    protected MainNavigator sessionState;
    protected MainApplication application;
    protected DatabaseWrapper database;
    protected Settings settings;

    /**
     * Set the icon and title of the dialog based on a string resource.
     *
     * @param iconId The icon resource.
     * @param stringId The string resource.
     */
    protected void setIconAndTitleRes(final int iconId, final int stringId) {
        // The icon is only stored here. onStart applies it, and only when it is nonzero.
        this.titleIcon = iconId;

        if (null != getDialog()) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        this.setTitleRes(stringId);
    }

    /**
     * Set the icon and title of the dialog based on an internal icon and a string.
     *
     * @param iconId The icon resource.
     * @param title The string to be used as the title.
     */
    protected void setIconAndTitle(final int iconId, final String title) {
        this.titleIcon = iconId;

        if (null != getDialog()) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setTitle2(title);
    }

    // Needs the dialog to exist already.
    protected void setTitle2(final String title) {
        getDialog().setTitle(title);
    }

    /**
     * Call the default display mechanism to show the dialog.
     *
     * @param activity The main activity instance.
     */
    public final void show2(final MainActivity activity) {
        // An empty suffix makes the tag the plain class name, so each class shows at most one such
        // dialog at a time.
        this.showWithSuffix(activity, "");
    }

    /**
     * Call the default display mechanism to show the dialog.
     *
     * @param activity The main activity instance.
     */
    public final void showWithSuffix(final MainActivity activity, final String suffix) {
        // Fields are filled before the database check. If there is no database, an error is shown
        // and the dialog is not shown.
        this.activity = activity;
        this.application = (MainApplication) this.activity.getApplication();
        this.database = this.application.getDatabase();
        this.settings = this.application.getSettings();

        if (null == this.database) {
            ErrorReporter.showError(activity, activity.getDecorView2(), R.string.error_db_open);

            return;
        }

        this.sessionState = activity.getMainController();

        // A suffix lets one class show several dialogs at once, e.g. "AboutDialog" plus "2" gives
        // "AboutDialog2".
        dialogTag = getClass().getSimpleName() + suffix;

        if (!BaseDialog.openDialogTags.contains(dialogTag)) {
            this.show(activity.getSupportFragmentManager(), dialogTag);
            BaseDialog.openDialogTags.add(dialogTag);
        }
    }

    // Before the dialog exists this returns the activity given to showWithSuffix, or null if that
    // method has not run.
    @Override
    public Context getContext() {
        if (null == this.getDialog()) {
            return activity;
        }

        return this.getDialog().getContext();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields set in showWithSuffix and
        // by subclasses survive.
        this.setRetainInstance(true);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        // A child dialog that has this one as its dismiss listener reports its own dismissal
        // here. That closes nothing of this dialog; subclasses handle the child after this call.
        if (dialog instanceof BaseDialog && dialog != this) {
            return;
        }

        super.onDismiss(dialog);

        // The listener receives this dialog, not the passed interface.
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(this);
        }

        // ArrayList.remove drops only the first match, so the loop clears every copy of the tag.
        while (BaseDialog.openDialogTags.contains(dialogTag)) {
            BaseDialog.openDialogTags.remove(dialogTag);
        }
    }

    /**
     * Set the icon, the window's size and the look of the title bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = this.getDialog();

        if (null != dialog) {
            final Window window = dialog.getWindow();

            if (null != window) {
                // Set the icon
                if (0 != titleIcon) {
                    dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, titleIcon);
                }

                // Integer math, multiplying before dividing: 1080 x 1920 becomes 1026 x 1824.
                if (this.useLargeWindow()) {
                    final Window window2 = this.getDialog().getWindow();

                    if (null != window2) {
                        // Max size: 95 percent of the main activity size
                        final Point windowSize = DisplayUtils.getWindowSize(application.getMainActivity());
                        final int width = windowSize.x * 95 / 100;
                        final int height = windowSize.y * 95 / 100;
                        window2.setLayout(width, height);
                        window2.setGravity(Gravity.CENTER);
                    }
                }

                // Adjust the padding of the title bar.
                final View titleView = this.getDialog().findViewById(android.R.id.title);

                if (null != titleView) {
                    final View titleViewParent = (View) titleView.getParent();

                    if (titleViewParent instanceof ViewGroup) {
                        final ViewGroup titlePanel = (ViewGroup) titleViewParent;

                        // Set a new padding top and bottom value.
                        titlePanel.setPadding(0, 40, 0, 40);

                        // Set the background color of the title panel from the current theme
                        titlePanel.setBackgroundColor(this.resolveThemeColor(R.attr.dialog_title_background));

                        // Remove the background of all the children of the titlePanel and fix the text color.
                        for (int i = 0; i < titlePanel.getChildCount(); i++) {
                            final View child = titlePanel.getChildAt(i);

                            if (child instanceof AppCompatImageView) {
                                final AppCompatImageView logo = (AppCompatImageView) child;
                                final ViewGroup.MarginLayoutParams llp = new LinearLayout.LayoutParams(logo.getLayoutParams());
                                // Margins and padding in this block are raw pixels, not dp.
                                llp.setMargins(50, 0, 50, 0);
                                logo.setLayoutParams(llp);
                                // 0 is fully transparent.
                                logo.setBackgroundColor(0);
                            } else if (child instanceof AppCompatTextView) {
                                final AppCompatTextView textView = (AppCompatTextView) child;
                                textView.setTextColor(this.resolveThemeColor(R.attr.dialog_title_text_color));
                                textView.setBackgroundColor(0);
                            } else {
                                child.setBackgroundColor(0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Enables or disables all children of a view group recursively.
     *
     * @param view
     * @param enabled
     */
    void setChildrenEnabled(final ViewGroup view, final boolean enabled) {
        // Only the descendants change. The passed group keeps its own enabled state.
        final int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = view.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                this.setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Converts Dip to pixel.
     *
     * @param dip The integer dip value.
     * @return The converted integer pixel value.
     */
    @SuppressWarnings({"SameParameterValue", "UnusedDeclaration"})
    int dpToPx(final int dip) {
        // Without a context the value is returned unscaled.
        if (null == this.getContext()) {
            return dip;
        }

        final float scale = this.getContext().getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds to the nearest pixel: 10 dip at density 2.75 gives 27.5 + 0.5, which
        // truncates to 28.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Resolves a theme color for a given attribute.
     *
     * @param resId The color resource id.
     *
     * @return If found, the color value for the resource id, 0 otherwise.
     */
    @SuppressWarnings("SameParameterValue")
    int resolveThemeColor(final int resId) {
        // References are resolved. A missing attribute or context yields 0, which is transparent.
        if (null != this.getContext()) {
            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = this.getContext().getTheme();

            if (theme.resolveAttribute(resId, typedValue, true)) {
                return typedValue.data;
            }
        }

        return 0;
    }

    /**
     * Returns the main activity this dialog is attached to.
     *
     * @return The main activity, or null when the dialog is not attached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns a reference to the service that downloads the data.
     *
     * @return The main service.
     */
    public MainService getService() {
        // application is set only in showWithSuffix, so this needs the dialog to have been shown
        // first.
        return application.getService();
    }

    /**
     * Set the drawable for a feature. Replacement for FEATURE_LEFT_ICON.
     *
     * @param featureId The type of title icon to replace.
     * @param drawable  The drawable to use.
     */
    void setIconDrawable(final int featureId, final Drawable drawable) {
        this.getDialog().setFeatureDrawable(featureId, drawable);
    }

    /**
     * Set the external dismiss listener of the dialog.
     *
     * @param dismissListener The dismiss listener of the dialog.
     */
    public void setDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Set the title on the dialog from a string resource, called by setIconAndTitleRes.
     *
     * @param resId The resource id of the title.
     */
    protected void setTitleRes(final int resId) {
        // Needs both the dialog and the activity, so showWithSuffix must have run.
        this.getDialog().setTitle(this.activity.getString(resId));
    }

    /**
     * Returns whether this dialog uses a large window.
     *
     * @return True, when the window is large, false otherwise.
     */
    protected boolean useLargeWindow() {
        // Subclasses return true to size the window to 95 percent of the main activity.
        return false;
    }
}
