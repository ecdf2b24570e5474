package com.brirenor.mall.models;

public class VerifyCouponModel2 {
    /**
     * Primitive boolean: it reads false when the value was never set.
     */
    public boolean validity;
}
