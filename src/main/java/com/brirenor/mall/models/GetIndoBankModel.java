/*
 * Holds a status and a list of bank accounts, each one a non-static inner BankModel.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetIndoBankModel {

    public int status;
    public List<BankModel> bank;

    public class BankModel {

        public String bank_name;
        public String bank_number;
        public String bank_account_name;
        public String bank_details;

    }

}
