/*
 * Holds one ordered product line; price, tax, total and quantity are all strings, so computing
 * totals needs parsing first.
 */
package com.brirenor.mall.models;

public class GetOrderProductModel {

    public String order_product_id;
    public String order_id;
    public String product_id;
    public String name;
    public String model;
    public String image;
    public String quantity;
    public String price;
    public String ms_coin;
    public String reward;
    public String tax;
    public String total;

}
