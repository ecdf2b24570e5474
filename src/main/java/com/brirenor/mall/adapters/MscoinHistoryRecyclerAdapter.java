/*
 * Shows coin reward history entries in a single row layout, each with the reward id, date, points
 * and description, with labels taken from string resources.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenor.mall.R;
import com.brirenor.mall.models.GetMscoinDetailsModel;
import com.brirenor.mall.utils.Utils;

import java.util.List;

public class MscoinHistoryRecyclerAdapter extends RecyclerView.Adapter<MscoinHistoryRecyclerAdapter.RowHolder> {

    private List<GetMscoinDetailsModel.MscoinModel> list;
    private Activity activity;
    private static final int TOP = 0;
    private static final int BOTTOM = 1;

    public MscoinHistoryRecyclerAdapter(Activity activity, List<GetMscoinDetailsModel.MscoinModel> list) {
        this.activity = activity;
        this.list = list;
    }

    /**
     * Returns the adapter's own list, so changes made through it appear on screen only after a
     * RecyclerView notify call.
     */
    public List<GetMscoinDetailsModel.MscoinModel> getList() {
        return list;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mscoin_history_list_item, parent, false);

        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        GetMscoinDetailsModel.MscoinModel model = list.get(position);

        // The label is followed by ": #" and the id, so reward id 15 shows as the reward_id text
        // followed by ": #15".
        holder.id.setText(activity.getString(R.string.reward_id) + ": #" + model.customer_reward_id);
        holder.date.setText(model.date_added);
        // points must be a numeric string, or parseDouble throws NumberFormatException; the parsed
        // value is then formatted by Utils.addComma.
        holder.point.setText(activity.getString(R.string.points) + ": " + Utils.addComma(Double.parseDouble(model.points)));
        holder.description.setText(activity.getString(R.string.description) + ": " + model.description);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RowHolder extends RecyclerView.ViewHolder {

        TextView id, date, point, description;

        RowHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.mscoin_history_list_item_id);
            date = itemView.findViewById(R.id.mscoin_history_list_item_date);
            point = itemView.findViewById(R.id.mscoin_history_list_item_point);
            description = itemView.findViewById(R.id.mscoin_history_list_item_description);
        }
    }
}
