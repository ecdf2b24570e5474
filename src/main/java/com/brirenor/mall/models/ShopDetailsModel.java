/*
 * Plain data holder with no methods. A status and a message wrap one DataModel of shop details,
 * and its image list holds ImageModel entries.
 */
package com.brirenor.mall.models;

import java.util.List;

public class ShopDetailsModel {
    public int status;
    public String message;
    public DataModel data;

    public static class ImageModel {
        public String shop_image_url;
    }

    /**
     * DataModel is a non-static inner class, so building it directly needs an enclosing
     * ShopDetailsModel instance, unlike the static ImageModel.
     */
    public class DataModel {
        public String id;
        public String shop_name;
        public String shop_logo;
        public String address1;
        public String address2;
        public String address3;
        public String phone_number;
        public String email;
        public String state;
        public String city;
        public String postcode;
        public String longitude;
        public String latitude;
        /**
         * Coin and cash amounts are held as strings, so callers must parse them before doing
         * arithmetic.
         */
        public String customer_coins;
        public String customer_cash;
        public String staff_coins;
        public String staff_cash;
        public String shop_front_photo;
        public String opening;
        public String closing;
        public List<ImageModel> image;
    }
}
