/*
 * Plain data holder for one coupon's fields and its validity flag, with no methods.
 */
package com.brirenor.mall.models;

import java.util.List;

public class VerifyCouponModel {
    public String coupon_id;
    public String name;
    public String code;
    public String discount;
    public String type;
    public String total;
    /**
     * This is the only numeric amount, and it is a boxed Double, so it may be null, unlike the
     * primitive validity flag.
     */
    public Double total_discount;
    public String shipping;
    public String date_start;
    public String date_end;
    public String uses_total;
    public String uses_customer;
    public String status;
    public String date_added;
    public boolean validity;
    public List<String> product;
}
