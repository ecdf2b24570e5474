/*
 * Feeds a ViewPager with one page per product image, each page an inflated layout whose ImageView
 * Glide fills with a placeholder and a fade-in. Tapping an image serialises the whole image list
 * to JSON with Gson and opens ImageViewPagerActivity at the tapped index through the app's
 * navigator. The pager creates pages on demand with instantiateItem and removes them with
 * destroyItem, and the page view itself serves as the page's key.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ImageViewPagerActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.ProductImageModel;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailPagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<ProductImageModel> images;
    LayoutInflater mLayoutInflater;

    public ProductDetailPagerAdapter(Activity activity, List<ProductImageModel> images) {
        this.activity = activity;
        this.images = images;
        this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so a view matches a key only when both
        // are the same object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // attachToRoot is false; a PagerAdapter must add the page to the container itself, which
        // happens below.
        View itemView = mLayoutInflater.inflate(R.layout.product_detail_view_pager_item, container, false);

        final ProductImageModel model = images.get(position);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.product_detail_view_pager_item_image);

        Glide.with(activity)
                .load(model.image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Pair<String, String>> list = new ArrayList<>();
                // The full list is sent, not just the tapped image, so the viewer can page through
                // every image starting from position.
                list.add(Pair.create("images", new Gson().toJson(images)));
                list.add(Pair.create("position", String.valueOf(position)));
                Core.getInstance().getNavigator().startActivity(activity, ImageViewPagerActivity.class, list);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned and added for this page.
        container.removeView((LinearLayout) object);
    }


}
