/*
 * Holds a store's id, name and url, plus its currency, whose non-static inner CurrencyModel
 * repeats GetCurrencyModel's fields.
 */
package com.brirenor.mall.models;

public class GetStoreModel {

    public String store_id;
    public String name;
    public String url;
    public CurrencyModel currency;

    public class CurrencyModel {

        public String currency_id;
        public String title;
        public String code;
        public String symbol_left;
        public String symbol_right;
        public String decimal_place;
        public String value;
        public String status;
        public String date_modified;

    }

}
