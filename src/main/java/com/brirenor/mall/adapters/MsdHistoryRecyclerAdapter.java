/*
 * Binds a list of MSD history records to RecyclerView rows, one row per record, showing its
 * transaction id, date, price and description. The adapter keeps the caller's list by reference,
 * and getList hands back that same list. getItemCount reads its size on each layout pass, so the
 * owner must notify the adapter after changing the list.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenor.mall.R;
import com.brirenor.mall.models.GetMsdDetailsModel;
import com.brirenor.mall.utils.Utils;

import java.util.List;

public class MsdHistoryRecyclerAdapter extends RecyclerView.Adapter<MsdHistoryRecyclerAdapter.RowHolder> {

    private Activity activity;
    private List<GetMsdDetailsModel.DataModel> list;

    public MsdHistoryRecyclerAdapter(Activity activity, List<GetMsdDetailsModel.DataModel> list) {
        this.activity = activity;
        this.list = list;
    }

    public List<GetMsdDetailsModel.DataModel> getList() {
        return list;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mscoin_history_list_item, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final GetMsdDetailsModel.DataModel model = list.get(position);

        holder.id.setText(activity.getString(R.string.transaction_id) + ": #" + model.transaction_id);
        holder.date.setText(model.date_added);
        // price arrives as a string and must parse as a double, or binding throws. For example,
        // "12.5" becomes 12.5 before Utils.twoDecimal formats it.
        holder.point.setText(activity.getString(R.string.price) + ": " + Utils.twoDecimal(Double.parseDouble(model.price)));
        holder.description.setText(activity.getString(R.string.description) + ": " + model.description);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class RowHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView id;
        TextView description;
        TextView point;

        /**
         * Looks up the four text views once per inflated row, so binding does not search the view
         * tree again.
         */
        RowHolder(View v) {
            super(v);
            id = (TextView) v.findViewById(R.id.mscoin_history_list_item_id);
            date = (TextView) v.findViewById(R.id.mscoin_history_list_item_date);
            point = (TextView) v.findViewById(R.id.mscoin_history_list_item_point);
            description = (TextView) v.findViewById(R.id.mscoin_history_list_item_description);
        }
    }

    private static final int TOP = 0;
    private static final int BOTTOM = 1;

}
