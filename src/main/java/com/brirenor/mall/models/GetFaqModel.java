/*
 * Holds one FAQ entry as a title and a description.
 */
package com.brirenor.mall.models;

public class GetFaqModel {

    public String title;
    public String description;

}
