/*
 * Lists a product's option values in a RecyclerView and picks an in-stock or out-of-stock row
 * layout from each value's quantity. Each row shows the option name followed directly by its
 * price. A tap on a row's text reaches the listener registered through SetOnItemClickListener as
 * an adapter position, which the caller maps back to its own list.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenor.mall.R;
import com.brirenor.mall.models.GetProductOptionModel;

import java.util.List;

public class ProductOptionsRecyclerAdapter extends RecyclerView.Adapter<ProductOptionsRecyclerAdapter.RowHolder> {

    private final List<GetProductOptionModel.ValuesModel> list;
    private Activity activity;

    public ProductOptionsRecyclerAdapter(Activity activity, List<GetProductOptionModel.ValuesModel> list) {
        this.activity = activity;
        this.list = list;
    }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // viewType comes from getItemViewType, so a view inflated for one stock state is only
        // rebound to items in that same state.
        if (viewType == GOT_STOCK) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_option_row_got_stock, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_option_row_no_stock, parent, false);
        }
        return new RowHolder(view);

    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final GetProductOptionModel.ValuesModel model = list.get(position);
        // name and price are joined with no separator; for example, "Red" and "+5" show as
        // "Red+5".
        holder.text.setText(model.name + model.price);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // quantity must parse as an int. "0" or any negative value gives NO_STOCK and "3" gives
        // GOT_STOCK.
        if (Integer.parseInt(list.get(position).quantity) < 1) {
            return NO_STOCK;
        } else {
            return GOT_STOCK;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;

        RowHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.product_option_row_text);
            // If the inflated layout has no view with this id, the row gets no click handling at
            // all.
            if (text != null) {
                text.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // While a layout change is pending, getAdapterPosition can return
                // RecyclerView.NO_POSITION, which is passed on as is.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }
    }

    private static final int GOT_STOCK = 0;
    private static final int NO_STOCK = 1;


    /**
     * Stays null until SetOnItemClickListener is called, and taps are ignored while it is null.
     */
    OnItemClickListener itemClickListener;

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
