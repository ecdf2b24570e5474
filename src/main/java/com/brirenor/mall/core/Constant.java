/*
 * Holds shared constants: public lowercase snake_case string keys, a handful of public int codes,
 * and package-private preference names. No two string constants share a value, and every int has
 * its own number. SharedPref in this package uses the PREF_ names as both preference file names
 * and entry keys.
 */
package com.brirenor.mall.core;

/**
 * Declares only static final fields, so it has only the default constructor and no instance state.
 * Every field is a compile-time constant, so its value is fixed into each class that uses it when
 * that class is compiled, and changing a value means rebuilding those classes too.
 */
public class Constant {
    /**
     * Keys match by exact text, so "confirm" and "confirm_password" are separate keys, and a
     * lookup under one never finds a value stored under the other.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CONFIRM_PASSWORD = "confirm_password";
    public static final String CONFIRM = "confirm";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String EMAIL = "email";
    public static final String TELEPHONE = "telephone";
    public static final String POPUP = "popup";
    public static final String STORE = "store";
    public static final String PAGE = "page";
    public static final String URL = "url";

    public static final String FUNCTION_ID = "function_id";
    public static final String IMAGE = "image";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    /**
     * VALUE_2 holds "value2" with no underscore before the digit, although the field name has one,
     * so code that writes this key out by hand must copy the value, not the name.
     */
    public static final String VALUE_2 = "value2";
    public static final String COMMENT = "comment";

    /**
     * The category, product and shop keys here differ only by suffix, and the suffix is part of
     * the key text, so "category" and "category_id" name different entries.
     */
    public static final String CATEGORY = "category";
    public static final String NAME = "name";
    public static final String CATEGORY_ID = "category_id";
    public static final String TOTAL = "total";
    public static final String TAB_TITLE = "tab_title";
    public static final String PICTURE = "picture";
    public static final String PRODUCT_ID = "product_id";
    public static final String PRODUCT_NAME = "product_name";
    public static final String SHOP_TITLE = "shop_title";
    public static final String SHOP_ID = "shop_id";
    /**
     * IS_ALL_CASH ("is_all_cash") and IS_CASH_ALL_CASH ("is_cash_all_cash") further down are
     * different keys and not interchangeable.
     */
    public static final String IS_ALL_CASH = "is_all_cash";

    public static final String PRODUCT_IMAGE = "product_image";
    public static final String WEB_CONTENT = "web_content";
    /**
     * QUANTITY is "quantity" and PRODUCT_QUANTITY is "product_quantity", so a value stored under
     * one is not seen under the other.
     */
    public static final String QUANTITY = "quantity";
    public static final String KEY = "key";
    public static final String OPTION_ID = "option_id";
    public static final String VALUE = "value";

    public static final String PRODUCT_TITLE = "product_title";
    public static final String QR = "qr";

    public static final String OPTIONS = "options";
    public static final String TYPE = "type";
    /**
     * MS_COIN is "ms_coin" with an underscore, while MSCOIN_VALUE further down is "mscoin_value"
     * without one, so the two spellings must not be mixed.
     */
    public static final String MS_COIN = "ms_coin";
    public static final String PRODUCT_QUANTITY = "product_quantity";

    /**
     * The int constants all take different values: 2, 3, 4, 5, 6, 7, 9 and 10. A new one needs a
     * number not in that list so it stays distinguishable wherever two of them are compared.
     */
    public static final int ADD_ADDRESS = 4;
    public static final int ADD_ADDRESS_SUCCESS = 5;
    public static final int EDIT_ADDRESS = 6;
    public static final int EDIT_ADDRESS_SUCCESS = 7;
    public static final String ZONE_ID = "zone_id";
    public static final String TRANSITION_NAME = "transition_name";

    /**
     * MAP takes 9, apart from the address codes 4 to 7, CHECKOUT (2), CHECKOUT_SUCCESS (3) and
     * EDIT_PROFILE_TASK (10).
     */
    public static final int MAP = 9;
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * ADDRESS_1 is "address1" and ADDRESS_2 below is "address2", with no underscore before the
     * digit in either value.
     */
    public static final String ADDRESS_1 = "address1";

