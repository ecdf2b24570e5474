/*
 * Builds fixed endpoint URLs by joining a private server base, plus an API folder for
 * UPDATE_ORDER, with script or route paths.
 */
package com.obtarix.integratesdkocov2;

public class Constants {
    /**
     * Ends in a slash, so appended paths must not start with one.
     */
    private static final String SERVER  = "https://shop.example/";
    private static final String SERVER_LINK = "shop_api/";
    public static final String URL_REQUEST_VACODE   = SERVER+"c41uth/paymentDoku.php";
    public static final String URL_CHARGING_MANDIRI_CLICKPAY    = SERVER+"c41uth/paymentDoku_MandiriClickpay.php";
    public static final String URL_CHARGING_DOKU_DAN_CC    = SERVER+"index.php?route=api/doku_mobile/payCreditCard";
    public static final String UPDATE_ORDER = SERVER+SERVER_LINK+"updateOrder.php";
}
