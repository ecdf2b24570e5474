/*
 * Plain data holder pairing a status code with a payment slip URL.
 */
package com.brirenor.mall.models;

public class UploadPaymentSlipModel {
    public int status;
    public String payment_slip_url;
}
