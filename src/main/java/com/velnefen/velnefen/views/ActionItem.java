/*
 * Holds the action id, title and icon of one popup entry; the no-argument constructor gives id -1
 * and no title or icon. Nothing in this class sets selected, so isSelected returns false.
 */
package com.velnefen.velnefen.views;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private Drawable icon;
    private String title;
    private boolean selected;
    private int actionId;

    public ActionItem() {
        this(-1, null, null);
    }

    public ActionItem(int actionId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
