/*
 * Holds one auction's winner, product and winning amount, all as plain strings.
 */
package com.brirenor.mall.models;

public class AuctionWinnerModel {

    public String product_id;
    public String bid_id;
    public String productName;
    public String productImage;
    public String winnerName;
    public String winning_amount;
    public String currency_symbol;

}
