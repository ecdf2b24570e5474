/*
 * Holds a placed order's status and id, both as strings.
 */
package com.brirenor.mall.models;

public class OrderAddModel {

    public String status;
    public String order_id;

}
