/*
 * Holds one product option and its selectable values; each value's price, price_prefix and
 * quantity are strings.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetProductOptionModel {

    public String product_option_id;
    public String product_id;
    public String option_id;
    public String name;
    public String required;
    public String type;

    public List<ValuesModel> values;

    /**
     * Static, so values can be built without a GetProductOptionModel instance.
     */
    public static class ValuesModel {

        public String option_value_id;
        public String product_option_value_id;
        public String name;
        public String option_image;
        public String price;
        public String price_prefix;
        public String quantity;

    }

}
