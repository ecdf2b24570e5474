/*
 * Shows auction winners as list or grid cards with product image, title and winning price, and
 * opens the product detail screen with a shared-element image transition when a card is tapped.
 * Whether a customer id is set picks one of two layout families for every row, and the grid flag
 * picks grid or list within that family. Both are read only when view holders are created.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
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
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.AuctionWinnerModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GetAuctionWinnerRecyclerAdapter extends RecyclerView.Adapter<GetAuctionWinnerRecyclerAdapter.RowHolder> {

    /**
     * View types returned by getItemViewType. Every row gets the same one, so the list never mixes
     * the two layout families.
     */
    private static final int NORMAL = 0;
    private static final int CUSTOMER = 1;

    private Activity activity;
    private String customerId;
    private List<AuctionWinnerModel> list;
    /**
     * Read only in onCreateViewHolder, so flipping it changes the layout of holders created
     * afterwards. Holders that already exist keep their old layout until the RecyclerView creates
     * new ones.
     */
    private boolean isGrid;

    public GetAuctionWinnerRecyclerAdapter(Activity activity, List<AuctionWinnerModel> list) {
        this.activity = activity;
        this.list = list;
    }

    public void switchListOrGrid() {
        isGrid = !isGrid;
    }

    /**
     * A non-empty id switches every row to the customer layouts, while null or "" keeps the normal
     * ones. Like the grid flag, it only affects views created after the call.
     */
    public void setCustomer(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == NORMAL) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate((isGrid) ? R.layout.get_auction_winner_grid_item : R.layout.get_auction_winner_list_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate((isGrid) ? R.layout.get_auction_winner_cus_grid_item : R.layout.get_auction_winner_cus_list_item, viewGroup, false);
        }
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int i) {
        AuctionWinnerModel auctionModel = list.get(i);
        String finalPrice;
        // Numeric amounts are parsed and formatted by Utils.twoDecimal; for example "12.5" becomes
        // currency_symbol + twoDecimal(12.5). Any exception, such as a non-numeric or null amount,
        // falls back to the raw text passed through Utils.replaceText.
        try {
            finalPrice = auctionModel.currency_symbol + Utils.twoDecimal(Double.parseDouble(auctionModel.winning_amount));
        } catch (Exception e) {
            finalPrice = auctionModel.currency_symbol + Utils.replaceText(auctionModel.winning_amount);
        }
        Glide.with(activity).load(auctionModel.productImage)
                .placeholder(R.drawable.app_placeholder_square).animate(android.R.anim.fade_in)
                .into(holder.image);
        holder.title.setText(Utils.replaceText(auctionModel.productName));
        holder.price.setText(finalPrice);
        // Only normal rows show the winner's name. Customer rows leave the name view as it is.
        if (holder.getItemViewType() == NORMAL) {
            holder.name.setText(Utils.replaceText(auctionModel.winnerName));
        }
        // finalPrice is assigned in both the try and the catch, so it is not effectively final.
        // This copy is what lets the click listener capture it.
        final String finalPrice1 = finalPrice;
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Extras passed to the product detail screen
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(Pair.create("product_title", auctionModel.productName));
                params.add(Pair.create("product_id", auctionModel.product_id));
                params.add(Pair.create("product_image", auctionModel.productImage));
                // The image's transition name is sent both as an extra and as the shared-element
                // name, so the detail screen can pair its image with this one for the animation.
                params.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));
                // Unlike the cart adapter, this screen also passes the formatted winning price,
                // with a leading space.
                params.add(Pair.create("bid_price", " " + finalPrice1));
                android.support.v4.util.Pair<View, String> androidPair = android.support.v4.util.Pair.create(holder.image, ViewCompat.getTransitionName(holder.image));
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, androidPair);
                Core.getInstance().getNavigator().startActivityWithTransition(activity, ProductDetailActivity.class, params, options.toBundle());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The result depends only on customerId, never on the position or the row's data.
        if (customerId != null && !customerId.isEmpty()) {
            return CUSTOMER;
        }
        return NORMAL;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RowHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView image;
        TextView title;
        TextView price;
        TextView name;

        RowHolder(View view) {
            super(view);
            // All five lookups use the same ids in the four layouts, so each layout must define
            // them for the binding code to find its views.
            cardView = (CardView) view.findViewById(R.id.get_auction_winner_list_item_card_view);
            image = (ImageView) view.findViewById(R.id.get_auction_winner_list_item_image);
            title = (TextView) view.findViewById(R.id.get_auction_winner_list_item_title);
            price = (TextView) view.findViewById(R.id.get_auction_winner_list_item_price);
            name = (TextView) view.findViewById(R.id.get_auction_winner_list_item_name);
        }

    }

}
