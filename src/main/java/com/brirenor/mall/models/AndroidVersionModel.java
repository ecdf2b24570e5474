/*
 * Holds a version code and a version name, both kept as strings rather than numbers.
 */
package com.brirenor.mall.models;

public class AndroidVersionModel {

    public String versionCode;
    public String versionName;

}
