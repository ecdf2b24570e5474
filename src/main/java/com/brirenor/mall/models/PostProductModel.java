/*
 * Plain data holder with public fields and no methods. A list of products nests inside it, each
 * product carries a list of options, and each option holds a list of value ids.
 */
package com.brirenor.mall.models;

import java.util.List;

public class PostProductModel {
    public String language_id;
    public String customer_id;
    public String currency_id;
    public List<ProductModel> product;

    public static class ProductModel {
        public int product_id;
        public int quantity;
        public int special_id;
        public List<OptionsModel> options;

        public static class OptionsModel {
            public String product_option_id;
            public String type;
            /**
             * This is a list, so one option can carry several selected value ids.
             */
            public List<String> product_option_value_id;
        }
    }
}