    public static final String GENDER = "gender";
    public static final String SORT_ORDER = "sort_order";
    public static final String POSTCODE = "postcode";
    public static final String ADDRESS_2 = "address2";
    public static final String SUCCESS = "success";
    /**
     * CHECKOUT is 2 and CHECKOUT_SUCCESS, two lines down, is 3. Declaration order has no bearing
     * on the values.
     */
    public static final int CHECKOUT = 2;
    public static final String REGION = "region";
    public static final int CHECKOUT_SUCCESS = 3;

    public static final String FAX = "fax";
    public static final String BANK_ACCOUNT = "bank_account";
    public static final String OLD_PASSWORD = "old_password";

    public static final String DRAWER_STACK = "drawer_stack";

    /**
     * TOTALS ("totals") and TOTAL ("total") differ by one letter and are separate keys, as are
     * SUB_TOTAL and ORDER_SUBTOTAL_PRICE.
     */
    public static final String TOTALS = "totals";
    public static final String SUB_TOTAL = "sub_total";
    public static final String COUPON = "coupon";
    public static final String SHIPPING = "shipping";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String STATUS = "status";
    /**
     * FIRST_NAME and LAST_NAME carry an underscore ("first_name"), while FIRST_NAME_2 and
     * LAST_NAME_2 further down do not ("firstname"). Each pair gives two distinct keys.
     */
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String COMPANY = "company";
    public static final String ADDRESS_DATA = "address_data";
    public static final String COUNTRY = "country";
    public static final String COUNTRY_ID = "country_id";
    public static final String CITY = "city";
    public static final String CHECKBOX = "checkbox";
    public static final String SHIPPING_METHOD_NAME = "shipping_method_name";

    public static final String SHIPPING_ADDRESS = "shipping_address";
    public static final String PHONE = "phone";
    public static final String PAYMENT_ADDRESS = "payment_address";
    /**
     * CODE ("code") and COUPON_CODE ("coupon_code") are separate keys, so a value put under one is
     * not found by the other.
     */
    public static final String CODE = "code";
    public static final String COUPON_CODE = "coupon_code";

    /**
     * These _id keys are distinct from SHIPPING_ADDRESS and PAYMENT_ADDRESS above, which share
     * their stem.
     */
    public static final String SHIPPING_ADDRESS_ID = "shipping_address_id";
    public static final String PAYMENT_ADDRESS_ID = "payment_address_id";
    public static final String SHIPPING_METHOD = "shipping_method";
    public static final String PAYMENT_TERMS = "payment_terms";

    public static final String ORDER_ID = "order_id";

    public static final String CHECKOUT_RESULT = "checkout_result";
    public static final String OAUTH_PROVIDER = "oauth_provider";

    public static final String OAUTH_UID = "oauth_uid";

    public static final String USER_KEY = "YOUR_USER_KEY";

    public static final String LANGUAGE_ID = "language_id";
    public static final String CURRENCY_ID = "currency_id";

    /**
     * PRODUCT_OPTION_ID ("product_option_id") is a different key from OPTION_ID ("option_id").
     */
    public static final String PRODUCT_OPTION_VALUE_ID = "product_option_value_id";
    public static final String PRODUCT_OPTION_ID = "product_option_id";
    public static final String PRODUCT_UNIT_PRICE = "product_unit_price";
    public static final String PRODUCT_SUBTOTAL_PRICE = "product_subtotal_price";
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    public static final String WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";

    public static final String SELECT = "select";
    public static final String REQUIRED = "required";
    public static final String LINK = "link";
    public static final String RADIO = "radio";
    /**
     * The value "payment_type_msdcash" has no underscore inside "msdcash", and neither does
     * MSD_CASH ("msdcash") further down, though both field names do.
     */
    public static final String PAYMENT_TYPE_MSD_CASH = "payment_type_msdcash";
    public static final String POSITION = "position";

