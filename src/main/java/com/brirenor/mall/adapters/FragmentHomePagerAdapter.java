/*
 * Drives a swipeable banner pager on the home screen, one page per banner, each showing the banner
 * image. Tapping a page opens the product detail screen when the banner has a product id.
 * Otherwise it opens a category product list when the banner has a category id, and does nothing
 * when both are empty. Pages are added to the container as they are created and removed when the
 * pager drops them. The page view itself is the key object the pager tracks.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetBannerModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomePagerAdapter extends PagerAdapter {

    private Activity activity;
    private LayoutInflater mLayoutInflater;
    private List<GetBannerModel> images;

    public FragmentHomePagerAdapter(Activity activity, List<GetBannerModel> images) {
        this.activity = activity;
        this.images = images;
        // The inflater is fetched once here and reused for every page instead of per
        // instantiateItem call.
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final GetBannerModel bannerModel = images.get(position);

        View itemView = mLayoutInflater.inflate(R.layout.fragment_home_view_pager_item, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.home_view_pager_item_image);
        Glide.with(activity)
                .load(bannerModel.image)
                .placeholder(R.drawable.app_placeholder_landscape)
                .fitCenter()
                .animate(android.R.anim.fade_in)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // product_id and category_id must be non-null, since isEmpty is called on them
                // directly. A product id takes priority over a category id.
                if (bannerModel.product_id.isEmpty()) {
                    if (!bannerModel.category_id.isEmpty()) {
                        // The list screen receives the endpoint to query, the banner name as its
                        // tab title and the category id to filter on.
                        final List<Pair> dataPairList = new ArrayList<>();
                        dataPairList.add(Pair.create("url", "https://shop.example/shop_api/getProductbyCategory.php"));
                        dataPairList.add(Pair.create("tab_title", bannerModel.name));
                        dataPairList.add(Pair.create("category", bannerModel.category_id));
                        Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, dataPairList);
                    }
                } else {
                    List<Pair> intentData = new ArrayList<>();
                    intentData.add(Pair.create("product_title", bannerModel.name));
                    intentData.add(Pair.create("product_id", bannerModel.product_id));
                    intentData.add(Pair.create("product_image", bannerModel.image));
                    Core.getInstance().getNavigator().startActivity(activity, ProductDetailActivity.class, intentData);
                }
            }
        });

        // The pager does not attach pages itself, so the view must be added here before it is
        // returned.
        container.addView(itemView);
        // Tagging by position, for example "itemView2", lets other code find a live page with
        // findViewWithTag.
        itemView.setTag("itemView" + position);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of fragment_home_view_pager_item to be a RelativeLayout,
        // otherwise removal throws ClassCastException.
        container.removeView((RelativeLayout) object);
    }
}
