/*
 * Holds an OAuth token response; expires_in is an int, and the other fields are strings.
 */
package com.brirenor.mall.models;

public class GetPaypalTokenModel {

    public String access_token;
    public String token_type;
    public String app_id;
    public int expires_in;
    public String nonce;
    public String scope;

}
