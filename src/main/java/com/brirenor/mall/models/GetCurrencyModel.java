/*
 * Holds one currency's settings; decimal_place and value are strings that callers must parse
 * before computing with them.
 */
package com.brirenor.mall.models;

public class GetCurrencyModel {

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
