/*
 * Builds a two-level category menu with the bignerdranch expandable RecyclerView library, where
 * each GetCategoryModel is a header and its SubCategoryModel entries are the children. Header view
 * types cycle through four coloured layouts by position, all children share one layout, and
 * isParentViewType lets the library tell the two kinds apart. Expanding a header makes its label
 * bold and turns an indicator. Tapping a child starts either AuctionActivity or
 * ProductListActivity through the shared navigator.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.AuctionActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetCategoryModel;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainExpandableRecyclerAdapter extends ExpandableRecyclerAdapter<GetCategoryModel, GetCategoryModel.SubCategoryModel, MainExpandableRecyclerAdapter.CategoryViewHolder, MainExpandableRecyclerAdapter.SubCategoryViewHolder> {

    @NonNull
    private List<GetCategoryModel> categoryList;
    private LayoutInflater mInflater;
    private Activity activity;

    /**
     * Header view types; they are also the possible results of parentPosition % 4, so their values
     * must stay 0 to 3 in this colour order.
     */
    private static final int GREEN = 0;
    private static final int BLUE = 1;
    private static final int RED = 2;
    private static final int ORANGE = 3;

    /**
     * Kept outside 0..3 so that isParentViewType returns false for child rows; a value in that
     * range would be treated as a header type.
     */
    private static final int CHILD_NORMAL = 4;

    public MainExpandableRecyclerAdapter(Activity activity, @NonNull List<GetCategoryModel> categoryList) {
        // The library receives the same category list, and the parent and child rows come from it.
        super(categoryList);
        mInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.categoryList = categoryList;
    }

    @Override
    @NonNull
    @UiThread
    public CategoryViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View categoryView;
        switch (viewType) {
            case GREEN:
                categoryView = mInflater.inflate(R.layout.list_group_green, parentViewGroup, false);
                break;
            case BLUE:
                categoryView = mInflater.inflate(R.layout.list_group_blue, parentViewGroup, false);
                break;
            case RED:
                // RED uses the pink layout; ORANGE and any unrecognised type fall through to the
                // orange one.
                categoryView = mInflater.inflate(R.layout.list_group_pink, parentViewGroup, false);
                break;
            case ORANGE:
            default:
                categoryView = mInflater.inflate(R.layout.list_group_orange, parentViewGroup, false);
                break;
        }
        return new CategoryViewHolder(categoryView);
    }

    @Override
    @NonNull
    @UiThread
    public SubCategoryViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View subCategoryView = mInflater.inflate(R.layout.list_child, childViewGroup, false);
        return new SubCategoryViewHolder(subCategoryView);
    }

    @Override
    @UiThread
    public void onBindParentViewHolder(@NonNull CategoryViewHolder parentViewHolder, int parentPosition, @NonNull GetCategoryModel parent) {
        parentViewHolder.bind(parent);
    }

    @Override
    @UiThread
    public void onBindChildViewHolder(@NonNull SubCategoryViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull GetCategoryModel.SubCategoryModel child) {
        childViewHolder.bind(child);
    }

    @Override
    public int getParentViewType(int parentPosition) {
        // Colours repeat every four headers: positions 0, 1, 2 and 3 give green, blue, red and
        // orange, and position 5 gives 5 % 4 = 1, which is blue.
        return parentPosition % 4;
    }

    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
        return CHILD_NORMAL;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        switch (viewType) {
            case GREEN:
            case BLUE:
            case RED:
            case ORANGE:
                return true;
            default:
                return false;
        }
    }

    class CategoryViewHolder extends ParentViewHolder {

        /**
         * Indicator angles in degrees: 45 when expanded, 0 when collapsed.
         */
        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = 45f;
        @NonNull
        private final TextView indicator;
        private TextView textView;

        CategoryViewHolder(@NonNull View view) {
            super(view);
            textView = view.findViewById(R.id.lblListHeader);
            indicator = view.findViewById(R.id.indicator);
        }

        void bind(@NonNull GetCategoryModel model) {
            textView.setText(Utils.replaceText(model.name));
        }

        @Override
        public void setExpanded(boolean expanded) {
            // Sets the final look without animation: a bold label with the indicator at 45 degrees
            // when expanded, and a normal label at 0 degrees otherwise.
            super.setExpanded(expanded);
            if (expanded) {
                textView.setTypeface(null, Typeface.BOLD);
                indicator.setRotation(ROTATED_POSITION);
            } else {
                textView.setTypeface(null, Typeface.NORMAL);
                indicator.setRotation(INITIAL_POSITION);
            }
        }

        @Override
        public void onExpansionToggled(boolean expanded) {
            // Runs a 200 ms turn about the indicator's centre, ending at a 0 offset and starting
            // from 45 or -45 depending on the flag; setFillAfter keeps the last frame once the
            // animation ends.
            super.onExpansionToggled(expanded);

            RotateAnimation rotateAnimation;
            if (expanded) {
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            indicator.startAnimation(rotateAnimation);
        }
    }

    class SubCategoryViewHolder extends ChildViewHolder {

        private TextView textView;

        SubCategoryViewHolder(@NonNull View view) {
            super(view);
            textView = view.findViewById(R.id.lblListItem);
        }

        void bind(@NonNull GetCategoryModel.SubCategoryModel model) {

            textView.setText(Utils.replaceText(model.name));

            // A new listener is set on every bind, so a recycled row always opens the subcategory
            // it currently shows; the anonymous class captures the bind parameter model.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null category_id opens the auction screen with only the tab title;
                    // otherwise the product list receives a fixed product-by-category endpoint,
                    // the title and the category id as extras.
                    if (model.category_id == null) {
                        List<Pair<String, String>> list = new ArrayList<>();
                        list.add(Pair.create("tab_title", model.name));
                        Core.getInstance().getNavigator().startActivity(activity, AuctionActivity.class, list);

                    } else {
                        List<Pair<String, String>> list = new ArrayList<>();
                        list.add(Pair.create("url", "https://shop.example/api/getProductbyCategory.php"));
                        list.add(Pair.create("tab_title", model.name));
                        list.add(Pair.create("category", model.category_id));
                        Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, list);
                    }
                }
            });
        }
    }
}
