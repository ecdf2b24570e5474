/*
 * Holds one product's full detail: pricing, cash and msd cash values, points, stock, dimensions,
 * special offer fields, conditional promo flags and an image list. Prices and points are doubles,
 * while quantities, dimensions and dates stay strings.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetProductByIdModel {

    public String product_id;
    public String geo_zone;
    public String product_model;
    public String product_name;
    public String product_payment_terms_id;
    public String product_description;
    public String product_symbol;
    public String product_currency;
    public String product_image_def;
    public String product_length;
    public String product_width;
    public String product_height;
    public String product_length_class_id;
    public String special_date_end;
    /**
     * product_quantity and product_minimum are strings, so compare them as numbers only after
     * parsing.
     */
    public String product_quantity;
    public String product_minimum;
    public String product_subtract;
    public String product_tax_class_id;
    public String product_stock_status_id;
    public String product_stock_status_desc;
    public String product_weight;
    public String product_weight_class_id;
    public String product_shipping;
    public String shipping_info;
    public double product_price;
    public String product_viewed;
    public String product_status;
    public double cash;
    public String special_date_start;
    public String date_modified;
    public String date_added;
    public String special_id;
    public String special_group_id;
    public String special_price;
    public double product_points;
    public double msd_cash;
    public String product_date_available;
    public String product_sort_order;
    public String product_manufacturer_id;
    public double product_points_value;
    public double product_total_price;
    public String special_priority;

    /**
     * Both promo flags are ints, so an unset flag reads 0.
     */
    public int conditional_promo_msp;
    public int conditional_promo_cash;

    /**
     * Holds the image list, while product_image_def holds a separate single image string.
     */
    public List<ProductImageModel> product_image;

}
