/*
 * Holds one banner entry that ties an image to a product or category, with every field stored as a
 * string.
 */
package com.brirenor.mall.models;

public class GetBannerModel {

    public String banner_id;
    public String banner_image_id;
    public String product_id;
    public String category_id;
    public String name;
    public String image;
    public String status;
    public String link;
    public String title;
    public String language_id;

}
