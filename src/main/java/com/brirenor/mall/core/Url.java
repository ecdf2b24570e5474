/*
 * Holds every endpoint address the app calls as a public string constant, so callers read a ready
 * address rather than build one. Most are formed by joining SERVER, SERVER_LINK and a script name.
 * Because every part is a compile-time constant, each result is itself a constant that the Java
 * compiler copies into the classes that use it, so a change to SERVER only reaches those classes
 * once they are recompiled. A few entries point at other hosts or write their host out in full,
 * and one method builds a lookup address from an id at call time.
 */
package com.brirenor.mall.core;

/**
 * Suppresses an IDE inspection warning only; it has no effect on the compiled constants.
 */
@SuppressWarnings("ConstantConditions")
public class Url {

    /**
     * Server root. It ends in a slash so the joined path needs no separator; without that slash
     * the host would run straight into SERVER_LINK in every derived constant.
     */
    private static final String SERVER = "https://shop.example/";
    /**
     * Path segment shared by the server scripts, also ending in a slash; for example LOGIN becomes
     * the server root followed by shop_api/login.php.
     */
    private static final String SERVER_LINK = "shop_api/";
    public static final String ANDROID_VERSION = SERVER + SERVER_LINK + "androidversion.php";

    public static final String GET_CATEGORY = SERVER + SERVER_LINK + "getCategory.php";
    public static final String GET_BANNER = SERVER + SERVER_LINK + "getBanner.php";
    public static final String POPUP = SERVER + SERVER_LINK + "popup.php";
    public static final String GET_CURRENCY = SERVER + SERVER_LINK + "getCurrency.php";
    public static final String GET_LANGUAGE = SERVER + SERVER_LINK + "getLanguage.php";
    public static final String LOGIN = SERVER + SERVER_LINK + "login.php";
    public static final String ADD_CUSTOMER = SERVER + SERVER_LINK + "addCustomer.php";
    /**
     * Unlike the server scripts, this and the next constant point at the Weixin OAuth host. Their
     * upper-case query values such as APPID, CODE and OPENID are literal text; nothing in this
     * class replaces them, so a caller receives them exactly as written.
     */
    public static final String GET_WEIXIN_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    public static final String GET_WEIXIN_PROFILE = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    public static final String CONFIRM_IDENTITY = SERVER + SERVER_LINK + "confirmIdentity.php";
    public static final String OAUTH_USER_PROCESS = SERVER + SERVER_LINK + "oauthUserProcess.php";
    public static final String GET_COUNTRY = SERVER + SERVER_LINK + "getCountry.php";
    public static final String GET_ZONE = SERVER + SERVER_LINK + "getZone.php";
    public static final String ADD_ADDRESS = SERVER + SERVER_LINK + "addAddress.php";
    public static final String EDIT_ADDRESS = SERVER + SERVER_LINK + "editAddress.php";
    public static final String GET_ADDRESS = SERVER + SERVER_LINK + "getAddress.php";
    public static final String GET_HOME_PRODUCTS = SERVER + SERVER_LINK + "GetHomeProducts.php";
    public static final String GET_PRODUCTS_BY_PAGE = SERVER + SERVER_LINK + "getProductsByPage.php";
    public static final String GET_SPECIAL = SERVER + SERVER_LINK + "getSpecial.php";
    public static final String GET_MOST_VIEWED_PRODUCT = SERVER + SERVER_LINK + "getMostViewedProduct.php";
    public static final String GET_BEST_SELLER = SERVER + SERVER_LINK + "getBestSeller.php";
    public static final String GET_FAQ = SERVER + SERVER_LINK + "getFaq.php";
    public static final String FORGET_PASSWORD = SERVER + SERVER_LINK + "forgetPassword.php";
    public static final String CHANGE_PASSWORD = SERVER + SERVER_LINK + "changePassword.php";
    public static final String EDIT_PROFILE = SERVER + SERVER_LINK + "editProfile.php";
    public static final String GET_MSD_CASH = SERVER + SERVER_LINK + "getMSDCash.php";
    public static final String GET_CUSTOMER = SERVER + SERVER_LINK + "getCustomer.php";
    public static final String GET_MSD_CASH_SETTING = SERVER + SERVER_LINK + "getMSDCashSetting.php";
    public static final String ADD_MONEY_TO_MSD_CASH = SERVER + SERVER_LINK + "addMoneyToMSDCash.php";
    public static final String UPLOAD_PAYMENT_SLIP = SERVER + SERVER_LINK + "uploadPaymentSlip.php";
    public static final String GET_ORDER_PRODUCT = SERVER + SERVER_LINK + "getOrderProduct.php";
    public static final String GET_TRANSACTION = SERVER + SERVER_LINK + "getTransaction.php";
    public static final String BANK_PAY_MSD = SERVER + SERVER_LINK + "bank_payMSD.php";
    public static final String GET_CART = SERVER + SERVER_LINK + "getCart.php";
    public static final String VERIFY_COUPON = SERVER + SERVER_LINK + "verifyCoupon.php";
    public static final String GET_PAYMENT_SETTING = SERVER + SERVER_LINK + "getPaymentSetting.php";
    public static final String GET_STORE = SERVER + SERVER_LINK + "getStore.php";
    public static final String GET_PRODUCT_BY_CATEGORY = SERVER + SERVER_LINK + "getProductbyCategory.php";
    public static final String GET_PRODUCT_BY_ID = SERVER + SERVER_LINK + "getProductByID.php";
    public static final String GET_PRODUCT_PROMOTION = SERVER + SERVER_LINK + "getProductPromotion.php";
    public static final String GET_PRODUCT_OPTION = SERVER + SERVER_LINK + "getProductOption.php";
    public static final String ADD_CART = SERVER + SERVER_LINK + "addCart.php";
    public static final String GET_CART_2 = SERVER + SERVER_LINK + "getCart_2.php";
    public static final String GET_CHECKOUT = SERVER + SERVER_LINK + "getCheckout.php";
    public static final String GET_CHECKOUT_2 = SERVER + SERVER_LINK + "getCheckout2.php";
    /**
     * Names go by the code, not the suffix: ORDER_ADD resolves to orderAdd3.php, while ORDER_ADD_4
     * resolves to orderAdd4.php.
     */
    public static final String ORDER_ADD = SERVER + SERVER_LINK + "orderAdd3.php";
    public static final String ORDER_ADD_4 = SERVER + SERVER_LINK + "orderAdd4.php";
    /**
     * DINPAY_PAY resolves to the script bank_pay2.php, not to one named after the constant.
     */
    public static final String DINPAY_PAY = SERVER + SERVER_LINK + "bank_pay2.php";
    public static final String CALLBACK_DINPAY = SERVER + SERVER_LINK + "callbackDinpay.php";
    public static final String CALLBACK_GHL = SERVER + SERVER_LINK + "callbackGHL.php";
    public static final String CALLBACK_INDO_BANK = SERVER + SERVER_LINK + "callbackIndobank.php";
    public static final String UPDATE_ORDER = SERVER + SERVER_LINK + "updateOrder.php";
    public static final String DELETE_CART = SERVER + SERVER_LINK + "deleteCart.php";
    public static final String UPDATE_CART = SERVER + SERVER_LINK + "updateCart.php";

