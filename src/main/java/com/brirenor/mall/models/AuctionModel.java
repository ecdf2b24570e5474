/*
 * Holds one auction listing; quantities, times and bid_amount stay strings while the two prices
 * are doubles, so callers parse the strings before doing math.
 */
package com.brirenor.mall.models;

public class AuctionModel {

    public String product_id;
    public String auction_id;
    public String name;
    public String image;
    public String minimum_quantity;
    public String maximum_quantity;
    public String start_time;
    public String stop_time;
    public String bid_amount;
    public double auction_price;
    public double auction_current_price;
    public String currency_symbol;

}
