/*
 * Holds a login result: an error string, an int status and customer_id, the customer both as a
 * list and as a single customer_data record, and an isSocialLogin flag that defaults to false.
 */
package com.brirenor.mall.models;

import java.util.List;

public class LoginModel {

    public String error;
    public int status;
    public int customer_id;
    public List<CustomerModel> customer;
    public CustomerModel customer_data;
    public boolean isSocialLogin;

    /**
     * Static, so one can be built without a LoginModel; it carries profile fields, a token and
     * stored login values, all as strings.
     */
    public static class CustomerModel {

        public String customer_id;
        public String safe;
        public String store_id;
        public String firstname;
        public String gender;
        public String lastname;
        public String email;
        public String telephone;
        public String picture;
        public String fax;
        public String customer_group_id;
        public String salt;
        public String cart;
        public String wishlist;
        public String newsletter;
        public String address_id;
        public String custom_field;
        public String ip;
        public String status;
        public String date_added;
        public String username;
        public String password;
        public String customer_source_id;
        public String token;
        public String loginUsername;
        public String loginPassword;
        public String approved;

    }

}
