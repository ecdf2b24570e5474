/*
 * Pages through a shop's images in a ViewPager, reusing the product-detail page layout, with Glide
 * loading one image URL into each page. Tapping a page opens ImageViewPagerActivity with every
 * image as Gson JSON plus the tapped index. The pager calls instantiateItem to add a page to the
 * container and destroyItem to remove it. The page view doubles as the key that isViewFromObject
 * compares by identity.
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

public class ShopDetailPagerAdapter extends PagerAdapter {

    private Activity activity;
    private List<ProductImageModel> images;
    LayoutInflater mLayoutInflater;

    public ShopDetailPagerAdapter(Activity activity, List<ProductImageModel> images) {
        // The inflater is fetched from the activity before the fields are assigned, so a null
        // activity throws here in the constructor.
        this.mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.images = images;
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.product_detail_view_pager_item, container, false);


        // Only the URL is read here; the click listener below still captures the whole images
        // list.
        String image = images.get(position).image;

        ImageView imageView = (ImageView) itemView.findViewById(R.id.product_detail_view_pager_item_image);

        Glide.with(activity)
                .load(image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("images", new Gson().toJson(images)));
                // position is final so the anonymous listener keeps the index of the page it was
                // made for; for example, the third page always sends "2".
                list.add(Pair.create("position", String.valueOf(position)));
                Core.getInstance().getNavigator().startActivity(activity, ImageViewPagerActivity.class, list);
            }
        });

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((LinearLayout) object);
    }

}
