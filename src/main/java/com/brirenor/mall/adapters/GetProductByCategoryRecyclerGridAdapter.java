/*
 * Fills a product grid from a list of GetProductByCategoryModel entries. It picks one of two item
 * layouts based on the adapter's url and, when a card is tapped, opens ProductDetailActivity with
 * a shared-element image transition. onCreateViewHolder inflates the layout for the type that
 * getItemViewType returns, and RowHolder looks up the card's views once. onBindViewHolder then
 * loads the image with Glide, fills the texts and prices, and attaches the click handler. The
 * inner GetData task posts form fields on a background thread and reports the outcome in a
 * Snackbar on the shared coordinatorLayout.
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

public class GetProductByCategoryRecyclerGridAdapter extends RecyclerView.Adapter<GetProductByCategoryRecyclerGridAdapter.RowHolder> {

    private Activity activity;
    private final List<GetProductByCategoryModel> list;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Compared against one fixed endpoint in getItemViewType, so this single value decides the
     * view type of every row at once.
     */
    private String url;

    /**
     * View types returned by getItemViewType; MS_COIN selects the coin grid layout and adds a
     * product_type extra when the card is clicked.
     */
    private static final int MS_COIN = 0;
    private static final int NORMAL = 1;

    public GetProductByCategoryRecyclerGridAdapter(Activity activity, CoordinatorLayout coordinatorLayout, List<GetProductByCategoryModel> list, String url) {
        this.coordinatorLayout = coordinatorLayout;
        this.activity = activity;
        this.list = list;
        this.url = url;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Both branches feed the same RowHolder, so each layout must contain the
        // get_product_by_category_grid_item ids; findViewById returns null for a missing id and
        // binding would then throw.
        if (viewType == MS_COIN) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_ms_coin_product_grid_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.get_product_by_category_grid_item, parent, false);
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

        // special_price is a string: empty means no discount, otherwise it must parse as a double
        // or parseDouble throws NumberFormatException. For example, a total of 100.0 with special
        // "80" shows a struck-through original from twoDecimal(100.0) and a final price from
        // twoDecimal(80.0), both prefixed with product_symbol.
        if (categoriesModel.special_price.isEmpty()) {
            value = categoriesModel.product_total_price;
            // Visibility is set in both branches because holders are recycled; a row reused from a
            // discounted item would otherwise keep showing the old original price.
            holder.oriPrice.setVisibility(View.GONE);
        } else {
            value = Double.parseDouble(categoriesModel.special_price);
            holder.oriPrice.setVisibility(View.VISIBLE);
            holder.oriPrice.setText(categoriesModel.product_symbol + Utils.twoDecimal(categoriesModel.product_total_price));
            // The strike-through flag is only ever added, never cleared, which has no visible
            // effect because the view is GONE whenever there is no special price.
            holder.oriPrice.setPaintFlags(holder.oriPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        holder.finalPrice.setText(categoriesModel.product_symbol + Utils.twoDecimal(value));

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local list shadows the adapter's list field; it holds the key/value extras
                // handed to the navigator.
                final List<Pair<String, String>> list = new ArrayList<>();
                list.add(Pair.create("product_title", categoriesModel.product_name));
                list.add(Pair.create("product_id", categoriesModel.product_id));
                list.add(Pair.create("product_image", categoriesModel.product_image));
                list.add(Pair.create("transition_name", ViewCompat.getTransitionName(holder.image)));

                // The image view and its transition name form the shared element, so the detail
                // screen can animate the same picture in; the name is read from the view at click
                // time.
                android.support.v4.util.Pair<View, String> image = android.support.v4.util.Pair.create(
                        holder.image,
                        ViewCompat.getTransitionName(holder.image));

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image);

                // Read from the holder when clicked, which matches the type the row was created
                // with in onCreateViewHolder.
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
     * Wraps an id as a bracketed form key, so "42" becomes "product[42]".
     */
    String createString(String product_id) {
        return "product[" + product_id + "]";
    }

    /**
     * Performs a form POST off the UI thread: onPreExecute shows a spinner, doInBackground sends
     * strings[0] as the URL with list as the fields, and onPostExecute dismisses the spinner and
     * hands the status and body to NetConnection.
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
            // Not cancelable, so the user cannot close it while the request runs; onPostExecute is
            // the only place that dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            Response response = Core.getInstance().getNetConnection().postRequestForm(strings[0], list);
            Pair<Integer, String> result;
            // Any exception, including a null response or body since both are dereferenced inside
            // the try, yields HTTP_UNKNOWN with an empty body instead of ending the task with an
            // error.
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
            // The status/body pair is passed to NetConnection together with this listener; in
            // onConnected, a value of exactly "1" shows the added-to-cart message and any other
            // value shows the failure message.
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
        // Every position gets the same type, so all rows share one layout; url must be non-null,
        // because a switch on a null String throws NullPointerException.
        switch (url) {
            case "https://shop.example/api/getMccoinProduct.php":
                return MS_COIN;
            default:
                return NORMAL;
        }
    }

    /**
     * Caches the card's views once per inflated item, so binding does not search the view tree
     * again on every scroll.
     */
    class RowHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title, paymentTerms, finalPrice, oriPrice;
        CardView cardView;

        RowHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.get_product_by_category_grid_item_card_view);
            image = itemView.findViewById(R.id.get_product_by_category_grid_item_image);
            title = itemView.findViewById(R.id.get_product_by_category_grid_item_title);
            paymentTerms = itemView.findViewById(R.id.get_product_by_category_grid_item_payment_terms);
            finalPrice = itemView.findViewById(R.id.get_product_by_category_grid_item_final_price);
            oriPrice = itemView.findViewById(R.id.get_product_by_category_grid_item_ori_price);
        }
    }
}
