/*
 * Holds one product summary from a category or page listing, with price, points and special offer
 * fields. Only product_price, product_points, product_points_value and product_total_price are
 * doubles. Every other field, including special_price, quantities, dimensions and dates, is a
 * string, so callers parse before comparing or doing math. GetHomeProductsModel and
 * GetProductsByPageModel reuse this type for their product lists.
 */
package com.brirenor.mall.models;

public class GetProductByCategoryModel {

    public String product_id;
    public String product_name;
    public String product_model;
    public String product_description;
    public String product_payment_terms_id;
    public String product_image;
    public double product_price;
    public double product_points;
    public String product_symbol;
    public String product_currency;
    public String product_date_available;
    public String product_length;
    public String product_width;
    public String product_height;
    public String product_length_class_id;
    public String product_shipping;
    public String special_date_end;
    public double product_points_value;
    public String product_quantity;
    public String product_minimum;
    public String product_subtract;
    public String special_price;
    public String product_status;
    public String product_tax_class_id;
    public String product_sort_order;
    public String date_modified;
    public String date_added;
    public String product_weight;
    public String product_weight_class_id;
    public String product_viewed;
    public String product_stock_status_id;
    public String product_stock_status_desc;
    public String category_id;
    public String special_id;
    public String special_group_id;
    public String special_date_start;
    public double product_total_price;
    public String special_priority;

}
