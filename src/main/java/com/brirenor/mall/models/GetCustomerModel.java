/*
 * Holds a customer's profile and contact fields, with every id, including customer_id and
 * address_id, kept as a string.
 */
package com.brirenor.mall.models;

public class GetCustomerModel {

    public String customer_id;
    public String store_id;
    public String firstname;
    public String lastname;
    public String email;
    public String fax;
    public String telephone;
    public String customer_group_id;
    public String address_id;
    public String ip;
    public String username;

}
