/*
 * Holds the profile reply in public fields named one to one after its JSON keys. WXEntryActivity
 * fetches this reply and stores it as raw text, without parsing it here.
 */
package com.brirenor.mall.models;

import java.util.List;

/**
 * The WeChat sns/userinfo reply. sex is 1 for male, 2 for female and 0 when not set.
 */
public class WeixinProfileModel {

    public String openid;
    public String nickname;
    public int sex;
    public String language;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
    public List<String> privilege;
    public String unionid;

}
