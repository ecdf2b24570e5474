/*
 * Shows nearby shops in a RecyclerView, one row per shop, with the logo loaded by Glide, the shop
 * name and a distance phrase. Tapping a row's card opens ShopDetailActivity through the app's
 * navigator, passing the shop name and id as string pairs. The list is held by reference and never
 * copied, so the owner must notify the adapter after changing it.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ShopDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.NearbyLocationModel;

import java.util.ArrayList;
import java.util.List;

public class NearbyListRecyclerAdapter extends RecyclerView.Adapter<NearbyListRecyclerAdapter.RowHolder> {

    private final List<NearbyLocationModel.DataModel> list;
    private Activity activity;

    public NearbyListRecyclerAdapter(Activity activity, List<NearbyLocationModel.DataModel> list) {
        this.activity = activity;
        this.list = list;
    }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearby_list_item, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final NearbyLocationModel.DataModel dataModel = list.get(position);

        // Glide binds the request to the activity's lifecycle. Because it targets the recycled
        // ImageView, loading into it cancels the request left over from the shop the row showed
        // before.
        Glide
                .with(activity)
                .load(dataModel.shop_logo)
                .into(holder.image);

        holder.title.setText(dataModel.shop_name);
        // The distance sits between two string resources as "<within> <distance> <within2>" and is
        // shown exactly as the model holds it.
        holder.distance.setText(activity.getString(R.string.within) + " " + dataModel.distance + " " + activity.getString(R.string.within2));

        // A fresh listener is set on every bind, so a recycled card opens the shop it now shows.
        // It captures dataModel, not the position.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local list shadows the adapter's field and only carries the extras for this
                // one launch.
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("shop_title", dataModel.shop_name));
                list.add(Pair.create("shop_id", dataModel.id));
                Core.getInstance().getNavigator().startActivity(activity, ShopDetailActivity.class, list);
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
        TextView distance;

        RowHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.nearby_list_item_card_view);
            image = (ImageView) v.findViewById(R.id.nearby_list_item_image);
            title = (TextView) v.findViewById(R.id.nearby_list_item_title);
            distance = (TextView) v.findViewById(R.id.nearby_list_item_distance);
        }
    }
}
