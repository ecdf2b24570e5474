/*
 * Holds merchant codes, keys and passwords grouped by prefix, with the doku values split into
 * separate dev and prod sets.
 */
package com.brirenor.mall.models;

public class PaymentMerchantModel {

    public String dinpay_merchant_code;
    public String dinpay_merchant_private_key;
    public String ghl_merchant;
    public String ghl_password;
    public String doku_mallid_dev;
    public String doku_sharedkey_dev;
    public String doku_chain_dev;
    public String doku_mallid_prod;
    public String doku_sharedkey_prod;
    public String doku_chain_prod;

}
