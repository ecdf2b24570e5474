/*
 * Binds cart lines to cards whose layout depends on each line's promotion flags, delivery-zone
 * eligibility, status and stock, then shows price, coin amounts, payment terms, quantity and
 * selected options. getItemViewType classifies a line, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the views. A tap on the card opens the product detail screen
 * with a shared image transition. Taps, long presses and touches on the quantity controls and the
 * delete icon are forwarded to listeners registered by the host, which receive the quantity view
 * and the adapter position. The host activity must be a CartActivity, because binding reads its
 * currency symbol.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.CartActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetCartModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GetCartRecyclerAdapter extends RecyclerView.Adapter<GetCartRecyclerAdapter.RowHolder> {

    /**
     * View-type codes produced by getItemViewType. Values 0 to 4 are plain lines in various error
     * states, and 5 to 7 are promotion lines. onCreateViewHolder sends 7, and any unlisted value,
     * to the child layout.
     */
    private static final int CART_ITEM_NORMAL = 0;
    private static final int CART_ITEM_ERROR = 1;
    private static final int CART_ITEM_PROMOTION_PRODUCT_PARENT = 5;
    private static final int CART_ITEM_PROMOTION_PRODUCT_PARENT_ERROR_ZONE = 6;
    private static final int CART_ITEM_PROMOTION_PRODUCT_CHILD = 7;
    private static final int CART_ITEM_ERROR_QUANTITY = 2;
    private static final int CART_ITEM_ERROR_OPTION = 3;
    private static final int CART_ITEM_ERROR_ZONE = 4;

    private List<GetCartModel.CartModel> list;
    private Activity activity;
    /**
     * Kept from the constructor but not read anywhere in this adapter.
     */
    private CoordinatorLayout coordinatorLayout;

    // Defining the Event listener
    GetCartRecyclerAdapter.OnItemTouchListener itemTouchListener;
    /**
     * Registered through the Set... methods below and called from RowHolder. Each may stay null,
     * in which case the matching event is ignored.
     */
    OnItemClickListener itemClickListener;
    GetCartRecyclerAdapter.OnItemLongClickListener itemLongClickListener;
    private boolean editable;

    public GetCartRecyclerAdapter(Activity activity, CoordinatorLayout coordinatorLayout, List<GetCartModel.CartModel> list) {
        this.activity = activity;
        this.coordinatorLayout = coordinatorLayout;
        this.list = list;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it appear in the
     * adapter. The RecyclerView only sees them after a notify call.
     */
    public List<GetCartModel.CartModel> getList() {
        return list;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case CART_ITEM_NORMAL:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item, viewGroup, false);
                break;
            case CART_ITEM_ERROR:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_error, viewGroup, false);
                break;
            case CART_ITEM_ERROR_QUANTITY:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_error_quantity, viewGroup, false);
                break;
            case CART_ITEM_ERROR_OPTION:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_error_option, viewGroup, false);
                break;
            case CART_ITEM_ERROR_ZONE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_error_zone, viewGroup, false);
                break;
            case CART_ITEM_PROMOTION_PRODUCT_PARENT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_promotion_product_parent, viewGroup, false);
                break;
            case CART_ITEM_PROMOTION_PRODUCT_PARENT_ERROR_ZONE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_promotion_product_parent_error_zone, viewGroup, false);
                break;
            // Covers CART_ITEM_PROMOTION_PRODUCT_CHILD, which is the only other value
            // getItemViewType returns.
            default:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.get_cart_list_item_promotion_product_child, viewGroup, false);
                break;
        }
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int i) {
        final GetCartModel.CartModel model = list.get(i);

        // Show the available stock for items ordered beyond it
        if (holder.getItemViewType() == CART_ITEM_ERROR_QUANTITY) {
            // Only the quantity-error layout is bound to this view, because that is the one type
            // where the line asks for more than product_stock_quantity.
            holder.inStockQuantity.setText(activity.getString(R.string.in_stock_quantity) + model.product_stock_quantity);
        }
        Glide.with(activity).load(model.product_image)
                .placeholder(R.drawable.app_placeholder_square).animate(android.R.anim.fade_in)
                .into(holder.image);
        holder.title.setText(Utils.replaceText(model.product_name));
        // This cast throws ClassCastException if the adapter was built with any activity other
        // than CartActivity.
        holder.price.setText(((CartActivity) activity).getCurrencySymbol() + " " + Utils.twoDecimal(model.product_subtotal_price));


        holder.msp.setText(activity.getString(R.string.ms_coin) + Utils.twoDecimal(model.product_total_ms));
        // A zero cash amount hides the view. The else branch must make it visible again, because a
        // recycled holder may have been hidden by an earlier row.
        if (model.product_total_msd_cash == 0) {
            holder.msd.setVisibility(View.GONE);
        } else {
            holder.msd.setVisibility(View.VISIBLE);
            holder.msd.setText(activity.getString(R.string.msd) + " " + Utils.twoDecimal(model.product_total_msd_cash));
        }
        holder.payment.setText(model.product_payment_terms_id);
        holder.quantity.setText(String.valueOf(model.product_quantity));

        // Clear options and dynamically add all new ones
        holder.options.removeAllViews();

        // Set all options and their values
        for (int option_index = 0; option_index < model.option.size(); option_index++) {
            GetCartModel.OptionModel optionModel = model.option.get(option_index);
            // Adds all values as separate TextViews
            for (int value_index = 0; value_index < optionModel.value.size(); value_index++) {
                GetCartModel.ValueModel valueModel = optionModel.value.get(value_index);

                // Create a TextView for the value
                TextView valueTextView = new TextView(activity);
                holder.options.addView(valueTextView);
                // If quantity option is set
                if (!valueModel.quantity.isEmpty()) {
                    // Set color of a value text view to red, if value quantity is smaller than ordered amount of products
                    if (model.product_quantity > Integer.parseInt(valueModel.quantity)) {
                        valueTextView.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
                        valueTextView.setText(new StringBuilder()
                                .append(optionModel.name == null ? String.valueOf(optionModel.name) : optionModel.name)
                                .append(" - ")
                                .append(valueModel.name == null ? String.valueOf(valueModel.name) : valueModel.name)
                                .append("(").append(activity.getString(R.string.quantity)).append(valueModel.quantity).append(")")
                                .toString()
                        );
                    } else {
                        // Only the value part is styled. For option "Size" and value "L",
                        // firstLine is "Size - " (7 chars) and the black bold span covers [7, 8),
                        // leaving the option label in the default style.
                        String firstLine = optionModel.name + " - ";
                        String secondLine = String.valueOf(valueModel.name);
                        Spannable spannable = new SpannableString(firstLine + secondLine);
                        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), firstLine.length(), firstLine.length() + secondLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), firstLine.length() + secondLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        valueTextView.setText(spannable);
                    }
                } else {
                    // Same rendering as the in-stock branch above, used when the value carries no
                    // quantity.
                    String firstLine = optionModel.name + " - ";
                    String secondLine = String.valueOf(valueModel.name);
                    Spannable spannable = new SpannableString(firstLine + secondLine);
                    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), firstLine.length(), firstLine.length() + secondLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), firstLine.length() + secondLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    valueTextView.setText(spannable);
                }
            }
        }

        // Opens the product detail screen in the same way as the auction adapter, but without a
        // price extra.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Extras passed to the product detail screen
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(Pair.create("product_title", model.product_name));
                params.add(Pair.create("product_id", model.product_id));
                params.add(Pair.create("product_image", model.product_image));
                params.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));
                android.support.v4.util.Pair<View, String> androidPair = android.support.v4.util.Pair.create(holder.image, ViewCompat.getTransitionName(holder.image));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, androidPair);
                Core.getInstance().getNavigator().startActivityWithTransition(activity, ProductDetailActivity.class, params, options.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, TextView v, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, TextView v, int position);
    }

    public interface OnItemTouchListener {
        public void onItemTouch(View view, TextView v, int position, MotionEvent event);
    }

    /**
     * Setters only store the listener, and RowHolder reads the field at event time, so a listener
     * set after binding still receives events.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void SetOnItemLongClickListener(final OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void SetOnItemTouchListener(final OnItemTouchListener itemTouchListener) {
        this.itemTouchListener = itemTouchListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order. First, promotion parent (cash 1, msp 0), which becomes the
        // zone-error variant when eligible_geo_zone is 0. Next, promotion child (cash 0, msp 1),
        // with no zone or status check. Then a zone error, which takes priority over a status
        // error. Finally, a stock check on the ordered quantity.
        GetCartModel.CartModel cartModel = list.get(position);
        if (cartModel.conditional_promo_cash == 1 && cartModel.conditional_promo_msp == 0) {
            if (cartModel.eligible_geo_zone == 0) {
                return CART_ITEM_PROMOTION_PRODUCT_PARENT_ERROR_ZONE;
            } else {
                return CART_ITEM_PROMOTION_PRODUCT_PARENT;
            }
        } else if (cartModel.conditional_promo_cash == 0 && cartModel.conditional_promo_msp == 1) {
            return CART_ITEM_PROMOTION_PRODUCT_CHILD;
        } else {
            if (cartModel.eligible_geo_zone == 0) {
                return CART_ITEM_ERROR_ZONE;
            }
            if (cartModel.eligible_status == 0) {
                return CART_ITEM_ERROR;
            } else {
                int desiredProductQuantity = cartModel.product_quantity;
                List<GetCartModel.OptionModel> options = cartModel.option;
                // If no options exist, check against the product stock
                if (options.size() == 0) {
                    // If ordered quantity of product is greater than its stock quantity, return type Error Quantity
                    if (desiredProductQuantity > Integer.parseInt(cartModel.product_stock_quantity)) {
                        return CART_ITEM_ERROR_QUANTITY;
                    } else {
                        return CART_ITEM_NORMAL;
                    }
                }
                // The first option that has values decides the type
                for (int option_index = 0; option_index < options.size(); option_index++) {
                    List<GetCartModel.ValueModel> values = options.get(option_index).value;
                    if (values.size() > 0) {
                        GetCartModel.ValueModel valueModel = values.get(0);
                        if (valueModel != null) {
                            if (valueModel.quantity.isEmpty()) {
                                return CART_ITEM_NORMAL;
                            } else if (valueModel != null && desiredProductQuantity > Integer.parseInt(valueModel.quantity)) {
                                return CART_ITEM_ERROR_OPTION;
                            }
                        }
                        return CART_ITEM_NORMAL;
                    }
                }
                // Reached when every option has an empty value list.
                return CART_ITEM_NORMAL;
            }
        }
    }

    /**
     * Acts as the listener for its own quantity, plus, minus and delete views, and forwards each
     * event to the adapter-level listener together with the quantity TextView and the current
     * adapter position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        CardView cardView;
        ImageView image;
        TextView title;
        TextView price;
        TextView msp;
        TextView msd;
        TextView payment;

        Button minus;
        TextView quantity;
        Button plus;
        ImageView delete;
        TextView inStockQuantity;

        LinearLayout options;

        RowHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.get_cart_list_item_card_view);
            image = (ImageView) view.findViewById(R.id.get_cart_list_item_image);
            title = (TextView) view.findViewById(R.id.get_cart_list_item_title);
            // Reducing quantity of product
            minus = (Button) view.findViewById(R.id.get_cart_list_item_minus);
            // Value of quantity
            quantity = (TextView) view.findViewById(R.id.get_cart_list_item_quantity);
            // Adding quantity of product
            plus = (Button) view.findViewById(R.id.get_cart_list_item_plus);
            // Delete from cart
            delete = (ImageView) view.findViewById(R.id.get_cart_list_item_delete);

            price = (TextView) view.findViewById(R.id.get_cart_list_item_price);
            msp = (TextView) view.findViewById(R.id.get_cart_list_item_msp);
            msd = (TextView) view.findViewById(R.id.get_cart_list_item_msd);
            payment = (TextView) view.findViewById(R.id.get_cart_list_item_payment);

            options = (LinearLayout) view.findViewById(R.id.get_cart_list_item_options);
            inStockQuantity = (TextView) view.findViewById(R.id.get_cart_list_item_in_stock_quantity);

            // findViewById returns null when the inflated layout lacks that id, so listeners are
            // attached only to the views that exist. The quantity text and delete icon get clicks
            // only, while plus and minus also get long clicks and touches.
            if (quantity != null) {
                quantity.setOnClickListener(this);
            }
            if (delete != null) {
                delete.setOnClickListener(this);
            }
            if (plus != null) {
                plus.setOnClickListener(this);
                plus.setOnLongClickListener(this);
                plus.setOnTouchListener(this);
            }
            if (minus != null) {
                minus.setOnClickListener(this);
                minus.setOnLongClickListener(this);
                minus.setOnTouchListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or the data is changing, so listeners must check it before indexing the
                // list.
                itemClickListener.onItemClick(view, quantity, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(view, quantity, getAdapterPosition());
                // Returning false leaves the long press unconsumed, so the button still performs
                // its normal click when released.
                return false;
            }
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (itemTouchListener != null) {
                itemTouchListener.onItemTouch(view, quantity, getAdapterPosition(), motionEvent);
                // Returning false lets the button process the same touch stream normally, so
                // clicks and long clicks on plus and minus still fire after the touch listener
                // sees each event.
                return false;
            }
            return false;
        }
    }
}
