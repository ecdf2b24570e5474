// Stand-in server (stands in for the shop's PHP back end and its merchant host in tests): stores,
// languages, currencies, categories, banners and popups, product lists and details, options and
// prices, FAQ and help page, nearby merchants and shop details. Data: stubs/server/catalog.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Data.str;
import static stubserver.Data.num;
import static stubserver.Data.text;

public class Catalog {

    private static final Pattern OPTION_KEY = Pattern.compile("options\\[(\\d+)\\]\\[(type|product_option_id|product_option_value_id)\\](?:\\[(\\d+)\\])?");

    static void register(Map<String, Endpoint> m) {
        m.put("getStore", Catalog::getStore);
        m.put("getLanguage", Catalog::getLanguage);
        m.put("getCurrency", Catalog::getCurrency);
        m.put("getCategory", Catalog::getCategory);
        m.put("popup", r -> banners(r, "popup"));
        m.put("getBanner", r -> banners(r, "home"));
        m.put("GetHomeProducts", Catalog::getHomeProducts);
        m.put("getProductsByPage", Catalog::getProductsByPage);
        m.put("getSpecial", Catalog::getSpecial);
        m.put("getMostViewedProduct", Catalog::getMostViewedProduct);
        m.put("getBestSeller", Catalog::getBestSeller);
        m.put("getProductbyCategory", Catalog::getProductByCategory);
        m.put("getProductByName", Catalog::getProductByName);
        m.put("getMccoinProduct", Catalog::getMsCoinProducts);
        m.put("getProductByID", Catalog::getProductById);
        m.put("getProductOption", Catalog::getProductOption);
        m.put("getProductUpdatedPrice", Catalog::getProductUpdatedPrice);
        m.put("getProductPromotion", Catalog::getProductPromotion);
        m.put("getFaq", Catalog::getFaq);
        // help.shop.example/ (the help center page the settings screen opens)
        m.put("", Catalog::helpCenter);
        m.put("NearbyLocation", Catalog::nearbyLocation);
        m.put("ShopDetails", Catalog::shopDetails);
    }

    // ---------------------------------------------------------------- stores, languages, currencies

