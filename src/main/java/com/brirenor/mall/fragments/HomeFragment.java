/*
 * Builds the shop home screen from three sources: category tiles from a JSON argument, a banner
 * area, and product grids that grow page by page as the user scrolls. onCreateView lays out the
 * tiles at once and starts GetData tasks for banners (only when a store is saved) and for home
 * products. Each task posts its form params, and its listener then switches on the task's URL to
 * fill the view. A home products answer always chains the first getProductsByPage request, and
 * each loaded page installs a scroll listener that asks for the next one. The page counter, the
 * taskRunning flag and progressBar are shared between that scroll listener and the task callbacks.
 */
package com.brirenor.mall.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.MainActivity;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.activity.ProductListActivity;
import com.brirenor.mall.adapters.GetProductByCategoryRecyclerGridAdapter;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetBannerModel;
import com.brirenor.mall.models.GetCategoryModel;
import com.brirenor.mall.models.GetHomeProductsModel;
import com.brirenor.mall.models.GetProductByCategoryModel;
import com.brirenor.mall.models.GetProductsByPageModel;
import com.brirenor.mall.models.GetStoreModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.GridAutofitLayoutManager;
import com.brirenor.mall.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * Fragment that is also the click listener for the view-more toggle. Its host must be a
 * MainActivity, because snackbars and product adapters take that activity's coordinator layout.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Tile backgrounds indexed by column 0 to 3. Every row of four reuses them in the same order,
     * so the index must stay below four.
     */
    private int[] colors = {R.drawable.home_circle_background_pink, R.drawable.home_circle_background_blue, R.drawable.home_circle_background_green, R.drawable.home_circle_background_orange};
    private Gson gson;
    private Activity activity;
    /**
     * True while the extra category rows are shown. It is flipped before each expand or collapse
     * animation starts.
     */
    private boolean isExpanded;
    private TextView viewMore;
    private LinearLayout homeHighlight, categoriesLayout2, bottomLayout;
    private ImageView mainImage;
    /**
     * Spinner added under the product grids for the page request in flight. It is null until the
     * first request that a scroll sets off.
     */
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    /**
     * size is the category circle edge in pixels. page is the last requested page of
     * getProductsByPage, one less again when a scroll's request fails, and reset to 1 after the
     * home products load.
     */
    private int size, page;
    /**
     * Set when a next-page request starts and cleared when its answer or error arrives. Reaching
     * the bottom again while a request is in flight therefore does not send a second request.
     */
    private boolean taskRunning;

    /**
     * From API 23 the platform calls this overload. The activity is kept only when the context is
     * one, because the tile and banner code needs an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Older platforms call only this deprecated overload, so the activity is stored here. On API
     * 23 and later, onAttach(Context) has already set it, and the version check skips a second
     * assignment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.activity = activity;
        }
    }

    /**
     * Casts the host to MainActivity, so any other host throws ClassCastException here. The result
     * goes to every product grid adapter.
     */
    CoordinatorLayout getCoordinatorLayout() {
        return ((MainActivity) activity).getCoordinatorLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gson = new Gson();
        // getDimension returns pixels, so size is the tile edge already scaled for the screen
        // density.
        size = (int) getResources().getDimension(R.dimen.fragment_main_highlight_size);
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        scrollView = (NestedScrollView) view.findViewById(R.id.fragment_home_scroll_view);
        mainImage = (ImageView) view.findViewById(R.id.fragment_home_main_image);
        homeHighlight = (LinearLayout) view.findViewById(R.id.fragment_home_highlight);
        LinearLayout categoriesLayout = (LinearLayout) view.findViewById(R.id.fragment_home_categories_layout);
        categoriesLayout2 = (LinearLayout) view.findViewById(R.id.fragment_home_categories_layout_2);
        viewMore = (TextView) view.findViewById(R.id.fragment_home_view_more);
        bottomLayout = (LinearLayout) view.findViewById(R.id.fragment_home_bottom_layout);
        viewMore.setOnClickListener(this);

        // The categories arrive as a JSON array string. Gson returns null for a missing string,
        // and a null list skips all tile building below.
        String strData = getArguments().getString("category");
        Type collectionType = new TypeToken<ArrayList<GetCategoryModel>>() {
        }.getType();
        final List<GetCategoryModel> list = gson.fromJson(strData, collectionType);
        if (list != null) {
            // With more than four categories, the first four go in an always-shown row. The rest
            // go in rows of four inside categoriesLayout2, behind the view-more toggle.
            if (list.size() > 4) {
                final LinearLayout container1 = new LinearLayout(activity);
                container1.setOrientation(LinearLayout.HORIZONTAL);
                container1.setPadding(0, 0, 0, Utils.convertDpToPixel(10, activity));

                for (int i = 0; i < 4; i++) {
                    // model is a fresh final local on each pass, so each click listener captures
                    // its own category.
                    final GetCategoryModel model = list.get(i);
                    LinearLayout layout1 = new LinearLayout(activity);
                    // Width 0 with weight 1 splits the row evenly among the four wrappers. Each
                    // square size-by-size tile sits centred in its cell.
                    layout1.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1));
                    layout1.setGravity(Gravity.CENTER);

                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setAllCaps(true);
                    textView.setBackground(ContextCompat.getDrawable(activity, colors[i]));
                    textView.setText(Utils.replaceText(model.name));
                    // A tapped tile opens the product list for its category, passing the category
                    // endpoint, the title and the category id as navigator params.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final List<Pair<String, String>> params = new ArrayList<>();
                            params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                            params.add(Pair.create("tab_title", model.name));
                            params.add(Pair.create("category", model.category_id));
                            Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                        }
                    });

                    layout1.addView(textView);
                    container1.addView(layout1);
                    // The first row is attached only after its fourth tile is in place, so it is
                    // added exactly once.
                    if (i == 3) {
                        categoriesLayout.addView(container1);
                    }
                }

                // colorCounter is the column within the current extra row. A value of 0 starts a
                // new row, and 3 closes the row and resets to 0.
                int colorCounter = 0;
                LinearLayout container2 = null;
                for (int i = 4; i < list.size(); i++) {
                    final GetCategoryModel model = list.get(i);
                    if (colorCounter == 0) {
                        container2 = new LinearLayout(activity);
                        container2.setOrientation(LinearLayout.HORIZONTAL);
                        container2.setPadding(0, 0, 0, Utils.convertDpToPixel(10, activity));
                    }

                    LinearLayout layout2 = new LinearLayout(activity);
                    layout2.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1));
                    layout2.setGravity(Gravity.CENTER);

                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setAllCaps(true);
                    // Extra rows pick colours by column, the same way as the first row.
                    textView.setBackground(ContextCompat.getDrawable(activity, colors[colorCounter]));
                    textView.setText(Utils.replaceText(model.name));
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final List<Pair<String, String>> params = new ArrayList<>();
                            params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                            params.add(Pair.create("tab_title", model.name));
                            params.add(Pair.create("category", model.category_id));
                            Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                        }
                    });

                    layout2.addView(textView);
                    container2.addView(layout2);
                    // A row of four is attached to categoriesLayout2 as soon as it fills.
                    if (colorCounter == 3) {
                        categoriesLayout2.addView(container2);
                        colorCounter = 0;
                    } else {
                        colorCounter++;
                    }

                    // On the last category, a partial row still has to be attached. With 10
                    // categories, the 6 extra fill one row; at i = 9 one child is below 1.5, so
                    // the two-tile row is added. With 12, two rows are already in and 2 is not
                    // below 2.0, so nothing is added twice.
                    if (i == list.size() - 1) {
                        if (categoriesLayout2.getChildCount() < (list.size() - 4) / 4.0) {
                            categoriesLayout2.addView(container2);
                        }
                    }
                }
            } else {
                // Four or fewer categories fit one row, so the toggle is hidden. These tiles are
                // 250 pixels wide and fill the wrapper height instead of using size. colors[i]
                // stays in range because i is at most 3.
                viewMore.setVisibility(View.GONE);
                final LinearLayout container1 = new LinearLayout(activity);
                container1.setOrientation(LinearLayout.HORIZONTAL);
                container1.setPadding(0, 0, 0, Utils.convertDpToPixel(10, activity));
                for (int i = 0; i < list.size(); i++) {
                    final GetCategoryModel model = list.get(i);
                    LinearLayout layout1 = new LinearLayout(activity);
                    layout1.setLayoutParams(new LinearLayout.LayoutParams(0, 250, 1));
                    layout1.setGravity(Gravity.CENTER);

                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.MATCH_PARENT));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setAllCaps(true);
                    textView.setBackground(ContextCompat.getDrawable(activity, colors[i]));
                    textView.setText(Utils.replaceText(model.name));
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final List<Pair<String, String>> params = new ArrayList<>();
                            params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                            params.add(Pair.create("tab_title", model.name));
                            params.add(Pair.create("category", model.category_id));
                            Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                        }
                    });

                    layout1.addView(textView);
                    container1.addView(layout1);
                    // The single row is attached after its last tile. An empty list attaches no
                    // row at all.
                    if (i == list.size() - 1) {
                        categoriesLayout.addView(container1);
                    }
                }
            }
        }

        // Banners are fetched only when a store has been saved. Its store_id is parsed as an int,
        // which throws NumberFormatException for non-numeric text. That value plus one is sent as
        // the store parameter, so a stored id of 2 sends 3.
        String loadedStore = SharedPref.getInstance(activity).getStore();
        if (!loadedStore.isEmpty()) {
            int loadedIndex = Integer.parseInt(gson.fromJson(loadedStore, GetStoreModel.class).store_id);
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(Pair.create("store", String.valueOf(loadedIndex + 1)));
            // Both start-up requests use the thread-pool executor, so the banner and home product
            // calls can run side by side instead of queuing one after the other.
            new GetData(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop-api.example/shop_api/getBanner.php");
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
        // Home products are always requested with the current currency. Their answer later starts
        // the paged product list.
        new GetData(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://shop-api.example/shop_api/GetHomeProducts.php");

        return view;
    }

    /**
     * The label is switched before the animation starts, and isExpanded alone decides the
     * direction. Taps therefore alternate between expand and collapse, even while an animation is
     * still running.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_home_view_more) {
            if (isExpanded) {
                isExpanded = false;
                viewMore.setText(getString(R.string.view_more));
                collapse(categoriesLayout2);
            } else {
                isExpanded = true;
                viewMore.setText(getString(R.string.view_less));
                expand(categoriesLayout2);
            }
        }
    }

    /**
     * Grows v from almost nothing to its full content height. Measuring at the parent's exact
     * width with unlimited height gives that target height.
     */
    private void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to one pixel before the view becomes visible, so the first frame shows
        // it nearly closed rather than at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Before the last frame the height grows linearly, so 40% of a 500 px target is
                // 200 px. On the last frame it returns to WRAP_CONTENT, so later content changes
                // can resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per dp of height: 600 px at density 3 gives 200 ms.
        animation.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    /**
     * Shrinks v from its last measured height and then hides it. A view that was never laid out
     * measures 0, and the animation then lasts 0 ms.
     */
    private void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view with GONE instead of setting height 0. The
                // shrunken height stays in the layout params, and expand overwrites it before
                // showing the view again.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * One-shot background POST. The form params come in at construction and the endpoint URL as
     * the single execute argument. That URL picks both the request call and the result handler.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {
        private List<Pair<String, String>> list;
        /**
         * Set in doInBackground and read in onPostExecute and its listener. AsyncTask makes that
         * write visible on the main thread.
         */
        private String url;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        /**
         * Runs off the main thread and returns the HTTP code paired with the body text.
         */
        @Override
        protected Pair<Integer, String> doInBackground(String... params) {
            url = params[0];
            Response response;
            // The banner endpoint uses its own request call. Every other URL goes through the
            // plain form post.
            if (url.equals("https://shop-api.example/shop_api/getBanner.php"))
                response = Core.getInstance().getNetConnection().postRequestFormGetBanner(params[0], list);
            else
                response = Core.getInstance().getNetConnection().postRequestForm(params[0], list);
            // Any failure reading the code or body becomes HTTP_UNKNOWN with an empty body,
            // instead of crashing the worker thread. That includes the NullPointerException thrown
            // when no response object came back.
            try {
                return Pair.create(response.code(), response.body().string());
            } catch (Exception e) {
                return Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
        }

        /**
         * Runs on the main thread. It gives the shared NetConnection this task's result pair
         * together with a new listener. onConnected receives the body text, and onError receives a
         * message.
         */
        @Override
        protected void onPostExecute(Pair<Integer, String> pair) {
            super.onPostExecute(pair);
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String result) {
                    switch (url) {
                        // The banner JSON is an array. The first entry fills the main image, and
                        // the rest build the highlight area under it.
                        case "https://shop-api.example/shop_api/getBanner.php":
                            Type collectionType = new TypeToken<ArrayList<GetBannerModel>>() {
                            }.getType();
                            List<GetBannerModel> list = gson.fromJson(result, collectionType);
                            if (list != null && !list.isEmpty()) {
                                final GetBannerModel first = list.get(0);
                                // Glide is skipped once the activity is destroyed, because Glide
                                // refuses to start a load for a destroyed activity.
                                if (!activity.isDestroyed())
                                    Glide.with(activity).load(first.image).placeholder(R.drawable.app_placeholder_landscape).animate(android.R.anim.fade_in).into(mainImage);
                                mainImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A banner prefers a product. A non-empty product_id opens
                                        // its detail page; otherwise a non-empty category_id opens
                                        // the category list. A banner with neither does nothing on
                                        // tap.
                                        if (first.product_id.isEmpty()) {
                                            if (!first.category_id.isEmpty()) {
                                                final List<Pair<String, String>> params = new ArrayList<>();
                                                params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                                                params.add(Pair.create("tab_title", first.name));
                                                params.add(Pair.create("category", first.category_id));
                                                Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                                            }
                                        } else {
                                            final List<Pair<String, String>> params = new ArrayList<>();
                                            params.add(Pair.create("product_title", first.name));
                                            params.add(Pair.create("product_id", first.product_id));
                                            params.add(Pair.create("product_image", first.image));
                                            Core.getInstance().getNavigator().startActivity(activity, ProductDetailActivity.class, params);
                                        }
                                    }
                                });

                                // colorCounter cycles 1, 2, 3 over the remaining banners. At 1 a
                                // full-width image goes straight into homeHighlight; at 2 a
                                // horizontal row starts with the left image; at 3 the right image
                                // is added and the row is attached. With five banners, entry 0 is
                                // the main image, 1 is full width, 2 and 3 share a row, and 4 is
                                // full width again.
                                int colorCounter = 1;
                                LinearLayout colorContainer = null;
                                for (int i = 1; i < list.size(); i++) {
                                    final GetBannerModel model2 = list.get(i);
                                    LinearLayout.LayoutParams params;

                                    if (colorCounter == 1) {
                                        ImageView image = new ImageView(activity);
                                        // A zero height with weight 1 sizes this image by weight
                                        // along homeHighlight. The light gray background shows
                                        // behind the image.
                                        image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
                                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        image.setBackgroundColor(ContextCompat.getColor(activity, R.color.lightGray));
                                        if (!activity.isDestroyed())
                                            Glide.with(activity).load(model2.image).placeholder(R.drawable.app_placeholder_landscape).animate(android.R.anim.fade_in).into(image);
                                        image.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (model2.product_id.isEmpty()) {
                                                    if (!model2.category_id.isEmpty()) {
                                                        final List<Pair<String, String>> params = new ArrayList<>();
                                                        params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                                                        params.add(Pair.create("tab_title", model2.name));
                                                        params.add(Pair.create("category", model2.category_id));
                                                        Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                                                    }
                                                } else {
                                                    final List<Pair<String, String>> params = new ArrayList<>();
                                                    params.add(Pair.create("product_title", model2.name));
                                                    params.add(Pair.create("product_id", model2.product_id));
                                                    params.add(Pair.create("product_image", model2.image));
                                                    Core.getInstance().getNavigator().startActivity(activity, ProductDetailActivity.class, params);
                                                }
                                            }
                                        });
                                        homeHighlight.addView(image);
                                        colorCounter++;
                                    } else {
                                        // Paired images split their row equally. The 2 dp margins
                                        // on the inner sides leave a 4 dp gap between them, and
                                        // the row itself sits 5 dp below the item above it.
                                        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                        if (colorCounter == 2) {
                                            LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            linearParam.setMargins(0, Utils.convertDpToPixel(5, activity), 0, 0);
                                            colorContainer = new LinearLayout(activity);
                                            colorContainer.setLayoutParams(linearParam);
                                            colorContainer.setOrientation(LinearLayout.HORIZONTAL);
                                            params.setMargins(0, 0, Utils.convertDpToPixel(2, activity), 0);
                                        } else {
                                            params.setMargins(Utils.convertDpToPixel(2, activity), 0, 0, 0);
                                        }

                                        ImageView image = new ImageView(activity);
                                        image.setLayoutParams(params);
                                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        if (!activity.isDestroyed())
                                            Glide.with(activity).load(model2.image).placeholder(R.drawable.app_placeholder_landscape).animate(android.R.anim.fade_in).into(image);
                                        image.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (model2.product_id.isEmpty()) {
                                                    if (!model2.category_id.isEmpty()) {
                                                        final List<Pair<String, String>> params = new ArrayList<>();
                                                        params.add(Pair.create("url", "https://shop-api.example/shop_api/getProductbyCategory.php"));
                                                        params.add(Pair.create("tab_title", model2.name));
                                                        params.add(Pair.create("category", model2.category_id));
                                                        Core.getInstance().getNavigator().startActivity(activity, ProductListActivity.class, params);
                                                    }
                                                } else {
                                                    final List<Pair<String, String>> params = new ArrayList<>();
                                                    params.add(Pair.create("product_title", model2.name));
                                                    params.add(Pair.create("product_id", model2.product_id));
                                                    params.add(Pair.create("product_image", model2.image));
                                                    Core.getInstance().getNavigator().startActivity(activity, ProductDetailActivity.class, params);
                                                }
                                            }
                                        });

                                        // colorContainer is already set here, because a counter
                                        // value of 2 creates it before its first image arrives.
                                        if (colorContainer != null)
                                            colorContainer.addView(image);

                                        // The row joins homeHighlight only after its second image.
                                        // The cycle then restarts with a full-width image.
                                        if (colorCounter == 3) {
                                            homeHighlight.addView(colorContainer);
                                            colorCounter = 1;
                                        } else {
                                            colorCounter++;
                                        }
                                    }
                                }
                            }
                            break;
                        // Each home widget that has products becomes a title plus its own grid,
                        // appended to bottomLayout in response order. Widgets with an empty
                        // product list are skipped.
                        case "https://shop-api.example/shop_api/GetHomeProducts.php":
                            Type collectionType2 = new TypeToken<ArrayList<GetHomeProductsModel>>() {
                            }.getType();
                            List<GetHomeProductsModel> list2 = gson.fromJson(result, collectionType2);
                            if (list2 != null && !list2.isEmpty()) {
                                for (int i = 0; i < list2.size(); i++) {
                                    GetHomeProductsModel model = list2.get(i);
                                    if (!model.products.isEmpty()) {
                                        List<GetProductByCategoryModel> products = model.products;

                                        // The title is inflated without a parent, so the root
                                        // layout_ params from its XML are not applied. It is added
                                        // to bottomLayout just before its grid.
                                        View title = activity.getLayoutInflater().inflate(R.layout.layout_home_category_title, null);
                                        TextView titleText = (TextView) title.findViewById(R.id.layout_home_category_title_text);
                                        titleText.setText(Utils.replaceText(model.widget_name));
                                        titleText.setAllCaps(true);

                                        RecyclerView recyclerView = new RecyclerView(activity);
                                        // Each grid gets its own layout manager, built from 180 dp
                                        // converted to pixels. A RecyclerView layout manager
                                        // cannot be shared between views.
                                        GridAutofitLayoutManager gridLayoutManager = new GridAutofitLayoutManager(activity.getApplicationContext(), Utils.convertDpToPixel(180, activity));
                                        recyclerView.setLayoutManager(gridLayoutManager);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        // Nested scrolling is off so the grid moves with the outer
                                        // NestedScrollView instead of scrolling inside itself.
                                        recyclerView.setNestedScrollingEnabled(false);

                                        // A widget with more than nine products shows only the
                                        // first ten: 15 products give subList(0, 10), while 9 are
                                        // shown as they are.
                                        RecyclerView.Adapter adapter = products.size() > 9 ?
                                                new GetProductByCategoryRecyclerGridAdapter(activity, getCoordinatorLayout(), products.subList(0, 10), url) :
                                                new GetProductByCategoryRecyclerGridAdapter(activity, getCoordinatorLayout(), products, url);
                                        recyclerView.setAdapter(adapter);

                                        bottomLayout.addView(title);
                                        bottomLayout.addView(recyclerView);
                                    }
                                }
                            }

                            // Whatever the home products held, the paged list restarts at page 1
                            // with the customer and currency. execute() runs this request on
                            // AsyncTask's serial executor by default, not on the thread pool.
                            page = 1;
                            List<Pair<String, String>> params = new ArrayList<>();
                            params.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                            params.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                            params.add(Pair.create("page", String.valueOf(page)));
                            new GetData(params).execute("https://shop-api.example/shop_api/getProductsByPage.php");

                            break;
                        case "https://shop-api.example/shop_api/getProductsByPage.php":
                            // The in-flight flag and spinner are cleared before parsing, so a page
                            // with no products still frees the scroll trigger.
                            taskRunning = false;
                            if (progressBar != null)
                                bottomLayout.removeView(progressBar);
                            // A body Gson cannot map gives null and skips the grid, and so does an
                            // empty product list.
                            GetProductsByPageModel responseModel = gson.fromJson(result, GetProductsByPageModel.class);
                            if (responseModel != null && !responseModel.products.isEmpty()) {
                                List<GetProductByCategoryModel> responseList = responseModel.products;
                                // Only the first page gets a section title. Later pages append
                                // their own grid directly under the previous one.
                                if (page == 1) {
                                    View title = activity.getLayoutInflater().inflate(R.layout.layout_home_category_title, null);
                                    TextView titleText = (TextView) title.findViewById(R.id.layout_home_category_title_text);
                                    titleText.setText(Utils.replaceText(responseModel.widget_name));
                                    titleText.setAllCaps(true);
                                    bottomLayout.addView(title);
                                }

                                GridAutofitLayoutManager gridLayoutManager2 = new GridAutofitLayoutManager(activity.getApplicationContext(), Utils.convertDpToPixel(180, activity));
                                RecyclerView recyclerView = new RecyclerView(activity);
                                recyclerView.setLayoutManager(gridLayoutManager2);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setNestedScrollingEnabled(false);
                                // The adapter gets this request's endpoint URL, as the home widget
                                // grids do.
                                recyclerView.setAdapter(new GetProductByCategoryRecyclerGridAdapter(activity, getCoordinatorLayout(), responseList, url));

                                bottomLayout.addView(recyclerView);
                                // Load the next page once the scroll view reaches its bottom
                                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                    @Override
                                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                        // canScrollVertically(1) is false once the content can
                                        // move no further down, which means the user has reached
                                        // the bottom. Each loaded page sets a new listener that
                                        // replaces the previous one.
                                        if (!scrollView.canScrollVertically(1)) {
                                            if (!taskRunning) {
                                                taskRunning = true;
                                                // The spinner takes focus so the scroll view brings
                                                // it into sight at the bottom.
                                                progressBar = new ProgressBar(activity);
                                                progressBar.setFocusable(true);
                                                progressBar.setFocusableInTouchMode(true);
                                                bottomLayout.addView(progressBar);
                                                progressBar.requestFocus();
                                                List<Pair<String, String>> params = new ArrayList<>();
                                                params.add(Pair.create("customer_id", Core.getInstance().getDataHolder().getCustomerId()));
                                                params.add(Pair.create("currency_id", Core.getInstance().getDataHolder().getCurrency()));
                                                // page is incremented before it is sent, so after
                                                // page 1 the next request asks for page 2. onError
                                                // undoes the step if that request fails.
                                                params.add(Pair.create("page", String.valueOf(++page)));
                                                new GetData(params).execute("https://shop-api.example/shop_api/getProductsByPage.php");
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }

                // Called for a failing request to any endpoint. Only a page request still marked
                // running rolls back page and removes the spinner, while every error is shown as a
                // long snackbar.
                @Override
                public void onError(String error) {
                    // A failed next page frees the scroll to ask for that page again.
                    if (url.equals("https://shop-api.example/shop_api/getProductsByPage.php") && taskRunning) {
                        taskRunning = false;
                        bottomLayout.removeView(progressBar);
                        page--;
                    }
                    Snackbar.make(((MainActivity) activity).getCoordinatorLayout(), error, Snackbar.LENGTH_LONG).show();
                }
            }, pair);
        }
    }
}
