/*
 * Builds AlertDialogs with a fixed dialog style and, once the dialog is shown, restyles its title
 * row. It finds the standard icon view, pads that view's parent row and paints the row with an
 * opaque theme color. Inside the row, image children get side margins, text children get a second
 * theme color, and every child's background is cleared. Styling happens only in show(), after
 * dialog.show(), because the title views can be found only once the dialog's content has been
 * installed; dialogs made with create() and shown directly keep the plain style.
 */
package com.velnefen.velnefen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.velnefen.velnefen.R;

public class StyledAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * The caller's own context, not the builder's themed context, so theme attributes are resolved
     * against the caller's theme rather than the dialog style.
     */
    private final Context context;

    public StyledAlertDialogBuilder(@NonNull Context context) {
        super(context, R.style.VelneFen_AlertDialog);
        this.context = context;
    }

    private void styleDialog(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            // Raw pixel values, not scaled by screen density.
            int padding = 40;
            int margin = 50;
            View icon = dialog.findViewById(android.R.id.icon);
            if (icon != null) {
                View parent = (View) icon.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)parent;
                    vg.setPadding(0, padding, 0, padding);
                    // ORing in a full alpha byte makes the color opaque even when the attribute is
                    // translucent or unresolved; an unresolved 0 becomes opaque black 0xFF000000.
                    final int nullAlphaMask = 0xFF000000;
                    int foregroundColor = nullAlphaMask | resolveThemeColor(R.attr.alertdialog_title_background);
                    vg.setBackgroundColor(foregroundColor);
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View vchild = vg.getChildAt(i);
                        if (vchild instanceof AppCompatImageView) {
                            AppCompatImageView vchildImage = (AppCompatImageView)vchild;
                            // Copies the existing width and height into new
                            // LinearLayout.LayoutParams so that margins can be set whatever type
                            // the original params were.
                            ViewGroup.MarginLayoutParams params = ( (ViewGroup.MarginLayoutParams)
                                    new LinearLayout.LayoutParams(vchildImage.getLayoutParams()) );
                            params.setMargins(margin, 0, margin, 0);
                            vchildImage.setLayoutParams(params);
                            vchildImage.setBackgroundColor(Color.TRANSPARENT);
                        } else if (vchild instanceof AppCompatTextView) {
                            AppCompatTextView vchildText = (AppCompatTextView)vchild;
                            int textColor = resolveThemeColor(R.attr.alertdialog_title_text_color);
                            vchildText.setTextColor(textColor);
                            vchildText.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            vchild.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }
        }
    }

    private int resolveThemeColor(int resId) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so attributes that point to other resources are followed to their
        // final value; an undefined attribute yields 0, which is transparent.
        if (context.getTheme().resolveAttribute(resId, value, true)) {
            return value.data;
        }
        return 0;
    }

    @Override
    public AlertDialog show() {
        // Create and show first so the title views exist, then style them.
        AlertDialog dialog = create();
        dialog.show();
        styleDialog(dialog);
        return dialog;
    }
}
