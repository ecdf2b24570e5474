/*
 * Holds a status, a message and nearby shops; latitude, longitude and distance are strings that
 * need a parse before any math.
 */
package com.brirenor.mall.models;

import java.util.List;

public class NearbyLocationModel {

    public String message;
    public int status;
    public List<DataModel> data;

    public class DataModel {

        public String id;
        public String shop_name;
        public String shop_logo;
        public String latitude;
        public String longitude;
        public String distance;

    }

}
