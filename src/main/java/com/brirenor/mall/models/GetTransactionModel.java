/*
 * Holds one page of order summaries, each with its tracking entries; the paging fields are strings
 * here, unlike the int paging fields in GetProductsByPageModel.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetTransactionModel {

    public String page;
    public String size;
    public String total_records;
    public List<OrdersModel> orders;

    public class OrdersModel {

        public String order_id;
        public String invoice_no;
        public String invoice_prefix;
        public String store_id;
        public String customer_id;
        public String customer_name;
        public String email;
        public String telephone;
        public String fax;
        /**
         * total_product, total_price and currency_value are strings, so amounts need parsing
         * before any math.
         */
        public String total_product;
        public String total_price;
        public String date_added;
        public String date_modified;
        public String order_status;
        public String order_status_id;
        public String currency_code;
        public String currency_value;
        public String currency_symbol;

        public List<OrderTrackingModel> order_tracking;

    }

    /**
     * One tracking entry: the number, shipping method and date, all strings.
     */
    public class OrderTrackingModel {

        public String tracking_number;
        public String shipping_method;
        public String date_added;

    }

}
