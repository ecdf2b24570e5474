/*
 * Holds one language entry; sort_order is a string, so ordering by number needs a parse.
 */
package com.brirenor.mall.models;

public class GetLanguageModel {

    public String language_id;
    public String name;
    public String code;
    public String locale;
    public String image;
    public String directory;
    public String sort_order;

}
