/*
 * Holds everything a checkout shows: shipping and payment addresses, payment and shipping methods
 * with their quotes, the cart with its products and totals, payment terms, eligibility flags and
 * identity confirmation data. Product lines nest options, and options nest values, while each
 * shipping method nests QuoteModel entries. PaymentTermsModel reuses GetCartModel.TotalModel
 * rather than the local TotalModel. Address and PaymentMethod are static, so they can be built
 * alone; the other nested types are inner classes that need a GetCheckoutModel instance.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetCheckoutModel {

    public List<Address> address;
    public List<Address> payment_address;
    public List<PaymentMethod> payment_method;
    public List<ShippingMethod> shipping_method;
    public CartModel cart;
    public PaymentTermsModel payment_terms;
    public List<TotalModel> total;
    public Address customer_mscoin;
    /**
     * These flags mirror GetCartModel's; as ints, they read 0 when unset.
     */
    public int eligible_checkout;
    public int eligible_checkout2;
    public int eligible_geo_zone;
    public int eligible_maximum;
    public List<String> failed_checkout_reason;
    public int global_conditional_promo;
    /**
     * identity_confirmation is an int flag paired with upload_ic_url, a string that stays null
     * unless set.
     */
    public int identity_confirmation;
    public String upload_ic_url;

    public class PaymentTermsModel {

        public List<GetCartModel.TotalModel> msp;
        public List<GetCartModel.TotalModel> msdcash;

    }

    public class CartModel {

        public String currency_code;
        public String currency_symbol;
        public String currency_val;
        public String customer_id;
        public String customer_mscoin;
        public String customer_msd_cash;
        public double msd_cash;
        public double order_final_ms;
        public double order_final_ms_value;
        public double order_final_msd_cash_value;
        public double order_promo_total_price;
        public double order_promo_total_price_msd_cash;
        public double order_promo_total_price_msp;
        public double order_subtotal_price;
        public double order_total_price;
        public double order_total_price_msd_cash;
        public double order_total_price_msp;
        public double total_promo_msp;
        public double total_promo_msp_value;
        /**
         * Product lines of the checkout cart; the currency fields above are strings, while the
         * amounts are doubles.
         */
        public List<ProductsModel> products;

    }

    public static class Address {

        public String address_id;
        public String firstname;
        public String lastname;
        public String address_1;
        public String address_2;
        public String postcode;
        public String city;
        public String zone_id;
        public String zone;
        public String country_id;
        public String country;

    }

    public class ProductsModel {

        public String key;
        public String product_id;
        public String product_image;
        public String product_name;
        public String product_model;
        /**
         * product_quantity is an int, while the unit price and totals are doubles.
         */
        public int product_quantity;
        public double product_total_ms;
        public double product_total_msd_cash;
        public String product_payment_terms_id;
        public double product_unit_price;
        public double product_subtotal_price;

        public List<OptionModel> option;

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

        public String product_option_value_id;
        public String option_value_id;
        public String name;
        public String quantity;
        public String price;
        public String price_prefix;

    }

    /**
     * Differs from GetCartModel.TotalModel only by value2, a second double.
     */
    public class TotalModel {

        public String title;
        public String code;
        public double value;
        public double value2;
        public int sort_order;

    }

    public class ShippingMethod {

        public String code;
        public String title;
        public String error;
        /**
         * sort_order is a string here, unlike the int sort_order in TotalModel.
         */
        public String sort_order;

        public List<QuoteModel> quote;

    }

    public static class PaymentMethod {

        public String code;
        public String title;
        public String terms;
        public String sort_order;

    }

    public class QuoteModel {

        public String code;
        public String title;
        public String cost;
        public String text;
        /**
         * selected is an int flag, so an unset value reads 0.
         */
        public int selected;

    }

}
