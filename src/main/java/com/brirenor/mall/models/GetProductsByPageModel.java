/*
 * Holds one page of products; total_records, page and size are ints.
 */
package com.brirenor.mall.models;

import java.util.List;

public class GetProductsByPageModel {

    public String widget_name;
    public int total_records;
    public int page;
    public int size;
    public List<GetProductByCategoryModel> products;

}
