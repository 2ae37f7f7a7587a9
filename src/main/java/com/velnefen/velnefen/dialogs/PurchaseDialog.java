/*
 * Lists the billing products as cards grouped under state headers, and starts a purchase when an
 * available product is tapped. onCreateView takes the BillingManager from the application, builds
 * the cards with populateCards, observes the download store and starts a session refresh.
 * onDismiss removes the observer. update handles only OutcomeState notifications. On the UI thread
 * it rebuilds the cards and scrolls to the product named by the outcome, or shows a warning or an
 * error dialog.
 */
package com.velnefen.velnefen.dialogs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import app.billing.BillingManager;
import app.state.ChangeTracker;
import app.state.OutcomeState;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class PurchaseDialog extends BaseDialog implements View.OnClickListener, Observer {
    private BillingManager purchases;
    /**
     * Rebuilds every card from scratch each time. A null view means nothing is drawn. A missing
     * BillingManager closes the dialog and shows a not-available alert instead.
     */
    private void populateCards(View view,String sku)
    {
        if (view == null)
            return;
        if (purchases == null)
        {
            dismiss();
            ErrorReporter.showAlertRes(getContext(),R.drawable.icon_purchase_unknown,R.string.label_purchase_title,R.string.label_purchase_not_available);
            return;
        }
        // Starts at NotSet, so the first product with any other state gets a header.
        BillingManager.Product.PurchaseState section = BillingManager.Product.PurchaseState.NotSet;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup container = view.findViewById(R.id.layout_cards);
        container.removeAllViews();

        View scroll = null;

        // A header is added each time the state differs from the previous product's. Grouping
        // therefore relies on getSortedProducts keeping same-state products together. For example,
        // states Available, Available, Purchased give header, row, row, header, row.
        for(BillingManager.Product product : purchases.getSortedProducts())
        {
            if (product.getState() != section)
            {
                CardView card = (CardView)inflater.inflate(R.layout.purchase_header, container, false);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(5));
                card.setLayoutParams(layoutParams);
                ImageView icon = (ImageView) card.findViewById(R.id.image_type);
                TextView title = (TextView) card.findViewById(R.id.text_title);
                switch (product.getState()) {
                    case Available:
                        icon.setImageResource(R.drawable.icon_purchase_buy);
                        title.setText(R.string.label_purchase_buy);
                        break;
                    case Pending:
                        icon.setImageResource(R.drawable.icon_timer);
                        title.setText(R.string.label_purchase_pending);
                        break;
                    case Unknown:
                        icon.setImageResource(R.drawable.icon_purchase_unknown);
                        title.setText(R.string.label_purchase_unknown);
                        break;
                    case Gifted:
                        icon.setImageResource(R.drawable.icon_purchase_gift);
                        title.setText(R.string.label_purchase_gift);
                        break;
                    case Purchased:
                        icon.setImageResource(R.drawable.icon_purchase_bought);
                        title.setText(R.string.label_purchase_bought);
                        break;
                }
                container.addView(card);
                section = product.getState();
            }

            CardView card = (CardView)inflater.inflate(R.layout.purchase_row, container, false);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dpToPx(5), dpToPx(2), dpToPx(5), dpToPx(2));
            card.setLayoutParams(layoutParams);
            ImageView icon = (ImageView)card.findViewById(R.id.image_type);
            TextView title       = (TextView)card.findViewById(R.id.text_title);
            TextView description = (TextView)card.findViewById(R.id.text_description);
            TextView price       = (TextView)card.findViewById(R.id.text_price);

            icon.setImageResource(product.getIconRes());
            title.setText(product.getTitle());
            description.setText(product.getProductId());
            // Only available products show a price and respond to taps. All others show the
            // purchase token and are grayed out.
            if (product.getState() == BillingManager.Product.PurchaseState.Available) {
                price.setText(product.getPrice());
                card.setOnClickListener(v -> onPurchaseClick(product, v));
            }
            else
            {
                price.setText(product.getPurchaseToken());
                final int grayScale = Color.argb(150,200,200,200);
                icon.setColorFilter(grayScale);
                title.setTextColor(Color.GRAY);
                description.setTextColor(Color.GRAY);
                price.setTextColor(Color.GRAY);
            }
            container.addView(card);
            // Remembers the card to scroll to; with a null sku no card matches and no scroll
            // happens.
            if (product.getSku().equals(sku))
                scroll = card;
        }
        if (scroll != null)
        {
            final ScrollView scrollView = (ScrollView)view.findViewById(R.id.list_item);
            scrollView.setSmoothScrollingEnabled(true);
            final View target = scroll;
            // Posted so it runs after layout, when the card's top and height are known. The target
            // is set one card-height above the card and clamped at 0: top 800 and height 200
            // scroll to 600. The scroll is animated over 500 ms.
            scrollView.post(() -> {
                int y = Math.max(target.getTop() - target.getHeight(), 0);
                ObjectAnimator.ofInt(scrollView, "scrollY", y).setDuration(500).start();
            });
        }
    }

    /**
     * The outcome arrives later through update as an OutcomeState.
     */
    private void onPurchaseClick(BillingManager.Product product, View view)
    {
        this.purchases.purchase(getActivity(),product);
    }
    private void onCloseClick(View view)
    {
        dismiss();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * First drawing passes a null sku, so no card is scrolled to. The download-store observer
     * added here is removed in onDismiss.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        purchases = application.getSessionManager();
        setIconAndTitleRes(R.drawable.icon_purchasing,R.string.label_purchase_title);
        View view = inflater.inflate(R.layout.purchase_dialog, container, false);
        setCancelable(true);
        Button close = (Button)view.findViewById(R.id.button_close);
        close.setOnClickListener((v) -> onCloseClick(v));
        populateCards(view,null);
        application.getDownloadStore().addObserver(this);
        // Requests fresh session data; the results come back through update.
        application.startSessionRefresh();
        return view;
    }
    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        application.getDownloadStore().deleteObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected boolean useLargeWindow()
    {
        return true;
    }

    /**
     * Checks that the activity and view are still alive before posting. The posted task checks
     * again, because the dialog may close before it runs. Ok rebuilds the cards and scrolls to the
     * outcome's label, Cancelled shows a warning, and Failed shows an error.
     */
    @Override
    public void update(Observable observable, Object data) {
        Activity activity = getActivity();
        if (observable != null && activity != null && !activity.isDestroyed() && getView() != null && observable instanceof OutcomeState) {
            OutcomeState state = (OutcomeState) observable;
            activity.runOnUiThread(new ChangeTracker.ChangeTask(state){
                public void run() {
                    MainActivity activity = PurchaseDialog.this.activity;
                    if (activity != null && !activity.isDestroyed() && getView() != null) {
                        switch (state.getResult()) {
                            case Ok:
                                populateCards(getView(), state.getLabel());
                                break;
                            case Cancelled:
                                ErrorDialog.showWarningRes(activity, R.string.label_purchase_title, R.string.label_purchase_cancelled);
                                break;
                            case Failed:
                                ErrorDialog.showErrorRes(activity, R.string.label_purchase_title, R.string.label_purchase_failed);
                                break;
                        }
                    }
                }
            });
        }
    }
}
