/*
 * Lists a user's past orders in a RecyclerView, one row per order, with id, status, date, product
 * count and a total in the order's currency code. When an order carries tracking entries, the row
 * shows the first entry's shipping method and tracking number; otherwise those two views are
 * hidden. The detail button opens TransactionDetailActivity through the navigator with the order
 * id and currency code as string pairs. The list is held by reference and exposed through getList
 * to the owning screen.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brirenor.mall.R;
import com.brirenor.mall.activity.TransactionDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetTransactionModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryRecyclerAdapter extends RecyclerView.Adapter<TransactionHistoryRecyclerAdapter.RowHolder> {

    private Activity activity;
    private final List<GetTransactionModel.OrdersModel> list;

    public TransactionHistoryRecyclerAdapter(Activity activity, List<GetTransactionModel.OrdersModel> list) {
        this.activity = activity;
        this.list = list;
    }

    /**
     * Returns the very list the adapter renders, so changes made through it appear only after the
     * caller notifies the adapter.
     */
    public List<GetTransactionModel.OrdersModel> getList() {
        return list;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_history_list_item, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final GetTransactionModel.OrdersModel model = list.get(position);

        holder.id.setText(activity.getString(R.string.order_id) + ": #" + model.order_id);
        holder.status.setText(model.order_status);
        holder.date.setText(model.date_added);
        holder.count.setText(activity.getString(R.string.no_of_products) + ": " + model.total_product);
        // total_price must parse as a double, or binding throws. For example, currency "USD" and
        // "100" show the total after "USD " via Utils.twoDecimal.
        holder.total.setText(activity.getString(R.string.total) + ": " + model.currency_code + " " + Utils.twoDecimal(Double.parseDouble(model.total_price)));

        // order_tracking must not be null. Only the first entry is used, even when there are
        // several.
        if (!model.order_tracking.isEmpty()) {
            GetTransactionModel.OrderTrackingModel orderTrackingModel = model.order_tracking.get(0);
            // A recycled row may have hidden them for an order without tracking.
            holder.shippingMethod.setVisibility(View.VISIBLE);
            holder.trackingNumber.setVisibility(View.VISIBLE);

            // When the first entry is null, both views stay visible with whatever text they
            // already held.
            if (orderTrackingModel != null) {
                holder.shippingMethod.setText(activity.getString(R.string.shipping_method_2) + ": " + orderTrackingModel.shipping_method);
                holder.trackingNumber.setText(activity.getString(R.string.tracking_number) + ": " + orderTrackingModel.tracking_number);
            }
        } else {
            holder.shippingMethod.setVisibility(View.GONE);
            holder.trackingNumber.setVisibility(View.GONE);
        }

        // The listener captures this row's model, so it is replaced on each bind to match the
        // order now shown.
        holder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("order_id", model.order_id));
                // The currency code travels under the key "currency_symbol", not "currency_code".
                list.add(Pair.create("currency_symbol", model.currency_code));
                Core.getInstance().getNavigator().startActivity(activity, TransactionDetailActivity.class, list);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class RowHolder extends RecyclerView.ViewHolder {
        TextView id;
        TextView status;
        TextView date;
        TextView count;
        TextView total;
        Button detail;
        TextView shippingMethod;
        TextView trackingNumber;

        /**
         * Each lookup is cast to the widget type its field declares; a layout with a different
         * widget at one of these ids throws ClassCastException here.
         */
        RowHolder(View v) {
            super(v);
            id = (TextView) v.findViewById(R.id.transaction_history_list_item_id);
            status = (TextView) v.findViewById(R.id.transaction_history_list_item_status);
            date = (TextView) v.findViewById(R.id.transaction_history_list_item_date);
            count = (TextView) v.findViewById(R.id.transaction_history_list_item_count);
            total = (TextView) v.findViewById(R.id.transaction_history_list_item_total);
            detail = (Button) v.findViewById(R.id.transaction_history_list_item_detail);
            shippingMethod = (TextView) v.findViewById(R.id.transaction_history_list_item_shipping_method);
            trackingNumber = (TextView) v.findViewById(R.id.transaction_history_list_item_tracking_number);
        }
    }

    private static final int TOP = 0;
    private static final int BOTTOM = 1;

}
