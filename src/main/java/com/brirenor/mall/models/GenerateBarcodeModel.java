/*
 * Holds an error flag, a code and a message, with the barcode string nested in data.
 */
package com.brirenor.mall.models;

public class GenerateBarcodeModel {

    public DataModel data;
    public String code;
    public String message;
    public boolean error;

    public class DataModel {

        public String barcode;

    }

}
