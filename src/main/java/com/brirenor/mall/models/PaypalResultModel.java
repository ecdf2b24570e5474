/*
 * Holds a PayPal result: the response id, state, intent and time, its type, and client details
 * such as platform and environment.
 */
package com.brirenor.mall.models;

public class PaypalResultModel {

    public ResponseModel response;
    public String response_type;
    public ClientModel client;

    public class ClientModel {

        public String platform;
        public String paypal_sdk_version;
        public String product_name;
        public String environment;

    }

    public class ResponseModel {

        public String create_time;
        public String intent;
        public String id;
        public String state;

    }

}
