/*
 * Holds one country with its id, its name and two ISO code strings.
 */
package com.brirenor.mall.models;

public class GetCountryModel {

    public String country_id;
    public String name;
    public String iso_code_2;
    public String iso_code_3;

}
