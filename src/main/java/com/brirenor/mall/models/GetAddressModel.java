/*
 * Holds one saved address as string fields, plus a default marker.
 */
package com.brirenor.mall.models;

import com.google.gson.annotations.SerializedName;

public class GetAddressModel {

    public String address_id;
    public String customer_id;
    public String firstname;
    public String lastname;
    public String company;
    public String address_1;
    public String address_2;
    public String postcode;
    public String city;
    public String zone_id;
    public String zone_name;
    public String country_id;
    public String country_name;
    public String custom_field;
    /**
     * The JSON key "default" is a Java keyword, so SerializedName maps it to this field; when the
     * key is absent, the field stays 0.
     */
    @SerializedName("default")
    public int Default;

}
