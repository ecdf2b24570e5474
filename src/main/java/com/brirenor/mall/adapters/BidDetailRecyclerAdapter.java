/*
 * Shows the bids on an auction product as a list, one card per bid with the bidder's name, the
 * amount and the bid time. The currency symbol and bid list are fixed when the adapter is built.
 * Each row reads its bid straight from that list by position.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenor.mall.R;
import com.brirenor.mall.models.GetAuctionProductByIdModel;
import com.brirenor.mall.utils.Utils;

import java.util.List;

public class BidDetailRecyclerAdapter extends RecyclerView.Adapter<BidDetailRecyclerAdapter.RowHolder> {

    /**
     * Held but not read by any method here; rows get their context from the parent view instead.
     */
    private Activity activity;
    /**
     * Prefix glued directly before every amount with no space, for example "$" and 12.5 give "$"
     * followed by the twoDecimal text.
     */
    private String currency;
    /**
     * Held by reference, so its size drives getItemCount and must not shrink without a notify call
     * or list.get will fail.
     */
    private List<GetAuctionProductByIdModel.TotalBidModel> list;

    public BidDetailRecyclerAdapter(Activity activity, String currency, List<GetAuctionProductByIdModel.TotalBidModel> list) {
        this.activity = activity;
        this.currency = currency;
        this.list = list;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bid_detail_list_item, parent, false);

        return new RowHolder(view);
    }


    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        final GetAuctionProductByIdModel.TotalBidModel totalBidModel = list.get(position);

        holder.name.setText(totalBidModel.bidder_name);

        // Formatting goes through Utils.twoDecimal so every amount shows the same way whatever
        // precision the server sent.
        holder.amount.setText(currency + Utils.twoDecimal(totalBidModel.bid_amount));

        holder.time.setText(totalBidModel.bid_time);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the card and its three text views once, when the row is created, so rebinding only
     * sets text.
     */
    class RowHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView name, amount, time;

        RowHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.bid_detail_list_item_card_view);
            name = (TextView) itemView.findViewById(R.id.bid_detail_list_item_name);
            amount = (TextView) itemView.findViewById(R.id.bid_detail_list_item_amount);
            time = (TextView) itemView.findViewById(R.id.bid_detail_list_item_time);
        }

    }
}
