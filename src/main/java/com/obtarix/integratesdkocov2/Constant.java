/*
 * Defines fixed string key names and one integer status code as public static constants, with no
 * behaviour of its own.
 */
package com.obtarix.integratesdkocov2;

public class Constant {
    public static final String CURRENCY_ID = "currency_id";
    public static final String DOKU_MALL_ID = "doku_mall_id";
    public static final String DOKU_SHARED_KEY = "doku_shared_key";
    public static final String FINAL_ORDER_PRICE = "final_order_price";
    public static final String ORDER_ID = "order_id";
    public static final String PUBLIC_KEY = "public_key";
    public static final String DOKU_CHAIN = "doku_chain";
    public static final String CUSTOMER_ID = "customer_id";
    /**
     * The only int member; as a compile-time constant its value is copied into classes that read
     * it, so changing it needs them recompiled.
     */
    public static final int CHECKOUT_SUCCESS = 3;
    public static final String STATUS = "status";
    public static final String TELEPHONE = "telephone";
}
