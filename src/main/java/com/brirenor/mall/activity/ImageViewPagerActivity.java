/*
 * Opens in one of two full-screen modes, chosen by intent extras. With a non-empty "qr" extra, it
 * hides the pager, draws that string as a QR bitmap, and uses GetUser to fetch the current
 * customer so the name can be shown beneath it. Otherwise it hides the image and name, parses the
 * "images" JSON into ProductImageModel items, and shows them as zoomable pages starting at the
 * "position" extra. GetUser posts a form on a background thread, then hands the status and body to
 * the shared NetConnection together with a listener.
 */
package com.brirenor.mall.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.brirenor.mall.R;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetCustomerModel;
import com.brirenor.mall.models.ProductImageModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;
import com.brirenor.mall.widgets.ExtendedViewPager;
import com.brirenor.mall.widgets.TouchImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class ImageViewPagerActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view_pager);

        ExtendedViewPager viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        ImageView image = (ImageView) findViewById(R.id.image_view);
        TextView name = (TextView) findViewById(R.id.text_view);

        String qr = getIntent().getStringExtra("qr");

        if (qr != null && !qr.isEmpty()) {
            viewPager.setVisibility(View.GONE);

            List<Pair<String, String>> list = new ArrayList<>();
            // The customer id comes from the shared data holder and is sent as the only form
            // field.
            list.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
            // The request runs off the main thread, so the name fills in later, after the QR image
            // is already set.
            new GetUser(name, list).execute("https://shop.example/shop_api/getCustomer.php");
            try {
                // If encoding throws WriterException, the error is only printed and the image view
                // stays empty.
                image.setImageBitmap(Utils.encodeAsBitmap(this, qr));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else {
            image.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            String images = getIntent().getStringExtra("images");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ProductImageModel>>() {
            }.getType();
            List<ProductImageModel> imageList = gson.fromJson(images, type);

            viewPager.setAdapter(new TouchImageAdapter(this, imageList));

            // The "position" extra must be a decimal integer string; a null or non-numeric value
            // makes parseInt throw NumberFormatException.
            viewPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("position")));
        }
    }

    /**
     * Static so it holds no implicit activity reference; the activity is passed in explicitly for
     * Glide.
     */
    private static class TouchImageAdapter extends PagerAdapter {

        private List<ProductImageModel> models;
        private ImageViewPagerActivity activity;

        TouchImageAdapter(ImageViewPagerActivity activity, List<ProductImageModel> models) {
            this.activity = activity;
            this.models = models;
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page gets a new TouchImageView, which destroyItem removes again. The view
            // itself is the page key, so isViewFromObject compares by identity.
            TouchImageView img = new TouchImageView(container.getContext());
            Glide.with(activity).load(models.get(position).image).placeholder(R.drawable.app_placeholder_square).animate(android.R.anim.fade_in).into(img);
            container.addView(img, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }


    /**
     * The result pairs the HTTP status code with the response body text.
     */
    private class GetUser extends AsyncTask<String, Void, Pair<Integer, String>> {

        private TextView textView;
        private List<Pair<String, String>> list;

        GetUser(TextView textView, List<Pair<String, String>> list) {
            this.textView = textView;
            this.list = list;
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... url) {
            Response response = Core.getInstance().getNetConnection().postRequestForm(url[0], list);
            try {
                // The body is read here, off the main thread. Any exception, including one from a
                // missing response or body, becomes HTTP_UNKNOWN with an empty body.
                return Pair.create(response.code(), response.body().string());
            } catch (Exception ex) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            // The listener and the result are passed to the shared NetConnection in one call, and
            // onConnected receives the content as a JSON array of GetCustomerModel.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String content) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<GetCustomerModel>>() {
                    }.getType();
                    List<GetCustomerModel> customerList = gson.fromJson(content, type);

                    // Only the first customer is shown: first and last names are joined by a
                    // space, so "Ana" and "Lee" give "Ana Lee". An empty list leaves the text
                    // unchanged.
                    if (!customerList.isEmpty()) {
                        GetCustomerModel model = customerList.get(0);
                        textView.setText(model.firstname + " " + model.lastname);
                    }
                }

                @Override
                public void onError(String error) {

                }
            }, result);
        }
    }

}
