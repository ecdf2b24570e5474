/*
 * Holds msd cash settings: minimum and maximum as strings, two int status flags, and the
 * select_amount_data choices.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetMsdCashSettingModel {

    public String minimum;
    public String maximum;
    public int add_money_status;
    public int select_amount_status;
    public List<SelectAmountDataModel> select_amount_data;

    public class SelectAmountDataModel {

        public int id;
        public String value;
        public String name;
        public String sort_order;

    }

}