    static Object getStore(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Data.arr("stores")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("store_id", str(s, "store_id"));
            o.addProperty("name", str(s, "name"));
            o.addProperty("url", str(s, "url"));
            o.add("currency", currencyJson(Data.currency(str(s, "currency_id"))));
            out.add(o);
        }
        return out;
    }

    static JsonObject currencyJson(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"currency_id", "title", "code", "symbol_left", "symbol_right", "decimal_place", "value", "status", "date_modified"}) {
            o.addProperty(k, str(c, k));
        }
        return o;
    }

    static Object getLanguage(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject l : sorted(enabled(Data.arr("languages")), "sort_order")) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"language_id", "name", "code", "locale", "image", "directory", "sort_order"}) {
                o.addProperty(k, str(l, k));
            }
            out.add(o);
        }
        return out;
    }

    static Object getCurrency(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject c : enabled(Data.arr("currencies"))) {
            out.add(currencyJson(c));
        }
        return out;
    }

    // ---------------------------------------------------------------- categories

    static Object getCategory(Req r) {
        String lang = Data.language(r);
        List<JsonObject> categories = sorted(enabled(Data.arr("categories")), "sort_order");
        JsonArray out = new JsonArray();
        for (JsonObject c : categories) {
            if (!"0".equals(str(c, "parent_id", "0"))) {
                continue;
            }
            JsonObject o = categoryJson(c, lang);
            JsonArray subs = new JsonArray();
            for (JsonObject s : categories) {
                if (str(c, "category_id").equals(str(s, "parent_id"))) {
                    subs.add(categoryJson(s, lang));
                }
            }
            o.add("sub_category", subs);
            out.add(o);
        }
        return out;
    }

    private static JsonObject categoryJson(JsonObject c, String lang) {
        JsonObject o = new JsonObject();
        o.addProperty("category_id", str(c, "category_id"));
        o.addProperty("store_id", str(c, "store_id", "0"));
        o.addProperty("name", text(c.get("name"), lang));
        o.addProperty("description", text(c.get("description"), lang));
        o.addProperty("image", str(c, "image"));
        o.addProperty("parent_id", str(c, "parent_id", "0"));
        o.addProperty("column", str(c, "column", "1"));
        o.addProperty("status", str(c, "status", "1"));
        return o;
    }

    /** The category and every category below it. */
    private static Set<String> categoryTree(String categoryId) {
        Set<String> ids = new HashSet<>();
        ids.add(categoryId);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (JsonElement e : Data.arr("categories")) {
                JsonObject c = e.getAsJsonObject();
                if (ids.contains(str(c, "parent_id")) && ids.add(str(c, "category_id"))) {
                    grown = true;
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- banners and popups

    /**
     * The app sends store as store_id + 1 for both the popup (SplashActivity) and the home
     * banners (HomeFragment).
     */
    static Object banners(Req r, String placement) {
        String lang = Data.language(r);
        String storeId = "0";
        try {
            storeId = String.valueOf(Integer.parseInt(r.get("store", "").trim()) - 1);
        } catch (NumberFormatException ignored) {
        }
        JsonArray out = new JsonArray();
        for (JsonObject b : sorted(enabled(Data.arr("banners")), "sort_order")) {
            if (!placement.equals(str(b, "placement")) || !storeId.equals(str(b, "store_id", "0"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("banner_id", str(b, "banner_id"));
            o.addProperty("banner_image_id", str(b, "banner_image_id"));
            o.addProperty("product_id", str(b, "product_id"));
            o.addProperty("category_id", str(b, "category_id"));
            o.addProperty("name", text(b.get("title"), lang));
            o.addProperty("image", text(b.get("image"), lang));
            o.addProperty("status", str(b, "status", "1"));
            o.addProperty("link", str(b, "link"));
            o.addProperty("title", text(b.get("title"), lang));
            o.addProperty("language_id", lang);
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- product lists

    static Object getHomeProducts(Req r) {
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        JsonArray out = new JsonArray();
        for (JsonObject w : sorted(enabled(Data.arr("home_widgets")), "sort_order")) {
            List<JsonObject> products;
            String module = str(w, "module");
            int limit = (int) num(w, "limit");
            switch (module) {
                case "latest":
                    products = enabledProducts();
                    products.sort(Comparator.comparing((JsonObject p) -> str(p, "date_added")).reversed());
                    break;
                case "special":
                    products = specials();
                    break;
                case "bestseller":
                    products = bestSellers();
                    break;
                default:
                    products = new ArrayList<>();
                    JsonElement ids = w.get("product_ids");
                    if (ids != null && ids.isJsonArray()) {
                        for (JsonElement id : ids.getAsJsonArray()) {
                            JsonObject p = Data.product(id.getAsString());
                            if (p != null && isEnabled(p)) {
                                products.add(p);
                            }
                        }
                    }
                    break;
            }
            if (limit > 0 && products.size() > limit) {
                products = products.subList(0, limit);
            }
            JsonObject o = new JsonObject();
            o.addProperty("module", module);
            o.addProperty("widget_name", text(w.get("widget_name"), lang));
            o.addProperty("banner1", str(w, "banner1"));
            o.addProperty("banner2", str(w, "banner2"));
            o.addProperty("banner3", str(w, "banner3"));
            o.add("products", rows(products, lang, cur, null));
            out.add(o);
        }
        return out;
    }

    static Object getProductsByPage(Req r) {
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        int size = (int) num(StubServer.data(), "product_page_size");
        if (size < 1) {
            size = 10;
        }
        int page = Math.max(1, r.getInt("page", 1));
        List<JsonObject> all = sorted(enabledProducts(), "sort_order");
        int from = Math.min((page - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        JsonObject o = new JsonObject();
        o.addProperty("widget_name", text(StubServer.data().get("products_by_page_widget"), lang));
        o.addProperty("total_records", all.size());
        o.addProperty("page", page);
        o.addProperty("size", size);
        o.add("products", rows(all.subList(from, to), lang, cur, null));
        return o;
    }

    static Object getSpecial(Req r) {
        return rows(specials(), Data.language(r), Data.currency(r.get("currency_id")), null);
    }

    static Object getMostViewedProduct(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : enabledProducts()) {
            if (num(p, "viewed") > 0) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingDouble((JsonObject p) -> num(p, "viewed")).reversed());
        return rows(limit(list, 10), Data.language(r), Data.currency(r.get("currency_id")), null);
    }

    static Object getBestSeller(Req r) {
        return rows(limit(bestSellers(), 10), Data.language(r), Data.currency(r.get("currency_id")), null);
    }

    static Object getProductByCategory(Req r) {
        String category = r.get("category");
        if ((category == null || category.trim().isEmpty()) && r.get("name") != null) {
            return getProductByName(r);
        }
        List<JsonObject> list = new ArrayList<>();
        if (category != null && !category.trim().isEmpty()) {
            Set<String> tree = categoryTree(category.trim());
            for (JsonObject p : sorted(enabledProducts(), "sort_order")) {
                JsonElement cats = p.get("categories");
                if (cats != null && cats.isJsonArray()) {
                    for (JsonElement c : cats.getAsJsonArray()) {
                        if (tree.contains(c.getAsString())) {
                            list.add(p);
                            break;
                        }
                    }
                }
            }
        }
        return rows(list, Data.language(r), Data.currency(r.get("currency_id")), category == null ? null : category.trim());
    }

    /** Search by name in the language asked for, letter case ignored. */
    static Object getProductByName(Req r) {
        String lang = Data.language(r);
        String name = r.get("name", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        if (!name.isEmpty()) {
            for (JsonObject p : sorted(enabledProducts(), "sort_order")) {
                if (text(p.get("name"), lang).toLowerCase(Locale.ROOT).contains(name)) {
                    list.add(p);
                }
            }
        }
        return rows(list, lang, Data.currency(r.get("currency_id")), null);
    }

    /** The products sold for MS coin (product_type ms_coin). */
    static Object getMsCoinProducts(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : sorted(enabledProducts(), "sort_order")) {
            if ("ms_coin".equals(str(p, "product_type"))) {
                list.add(p);
            }
        }
        return rows(list, Data.language(r), Data.currency(r.get("currency_id")), null);
    }

    private static List<JsonObject> specials() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : sorted(enabledProducts(), "sort_order")) {
            if (Data.activeSpecial(p) != null) {
                list.add(p);
            }
        }
        return list;
    }

    private static List<JsonObject> bestSellers() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : enabledProducts()) {
            if (num(p, "sold") > 0) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingDouble((JsonObject p) -> num(p, "sold")).reversed());
        return list;
    }

    private static List<JsonObject> limit(List<JsonObject> list, int n) {
        return list.size() > n ? list.subList(0, n) : list;
    }

    // ---------------------------------------------------------------- product detail

    static Object getProductById(Req r) {
        JsonArray out = new JsonArray();
        JsonObject p = Data.product(r.get("product_id"));
        if (p != null && isEnabled(p)) {
            p.addProperty("viewed", (long) num(p, "viewed") + 1);
            out.add(detail(p, Data.language(r), Data.currency(r.get("currency_id"))));
        }
        return out;
    }

    static Object getProductPromotion(Req r) {
        JsonArray out = new JsonArray();
        JsonObject p = Data.product(r.get("product_id"));
        if (p != null && p.has("promotion_products")) {
            String lang = Data.language(r);
            JsonObject cur = Data.currency(r.get("currency_id"));
            for (JsonElement id : p.getAsJsonArray("promotion_products")) {
                JsonObject promo = Data.product(id.getAsString());
                if (promo != null && isEnabled(promo)) {
                    out.add(detail(promo, lang, cur));
                }
            }
        }
        return out;
    }

    static Object getProductOption(Req r) {
        JsonArray out = new JsonArray();
        JsonObject p = Data.product(r.get("product_id"));
        if (p == null || !p.has("options")) {
            return out;
        }
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        for (JsonElement e : p.getAsJsonArray("options")) {
            JsonObject opt = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("product_option_id", str(opt, "product_option_id"));
            o.addProperty("product_id", str(p, "product_id"));
            o.addProperty("option_id", str(opt, "option_id"));
            o.addProperty("name", text(opt.get("name"), lang));
            o.addProperty("required", str(opt, "required", "0"));
            o.addProperty("type", str(opt, "type"));
            JsonArray values = new JsonArray();
            if (opt.has("values")) {
                for (JsonElement ve : opt.getAsJsonArray("values")) {
                    JsonObject v = ve.getAsJsonObject();
                    JsonObject vo = new JsonObject();
                    vo.addProperty("option_value_id", str(v, "option_value_id"));
                    vo.addProperty("product_option_value_id", str(v, "product_option_value_id"));
                    vo.addProperty("name", text(v.get("name"), lang));
                    vo.addProperty("option_image", str(v, "image"));
                    vo.addProperty("price", Data.money(Data.convert(num(v, "price"), cur)));
                    vo.addProperty("price_prefix", str(v, "price_prefix", "+"));
                    vo.addProperty("quantity", String.valueOf((long) num(v, "quantity")));
                    values.add(vo);
                }
            }
            o.add("values", values);
            out.add(o);
        }
        return out;
    }

    /**
     * Price of the quantity asked for with the chosen option values. The app posts the choices
     * as options[i][type], options[i][product_option_id] and options[i][product_option_value_id]
     * (checkboxes: options[i][product_option_value_id][j]; text options carry the typed text).
     */
    static Object getProductUpdatedPrice(Req r) {
        JsonArray out = new JsonArray();
        JsonObject p = Data.product(r.get("product_id"));
        if (p == null) {
            return out;
        }
        int quantity = Math.max(1, r.getInt("quantity", 1));
        Map<String, String> optionIds = new LinkedHashMap<>();
        Map<String, List<String>> valueIds = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : r.form.entrySet()) {
            Matcher m = OPTION_KEY.matcher(f.getKey());
            if (!m.matches()) {
                continue;
            }
            if (m.group(2).equals("product_option_id")) {
                optionIds.put(m.group(1), f.getValue());
            } else if (m.group(2).equals("product_option_value_id")) {
                valueIds.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(f.getValue());
            }
        }
        List<String> chosen = new ArrayList<>();
        for (Map.Entry<String, List<String>> v : valueIds.entrySet()) {
            JsonObject option = option(p, optionIds.get(v.getKey()));
            if (option == null) {
                continue;
            }
            for (String id : v.getValue()) {
                if (optionHasValue(option, id)) {
                    chosen.add(id);
                }
            }
        }
        JsonObject cur = Data.currency(r.get("currency_id"));
        double total = Data.convert(Data.productPrice(p, quantity, chosen), cur);
        JsonObject o = new JsonObject();
        o.addProperty("product_id", str(p, "product_id"));
        o.addProperty("quantity", String.valueOf(quantity));
        o.addProperty("product_symbol", Data.symbol(cur));
        o.addProperty("product_currency", str(cur, "code"));
        o.addProperty("product_price", total);
        o.addProperty("product_total_price", total);
        o.addProperty("cash", total);
        o.addProperty("product_points", num(p, "points") * quantity);
        o.addProperty("product_quantity", String.valueOf((long) num(p, "quantity")));
        out.add(o);
        return out;
    }

    private static JsonObject option(JsonObject product, String productOptionId) {
        if (productOptionId == null || !product.has("options")) {
            return null;
        }
        for (JsonElement e : product.getAsJsonArray("options")) {
            if (productOptionId.equals(str(e.getAsJsonObject(), "product_option_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean optionHasValue(JsonObject option, String productOptionValueId) {
        if (!option.has("values")) {
            return false;
        }
        for (JsonElement v : option.getAsJsonArray("values")) {
            if (str(v.getAsJsonObject(), "product_option_value_id").equals(productOptionValueId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- product JSON

    static boolean isEnabled(JsonObject o) {
        return "1".equals(str(o, "status", "1"));
    }

    static List<JsonObject> enabled(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) {
            if (isEnabled(e.getAsJsonObject())) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static List<JsonObject> enabledProducts() {
        return enabled(Data.arr("products"));
    }

    static List<JsonObject> sorted(List<JsonObject> list, String field) {
        List<JsonObject> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingDouble((JsonObject o) -> num(o, field)));
        return copy;
    }

    static JsonArray rows(List<JsonObject> products, String lang, JsonObject cur, String categoryId) {
        JsonArray a = new JsonArray();
        for (JsonObject p : products) {
            a.add(row(p, lang, cur, categoryId));
        }
        return a;
    }

    private static String stockStatus(JsonObject p, String lang) {
        String id = num(p, "quantity") > 0 ? str(StubServer.data(), "in_stock_status_id", "7") : str(p, "stock_status_id", "5");
        JsonObject s = Data.find("stock_statuses", "stock_status_id", id);
        return s == null ? "" : text(s.get("name"), lang);
    }

    /** A product as the list models read it (GetProductByCategoryModel). */
    public static JsonObject row(JsonObject p, String lang, JsonObject cur, String categoryId) {
        JsonObject special = Data.activeSpecial(p);
        double price = Data.convert(num(p, "price"), cur);
        String firstCategory = "";
        if (p.has("categories") && p.getAsJsonArray("categories").size() > 0) {
            firstCategory = p.getAsJsonArray("categories").get(0).getAsString();
        }
        JsonObject o = new JsonObject();
        o.addProperty("product_id", str(p, "product_id"));
        o.addProperty("product_name", text(p.get("name"), lang));
        o.addProperty("product_model", str(p, "model"));
        o.addProperty("product_description", text(p.get("description"), lang));
        o.addProperty("product_payment_terms_id", text(p.get("payment_terms"), lang));
        o.addProperty("product_image", str(p, "image"));
        o.addProperty("product_price", price);
        o.addProperty("product_points", num(p, "points"));
        o.addProperty("product_symbol", Data.symbol(cur));
        o.addProperty("product_currency", str(cur, "code"));
        o.addProperty("product_date_available", str(p, "date_available"));
        o.addProperty("product_length", str(p, "length", "0.00"));
        o.addProperty("product_width", str(p, "width", "0.00"));
        o.addProperty("product_height", str(p, "height", "0.00"));
        o.addProperty("product_length_class_id", str(p, "length_class_id", "1"));
        o.addProperty("product_shipping", str(p, "shipping", "1"));
        o.addProperty("product_points_value", num(p, "points_value"));
        o.addProperty("product_quantity", String.valueOf((long) num(p, "quantity")));
        o.addProperty("product_minimum", str(p, "minimum", "1"));
        o.addProperty("product_subtract", str(p, "subtract", "1"));
        o.addProperty("special_price", special == null ? "" : Data.money(Data.convert(num(special, "price"), cur)));
        o.addProperty("special_id", special == null ? "" : str(special, "special_id"));
        o.addProperty("special_group_id", special == null ? "" : str(special, "customer_group_id"));
        o.addProperty("special_priority", special == null ? "" : str(special, "priority"));
        o.addProperty("special_date_start", special == null ? "" : str(special, "date_start"));
        o.addProperty("special_date_end", special == null ? "" : str(special, "date_end"));
        o.addProperty("product_status", str(p, "status", "1"));
        o.addProperty("product_tax_class_id", str(p, "tax_class_id", "0"));
        o.addProperty("product_sort_order", str(p, "sort_order", "0"));
        o.addProperty("date_modified", str(p, "date_modified"));
        o.addProperty("date_added", str(p, "date_added"));
        o.addProperty("product_weight", str(p, "weight", "0.00"));
        o.addProperty("product_weight_class_id", str(p, "weight_class_id", "1"));
        o.addProperty("product_viewed", String.valueOf((long) num(p, "viewed")));
        o.addProperty("product_stock_status_id", str(p, "stock_status_id"));
        o.addProperty("product_stock_status_desc", stockStatus(p, lang));
        o.addProperty("category_id", categoryId != null && !categoryId.isEmpty() ? categoryId : firstCategory);
        o.addProperty("product_total_price", price);
        o.addProperty("product_type", str(p, "product_type", "normal"));
        return o;
    }

    /** A product as the detail model reads it (GetProductByIdModel). */
    public static JsonObject detail(JsonObject p, String lang, JsonObject cur) {
        JsonObject o = row(p, lang, cur, null);
        o.addProperty("geo_zone", text(p.get("geo_zone"), lang));
        o.addProperty("shipping_info", text(p.get("shipping_info"), lang));
        o.addProperty("product_image_def", str(p, "image"));
        o.addProperty("product_manufacturer_id", str(p, "manufacturer_id", "0"));
        o.addProperty("cash", Data.convert(Data.unitPrice(p), cur));
        o.addProperty("msd_cash", Data.convert(num(p, "msd_cash"), cur));
        o.addProperty("conditional_promo_msp", (int) num(p, "conditional_promo_msp"));
        o.addProperty("conditional_promo_cash", (int) num(p, "conditional_promo_cash"));
        JsonArray images = new JsonArray();
        if (p.has("images")) {
            for (JsonElement e : p.getAsJsonArray("images")) {
                JsonObject i = e.getAsJsonObject();
                JsonObject io = new JsonObject();
                io.addProperty("product_image_id", (int) num(i, "product_image_id"));
                io.addProperty("product_id", str(p, "product_id"));
                io.addProperty("image", str(i, "image"));
                io.addProperty("sort_order", (int) num(i, "sort_order"));
                images.add(io);
            }
        }
        o.add("product_image", images);
        return o;
    }

    // ---------------------------------------------------------------- FAQ and help center

    static Object getFaq(Req r) {
        String lang = Data.language(r);
        JsonArray out = new JsonArray();
        for (JsonObject f : sorted(enabled(Data.arr("faq")), "sort_order")) {
            JsonObject o = new JsonObject();
            o.addProperty("title", text(f.get("title"), lang));
            o.addProperty("description", text(f.get("description"), lang));
            out.add(o);
        }
        return out;
    }

    static Object helpCenter(Req r) {
        String lang = Data.language(r);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        String title = text(StubServer.data().get("help_title"), lang);
        html.append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        for (JsonObject f : sorted(enabled(Data.arr("faq")), "sort_order")) {
            html.append("<h2>").append(text(f.get("title"), lang)).append("</h2>");
            // descriptions are stored with their HTML escaped, as getFaq sends them
            html.append(text(f.get("description"), lang).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        }
        return html.append("</body></html>").toString();
    }

    // ---------------------------------------------------------------- merchants

    static Object nearbyLocation(Req r) {
        JsonObject out = new JsonObject();
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(r.get("latitude", "").trim());
            lng = Double.parseDouble(r.get("longitude", "").trim());
        } catch (NumberFormatException e) {
            out.addProperty("status", 0);
            out.addProperty("message", "Invalid latitude or longitude");
            return out;
        }
        double radius = num(StubServer.data(), "nearby_radius_km");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : enabled(Data.arr("merchants"))) {
            double d = distanceKm(lat, lng, num(m, "latitude"), num(m, "longitude"));
            if (d <= radius) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(m, "id"));
                o.addProperty("shop_name", str(m, "shop_name"));
                o.addProperty("shop_logo", str(m, "shop_logo"));
                o.addProperty("latitude", str(m, "latitude"));
                o.addProperty("longitude", str(m, "longitude"));
                o.addProperty("distance", Data.money(d));
                found.add(o);
            }
        }
        found.sort(Comparator.comparingDouble((JsonObject o) -> num(o, "distance")));
        JsonArray list = new JsonArray();
        for (JsonObject o : found) {
            list.add(o);
        }
        if (found.isEmpty()) {
            out.addProperty("status", 0);
            out.addProperty("message", "No shop found near you");
        } else {
            out.addProperty("status", 1);
            out.addProperty("message", "Success");
        }
        out.add("data", list);
        return out;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Object shopDetails(Req r) {
        JsonObject out = new JsonObject();
        JsonObject m = Data.find("merchants", "id", r.get("shop_id"));
        if (m == null || !isEnabled(m)) {
            out.addProperty("status", 0);
            out.addProperty("message", "Shop not found");
            return out;
        }
        JsonObject d = new JsonObject();
        for (String k : new String[]{"id", "shop_name", "shop_logo", "address1", "address2", "address3", "phone_number", "email",
                "state", "city", "postcode", "longitude", "latitude", "customer_coins", "customer_cash", "staff_coins",
                "staff_cash", "shop_front_photo", "opening", "closing"}) {
            d.addProperty(k, str(m, k));
        }
        JsonArray images = new JsonArray();
        if (m.has("images")) {
            for (JsonElement e : m.getAsJsonArray("images")) {
                JsonObject i = new JsonObject();
                i.addProperty("shop_image_url", e.getAsString());
                images.add(i);
            }
        }
        d.add("image", images);
        out.addProperty("status", 1);
        out.addProperty("message", "Success");
        out.add("data", d);
        return out;
    }
}
