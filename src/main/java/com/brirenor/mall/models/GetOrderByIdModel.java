/*
 * Holds one order's full detail: a header with payment and shipping address fields, product lines
 * with their chosen options, status history, tracking entries and summary totals, plus a comment.
 * Every nested type is a non-static inner class, so building one in code needs a GetOrderByIdModel
 * instance.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetOrderByIdModel {

    public OrderDetailsModel order_details;
    public List<OrderProductModel> order_product;
    public List<OrderHistoryModel> order_history;
    public List<OrderTrackingModel> order_tracking;
    public List<OrderTotalModel> order_total;
    public String comment;

    public class OrderDetailsModel {

        public String order_id;
        public String order_status;
        public String order_status_id;
        public String date_added;
        /**
         * Payment address fields come first, then shipping fields with matching suffixes, so the
         * two addresses can be read the same way.
         */
        public String payment_firstname;
        public String payment_lastname;
        public String payment_company;
        public String payment_address_1;
        public String payment_address_2;
        public String payment_city;
        public String payment_postcode;
        public String payment_zone_id;
        public String payment_zone;
        public String payment_country_id;
        public String payment_country;
        public String payment_method;
        public String shipping_firstname;
        public String shipping_lastname;
        public String shipping_company;
        public String shipping_address_1;
        public String shipping_address_2;
        public String shipping_city;
        public String shipping_postcode;
        public String shipping_zone_id;
        public String shipping_zone;
        public String shipping_country_id;
        public String shipping_country;
        public String shipping_method;

    }

    public class OrderProductModel {

        public String order_product_id;
        public String product_id;
        public String name;
        public String model;
        public String image;
        /**
         * quantity is a string while price and total are doubles, so checking total against price
         * times quantity needs a parse first.
         */
        public String quantity;
        public double price;
        public double total;
        public String ms_coin;
        public List<OptionModel> option;

    }

    public class OptionModel {

        /**
         * One chosen option on a line: its name and the value picked, both strings.
         */
        public String product_option_value_id;
        public String name;
        public String value;

    }

    public class OrderHistoryModel {

        public String comment;
        public String date_added;
        public String notify;
        public String order_status;
        public String order_status_id;

    }

    public class OrderTrackingModel {

        public String date_added;
        public String tracking_number;
        public String shipping_method;

    }

    /**
     * value and mscoin_value are doubles, but sort_order is a string here, unlike the int one in
     * GetCartModel.TotalModel.
     */
    public class OrderTotalModel {

        public String title;
        public String code;
        public double value;
        public double mscoin_value;
        public String sort_order;

    }

}
