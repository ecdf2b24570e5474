/*
 * Holds one page of ms_coin history entries; page and size are ints, but total_records,
 * total_ms_coin and each entry's points are strings.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetMscoinDetailsModel {

    public List<MscoinModel> ms_coin;
    public String total_records;
    public String total_ms_coin;
    public int page;
    public int size;

    public class MscoinModel {

        public String customer_reward_id;
        public String date_added;
        public String description;
        public String points;

    }

}
