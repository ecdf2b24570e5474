/*
 * Holds one home-page section: the module and widget name, three banner strings and its product
 * list.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetHomeProductsModel {

    public String module;
    public String widget_name;
    public String banner1;
    public String banner2;
    public String banner3;

    public List<GetProductByCategoryModel> products;

}
