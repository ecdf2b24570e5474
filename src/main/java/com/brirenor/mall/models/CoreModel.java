/*
 * Holds only a numeric status and a message; status defaults to 0.
 */
package com.brirenor.mall.models;

public class CoreModel {

    public int status;
    public String message;

}
