/*
 * Holds one auction's settings and prices, with its bid history in total_bid; prices and each bid
 * amount are doubles, while quantities and times are strings.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetAuctionProductByIdModel {

    public String product_id;
    public String auction_id;
    public String minimum_quantity;
    public String maximum_quantity;
    public String start_time;
    public String stop_time;
    public String automatic_option;
    public String increment_option;
    public String currency_symbol;
    public List<TotalBidModel> total_bid;
    public double reserve_price;
    public double auction_price;
    public double auction_current_price;

    /**
     * Non-static inner class holding one entry per bid in total_bid.
     */
    public class TotalBidModel {

        public String bid_id;
        public String bid_type;
        public String bid_time;
        public double bid_amount;
        public String bidder_name;

    }

}
