/*
 * Lists auction products as cards, in list or grid layout, each with price, a countdown to
 * stop_time and a progress bar for the elapsed share of the auction. Every bound holder is stored
 * in lstHolders. A Timer started in the constructor ticks once a second on its own thread and
 * posts a runnable to mHandler. That runnable refreshes the countdown of every stored holder on
 * the handler's thread. The timer task cancels itself once the host activity is destroyed. Tapping
 * a card opens the auction detail screen with a shared-element transition on the image.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.AuctionDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.AuctionModel;
import com.brirenor.mall.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GetAuctionRecyclerAdapter extends RecyclerView.Adapter<GetAuctionRecyclerAdapter.RowHolder> {

    private Activity activity;
    private List<AuctionModel> list;
    private boolean isGrid;

    /**
     * Only onCreateViewHolder reads the flag, so holders already inflated keep their old layout
     * until the views are recreated, for example by setting the adapter again.
     */
    public void switchListOrGrid() {
        isGrid = !isGrid;
    }

    class RowHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title, price, seconds, hours, minutes, days;
        ImageView image;
        ProgressBar progress;

        RowHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.get_auction_list_item_card_view);
            image = (ImageView) itemView.findViewById(R.id.get_auction_list_item_image);
            title = (TextView) itemView.findViewById(R.id.get_auction_list_item_title);
            price = (TextView) itemView.findViewById(R.id.get_auction_list_item_price);
            progress = (ProgressBar) itemView.findViewById(R.id.get_auction_list_item_progress);
            days = (TextView) itemView.findViewById(R.id.get_auction_list_item_days);
            hours = (TextView) itemView.findViewById(R.id.get_auction_list_item_hours);
            minutes = (TextView) itemView.findViewById(R.id.get_auction_list_item_minutes);
            seconds = (TextView) itemView.findViewById(R.id.get_auction_list_item_seconds);
        }


        /**
         * Set by setData and read on every timer tick, so each tick follows whatever auction the
         * holder was last bound to.
         */
        private AuctionModel auctionModel;

        public void setData(AuctionModel auctionModel) {
            this.auctionModel = auctionModel;
            updateTimeRemaining(System.currentTimeMillis());
        }

        /**
         * progress is elapsed over total time times 100. For start 10:00, stop 12:00 and now 11:30
         * that is 5400000 over 7200000, so per is 75 and the bar gets 7500, where 10000 means
         * finished. A parse failure or null time is caught and printed, leaving the row's previous
         * text.
         */
        void updateTimeRemaining(long currentTime) {
            try {
                Date date1 = simpleDateFormat.parse(auctionModel.start_time);
                Date date2 = simpleDateFormat.parse(auctionModel.stop_time);

                double total = date2.getTime() - date1.getTime();
                double current = currentTime - date1.getTime();
                double per = (current / total) * 100d;

                long timeRemainingInMillis = date2.getTime() - currentTime;

                if (timeRemainingInMillis > 0) {
                    // Remaining milliseconds are split into zero-padded parts; 90061000 ms gives
                    // days 01, hours 01, minutes 01 and seconds 01.
                    final String second = String.format("%02d", (int) (timeRemainingInMillis / 1000) % 60);
                    final String minute = String.format("%02d", (timeRemainingInMillis / (1000 * 60) % 60));
                    final String hour = String.format("%02d", (timeRemainingInMillis / (1000 * 60 * 60) % 24));
                    final String day = String.format("%02d", (timeRemainingInMillis / (1000 * 60 * 60 * 24) % 365));

                    days.setText(day);
                    hours.setText(hour);
                    minutes.setText(minute);
                    seconds.setText(second);
                    progress.setProgress((int) per * 100);
                } else {
                    // After stop_time the bar is filled but the digits are left as last shown.
                    progress.setProgress(10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public GetAuctionRecyclerAdapter(Activity activity, List<AuctionModel> list) {
        this.activity = activity;
        this.list = list;
        // The pattern must match the server's start_time and stop_time strings, and it is read in
        // the default locale and time zone.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        lstHolders = new ArrayList<>();
        startUpdateTimer();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(isGrid ? R.layout.get_auction_grid_item : R.layout.get_auction_list_item, parent, false);
        return new RowHolder(view);
    }


    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {

        final AuctionModel auctionModel = list.get(position);
        // The lock is shared with updateRemainingTimeRunnable, so adding a holder never overlaps
        // the loop that walks the list.
        synchronized (lstHolders) {
            lstHolders.add(holder);
        }
        // Called at bind time so the countdown shows at once rather than after the next one-second
        // tick.
        holder.setData(auctionModel);

        Glide.with(activity)
                .load(auctionModel.image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(holder.image);

        holder.title.setText(Utils.replaceText(auctionModel.name));

        // bid_amount is text. When it is present it is parsed as a number. If parsing fails, for
        // example on "abc", the catch shows the raw text through replaceText instead.
        try {
            if (auctionModel.bid_amount == null) {
                holder.price.setText(auctionModel.currency_symbol + Utils.twoDecimal(auctionModel.auction_current_price));
            } else {
                holder.price.setText(auctionModel.currency_symbol + Utils.twoDecimal(Double.parseDouble(auctionModel.bid_amount)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (auctionModel.bid_amount == null) {
                holder.price.setText(auctionModel.currency_symbol + Utils.replaceText(String.valueOf(auctionModel.auction_current_price)));
            } else {
                holder.price.setText(auctionModel.currency_symbol + Utils.replaceText(String.valueOf(auctionModel.bid_amount)));
            }
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Pair> intentData = new ArrayList<>();
                intentData.add(Pair.create("product_title", auctionModel.name));
                intentData.add(Pair.create("product_id", auctionModel.product_id));
                intentData.add(Pair.create("product_image", auctionModel.image));
                intentData.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));
                android.support.v4.util.Pair<View, String> p1 = android.support.v4.util.Pair.create(holder.image, ViewCompat.getTransitionName(holder.image));
                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1);
                Core.getInstance().getNavigator().startActivityWithTransition(activity, AuctionDetailActivity.class, intentData, activityOptionsCompat.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default of 0, so all rows share one view type and the layout comes only from
        // isGrid.
        return super.getItemViewType(position);
    }


    /* runnable for updating the remaining time of bound holders */


    private List<RowHolder> lstHolders;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that built the
     * adapter; the countdown views must belong to that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Passes one timestamp to every holder, so all rows in a tick count from the same instant.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lstHolders) {
                long currentTime = System.currentTimeMillis();
                for (RowHolder holder : lstHolders) {
                    holder.updateTimeRemaining(currentTime);
                }
            }
        }
    };
    /**
     * Parsed from both onBindViewHolder and the posted runnable; SimpleDateFormat is not
     * thread-safe, so both must stay on the same thread.
     */
    private SimpleDateFormat simpleDateFormat;

    /**
     * Runs once from the constructor: the first tick comes after 1000 ms, then one every 1000 ms
     * on the Timer's own background thread.
     */
    private void startUpdateTimer() {
        Timer tmr = new Timer();
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {

                // The background thread must not touch views, so it only posts. Once the activity
                // is destroyed it cancels the task instead, which stops further updates to the
                // dead screen.
                if (activity.isDestroyed()) {
                    cancel();
                } else {
                    mHandler.post(updateRemainingTimeRunnable);
                }

            }
        }, 1000, 1000);
    }


}
