/*
 * Binds the products of a checkout into cards showing image, title, subtotal, coin and cash
 * totals, payment terms, quantity and one line per chosen option value. Tapping a card opens the
 * product detail screen with a shared-element transition on the image. The delete, plus and minus
 * controls are not handled here. They are forwarded, with the row's quantity view and position, to
 * a listener set through SetOnItemClickListener, which owns the cart change and any notify call.
 * The host activity must be a CheckoutActivity, because each bind reads the currency symbol from
 * it.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.CheckoutActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetCheckoutModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CheckoutRecyclerAdapter extends RecyclerView.Adapter<CheckoutRecyclerAdapter.RowHolder> {

    private boolean editable;
    /**
     * The caller's list, rendered by position; getList hands back this same reference so the host
     * can read or edit the rows behind the cards.
     */
    private List<GetCheckoutModel.ProductsModel> list;
    private Activity activity;
    private CoordinatorLayout coordinatorLayout;
    private GetCheckoutModel.CartModel cartModel;
    /**
     * Stays null until SetOnItemClickListener is called; until then taps on delete, plus and minus
     * do nothing.
     */
    OnItemClickListener itemClickListener;

    /**
     * Gets the tapped control, so the receiver can tell delete, plus and minus apart by view id,
     * plus the quantity view so it can update the shown count directly.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, TextView quantity, int position);
    }

    public CheckoutRecyclerAdapter(Activity activity, CoordinatorLayout coordinatorLayout, List<GetCheckoutModel.ProductsModel> list) {
        this.activity = activity;
        this.coordinatorLayout = coordinatorLayout;
        this.list = list;
    }

    public List<GetCheckoutModel.ProductsModel> getList() {
        return list;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_checkout_list_item, parent, false);

        return new RowHolder(view);
    }


    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {

        // The model is final so the card's click listener below can capture it.
        final GetCheckoutModel.ProductsModel productsModel = list.get(position);

        Glide.with(activity)
                .load(productsModel.product_image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(holder.image);

        holder.title.setText(Utils.replaceText(productsModel.product_name));

        // The cast ties this adapter to CheckoutActivity; any other host throws ClassCastException
        // on the first bind.
        String currency = ((CheckoutActivity) activity).getCurrencySymbol();
        holder.price.setText(currency + " " + Utils.twoDecimal(productsModel.product_subtotal_price));

        holder.msp.setText(activity.getString(R.string.ms_coin) + Utils.twoDecimal(productsModel.product_total_ms));

        // A cash total of exactly 0 hides the line. Otherwise it is shown again, which matters
        // because a recycled holder may have been hidden by an earlier row.
        if (productsModel.product_total_msd_cash == 0) {
            holder.msd.setVisibility(View.GONE);
        } else {
            holder.msd.setVisibility(View.VISIBLE);
            holder.msd.setText(activity.getString(R.string.msd) + " " + (Utils.twoDecimal(productsModel.product_total_msd_cash)));
        }

        // product_payment_terms_id is passed to setText as is, so it is shown as text rather than
        // used as a resource id.
        holder.payment.setText(productsModel.product_payment_terms_id);

        holder.quantity.setText(String.valueOf(productsModel.product_quantity));

        // Recycled holders still hold option lines from the row they showed before. Clearing first
        // stops lines from stacking up across binds.
        holder.optionsLayout.removeAllViews();

        String optionCheckbox = "";
        for (int i = 0; i < productsModel.option.size(); i++) {
            GetCheckoutModel.OptionModel optionModel = productsModel.option.get(i);

            if (optionModel.name == null) {
                optionCheckbox = optionCheckbox.concat(String.valueOf(optionModel.name));
            } else {
                optionCheckbox = optionCheckbox.concat(optionModel.name);
            }

            // Each value of each option becomes its own line "name - value", so an option with two
            // values adds two lines.
            for (int j = 0; j < optionModel.value.size(); j++) {

                if (optionModel.name != null && optionModel.name.toLowerCase().equals("checkbox") && j != 0) {
                    optionCheckbox = optionCheckbox.concat(optionModel.name);
                }

                GetCheckoutModel.ValueModel valueModel = optionModel.value.get(j);
                String name = optionModel.name + " - ";
                String value = String.valueOf(valueModel.name);
                Spannable wordtoSpan = new SpannableString(name + value);
                // The span covers only the value. For name "Size" and value "L" the prefix "Size -
                // " is 7 chars, so chars 7 to 8 are black and bold.
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), name.length(), name.length() + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), name.length(), name.length() + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Built in code with the activity as context, so these lines use the default
                // TextView style rather than a layout style.
                TextView textView = new TextView(activity);
                textView.setText(wordtoSpan);

                holder.optionsLayout.addView(textView);
            }
        }

        // The image's transition name is sent both as an extra and as the shared element name, so
        // the detail screen can tag its own image to match and animate from this card.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Pair> intentData = new ArrayList<>();
                intentData.add(Pair.create("product_title", productsModel.product_name));
                intentData.add(Pair.create("product_id", productsModel.product_id));
                intentData.add(Pair.create("product_image", productsModel.product_image));
                intentData.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));
                android.support.v4.util.Pair<View, String> p1 = android.support.v4.util.Pair.create(holder.image, ViewCompat.getTransitionName(holder.image));
                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1);
                Core.getInstance().getNavigator().startActivityWithTransition(activity, ProductDetailActivity.class, intentData, activityOptionsCompat.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * One click handler serves delete, plus and minus. Each is wired only if the inflated layout
     * has it, so a layout without those controls still works.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cardView;
        TextView title, options, price, msp, msd, quantity, payment;
        ImageView image, delete;
        Button minus, plus;
        LinearLayout optionsLayout;


        RowHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.get_cart_list_item_card_view);
            image = (ImageView) itemView.findViewById(R.id.get_cart_list_item_image);
            title = (TextView) itemView.findViewById(R.id.get_cart_list_item_title);
            minus = (Button) itemView.findViewById(R.id.get_cart_list_item_minus);
            quantity = (TextView) itemView.findViewById(R.id.get_cart_list_item_quantity);
            plus = (Button) itemView.findViewById(R.id.get_cart_list_item_plus);
            delete = (ImageView) itemView.findViewById(R.id.get_cart_list_item_delete);
            price = (TextView) itemView.findViewById(R.id.get_cart_list_item_price);
            msp = (TextView) itemView.findViewById(R.id.get_cart_list_item_msp);
            msd = (TextView) itemView.findViewById(R.id.get_cart_list_item_msd);
            payment = (TextView) itemView.findViewById(R.id.get_cart_list_item_payment);
            options = (TextView) itemView.findViewById(R.id.get_cart_list_item_options);
            optionsLayout = (LinearLayout) itemView.findViewById(R.id.get_cart_list_item_options_layout);

            if (delete != null) {
                delete.setOnClickListener(this);
            }

            if (plus != null) {
                plus.setOnClickListener(this);
            }

            if (minus != null) {
                minus.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row was removed
                // but layout has not run yet, so the listener must check it before indexing the
                // list.
                itemClickListener.onItemClick(view, quantity, getAdapterPosition());
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the controls off again.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
