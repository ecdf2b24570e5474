/*
 * Plain data holder for one product image, with no methods.
 */
package com.brirenor.mall.models;

public class ProductImageModel {
    public int product_image_id;
    public String product_id;
    public String image;
    public int sort_order;
}
