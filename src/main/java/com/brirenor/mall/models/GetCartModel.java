/*
 * Holds a cart snapshot: the cart lines, order totals including msp, ms and msd cash variants,
 * payment terms, eligibility flags and the reasons a checkout failed. Each CartModel line carries
 * its product options, and each OptionModel carries its ValueModel choices. TotalModel rows appear
 * both in total and in each list inside payment_terms. Every nested type is a non-static inner
 * class, so creating one in code needs a GetCartModel instance.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetCartModel {

    /**
     * Reasons a checkout is blocked; this stays null unless set, rather than being an empty list.
     */
    public List<String> failed_checkout_reason;
    public List<TotalModel> total;
    public PaymentTermsModel payment_terms;
    public List<CartModel> cart;
    /**
     * The eligible_* flags are ints, so an unset flag reads 0 and cannot be told apart from an
     * explicit 0.
     */
    public int eligible_checkout;
    public int eligible_checkout2;
    public int eligible_geo_zone;
    public int eligible_maximum;
    public int global_conditional_promo;
    public double total_promo_msp;
    public double total_promo_msp_value;
    public String currency_code;
    public double msd_cash;
    /**
     * currency_symbol and currency_val are strings, while msd_cash and the order_* totals are
     * doubles.
     */
    public String currency_symbol;
    public String currency_val;
    public String customer_id;
    public String customer_mscoin;
    public String customer_msd_cash;
    public double order_subtotal_price;
    public double order_total_price;
    public double order_total_price_msp;
    public double order_promo_total_price_msp;
    public double order_promo_total_price_msd_cash;
    public double order_total_price_msd_cash;
    public double order_final_ms;
    public double order_final_ms_value;
    public double order_promo_total_price;
    public double order_final_msd_cash_value;

    public class PaymentTermsModel {

        public List<TotalModel> msp;
        public List<TotalModel> msdcash;

    }

    public class CartModel {

        public String key;
        public String product_id;
        public String product_image;
        public String product_name;
        public String product_model;
        /**
         * product_quantity is an int, but maximum and product_stock_quantity are strings, so
         * comparing them needs a parse first.
         */
        public int product_quantity;
        public String maximum;
        public double product_unit_price;
        public double product_total_msd_cash;
        public double product_total_ms;
        public String product_payment_terms_id;

        public List<OptionModel> option;
        public String product_stock_quantity;
        public double product_total_cash;
        public double product_subtotal_price;

        public int eligible_status;
        public int conditional_promo_msp;
        public int conditional_promo_cash;
        public int eligible_geo_zone;
        public int eligible_maximum;

    }

    public class OptionModel {

        public String product_option_id;
        public String option_id;
        public String name;
        public String type;
        public String required;
        public List<ValueModel> value;

    }

    public class ValueModel {

        public String option_value_id;
        public String name;
        public String quantity;
        public String price;
        public String price_prefix;
        public String product_option_value_id;

    }

    /**
     * One summary row; sort_order is an int here, unlike the string sort_order in
     * GetOrderByIdModel.OrderTotalModel.
     */
    public class TotalModel {

        public String title;
        public String code;
        public double value;
        public int sort_order;

    }

}
