/*
 * Builds a popup of tappable action entries in a horizontal or vertical track and shows it beside
 * a rectangle inside an anchor view, with an arrow pointing at it. addActionItem inflates one row
 * per item and inserts it after earlier items, adding separators in horizontal mode. showAtAnchor
 * measures the content, picks the side and position, places the arrow, sets the animation, and
 * shows the window. A click reports position and action id to the item listener and dismisses;
 * onDismiss calls the dismiss listener only when no item caused the close, then releases its
 * items, views and listeners.
 */
package com.velnefen.velnefen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cache.util.DisplayUtils;

import com.velnefen.velnefen.R;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {
    private final List<ActionItem> items = new ArrayList<>();
    /**
     * 0 selects the horizontal layouts; any other value selects the vertical ones.
     */
    private final int orientation;
    private LayoutInflater inflater;
    private ViewGroup trackContainer;
    /**
     * Next insertion index in trackContainer, counting items and separators, while itemCount
     * counts only items and gives each click its position.
     */
    private int childIndex;
    private ActionItemClickListener itemClickListener;
    private ActionDismissListener dismissListener;

    private View contentView2;
    private View arrowUp;
    private View arrowDown;
    private ScrollView scroller;
    /**
     * Mode for updateAnimation: 1 to 4 fix the style, and 5 chooses it from where the arrow lies.
     * The constructor sets 5, and nothing here changes it.
     */
    private int arrowPosition;
    private Context context2;
    private int itemCount;
    /**
     * Set when an item click closes the popup so that onDismiss skips the dismiss listener;
     * cleared on each showAtAnchor.
     */
    private boolean dismissedByItem;
    /**
     * Measured on the first showing and reused afterwards, so items added later do not change the
     * computed placement.
     */
    private int cachedWidth = 0;

    public ActionPopup(Context context, int orientation) {
        super(context);
        this.context2 = context;
        this.orientation = orientation;
        this.inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (orientation == 0) {
            this.inflateLayout(R.layout.action_popup_horizontal);
        } else {
            this.inflateLayout(R.layout.action_popup_vertical);
        }

        this.arrowPosition = 5;
        this.itemCount = 0;
    }

    private ActionItem getItem(int position) {
        return this.items.get(position);
    }

    private void onItemClick(int position, int actionId, View clickedView) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onActionItemClick(this, position, actionId);
        }

        // No ActionItem here can become selected, so every click reaches dismiss.
        if (!this.getItem(position).isSelected()) {
            this.dismissedByItem = true;
            this.dismiss();
        }
    }

    private void updateAnimation(int popupWidth, int centerX, boolean upward) {
        int arrowLeft = centerX - this.arrowUp.getMeasuredWidth() / 2;
        switch (this.arrowPosition) {
            case 1:
                this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;
            case 2:
                this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
            case 3:
                this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
            case 4:
                this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;
            case 5:
                // Mode 5 splits the given width into quarters. With 800, an arrow left edge up to
                // 200 gets the Left style, 201 to 599 the Center style, and 600 or more the Right
                // style.
                if (arrowLeft <= popupWidth / 4) {
                    this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowLeft > popupWidth / 4 && arrowLeft < 3 * (popupWidth / 4)) {
                    this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    this.setAnimationStyle(upward ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
        }

    }

    private void setAnimationStyle(int animationStyle) {
        this.window.setAnimationStyle(animationStyle);
    }

    /**
     * Keeps the track, both arrows and the scroller for later layout changes; both popup layouts
     * must contain these ids, or later calls on these fields fail.
     */
    private void inflateLayout(int layout) {
        this.contentView2 = this.inflater.inflate(layout, null);
        this.trackContainer = (ViewGroup)
                this.contentView2.findViewById(R.id.action_tracks);
        this.arrowDown = this.contentView2.findViewById(R.id.action_arrow_down);
        this.arrowUp = this.contentView2.findViewById(R.id.action_arrow_up);
        this.scroller = (ScrollView)
                this.contentView2.findViewById(R.id.action_scroller);
        this.contentView2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.setContentView(this.contentView2);
    }

    /**
     * Shows one arrow and hides the other as INVISIBLE, so it still takes space, then clamps the
     * left margin between a quarter arrow width and screenWidth minus one and a quarter arrow
     * widths. With width 400 and arrow 40, request 10 gives max(-10, 10) = 10, and request 395
     * gives min(375, 350) = 350.
     */
    private void positionArrow(int arrowId, int requestedX, int screenWidth) {
        View arrowView = arrowId == R.id.action_arrow_up ? this.arrowUp : this.arrowDown;
        View hiddenView = arrowId == R.id.action_arrow_up ? this.arrowDown : this.arrowUp;
        int arrowWidth = this.arrowUp.getMeasuredWidth();
        arrowView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                arrowView.getLayoutParams();
        int maxLeft = requestedX - arrowWidth / 2;
        int minLeft = arrowWidth / 4;
        int clampedLeft = Math.max(maxLeft, minLeft);
        params.leftMargin = Math.min(clampedLeft, screenWidth - arrowWidth - minLeft);

        arrowView.setLayoutParams(params);
    }

    @SuppressLint("InflateParams")
    public void addActionItem(ActionItem item) {
        this.items.add(item);
        String itemTitle = item.getTitle();
        Drawable itemIcon = item.getIcon();
        View itemView;
        if (this.orientation == 0) {
            itemView = this.inflater.inflate(R.layout.action_item_horizontal, null);
        } else {
            itemView = this.inflater.inflate(R.layout.action_item_vertical, null);
        }

        ImageView iconImage = (ImageView) itemView.findViewById(R.id.action_iv_icon);
        TextView titleLabel = (TextView) itemView.findViewById(R.id.action_tv_title);
        // A missing icon or title is hidden with GONE, so it takes no room in the row.
        if (itemIcon != null) {
            iconImage.setImageDrawable(itemIcon);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        if (itemTitle != null) {
            titleLabel.setText(itemTitle);
        } else {
            titleLabel.setVisibility(View.GONE);
        }

        // position and actionId are captured now, so each click reports the index the item had
        // when it was added.
        int position = this.itemCount;
        int actionId = item.getActionId();
        itemView.setOnClickListener((v) -> this.onItemClick(position, actionId, v));
        itemView.setFocusable(true);
        itemView.setClickable(true);
        // In horizontal mode a separator goes before every item but the first, which is why
        // childIndex then advances by two per item.
        if (this.orientation == 0 && this.itemCount != 0) {
            View separator = this.inflater.inflate(R.layout.action_horiz_separator, null);
            RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(separatorParams);
            separator.setPadding(5, 5, 5, 5);
            this.trackContainer.addView(separator, this.childIndex);
            ++this.childIndex;
        }

        this.trackContainer.addView(itemView, this.childIndex);
        ++this.itemCount;
        ++this.childIndex;
    }

    public void setItemClickListener(ActionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDismissListener(ActionDismissListener dismissListener) {
        // onDismiss is hooked to the window only here, so its listener call and cleanup run only
        // after this method has been called.
        this.setOnDismissListener(this);
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss() {
        if (!this.dismissedByItem && this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }

        // showAtAnchor relies on contentView2, the arrows and the scroller, so it must not run
        // after this cleanup.
        this.items.clear();
        this.dismissListener = null;
        this.itemClickListener = null;
        this.contentView2 = null;
        this.arrowUp = null;
        this.arrowDown = null;
        this.inflater = null;
        this.trackContainer = null;
        this.scroller = null;
    }

    @SuppressLint("NewApi")
    public void showAtAnchor(View anchorView, Rect sourceRect) {
        // show() configures the window's background, size, touch handling and content, and throws
        // IllegalStateException if no content view was set.
        this.show();
        this.dismissedByItem = false;
        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1],
                anchorLocation[0] + anchorView.getWidth(),
                anchorLocation[1] + anchorView.getHeight());
        // sourceRect is relative to the anchor; adding the anchor's screen position gives screen
        // coordinates. Anchor at 100,300 with source 10,20 to 50,60 gives 110,320 to 150,360.
        int translationX = anchorRect.left;
        int translationY = anchorRect.top;
        Rect rectToUse = new Rect(
                sourceRect.left + translationX, sourceRect.top + translationY,
                sourceRect.right + translationX, sourceRect.bottom + translationY);
        this.contentView2.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int popupHeight = this.contentView2.getMeasuredHeight();
        if (this.cachedWidth == 0) {
            this.cachedWidth = this.contentView2.getMeasuredWidth();
        }

        int popupWidth = this.cachedWidth;
        Point screenSize = DisplayUtils.getScreenSize(anchorView);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        int popupX;
        // If the popup would cross the right edge, it is right-aligned with the rect and kept at 0
        // or more; a wider rect centers it; otherwise it starts at the rect's left. Screen 1080,
        // popup 400, rect 800 to 900: 1200 > 1080, so popupX = 800 - 300 = 500.
        if (rectToUse.left + popupWidth > screenWidth) {
            popupX = rectToUse.left - (popupWidth - rectToUse.width());
            popupX = Math.max(popupX, 0);
        } else if (rectToUse.width() > popupWidth) {
            popupX = rectToUse.centerX() - popupWidth / 2;
        } else {
            popupX = rectToUse.left;
        }

        // Arrow center measured from the popup's left edge; in the example above, 850 - 500 = 350.
        int arrowCenterX = rectToUse.centerX() - popupX;
        int spaceAbove = rectToUse.top;
        int spaceBelow = screenHeight - rectToUse.bottom;
        // True when more room lies above the rect; the popup then sits above it with the down
        // arrow, otherwise below it with the up arrow.
        boolean showBelow = spaceAbove > spaceBelow;
        int popupY;
        int arrowId;
        if (showBelow) {
            // A popup taller than the space above is pinned at y 15, and the scroller gets that
            // space minus the rect's height: 600 above and a rect 100 high give 500.
            if (popupHeight > spaceAbove) {
                popupY = 15;
                LayoutParams scrollerParams = this.scroller.getLayoutParams();
                scrollerParams.height = spaceAbove - rectToUse.height();
            } else {
                popupY = spaceAbove - popupHeight;
            }

            arrowId = R.id.action_arrow_down;
        } else {
            popupY = rectToUse.bottom;
            if (popupHeight > spaceBelow) {
                LayoutParams scrollerParams = this.scroller.getLayoutParams();
                // Below the rect, a taller popup's scroller is cut to exactly the space left under
                // it.
                scrollerParams.height = spaceBelow;
            }

            arrowId = R.id.action_arrow_up;
        }

        // The arrow is clamped within popupWidth, while the animation quarters use the screen
        // width and the rect's center on screen.
        this.positionArrow(arrowId, arrowCenterX, popupWidth);
        this.updateAnimation(screenWidth, rectToUse.centerX(), showBelow);
        // With gravity 0, popupX and popupY are used directly as the window position.
        this.window.showAtLocation(anchorView, 0, popupX, popupY);
    }

    public interface ActionDismissListener {
        void onDismiss();
    }

    public interface ActionItemClickListener {
        void onActionItemClick(ActionPopup popup, int position, int actionId);
    }
}
