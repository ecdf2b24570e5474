/*
 * Holds a status code and a new customer id, both defaulting to 0.
 */
package com.brirenor.mall.models;

public class AddCustomerModel {

    public int status;
    public int customer_id;

}
