/*
 * Shows a home popup banner. The "popup" extra is a JSON array of GetBannerModel, and the first
 * banner's image is loaded with Glide. Tapping the image opens either a product or a category
 * listing, depending on that banner's fields, and closes the popup. A missing or empty extra
 * closes the popup at once, and the close icon also finishes it.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.models.GetBannerModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomePopupActivity extends Activity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_popup);

        ImageView imageView = (ImageView) findViewById(R.id.activity_home_popup_image);
        ImageView imageViewClose = (ImageView) findViewById(R.id.activity_home_popup_close);

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String popup = getIntent().getStringExtra("popup");

        // Both null and "" count as no popup, and the activity finishes without showing anything.
        if(popup != null && !popup.isEmpty()){
            Type type = new TypeToken<ArrayList<GetBannerModel>>() {
            }.getType();

            List<GetBannerModel> bannerList = new Gson().fromJson(popup, type);

            // Only the first banner is used. An empty array leaves the popup open with no image
            // loaded until the user closes it.
            if(!bannerList.isEmpty()){
                GetBannerModel banner = bannerList.get(0);
                if(banner != null){
                    // The landscape placeholder shows until the image arrives, and the image then
                    // fades in.
                    Glide.with(this).load(banner.image).placeholder(R.drawable.app_placeholder_landscape).animate(android.R.anim.fade_in).into(imageView);
                    imageView.setOnClickListener(bannerClickListener(banner));
                }
            }
        }else{
            finish();
        }
    }


    private View.OnClickListener bannerClickListener(final GetBannerModel banner){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // product_id takes priority. A non-empty product_id opens ProductDetailActivity
                // with the banner's name, id and image. Otherwise a non-empty category_id opens
                // ProductListActivity on the category endpoint. If both are empty, nothing opens.
                // Both fields are read with isEmpty directly, so they must be non-null.
                if(banner.product_id.isEmpty()){
                    if(!banner.category_id.isEmpty()){
                        List<Pair<String, String>> list = new ArrayList<>();
                        list.add(Pair.create("url", "https://shop.example/shop_api/getProductbyCategory.php"));
                        list.add(Pair.create("tab_title", banner.name));
                        list.add(Pair.create("category", banner.category_id));
                        Core.getInstance().getNavigator().startActivity(HomePopupActivity.this, ProductListActivity.class, list);
                    }
                }else{
                    List<Pair<String,String>> list = new ArrayList<>();
                    list.add(new Pair<>("product_title", banner.name));
                    list.add(new Pair<>("product_id", banner.product_id));
                    list.add(new Pair<>("product_image", banner.image));
                    Core.getInstance().getNavigator().startActivity(HomePopupActivity.this, ProductDetailActivity.class, list);
                }
                // Runs after every tap, so the popup closes even when neither id led anywhere.
                finish();
            }
        };
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
