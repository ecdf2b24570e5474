/*
 * Holds a status, a message and a mail flag, plus one payment confirmation record in the inner
 * DataModel.
 */
package com.brirenor.mall.models;

public class CallBackIndoBankModel {

    public int status;
    public String msg;
    public String mail_send;
    public DataModel data;

    /**
     * This is a non-static inner class, so creating one in code needs an enclosing
     * CallBackIndoBankModel instance; every field, including amount and the dates, is a string.
     */
    public class DataModel {

        public String indobank_payment_confirmation_id;
        public String bank_details;
        public String order_id;
        public String first_name;
        public String last_name;
        public String date_transfer;
        public String customer_bank_name;
        public String email;
        public String telephone;
        public String amount;
        public String attachment;
        public String customer_bank_account_name;
        public String date_added;
        public String valid;

    }

}