    public static final String BANK_PAYDDBILL = SERVER + SERVER_LINK + "bank_payDdbill.php";
    public static final String BANK_PAY_BILL_PLZ = SERVER + SERVER_LINK + "bank_payBillplz.php";
    /**
     * From here to UPDATE_ORDER_MS_COIN the scripts form a second pay, checkout, order and
     * callback set beside the one above, each script name carrying an Mscoin or mscoin marker.
     */
    public static final String DINPAY_PAY_MSCOIN_ = SERVER + SERVER_LINK + "bank_pay_mscoin.php";
    public static final String CALLBACK_DINPAY_MS_COIN = SERVER + SERVER_LINK + "callbackDinpayMscoin.php";
    public static final String CALLBACK_GHL_MS_COIN = SERVER + SERVER_LINK + "callbackGHLMscoin.php";
    public static final String GET_CHECK_OUT_MS_COIN = SERVER + SERVER_LINK + "getCheckoutMscoin.php";
    public static final String ORDER_ADD_MS_COIN = SERVER + SERVER_LINK + "orderAddMscoin.php";
    public static final String UPDATE_ORDER_MS_COIN = SERVER + SERVER_LINK + "updateOrderMscoin.php";

    public static final String GET_AUCTIONS = SERVER + SERVER_LINK + "getAuctions.php";
    public static final String GET_AUCTION_WINNERS = SERVER + SERVER_LINK + "getAuctionWinners.php";
    public static final String GET_PRODUCT_UPDATED_PRICE = SERVER + SERVER_LINK + "getProductUpdatedPrice.php";
    public static final String GET_AUCTION_PRODUCTS_BY_ID = SERVER + SERVER_LINK + "getAuctionProductByID.php";
    public static final String INSERT_BID_AUCTION = SERVER + SERVER_LINK + "insertBidAuction.php";
    public static final String GET_INDO_BANK = SERVER + SERVER_LINK+"getIndoBank.php";
    public static final String GET_ORDER_BY_ID = SERVER + SERVER_LINK+"getOrderById.php";
    public static final String GET_CUSTOMER_AUCTIONS = SERVER + SERVER_LINK+"getCustomerAuctions.php";
    public static final String GET_MS_COIN_DETAILS = SERVER + SERVER_LINK+"getMscoinDetails.php";
    public static final String GET_MS_COIN_PRODUCT = SERVER + SERVER_LINK+"getMccoinProduct.php";

    /**
     * The PayPal entries sit on PayPal's own API host rather than under SERVER, so changing SERVER
     * does not move them.
     */
    public static final String GET_PAYPAL_TOKEN = "https://api.paypal.com/v1/oauth2/token";

    /**
     * Built at call time, so unlike the fields it is not a constant. The id is appended verbatim
     * with no URL encoding: an id of PAY-1 yields the payments path ending in /PAY-1, and a null
     * id yields a path ending in the text null.
     */
    public static String getPaypalLookupUrl(String paymentId) {
        return "https://api.paypal.com/v1/payments/payment/" + paymentId;
    }

    public static final String SEARCH_PRODUCT_BY_NAME = SERVER + SERVER_LINK + "getProductByName.php";

    /**
     * This and GENERATE_BARCODE_SOCIAL write the host out in full and pass a route query parameter
     * instead of naming a script under SERVER_LINK, so they do not follow a change to SERVER.
     */
    public static final String GENERATE_BARCODE="https://shop.example/index.php?route=api/mscoin/generateBarcode";

    public static final String GENERATE_BARCODE_SOCIAL="https://shop.example/index.php?route=api/mscoin/generateBarcodeSocial";

    /**
     * This and SHOP_DETAILS are on a separate merchant host over http rather than https, and they
     * too are independent of SERVER.
     */
    public static final String NEARBY_LOCATION = "http://merchant.example/merchant/Api/NearbyLocation.php";
    public static final String SHOP_DETAILS = "http://merchant.example/merchant/Api/ShopDetails.php";

    //Help Center
    public static final String HELP_CENTER = "https://help.shop.example/";


}
