/*
 * Holds a status, a message, a total and a list of msd transactions; total and each price are
 * strings, not numbers.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetMsdDetailsModel {

    public String total;
    public String message;
    public int status;
    public List<DataModel> data;

    public class DataModel {

        public String transaction_id;
        public String order_id;
        public String price;
        public String date_added;
        public String description;

    }

}
