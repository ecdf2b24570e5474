/*
 * Holds a category with its subcategories and exposes them as a Parent for the expandable
 * RecyclerView library, which reads the children through getChildList.
 */
package com.brirenor.mall.models;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class GetCategoryModel implements Parent<GetCategoryModel.SubCategoryModel> {

    public String category_id;
    public String store_id;
    public String name;
    public String description;
    public String image;
    public String parent_id;
    public String column;
    public String status;

    public List<SubCategoryModel> sub_category;

    /**
     * Returns the field's own list rather than a copy, and returns null if sub_category was never
     * set.
     */
    @Override
    public List<SubCategoryModel> getChildList() {

        return sub_category;

    }

    /**
     * Always returns false, so every category group starts collapsed.
     */
    @Override
    public boolean isInitiallyExpanded() {

        return false;

    }

    /**
     * Static nested class, so it can be built without a parent instance.
     */
    public static class SubCategoryModel {

        public String category_id;
        public String store_id;
        public String name;
        public String description;
        public String image;
        public String parent_id;
        public String column;
        public String status;

    }

}
