/*
 * Holds one zone with its id, name and code.
 */
package com.brirenor.mall.models;

public class GetZoneModel {

    public String zone_id;
    public String name;
    public String code;

}
