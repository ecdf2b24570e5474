/*
 * Fills a vertical product list from GetProductByCategoryModel entries and works the same way as
 * the grid variant, using list-item layouts and ids instead. onCreateViewHolder picks the coin or
 * normal layout based on the type derived from url, and onBindViewHolder loads the image, sets the
 * name, payment terms and prices, and wires the card to ProductDetailActivity with a shared image
 * transition. GetData holds the form-POST flow that shows a spinner, sends the request in the
 * background and reports the result in a Snackbar.
 */
package com.brirenor.mall.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirenor.mall.R;
import com.brirenor.mall.activity.ProductDetailActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.interfaces.OnConnectionListener;
import com.brirenor.mall.models.GetProductByCategoryModel;
import com.brirenor.mall.net.NetConnection;
import com.brirenor.mall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class GetProductByCategoryRecyclerListAdapter extends RecyclerView.Adapter<GetProductByCategoryRecyclerListAdapter.RowHolder> {

    private Activity activity;
    private final List<GetProductByCategoryModel> list;
    private CoordinatorLayout coordinatorLayout;
    /**
     * The endpoint this list was loaded from; getItemViewType matches it against one fixed address
     * to pick the type of every row.
     */
    private String url;

    /**
     * MS_COIN rows use the coin list layout and send product_type "ms_coin" to the detail screen;
     * NORMAL is returned for any other url.
     */
    private static final int MS_COIN = 0;
    private static final int NORMAL = 1;

    public GetProductByCategoryRecyclerListAdapter(Activity activity, CoordinatorLayout coordinatorLayout, List<GetProductByCategoryModel> list, String url) {
        this.coordinatorLayout = coordinatorLayout;
        this.activity = activity;
        this.list = list;
        this.url = url;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // RowHolder always looks up the get_product_by_category_list_item ids, so both inflated
        // layouts need them, or the lookups return null and binding fails.
        if (viewType == MS_COIN) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_ms_coin_product_list_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_product_by_category_list_item, parent, false);
        }

        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        final GetProductByCategoryModel categoriesModel = list.get(position);

        Glide.with(activity)
                .load(categoriesModel.product_image)
                .placeholder(R.drawable.app_placeholder_square)
                .animate(android.R.anim.fade_in)
                .into(holder.image);

        holder.title.setText(Utils.replaceText(categoriesModel.product_name));
        holder.paymentTerms.setText(categoriesModel.product_payment_terms_id);

        double value;

        // An empty special_price means the regular total is final; a non-empty one must be
        // numeric. For example, total 50.0 and special "45.5" show twoDecimal(50.0) struck through
        // and twoDecimal(45.5) as the final price.
        if (categoriesModel.special_price.isEmpty()) {
            value = categoriesModel.product_total_price;
            // Hidden explicitly, because a recycled holder may still have the original price
            // visible from a discounted product.
            holder.oriPrice.setVisibility(View.GONE);
        } else {
            value = Double.parseDouble(categoriesModel.special_price);
            holder.oriPrice.setVisibility(View.VISIBLE);
            holder.oriPrice.setText(categoriesModel.product_symbol + Utils.twoDecimal(categoriesModel.product_total_price));
            // Ors in the strike-through bit while keeping the view's existing paint flags.
            holder.oriPrice.setPaintFlags(holder.oriPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.finalPrice.setText(categoriesModel.product_symbol + Utils.twoDecimal(value));

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local extras for the detail screen; the name hides the adapter's product list
                // inside this listener.
                final List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("product_title", categoriesModel.product_name));
                list.add(Pair.create("product_id", categoriesModel.product_id));
                list.add(Pair.create("product_image", categoriesModel.product_image));
                list.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));

                // Pairs the thumbnail with its transition name so ActivityOptionsCompat can run
                // the scene transition into the detail screen.
                android.support.v4.util.Pair<View, String> image = android.support.v4.util.Pair.create(
                        holder.image,
                        ViewCompat.getTransitionName(holder.image));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image);

                // Only coin rows get the extra product_type entry; normal rows send just the four
                // basic extras.
                if (holder.getItemViewType() == MS_COIN) {
                    list.add(Pair.create("product_type", "ms_coin"));
                }

                Core.getInstance().getNavigator().startActivityWithTransition(activity, ProductDetailActivity.class, list, options.toBundle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Builds a bracketed key from an id, e.g. "7" gives "product[7]".
     */
    String createString(String product_id) {
        return "product[" + product_id + "]";
    }

    /**
     * Background POST task: strings[0] is the URL and list supplies the form fields; the spinner
     * appears before the request and is closed in onPostExecute on the UI thread.
     */
    private class GetData extends AsyncTask<String, Void, Pair<Integer, String>> {

        private final List<Pair<String, String>> list;
        private ProgressDialog progressDialog;

        GetData(List<Pair<String, String>> list) {
            this.list = list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The spinner blocks the back button and outside taps until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], list);
            Pair<Integer, String> result;
            // Reading the code and body inside the try means a null response, a null body or a
            // read failure all become the pair HTTP_UNKNOWN and "".
            try {
                result = Pair.create(response.code(), response.body().string());
            } catch (Exception exception) {
                result = Pair.create(NetConnection.HTTP_UNKNOWN, "");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Hands the raw result to NetConnection with a listener whose onConnected treats
            // exactly "1" as a successful cart add and whose onError shows the given message.
            Core.getInstance().getNetConnection().setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnected(String success) {
                    if (success.equals("1")) {
                        Snackbar.make(coordinatorLayout, R.string.product_added_to_cart, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(coordinatorLayout, R.string.product_failed_add_to_cart, Snackbar.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String message) {
                    Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                }
            }, result);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The result ignores position and depends only on url; a null url would throw
        // NullPointerException in this String switch.
        switch (url) {
            case "https://shop.example/api/getMccoinProduct.php":
                return MS_COIN;
            default:
                return NORMAL;
        }
    }

    /**
     * Holds one list row's views, found once when the holder is created.
     */
    class RowHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title, finalPrice, oriPrice, paymentTerms;
        CardView cardView;

        RowHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.get_product_by_category_list_item_card_view);
            image = itemView.findViewById(R.id.get_product_by_category_list_item_image);
            title = itemView.findViewById(R.id.get_product_by_category_list_item_title);
            finalPrice = itemView.findViewById(R.id.get_product_by_category_list_item_final_price);
            oriPrice = itemView.findViewById(R.id.get_product_by_category_list_item_ori_price);
            paymentTerms = itemView.findViewById(R.id.get_product_by_category_list_item_payment_terms);
        }
    }
}
