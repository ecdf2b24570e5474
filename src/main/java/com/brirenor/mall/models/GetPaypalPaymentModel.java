/*
 * Holds a PayPal payment record: its id, state and intent, the payer with contact and shipping
 * details, and the transactions with amounts, items and related sales, plus links. LinksModel is
 * used both at top level and in each sale, and AmountModel both in a transaction and in a sale.
 * Every amount, fee, quantity and price is a string, so arithmetic needs a parse first. All nested
 * types are non-static inner classes.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetPaypalPaymentModel {

    public String id;
    public String create_time;
    public String state;
    public String intent;
    public String cart;
    public PayerModel payer;
    public List<TransactionsModel> transactions;
    public List<LinksModel> links;

    public class PayerModel {

        public String payment_method;
        public String status;
        public PayerInfo payer_info;

    }

    public class PayerInfo {

        public String email;
        public String first_name;
        public String last_name;
        public String payer_id;
        public String phone;
        public String country_code;
        /**
         * ShippingAddress keeps only recipient_name and is shared with ItemListModel.
         */
        public ShippingAddress shipping_address;

    }

    public class ShippingAddress {

        public String recipient_name;

    }

    public class TransactionsModel {

        public AmountModel amount;
        public String description;
        public String custom;
        public ItemListModel item_list;
        /**
         * Each entry wraps a sale, the record that holds the transaction fee and the
         * parent_payment id.
         */
        public List<RelatedResourcesModel> related_resources;

    }

    public class AmountModel {

        public String total;
        public String currency;
        public DetailsModel details;

    }

    public class DetailsModel {

        public String subtotal;

    }

    public class RelatedResourcesModel {

        public SaleModel sale;

    }

    public class SaleModel {

        public String id;
        public String state;
        public AmountModel amount;
        public String payment_mode;
        public String protection_eligibility;
        public String protection_eligibility_type;
        public TransactionFeeModel transaction_fee;
        public String parent_payment;
        public String create_time;
        public String update_time;
        public List<LinksModel> links;

    }

    public class TransactionFeeModel {

        public String value;
        public String currency;

    }

    /**
     * One link: its address, its relation name and its HTTP method.
     */
    public class LinksModel {

        public String href;
        public String rel;
        public String method;

    }

    public class ItemListModel {

        public List<ItemModel> items;
        public ShippingAddress shipping_address;

    }

    public class ItemModel {

        public String quantity;
        public String name;
        public String price;
        public String currency;
        public String sku;
        public String tax;

    }

}