    public static final String ORDER_NO = "order_no";
    public static final String GHL = "ghl";
    public static final String PAYMENT_SLIP = "payment_slip";
    public static final String PARENT_ID = "parent_id";
    public static final String PAYMENT_TYPE = "payment_type";
    public static final String DATE_TRANSFER = "date_transfer";
    public static final String SOURCE = "source";
    public static final String CUSTOM = "custom";
    public static final String CASH = "cash";
    public static final String MSD_CASH = "msdcash";
    public static final String E_WALLET_TOTAL = "e_wallet_total";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String PRODUCT_TOTAL_MS = "product_total_ms";
    /**
     * EDIT_PROFILE_TASK is the int 10 and EDIT_PROFILE the string "edit_profile". They share a
     * stem but not a type, so neither can be passed where the other is expected.
     */
    public static final int EDIT_PROFILE_TASK = 10;
    public static final String EDIT_PROFILE = "edit_profile";
    public static final String PROFILE_DATA = "profile_data";
    public static final String MSCOIN_VALUE = "mscoin_value";
    public static final String PRODUCT = "product";
    public static final String CUSTOMER_BANK_NAME = "customer_bank_name";
    public static final String CUSTOMER_BANK_ACCOUNT_NAME = "customer_bank_account_name";
    public static final String BID_PRICE = "bid_price";
    public static final String BID_TIME = "bid_time";
    public static final String IMAGES = "images";
    public static final String NEARBY_MERCHANT = "nearby_merchant";
    public static final String AUCTION_ID = "auction_id";
    public static final String PRODUCT_MODEL = "product_model";
    public static final String FIRST_NAME_2 = "firstname";
    public static final String LAST_NAME_2 = "lastname";
    public static final String PAY_USING = "pay_using";
    public static final String PAY_CASH_USING = "pay_cash_using";
    public static final String MSD_ADD = "msd_add";
    public static final String MSD_ORDER = "msd_order";
    public static final String IS_CASH_ALL_CASH = "is_cash_all_cash";
    public static final String ORDER_SUBTOTAL_PRICE = "order_subtotal_price";
    public static final String ORDER_FINAL_MS_VALUE = "order_final_ms_value";
    public static final String USER_API = "user_api";
    public static final String PASS_API = "pass_api";
    public static final String ACTIVITY_CONTENT = "activity_content";
    public static final String MSP = "msp";
    public static final String BILL_PLZ_ORDER = "bill_plz_order";
    /**
     * ORDER_FINAL_MS ("order_final_ms") and ORDER_FINAL_MS_VALUE ("order_final_ms_value") are two
     * keys, so reading one does not return what was stored under the other.
     */
    public static final String ORDER_FINAL_MS = "order_final_ms";
    public static final String CURRENCY_SYMBOL = "currency_symbol";
    public static final String DINPAY = "dinpay";
    public static final String ORDER_AMOUNT = "order_amount";
    public static final String AMOUNT = "amount";
    public static final String PRODUCT_PAYMENT_TERMS_ID = "product_payment_terms_id";
    public static final String ORDER_TOTAL_PRICE = "order_total_price";
    /**
     * ORDER_TOTAL, ORDER_TOTAL_PRICE and FINAL_ORDER_PRICE are three separate keys with
     * overlapping words.
     */
    public static final String ORDER_TOTAL = "order_total";
    public static final String FINAL_ORDER_PRICE = "final_order_price";
    public static final String ADDRESS_ID = "address_id";
    public static final String SPECIAL_ID = "special_id";
    public static final String LOCALE = "locale";
    public static final String SHIPPING_COST = "shipping_cost";

    public static final String PASS_KEY = "YOUR_PASS_KEY";

    /**
     * These are visible only inside this package. SharedPref uses each value twice, as the
     * preferences file name and as the one key inside it. Renaming a value therefore changes both,
     * and data saved under the old name is no longer read.
     */
    static final String PREF_LANGUAGE = "pref_language";
    static final String PREF_CURRENCY = "pref_currency";
    static final String PREF_STORE = "pref_store";
    static final String PREF_BARCODE = "pref_barcode";
    static final String PREF_ACCOUNT = "pref_account";
}
