/*
 * Shows the products of one order in a RecyclerView using the cart row layout, with cart-only
 * views either hidden or left unbound. Each row loads the product image with Glide and shows the
 * name, the price with the order's currency, the ms_coin amount and the quantity. It then builds
 * one extra row per chosen option inside optionsLayout. Tapping the card opens
 * ProductDetailActivity through the navigator with a shared-element transition on the product
 * image, passing title, id, image and transition name as string pairs. The currency is fixed at
 * construction and used for every row.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetOrderByIdModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetailRecyclerAdapter extends RecyclerView.Adapter<TransactionDetailRecyclerAdapter.RowHolder> {

    private List<GetOrderByIdModel.OrderProductModel> list;
    /**
     * Put in front of every row's price with a single space, so "USD" and a price of 12.5 show as
     * "USD " followed by the formatted amount.
     */
    private String currency;
    private Activity activity;


    public TransactionDetailRecyclerAdapter(Activity activity, String currency, List<GetOrderByIdModel.OrderProductModel> list) {
        this.activity = activity;
        this.currency = currency;
        this.list = list;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The checkout layout uses the get_cart_list_item ids, so RowHolder finds its views under
        // those names.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_checkout_list_item, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RowHolder mViewHolder, final int position) {

        final GetOrderByIdModel.OrderProductModel orderProductModel = list.get(position);

        Glide.with(activity)
                .load(orderProductModel.image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(mViewHolder.image);

        // The product name passes through Utils.replaceText before display rather than being shown
        // raw.
        mViewHolder.title.setText(Utils.replaceText(orderProductModel.name));
        mViewHolder.price.setText(currency + " " + Utils.twoDecimal(orderProductModel.price));
        // Unlike price above, ms_coin is a string and must parse as a double, or binding throws.
        mViewHolder.msp.setText(activity.getString(R.string.ms_coin) + Utils.twoDecimal(Double.parseDouble(orderProductModel.ms_coin)));
        // msd and the options label are hidden on every bind. minus, plus, delete and payment are
        // looked up but get no text or listeners here.
        mViewHolder.msd.setVisibility(View.GONE);
        mViewHolder.quantity.setText(String.valueOf(orderProductModel.quantity));
        mViewHolder.options.setVisibility(View.GONE);

        // Each option becomes a horizontal row: a bold "•" followed by "name - value". option must
        // not be null; an empty list adds no rows. Rows of an earlier binding are removed first.
        mViewHolder.optionsLayout.removeAllViews();
        for (int i = 0; i < orderProductModel.option.size(); i++) {

            // A new LinearLayout is horizontal by default, which puts the bullet and the option
            // text side by side.
            LinearLayout linearLayout = new LinearLayout(activity);

            TextView text = new TextView(activity);
            text.setTextColor(Color.BLACK);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setText("\u2022 ");
            linearLayout.addView(text);

            GetOrderByIdModel.OptionModel optionsModel = orderProductModel.option.get(i);

            // For name "Size" and value "XL" the text is "Size - XL". Both spans cover index 7 to
            // 9, the "XL" part only, so the name keeps the default style.
            String name = optionsModel.name + " - ";
            String value = String.valueOf(optionsModel.value);

            Spannable spannable = new SpannableString(name + value);
            // The end index reads value.length() directly, so value must not be null here.
            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), name.length(), name.length() + optionsModel.value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), name.length(), name.length() + optionsModel.value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView textView = new TextView(activity);
            textView.setText(spannable);
            linearLayout.addView(textView);

            mViewHolder.optionsLayout.addView(linearLayout);
        }

        // Set again on every bind so a recycled card opens the product it now shows.
        mViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<android.util.Pair<String, String>> list = new ArrayList<>();
                list.add(android.util.Pair.create("product_title", orderProductModel.name));
                list.add(android.util.Pair.create("product_id", orderProductModel.product_id));
                list.add(android.util.Pair.create("product_image", orderProductModel.image));
                // The transition name is read from the image view at click time; a view without
                // one passes null.
                list.add(android.util.Pair.create("transition_name", ViewCompat.getTransitionName(mViewHolder.image)));

                // Pairs the image view with that same name so the shared-element animation can
                // match it. This Pair is the support-library type that
                // makeSceneTransitionAnimation takes, distinct from the android.util.Pair used for
                // the extras.
                android.support.v4.util.Pair<View, String> pair = android.support.v4.util.Pair.create(mViewHolder.image, ViewCompat.getTransitionName(mViewHolder.image));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair);
                Core.getInstance().getNavigator().startActivityWithTransition(activity, ProductDetailActivity.class, list, options.toBundle());
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RowHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView image;
        TextView title;
        Button minus;
        TextView quantity;
        Button plus;
        ImageView delete;
        TextView price;
        TextView msp;
        TextView msd;
        TextView payment;
        TextView options;
        LinearLayout optionsLayout;

        /**
         * Finds views by the cart layout ids; the generic findViewById needs no casts.
         */
        RowHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.get_cart_list_item_card_view);
            image = v.findViewById(R.id.get_cart_list_item_image);
            title = v.findViewById(R.id.get_cart_list_item_title);
            minus = v.findViewById(R.id.get_cart_list_item_minus);
            quantity = v.findViewById(R.id.get_cart_list_item_quantity);
            plus = v.findViewById(R.id.get_cart_list_item_plus);
            delete = v.findViewById(R.id.get_cart_list_item_delete);
            price = v.findViewById(R.id.get_cart_list_item_price);
            msp = v.findViewById(R.id.get_cart_list_item_msp);
            msd = v.findViewById(R.id.get_cart_list_item_msd);
            payment = v.findViewById(R.id.get_cart_list_item_payment);
            options = v.findViewById(R.id.get_cart_list_item_options);
            optionsLayout = v.findViewById(R.id.get_cart_list_item_options_layout);
        }
    }
}
