// Stand-in server (stands in for the shop's PHP back end in tests): carts (addCart, getCart,
// getCart_2, updateCart, deleteCart), checkout (getCheckout, getCheckout2, getCheckoutMscoin,
// verifyCoupon, orderAdd3, orderAdd4, orderAddMscoin, updateOrder, updateOrderMscoin,
// getPaymentSetting, callbackGHL, callbackGHLMscoin, getIndoBank, uploadPaymentSlip,
// callbackIndobank), order history (getTransaction, getOrderById), and a stand-in for the eGHL
// payment gateway page the com.vallanor.eghl code opens (eghlPayment, e.g.
// https://shop.example/eghl/eghlPayment.php). The gateway is a billing service: it answers every
// sale unpaid unless a test has called setGatewayPaid(true). Data: stubs/server/orders.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Data.num;
import static stubserver.Data.str;
import static stubserver.Data.text;

public class Orders {

    private static final Pattern BRACKET = Pattern.compile("\\[([^\\]]*)\\]");
    static final String PAYMENT_SLIP_URL = "https://api.example/store_api/image/payment_slip/";
    private static final String PENDING = "1";

    static void register(Map<String, Endpoint> m) {
        m.put("addCart", Orders::addCart);
        m.put("getCart", Orders::getCart);
        m.put("getCart_2", Orders::getCart);
        m.put("updateCart", Orders::updateCart);
        m.put("deleteCart", Orders::deleteCart);
        m.put("getCheckout", Orders::getCheckout);
        m.put("getCheckout2", Orders::getCheckout);
        m.put("getCheckoutMscoin", Orders::getCheckoutMscoin);
        m.put("verifyCoupon", Orders::verifyCoupon);
        m.put("orderAdd3", r -> orderAdd(r, false));
        m.put("orderAdd4", r -> orderAdd(r, false));
        m.put("orderAddMscoin", r -> orderAdd(r, true));
        m.put("updateOrder", Orders::updateOrder);
        m.put("updateOrderMscoin", Orders::updateOrder);
        m.put("getPaymentSetting", Orders::getPaymentSetting);
        m.put("callbackGHL", Orders::callbackGhl);
        m.put("callbackGHLMscoin", Orders::callbackGhl);
        m.put("getIndoBank", Orders::getIndoBank);
        m.put("uploadPaymentSlip", Orders::uploadPaymentSlip);
        m.put("callbackIndobank", Orders::callbackIndobank);
        m.put("getTransaction", Orders::getTransaction);
        m.put("getOrderById", Orders::getOrderById);
        m.put("eghlPayment", Orders::eghlPayment);
    }

    // ---------------------------------------------------------------- payment stand-in switch

    /**
     * For tests only: whether the payment stand-ins (the eGHL gateway page and the MSD cash
     * top-up) take the next payments as paid. Off after every StubServer.reset().
     */
    public static void setGatewayPaid(boolean paid) {
        synchronized (StubServer.class) {
            StubServer.data().addProperty("payment_gateway_paid", paid);
        }
    }

    static boolean gatewayPaid() {
        JsonElement e = StubServer.data().get("payment_gateway_paid");
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    // ---------------------------------------------------------------- form helpers

    /** A field posted as data[name] (the checkout's order form) or plainly as name. */
    static String field(Req r, String... names) {
        for (String n : names) {
            String v = r.get("data[" + n + "]");
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        for (String n : names) {
            String v = r.get(n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    private static List<String> segments(String key) {
        List<String> s = new ArrayList<>();
        int b = key.indexOf('[');
        s.add(b < 0 ? key : key.substring(0, b));
        if (b >= 0) {
            Matcher m = BRACKET.matcher(key.substring(b));
            while (m.find()) {
                s.add(m.group(1));
            }
        }
        return s;
    }

    private static boolean digits(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static int toInt(String s, int def) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** A product as posted to addCart or the MS coin checkout. */
    static class Posted {
        String productId;
        Integer quantity;
        String specialId;
        TreeMap<Integer, PostedOption> options = new TreeMap<>();
    }

    static class PostedOption {
        String productOptionId;
        String type;
        List<String> values = new ArrayList<>();
    }

    /**
     * The posted products: product[product_id], product[quantity], product[special_id] and
     * product[options][i][type|product_option_id|product_option_value_id] (checkboxes add [j]),
     * also with a product index (product[n][...]), or a JSON list in "product" (PostProductModel);
     * plain or data[...] product_id and quantity fill in the first one.
     */
    static List<Posted> posted(Req r) {
        TreeMap<Integer, Posted> map = new TreeMap<>();
        String json = r.get("product");
        if (json != null && (json.trim().startsWith("[") || json.trim().startsWith("{"))) {
            JsonElement e = JsonParser.parseString(json);
            JsonArray list = new JsonArray();
            if (e.isJsonArray()) {
                list = e.getAsJsonArray();
            } else {
                list.add(e);
            }
            int n = 0;
            for (JsonElement pe : list) {
                JsonObject po = pe.getAsJsonObject();
                Posted p = new Posted();
                p.productId = str(po, "product_id", null);
                p.quantity = po.has("quantity") ? toInt(str(po, "quantity"), 1) : null;
                p.specialId = str(po, "special_id", null);
                if (po.has("options") && po.get("options").isJsonArray()) {
                    int i = 0;
                    for (JsonElement oe : po.getAsJsonArray("options")) {
                        JsonObject oo = oe.getAsJsonObject();
                        PostedOption o = new PostedOption();
                        o.productOptionId = str(oo, "product_option_id");
                        o.type = str(oo, "type");
                        JsonElement v = oo.get("product_option_value_id");
                        if (v != null && v.isJsonArray()) {
                            for (JsonElement x : v.getAsJsonArray()) {
                                o.values.add(x.getAsString());
                            }
                        } else if (v != null && !v.isJsonNull()) {
                            o.values.add(v.getAsString());
                        }
                        p.options.put(i++, o);
                    }
                }
                map.put(n++, p);
            }
        }
        for (Map.Entry<String, String> f : r.form.entrySet()) {
            List<String> s = segments(f.getKey());
            int index = 0;
            int i;
            if (s.get(0).equals("product")) {
                i = 1;
                if (s.size() > 2 && digits(s.get(1))) {
                    index = Integer.parseInt(s.get(1));
                    i = 2;
                }
            } else if (s.get(0).equals("options")) {
                i = 0;
            } else {
                continue;
            }
            if (i >= s.size()) {
                continue;
            }
            Posted p = map.computeIfAbsent(index, k -> new Posted());
            String name = s.get(i);
            String value = f.getValue();
            switch (name) {
                case "product_id":
                    p.productId = value;
                    break;
                case "quantity":
                    p.quantity = toInt(value, 1);
                    break;
                case "special_id":
                    p.specialId = value;
                    break;
                case "options":
                    if (s.size() > i + 2 && digits(s.get(i + 1))) {
                        PostedOption o = p.options.computeIfAbsent(Integer.parseInt(s.get(i + 1)), k -> new PostedOption());
                        switch (s.get(i + 2)) {
                            case "type":
                                o.type = value;
                                break;
                            case "product_option_id":
                                o.productOptionId = value;
                                break;
                            case "product_option_value_id":
                                o.values.add(value);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        Posted first = map.computeIfAbsent(0, k -> new Posted());
        if (first.productId == null) {
            first.productId = field(r, "product_id");
        }
        if (first.quantity == null && field(r, "quantity") != null) {
            first.quantity = toInt(field(r, "quantity"), 1);
        }
        List<Posted> list = new ArrayList<>();
        for (Posted p : map.values()) {
            if (p.productId != null && !p.productId.isEmpty()) {
                list.add(p);
            }
        }
        return list;
    }

    static JsonArray productOptions(JsonObject product) {
        JsonElement e = product.get("options");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean choiceType(String type) {
        return type.equals("select") || type.equals("radio") || type.equals("checkbox") || type.equals("image");
    }

    /**
     * The posted option answers checked against the product, in the product's option order:
     * [{product_option_id, type, values: [product_option_value_id...]} or {..., text}]. Answers to
     * unknown options and unknown values are dropped.
     */
    static JsonArray chosenOptions(JsonObject product, Posted posted) {
        JsonArray out = new JsonArray();
        for (JsonElement oe : productOptions(product)) {
            JsonObject option = oe.getAsJsonObject();
            String id = str(option, "product_option_id");
            String type = str(option, "type");
            JsonArray values = new JsonArray();
            String typed = null;
            for (PostedOption po : posted.options.values()) {
                if (!id.equals(po.productOptionId)) {
                    continue;
                }
                for (String v : po.values) {
                    if (choiceType(type)) {
                        if (valueOf(option, v) != null && !contains(values, v)
                                && (type.equals("checkbox") || values.size() == 0)) {
                            values.add(v);
                        }
                    } else if (v != null && !v.trim().isEmpty() && typed == null) {
                        typed = v;
                    }
                }
            }
            if (values.size() > 0 || typed != null) {
                JsonObject o = new JsonObject();
                o.addProperty("product_option_id", id);
                o.addProperty("type", type);
                if (typed != null) {
                    o.addProperty("text", typed);
                } else {
                    o.add("values", values);
                }
                out.add(o);
            }
        }
        return out;
    }

    private static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(v)) {
                return true;
            }
        }
        return false;
    }

    static JsonObject valueOf(JsonObject option, String productOptionValueId) {
        JsonElement values = option.get("values");
        if (values == null || !values.isJsonArray()) {
            return null;
        }
        for (JsonElement v : values.getAsJsonArray()) {
            if (str(v.getAsJsonObject(), "product_option_value_id").equals(productOptionValueId)) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    /** The first required option left unanswered, as a message, or null. */
    static String missingOption(JsonObject product, JsonArray chosen, String lang) {
        for (JsonElement oe : productOptions(product)) {
            JsonObject option = oe.getAsJsonObject();
            if (!"1".equals(str(option, "required"))) {
                continue;
            }
            boolean answered = false;
            for (JsonElement c : chosen) {
                if (str(c.getAsJsonObject(), "product_option_id").equals(str(option, "product_option_id"))) {
                    answered = true;
                }
            }
            if (!answered) {
                return text(option.get("name"), lang) + " required!";
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- cart

    static List<JsonObject> cartItems(String customerId) {
        List<JsonObject> list = new ArrayList<>();
        String id = customerId == null ? "" : customerId;
        for (JsonElement e : Data.arr("cart_items")) {
            if (id.equals(str(e.getAsJsonObject(), "customer_id"))) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static JsonObject cartItem(String customerId, String key) {
        for (JsonObject o : cartItems(customerId)) {
            if (str(o, "cart_id").equals(key)) {
                return o;
            }
        }
        return null;
    }

    private static void removeCartItem(JsonObject item) {
        JsonArray all = Data.arr("cart_items");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject o = all.get(i).getAsJsonObject();
            if (o == item || (str(o, "customer_id").equals(str(item, "customer_id"))
                    && str(o, "promo_parent").equals(str(item, "cart_id")) && !str(item, "cart_id").isEmpty())) {
                all.remove(i);
            }
        }
    }

    /**
     * Puts the posted product(s) into the customer's cart: "1" when added, "0" for an unknown
     * customer or product, else a message (a required option left out, below the minimum).
     * A product of a cart item's promotion list (conditional_promo_cash) goes in as that item's
     * promotion item, one piece, once.
     */
    static Object addCart(Req r) {
        String customerId = r.get("customer_id", "");
        if (!customerId.isEmpty() && Data.customer(customerId) == null) {
            return "0";
        }
        String lang = Data.language(r);
        List<Posted> list = posted(r);
        if (list.isEmpty()) {
            return "0";
        }
        List<JsonObject> adds = new ArrayList<>();
        for (Posted p : list) {
            JsonObject product = Data.product(p.productId);
            if (product == null || !Catalog.isEnabled(product)) {
                return "0";
            }
            int quantity = p.quantity == null ? 1 : p.quantity;
            if (quantity < 1) {
                return "0";
            }
            JsonArray chosen = chosenOptions(product, p);
            String missing = missingOption(product, chosen, lang);
            if (missing != null) {
                return missing;
            }
            int minimum = (int) num(product, "minimum");
            if (quantity < minimum) {
                return "Minimum quantity of " + text(product.get("name"), lang) + " is " + minimum;
            }
            JsonObject item = new JsonObject();
            item.addProperty("customer_id", customerId);
            item.addProperty("product_id", str(product, "product_id"));
            item.addProperty("quantity", quantity);
            item.addProperty("special_id", p.specialId == null ? "0" : p.specialId);
            item.add("options", chosen);
            adds.add(item);
        }
        for (JsonObject item : adds) {
            JsonObject parent = promotionParent(customerId, str(item, "product_id"));
            if (parent != null) {
                item.addProperty("promo_parent", str(parent, "cart_id"));
                item.addProperty("quantity", 1);
            } else {
                JsonObject same = null;
                for (JsonObject o : cartItems(customerId)) {
                    if (!o.has("promo_parent") && str(o, "product_id").equals(str(item, "product_id"))
                            && o.get("options").toString().equals(item.get("options").toString())) {
                        same = o;
                    }
                }
                if (same != null) {
                    same.addProperty("quantity", (int) num(same, "quantity") + (int) num(item, "quantity"));
                    continue;
                }
            }
            long next = Math.max((long) num(StubServer.data(), "cart_seq"), Long.parseLong(Data.nextId("cart_items", "cart_id")) - 1) + 1;
            StubServer.data().addProperty("cart_seq", next);
            item.addProperty("cart_id", String.valueOf(next));
            item.addProperty("date_added", Data.now());
            Data.arr("cart_items").add(item);
        }
        return "1";
    }

    /** The cart item whose promotion list holds this product and which has no promotion item yet. */
    private static JsonObject promotionParent(String customerId, String productId) {
        List<JsonObject> items = cartItems(customerId);
        for (JsonObject o : items) {
            JsonObject p = Data.product(str(o, "product_id"));
            if (p == null || o.has("promo_parent") || (int) num(p, "conditional_promo_cash") != 1 || !p.has("promotion_products")) {
                continue;
            }
            boolean listed = false;
            for (JsonElement e : p.getAsJsonArray("promotion_products")) {
                if (e.getAsString().equals(productId)) {
                    listed = true;
                }
            }
            boolean taken = false;
            for (JsonObject c : items) {
                if (str(c, "promo_parent").equals(str(o, "cart_id"))) {
                    taken = true;
                }
            }
            if (listed && !taken) {
                return o;
            }
        }
        return null;
    }

    /** Sets the quantity of a cart item (key): "1", "0" for an unknown key, else a message. */
    static Object updateCart(Req r) {
        JsonObject item = cartItem(r.get("customer_id"), r.get("key"));
        if (item == null) {
            return "0";
        }
        int quantity = toInt(r.get("quantity", ""), -1);
        if (quantity < 1) {
            return "0";
        }
        if (item.has("promo_parent") && quantity != 1) {
            return "The quantity of a promotion item cannot be changed";
        }
        item.addProperty("quantity", quantity);
        return "1";
    }

    /** Removes a cart item (key) with its promotion item: "1", or "0" for an unknown key. */
    static Object deleteCart(Req r) {
        JsonObject item = cartItem(r.get("customer_id"), r.get("key"));
        if (item == null) {
            return "0";
        }
        removeCartItem(item);
        return "1";
    }

    // ---------------------------------------------------------------- pricing

    /** One priced cart line. Money in the base currency. */
    static class Line {
        JsonObject item;
        JsonObject product;
        int quantity;
        List<String> valueIds = new ArrayList<>();
        double unit;
        double subtotal;
        boolean promoChild;
        boolean promoParent;
        long promoCoins;
        boolean statusOk = true;
        boolean stockOk = true;
        boolean geoOk = true;
        boolean maximumOk = true;
        String problem;
        long coins;
        double coinsValue;
        double msd;
        double cash;
    }

    /** Totals of a cart or checkout. Money in the base currency. */
    static class Calc {
        String customerId;
        JsonObject customer;
        JsonObject cur;
        String lang;
        boolean msCoinCheckout;
        /** The cart screen's pricing: the cart checks the log-in itself, so a guest cart is not refused here. */
        boolean cartScreen;
        List<Line> lines = new ArrayList<>();
        double subtotal;
        double promoValue;
        long promoCoins;
        JsonObject coupon;
        double couponDiscount;
        boolean needsShipping;
        JsonObject shippingMethod;
        JsonObject shippingQuote;
        double shipping;
        String payType = "cash";
        String msdType = "cash";
        long coinBalance;
        double msdBalance;
        long coinsUsed;
        double coinsValue;
        double msdUsed;
        double total;
        boolean eligibleCheckout = true;
        boolean eligibleGeo = true;
        boolean eligibleMaximum = true;
        boolean coinsShort;
        List<String> reasons = new ArrayList<>();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JsonObject address(String addressId) {
        return Data.find("addresses", "address_id", addressId);
    }

    /** The customer's address with this id, else the customer's default one, else any of theirs. */
    static JsonObject customerAddress(JsonObject customer, String addressId) {
        if (customer == null) {
            return null;
        }
        String cid = str(customer, "customer_id");
        JsonObject a = address(addressId);
        if (a != null && str(a, "customer_id").equals(cid)) {
            return a;
        }
        a = address(str(customer, "address_id"));
        if (a != null && str(a, "customer_id").equals(cid)) {
            return a;
        }
        return Data.find("addresses", "customer_id", cid);
    }

    private static boolean inGeoZone(JsonObject product, JsonObject address) {
        String zone = text(product.get("geo_zone"), "1");
        if (zone.isEmpty()) {
            return true;
        }
        JsonObject g = Data.find("geo_zones", "name", zone);
        if (g == null || !g.has("zone_ids")) {
            return true;
        }
        if (address == null) {
            return false;
        }
        for (JsonElement z : g.getAsJsonArray("zone_ids")) {
            if (z.getAsString().equals(str(address, "zone_id"))) {
                return true;
            }
        }
        return false;
    }

    static List<Line> lines(List<JsonObject> items, JsonObject address, String lang) {
        List<Line> lines = new ArrayList<>();
        for (JsonObject item : items) {
            JsonObject p = Data.product(str(item, "product_id"));
            if (p == null) {
                continue;
            }
            Line l = new Line();
            l.item = item;
            l.product = p;
            l.quantity = (int) num(item, "quantity");
            String name = text(p.get("name"), lang);
            JsonElement options = item.get("options");
            if (options != null && options.isJsonArray()) {
                for (JsonElement oe : options.getAsJsonArray()) {
                    JsonElement values = oe.getAsJsonObject().get("values");
                    if (values != null && values.isJsonArray()) {
                        for (JsonElement v : values.getAsJsonArray()) {
                            l.valueIds.add(v.getAsString());
                        }
                    }
                }
            }
            l.unit = Data.productPrice(p, 1, l.valueIds);
            l.promoParent = (int) num(p, "conditional_promo_cash") == 1 && !item.has("promo_parent");
            l.promoChild = item.has("promo_parent") && cartParentPresent(items, str(item, "promo_parent"));
            if (l.promoChild) {
                l.promoCoins = (long) num(p, "points") * l.quantity;
                l.subtotal = 0;
            } else {
                l.subtotal = l.unit * l.quantity;
            }
            l.statusOk = Catalog.isEnabled(p);
            if (!l.statusOk) {
                l.problem = name + " is not available";
            }
            if (!"0".equals(str(p, "subtract", "1")) && l.quantity > (long) num(p, "quantity")) {
                l.stockOk = false;
                if (l.problem == null) {
                    l.problem = name + ": only " + (long) num(p, "quantity") + " in stock";
                }
            }
            for (String id : l.valueIds) {
                JsonObject v = Data.optionValue(p, id);
                if (v != null && v.has("quantity") && l.quantity > (long) num(v, "quantity")) {
                    l.stockOk = false;
                    if (l.problem == null) {
                        l.problem = name + " - " + text(v.get("name"), lang) + ": only " + (long) num(v, "quantity") + " in stock";
                    }
                }
            }
            int minimum = (int) num(p, "minimum");
            if (l.quantity < minimum && !l.promoChild) {
                l.stockOk = false;
                if (l.problem == null) {
                    l.problem = "Minimum quantity of " + name + " is " + minimum;
                }
            }
            long maximum = (long) num(p, "maximum");
            if (maximum > 0 && l.quantity > maximum) {
                l.maximumOk = false;
                if (l.problem == null) {
                    l.problem = name + ": at most " + maximum + " per order";
                }
            }
            if (!inGeoZone(p, address)) {
                l.geoOk = false;
                if (l.problem == null) {
                    l.problem = name + " cannot be delivered to " + (address == null ? "your address" : str(address, "city"));
                }
            }
            lines.add(l);
        }
        return lines;
    }

    private static boolean cartParentPresent(List<JsonObject> items, String cartId) {
        for (JsonObject o : items) {
            if (str(o, "cart_id").equals(cartId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prices the lines. payType "mscoin" pays the sub-total (after the coupon) with the
     * customer's MS coins as far as they reach (Wallet.coinRate() coins per unit of the base
     * currency); msdType "msdcash" pays what is left of the sub-total (not the shipping)
     * from the MSD cash as far as it reaches. Promotion items cost
     * their points in coins.
     */
    static Calc compute(Calc c) {
        c.coinBalance = c.customer == null ? 0 : Wallet.coinBalance(c.customerId);
        c.msdBalance = c.customer == null ? 0 : Wallet.msdBalance(c.customerId);
        for (Line l : c.lines) {
            c.subtotal += l.subtotal;
            if (l.promoChild) {
                c.promoCoins += l.promoCoins;
                c.promoValue += l.unit * l.quantity;
            }
            if (!"0".equals(str(l.product, "shipping", "1"))) {
                c.needsShipping = true;
            }
            c.eligibleCheckout &= l.statusOk && l.stockOk;
            c.eligibleGeo &= l.geoOk;
            c.eligibleMaximum &= l.maximumOk;
        }
        c.subtotal = round2(c.subtotal);
        if (c.coupon != null) {
            double applicable = 0;
            JsonArray only = c.coupon.has("product") ? c.coupon.getAsJsonArray("product") : new JsonArray();
            for (Line l : c.lines) {
                if (only.size() == 0 || contains(only, str(l.product, "product_id"))) {
                    applicable += l.subtotal;
                }
            }
            double d = "P".equals(str(c.coupon, "type")) ? applicable * num(c.coupon, "discount") / 100 : Math.min(num(c.coupon, "discount"), applicable);
            c.couponDiscount = round2(Math.min(d, c.subtotal));
        }
        c.shipping = 0;
        if (!c.needsShipping) {
            c.shippingQuote = null;
            c.shippingMethod = null;
        } else if (c.shippingQuote != null && !(c.coupon != null && "1".equals(str(c.coupon, "shipping")))) {
            c.shipping = num(c.shippingQuote, "cost");
        }
        double coinable = Math.max(0, c.subtotal - c.couponDiscount);
        double rate = Wallet.coinRate();
        long available = Math.max(0, c.coinBalance - c.promoCoins);
        if ("mscoin".equals(c.payType) && !c.msCoinCheckout) {
            long needed = (long) Math.ceil(coinable * rate - 1e-9);
            c.coinsUsed = Math.min(available, needed);
            c.coinsValue = round2(Math.min(coinable, c.coinsUsed / rate));
        } else {
            c.payType = "cash";
        }
        double cartDue = round2(coinable - c.coinsValue);
        double cashDue = round2(cartDue + c.shipping);
        if ("msdcash".equals(c.msdType)) {
            c.msdUsed = round2(Math.min(c.msdBalance, cartDue));
        } else {
            c.msdType = "cash";
        }
        c.total = round2(cashDue - c.msdUsed);

        // per line: coins first, then MSD cash, the rest in cash
        double coinsLeft = c.coinsValue;
        double msdLeft = c.msdUsed;
        for (Line l : c.lines) {
            l.cash = l.subtotal;
            if (l.promoChild) {
                l.coins = l.promoCoins;
                continue;
            }
            double byCoins = Math.min(coinsLeft, l.cash);
            coinsLeft -= byCoins;
            l.coinsValue = byCoins;
            l.coins = Math.round(byCoins * rate);
            l.cash -= byCoins;
            double byMsd = Math.min(msdLeft, l.cash);
            msdLeft -= byMsd;
            l.msd = byMsd;
            l.cash -= byMsd;
        }

        if (c.customer == null && !c.cartScreen) {
            c.reasons.add("Please log in before checkout");
        }
        if (c.lines.isEmpty()) {
            c.reasons.add(c.msCoinCheckout ? "Product not found" : "Your cart is empty");
        }
        for (Line l : c.lines) {
            if (l.problem != null) {
                c.reasons.add(l.problem);
            }
        }
        if (c.customer != null && c.promoCoins > c.coinBalance) {
            c.coinsShort = true;
            c.reasons.add("Not enough MS Coin for the promotion items (" + c.promoCoins + " needed, " + c.coinBalance + " available)");
        } else if (c.customer != null && "mscoin".equals(c.payType) && coinable > 0 && available == 0) {
            c.coinsShort = true;
            c.reasons.add("Not enough MS Coin");
        }
        if (c.customer != null && "msdcash".equals(c.msdType) && cashDue > 0 && c.msdBalance <= 0) {
            c.reasons.add("Not enough MSD Cash");
        }
        return c;
    }

    static Calc newCalc(Req r, String customerId) {
        Calc c = new Calc();
        c.customerId = customerId == null ? "" : customerId;
        c.customer = Data.customer(customerId);
        c.cur = Data.currency(field(r, "currency_id"));
        c.lang = Data.language(r);
        String pay = field(r, "payment_type", "pay_using");
        String msd = field(r, "payment_type_msdcash", "pay_cash_using");
        c.payType = pay == null ? "cash" : pay;
        c.msdType = msd == null ? "cash" : msd;
        return c;
    }

    /** The cart of the request's customer priced at the request's choices. */
    static Calc cartCalc(Req r, boolean forCheckout) {
        String customerId = r.get("customer_id");
        Calc c = newCalc(r, customerId);
        c.cartScreen = !forCheckout;
        JsonObject address = customerAddress(c.customer, forCheckout ? field(r, "shipping_address_id", "address_id") : null);
        c.lines = lines(cartItems(customerId == null ? "" : customerId), address, c.lang);
        if (forCheckout) {
            chooseCoupon(c, field(r, "coupon_code", "coupon"));
            chooseShipping(c, field(r, "shipping_method"));
        }
        return compute(c);
    }

    /** The MS coin product of the request priced alone (getCheckoutMscoin, orderAddMscoin). */
    static Calc msCoinCalc(Req r) {
        String customerId = r.get("customer_id");
        Calc c = newCalc(r, customerId);
        c.msCoinCheckout = true;
        List<Posted> list = posted(r);
        if (!list.isEmpty()) {
            Posted p = list.get(0);
            JsonObject product = Data.product(p.productId);
            if (product != null && "ms_coin".equals(str(product, "product_type"))) {
                JsonObject item = new JsonObject();
                item.addProperty("cart_id", "0");
                item.addProperty("customer_id", c.customerId);
                item.addProperty("product_id", p.productId);
                item.addProperty("quantity", p.quantity == null ? 1 : Math.max(1, p.quantity));
                item.addProperty("special_id", p.specialId == null ? "0" : p.specialId);
                item.add("options", chosenOptions(product, p));
                List<JsonObject> items = new ArrayList<>();
                items.add(item);
                c.lines = lines(items, customerAddress(c.customer, field(r, "shipping_address_id", "address_id")), c.lang);
            }
        }
        chooseShipping(c, field(r, "shipping_method"));
        return compute(c);
    }

    static JsonObject coupon(String code) {
        if (code == null) {
            return null;
        }
        for (JsonElement e : Data.arr("coupons")) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Why the coupon cannot be used on these lines by this customer, or null. */
    static String couponError(JsonObject coupon, String customerId, List<Line> lines) {
        if (coupon == null || !"1".equals(str(coupon, "status"))) {
            return "Coupon is either invalid, expired or reached its usage limit!";
        }
        String today = Data.today();
        String start = str(coupon, "date_start", "0000-00-00");
        String end = str(coupon, "date_end", "0000-00-00");
        if ((!start.startsWith("0000") && start.compareTo(today) > 0) || (!end.startsWith("0000") && end.compareTo(today) < 0)) {
            return "Coupon is either invalid, expired or reached its usage limit!";
        }
        int used = 0;
        int usedByCustomer = 0;
        for (JsonElement e : Data.arr("coupon_history")) {
            JsonObject h = e.getAsJsonObject();
            if (str(h, "coupon_id").equals(str(coupon, "coupon_id"))) {
                used++;
                if (str(h, "customer_id").equals(customerId)) {
                    usedByCustomer++;
                }
            }
        }
        if ((num(coupon, "uses_total") > 0 && used >= num(coupon, "uses_total"))
                || (num(coupon, "uses_customer") > 0 && usedByCustomer >= num(coupon, "uses_customer"))) {
            return "Coupon is either invalid, expired or reached its usage limit!";
        }
        double subtotal = 0;
        boolean applies = false;
        JsonArray only = coupon.has("product") ? coupon.getAsJsonArray("product") : new JsonArray();
        for (Line l : lines) {
            subtotal += l.subtotal;
            if (!l.promoChild && (only.size() == 0 || contains(only, str(l.product, "product_id")))) {
                applies = true;
            }
        }
        if (!applies) {
            return "Coupon does not apply to the products in your cart";
        }
        if (subtotal < num(coupon, "total")) {
            return "Order sub-total must reach " + Data.money(num(coupon, "total")) + " to use this coupon";
        }
        return null;
    }

    private static void chooseCoupon(Calc c, String code) {
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        JsonObject coupon = coupon(code);
        if (couponError(coupon, c.customerId, c.lines) == null) {
            c.coupon = coupon;
        } else {
            c.reasons.add("Coupon " + code.trim() + " cannot be used");
        }
    }

    /** The quote asked for (its code, its method's code, or its title), else the first one. */
    private static void chooseShipping(Calc c, String wanted) {
        JsonObject firstMethod = null, firstQuote = null;
        for (JsonElement me : Data.arr("shipping_methods")) {
            JsonObject m = me.getAsJsonObject();
            if (!m.has("quote")) {
                continue;
            }
            for (JsonElement qe : m.getAsJsonArray("quote")) {
                JsonObject q = qe.getAsJsonObject();
                if (firstQuote == null) {
                    firstMethod = m;
                    firstQuote = q;
                }
                if (wanted != null && (wanted.equals(str(q, "code")) || wanted.equals(str(m, "code")) || wanted.equals(str(q, "title")))) {
                    if (c.shippingQuote == null) {
                        c.shippingMethod = m;
                        c.shippingQuote = q;
                    }
                }
            }
        }
        if (c.shippingQuote == null) {
            c.shippingMethod = firstMethod;
            c.shippingQuote = firstQuote;
        }
    }

    private static double out(Calc c, double base) {
        return Data.convert(base, c.cur);
    }

    private static JsonObject total(String title, String code, double value, int sortOrder) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("code", code);
        o.addProperty("value", value);
        o.addProperty("sort_order", sortOrder);
        return o;
    }

    /** Order totals in the base currency: sub_total, coupon, shipping, payment_terms (coins), msd_cash, total. */
    static List<JsonObject> totals(Calc c, boolean withShipping) {
        List<JsonObject> list = new ArrayList<>();
        list.add(total("Sub-Total", "sub_total", c.subtotal, 1));
        if (c.coupon != null) {
            list.add(total("Coupon (" + str(c.coupon, "code") + ")", "coupon", -c.couponDiscount, 2));
        }
        if (withShipping && c.shippingQuote != null) {
            list.add(total(str(c.shippingQuote, "title"), "shipping", c.shipping, 3));
        }
        if (c.coinsUsed + c.promoCoins > 0) {
            JsonObject o = total("MS Coin (" + (c.coinsUsed + c.promoCoins) + ")", "payment_terms", -c.coinsValue, 4);
            o.addProperty("value2", c.coinsUsed + c.promoCoins);
            o.addProperty("mscoin_value", -c.coinsValue);
            list.add(o);
        }
        if (c.msdUsed > 0) {
            list.add(total("MSD Cash", "msd_cash", -c.msdUsed, 5));
        }
        list.add(total("Total", "total", c.total, 9));
        return list;
    }

    private static JsonObject optionJson(JsonObject product, JsonObject chosen, Calc c) {
        JsonObject option = null;
        for (JsonElement oe : productOptions(product)) {
            if (str(oe.getAsJsonObject(), "product_option_id").equals(str(chosen, "product_option_id"))) {
                option = oe.getAsJsonObject();
            }
        }
        if (option == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("product_option_id", str(option, "product_option_id"));
        o.addProperty("option_id", str(option, "option_id"));
        o.addProperty("name", text(option.get("name"), c.lang));
        o.addProperty("type", str(option, "type"));
        o.addProperty("required", str(option, "required", "0"));
        JsonArray values = new JsonArray();
        if (chosen.has("text")) {
            JsonObject v = new JsonObject();
            v.addProperty("product_option_value_id", "");
            v.addProperty("option_value_id", "");
            v.addProperty("name", str(chosen, "text"));
            v.addProperty("quantity", "");
            v.addProperty("price", Data.money(0));
            v.addProperty("price_prefix", "+");
            values.add(v);
        } else if (chosen.has("values")) {
            for (JsonElement id : chosen.getAsJsonArray("values")) {
                JsonObject pv = valueOf(option, id.getAsString());
                if (pv == null) {
                    continue;
                }
                JsonObject v = new JsonObject();
                v.addProperty("product_option_value_id", str(pv, "product_option_value_id"));
                v.addProperty("option_value_id", str(pv, "option_value_id"));
                v.addProperty("name", text(pv.get("name"), c.lang));
                v.addProperty("quantity", pv.has("quantity") ? String.valueOf((long) num(pv, "quantity")) : "");
                v.addProperty("price", Data.money(out(c, num(pv, "price"))));
                v.addProperty("price_prefix", str(pv, "price_prefix", "+"));
                values.add(v);
            }
        }
        o.add("value", values);
        return o;
    }

    private static JsonArray optionsJson(Line l, Calc c) {
        JsonArray a = new JsonArray();
        JsonElement options = l.item.get("options");
        if (options != null && options.isJsonArray()) {
            for (JsonElement e : options.getAsJsonArray()) {
                JsonObject o = optionJson(l.product, e.getAsJsonObject(), c);
                if (o != null) {
                    a.add(o);
                }
            }
        }
        return a;
    }

    /** A cart line as the cart (GetCartModel.CartModel) or, without the checks, the checkout reads it. */
    private static JsonObject lineJson(Line l, Calc c, boolean cart) {
        JsonObject o = new JsonObject();
        o.addProperty("key", str(l.item, "cart_id"));
        o.addProperty("product_id", str(l.product, "product_id"));
        o.addProperty("product_image", str(l.product, "image"));
        o.addProperty("product_name", text(l.product.get("name"), c.lang));
        o.addProperty("product_model", str(l.product, "model"));
        o.addProperty("product_quantity", l.quantity);
        o.addProperty("product_unit_price", out(c, l.unit));
        o.addProperty("product_subtotal_price", out(c, l.subtotal));
        o.addProperty("product_total_ms", (double) l.coins);
        o.addProperty("product_total_msd_cash", out(c, l.msd));
        o.addProperty("product_payment_terms_id", text(l.product.get("payment_terms"), c.lang));
        o.add("option", optionsJson(l, c));
        if (cart) {
            o.addProperty("maximum", String.valueOf((long) num(l.product, "maximum")));
            o.addProperty("product_stock_quantity", String.valueOf((long) num(l.product, "quantity")));
            o.addProperty("product_total_cash", out(c, l.cash));
            o.addProperty("eligible_status", l.statusOk ? 1 : 0);
            o.addProperty("conditional_promo_msp", l.promoChild ? 1 : 0);
            o.addProperty("conditional_promo_cash", l.promoParent ? 1 : 0);
            o.addProperty("eligible_geo_zone", l.geoOk ? 1 : 0);
            o.addProperty("eligible_maximum", l.maximumOk ? 1 : 0);
        }
        return o;
    }

    private static void moneyFields(JsonObject o, Calc c) {
        o.addProperty("currency_code", str(c.cur, "code"));
        o.addProperty("currency_symbol", Data.symbol(c.cur));
        o.addProperty("currency_val", str(c.cur, "value", "1"));
        o.addProperty("customer_id", c.customerId);
        o.addProperty("customer_mscoin", String.valueOf(c.coinBalance));
        o.addProperty("customer_msd_cash", Data.money(out(c, c.msdBalance)));
        o.addProperty("msd_cash", out(c, c.msdBalance));
        o.addProperty("order_subtotal_price", out(c, c.subtotal));
        o.addProperty("order_total_price", out(c, c.total));
        o.addProperty("order_total_price_msp", (double) c.coinsUsed);
        o.addProperty("order_promo_total_price_msp", (double) c.promoCoins);
        o.addProperty("order_promo_total_price", out(c, c.promoValue));
        o.addProperty("order_promo_total_price_msd_cash", 0.0);
        o.addProperty("order_total_price_msd_cash", out(c, c.msdUsed));
        o.addProperty("order_final_ms", (double) (c.coinsUsed + c.promoCoins));
        o.addProperty("order_final_ms_value", out(c, c.coinsValue + c.promoCoins / Wallet.coinRate()));
        o.addProperty("order_final_msd_cash_value", out(c, c.msdUsed));
        o.addProperty("total_promo_msp", (double) c.promoCoins);
        o.addProperty("total_promo_msp_value", out(c, c.promoCoins / Wallet.coinRate()));
    }

    /** The payment_terms radio groups: msp (payment_type) and msdcash (payment_type_msdcash). */
    private static JsonObject paymentTerms(Calc c) {
        double coinable = Math.max(0, c.subtotal - c.couponDiscount);
        JsonArray msp = new JsonArray();
        msp.add(total("Cash", "cash", out(c, coinable), 1));
        if (!c.msCoinCheckout && c.customer != null) {
            long available = Math.max(0, c.coinBalance - c.promoCoins);
            msp.add(total("Cash + MS Coin (" + available + " available)", "mscoin",
                    out(c, Math.min(coinable, available / Wallet.coinRate())), 2));
        }
        JsonArray msd = new JsonArray();
        if (c.customer != null && c.msdBalance > 0) {
            msd.add(total("Cash", "cash", out(c, c.total + c.msdUsed), 1));
            msd.add(total("MSD Cash (" + Data.money(out(c, c.msdBalance)) + " available)", "msdcash", out(c, c.msdBalance), 2));
        }
        JsonObject o = new JsonObject();
        o.add("msp", msp);
        o.add("msdcash", msd);
        return o;
    }

    private static void eligibility(JsonObject o, Calc c) {
        o.addProperty("eligible_checkout", c.eligibleCheckout ? 1 : 0);
        o.addProperty("eligible_checkout2", c.reasons.isEmpty() ? 1 : 0);
        o.addProperty("eligible_geo_zone", c.eligibleGeo ? 1 : 0);
        o.addProperty("eligible_maximum", c.eligibleMaximum ? 1 : 0);
        JsonArray reasons = new JsonArray();
        for (String s : c.reasons) {
            reasons.add(s);
        }
        o.add("failed_checkout_reason", reasons);
        int promo = 0;
        for (Line l : c.lines) {
            if (l.promoChild) {
                promo = 1;
            }
        }
        o.addProperty("global_conditional_promo", promo);
    }

    /**
     * The customer's cart (GetCartModel) as a one-element list, priced for payment_type
     * (cash | mscoin) and payment_type_msdcash (cash | msdcash).
     */
    static Object getCart(Req r) {
        Calc c = cartCalc(r, false);
        JsonObject o = new JsonObject();
        JsonArray cart = new JsonArray();
        for (Line l : c.lines) {
            cart.add(lineJson(l, c, true));
        }
        o.add("cart", cart);
        JsonArray totals = new JsonArray();
        for (JsonObject t : totals(c, false)) {
            JsonObject v = total(str(t, "title"), str(t, "code"), out(c, num(t, "value")), (int) num(t, "sort_order"));
            totals.add(v);
        }
        o.add("total", totals);
        o.add("payment_terms", paymentTerms(c));
        eligibility(o, c);
        moneyFields(o, c);
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    // ---------------------------------------------------------------- checkout

    private static JsonObject addressJson(JsonObject a) {
        JsonObject zone = Data.find("zones", "zone_id", str(a, "zone_id"));
        JsonObject country = Data.find("countries", "country_id", str(a, "country_id"));
        JsonObject o = new JsonObject();
        o.addProperty("address_id", str(a, "address_id"));
        o.addProperty("firstname", str(a, "firstname"));
        o.addProperty("lastname", str(a, "lastname"));
        o.addProperty("address_1", str(a, "address_1"));
        o.addProperty("address_2", str(a, "address_2"));
        o.addProperty("postcode", str(a, "postcode"));
        o.addProperty("city", str(a, "city"));
        o.addProperty("zone_id", str(a, "zone_id"));
        o.addProperty("zone", str(zone, "name"));
        o.addProperty("country_id", str(a, "country_id"));
        o.addProperty("country", str(country, "name"));
        return o;
    }

    /** The payment methods offered: none needed when nothing is left to pay. */
    static List<JsonObject> paymentMethods(Calc c) {
        List<JsonObject> list = new ArrayList<>();
        if (c.total <= 0) {
            JsonElement free = StubServer.data().get("free_payment_method");
            if (free != null && free.isJsonObject()) {
                list.add(free.getAsJsonObject());
            }
            return list;
        }
        for (JsonElement e : Data.arr("payment_methods")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /**
     * A checkout (GetCheckoutModel) of the priced lines. The cart's money fields come from
     * cartPrice, priced without shipping and coupon: the checkout screen adds the quote it shows
     * and takes off the coupon it verified.
     */
    private static JsonObject checkoutJson(Calc c, Calc cartPrice) {
        JsonObject o = new JsonObject();
        JsonArray addresses = new JsonArray();
        if (c.customer != null) {
            for (JsonElement e : Data.arr("addresses")) {
                if (str(e.getAsJsonObject(), "customer_id").equals(c.customerId)) {
                    addresses.add(addressJson(e.getAsJsonObject()));
                }
            }
        }
        o.add("address", addresses);
        o.add("payment_address", addresses.deepCopy());
        JsonArray methods = new JsonArray();
        for (JsonObject m : paymentMethods(c)) {
            JsonObject pm = new JsonObject();
            pm.addProperty("code", str(m, "code"));
            pm.addProperty("title", str(m, "title"));
            pm.addProperty("terms", str(m, "terms"));
            pm.addProperty("sort_order", str(m, "sort_order", "0"));
            methods.add(pm);
        }
        o.add("payment_method", methods);
        JsonArray shipping = new JsonArray();
        if (c.needsShipping) {
            for (JsonElement me : Data.arr("shipping_methods")) {
                JsonObject m = me.getAsJsonObject();
                JsonObject sm = new JsonObject();
                sm.addProperty("code", str(m, "code"));
                sm.addProperty("title", str(m, "title"));
                sm.addProperty("sort_order", str(m, "sort_order", "0"));
                JsonArray quotes = new JsonArray();
                if (m.has("quote")) {
                    for (JsonElement qe : m.getAsJsonArray("quote")) {
                        JsonObject q = qe.getAsJsonObject();
                        JsonObject qo = new JsonObject();
                        double cost = out(c, num(q, "cost"));
                        qo.addProperty("code", str(q, "code"));
                        qo.addProperty("title", str(q, "title"));
                        qo.addProperty("cost", Data.money(cost));
                        qo.addProperty("text", Data.symbol(c.cur) + Data.money(cost));
                        qo.addProperty("selected", q == c.shippingQuote ? 1 : 0);
                        quotes.add(qo);
                    }
                }
                sm.add("quote", quotes);
                shipping.add(sm);
            }
        }
        o.add("shipping_method", shipping);
        JsonObject cart = new JsonObject();
        moneyFields(cart, cartPrice);
        JsonArray products = new JsonArray();
        for (Line l : c.lines) {
            products.add(lineJson(l, c, false));
        }
        cart.add("products", products);
        o.add("cart", cart);
        o.add("payment_terms", paymentTerms(c));
        JsonArray totals = new JsonArray();
        for (JsonObject t : totals(c, true)) {
            JsonObject v = total(str(t, "title"), str(t, "code"), out(c, num(t, "value")), (int) num(t, "sort_order"));
            v.addProperty("value2", num(t, "value2"));
            totals.add(v);
        }
        o.add("total", totals);
        eligibility(o, c);
        o.addProperty("identity_confirmation", 1);
        o.addProperty("upload_ic_url", "");
        return o;
    }

    /**
     * The checkout of the customer's cart (GetCheckoutModel, one object) for the choices posted
     * (plain or as data[...]): payment_type or pay_using, payment_type_msdcash or pay_cash_using,
     * shipping_address_id, shipping_method (a quote code such as flat.flat; the first quote when
     * none), coupon_code or coupon.
     */
    static Object getCheckout(Req r) {
        return checkoutJson(cartCalc(r, true), cartCalc(r, false));
    }

    /** The checkout of one MS coin product (product_id / product[product_id], quantity) on its own. */
    static Object getCheckoutMscoin(Req r) {
        Calc c = msCoinCalc(r);
        return checkoutJson(c, c);
    }

    /**
     * Checks a coupon (coupon_code, coupon or code) against the customer's cart: the coupon with
     * validity true and total_discount (in the asked currency), or validity false and a message.
     */
    static Object verifyCoupon(Req r) {
        String code = field(r, "coupon_code", "coupon", "code");
        String customerId = r.get("customer_id", "");
        Calc c = newCalc(r, customerId);
        c.lines = lines(cartItems(customerId), customerAddress(c.customer, null), c.lang);
        JsonObject coupon = coupon(code);
        String error = code == null ? "Please enter a coupon code" : couponError(coupon, customerId, c.lines);
        JsonObject o = new JsonObject();
        if (error != null) {
            o.addProperty("validity", false);
            o.addProperty("message", error);
            return o;
        }
        c.coupon = coupon;
        compute(c);
        for (String k : new String[]{"coupon_id", "name", "code", "discount", "type", "total", "shipping", "date_start",
                "date_end", "uses_total", "uses_customer", "status", "date_added"}) {
            o.addProperty(k, str(coupon, k));
        }
        o.addProperty("total_discount", out(c, c.couponDiscount));
        o.addProperty("validity", true);
        JsonArray products = new JsonArray();
        if (coupon.has("product")) {
            for (JsonElement e : coupon.getAsJsonArray("product")) {
                products.add(e.getAsString());
            }
        }
        o.add("product", products);
        return o;
    }

    // ---------------------------------------------------------------- orders

    private static JsonObject orderReply(String status, String orderId, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (orderId != null) {
            o.addProperty("order_id", orderId);
        }
        if (message != null) {
            o.addProperty("message", message);
        }
        return o;
    }

    static JsonObject order(String orderId) {
        return Data.find("orders", "order_id", orderId);
    }

    static boolean isPaidStatus(String statusId) {
        for (JsonElement e : Data.arr("paid_order_status_ids")) {
            if (e.getAsString().equals(statusId)) {
                return true;
            }
        }
        return false;
    }

    static void history(JsonObject order, String statusId, String comment) {
        order.addProperty("order_status_id", statusId);
        order.addProperty("date_modified", Data.now());
        JsonObject h = new JsonObject();
        h.addProperty("order_status_id", statusId);
        h.addProperty("comment", comment);
        h.addProperty("notify", "1");
        h.addProperty("date_added", Data.now());
        if (!order.has("history")) {
            order.add("history", new JsonArray());
        }
        order.getAsJsonArray("history").add(h);
    }

    /** Marks a verified payment: the order goes on (an MS coin order is complete and its coins credited). */
    static void markPaid(JsonObject order, String comment) {
        if (order.has("paid") && order.get("paid").getAsBoolean()) {
            return;
        }
        order.addProperty("paid", true);
        boolean msCoin = "ms_coin".equals(str(order, "product_type"));
        history(order, msCoin ? "5" : "2", comment);
        if (msCoin) {
            long coins = 0;
            for (JsonElement e : order.getAsJsonArray("products")) {
                coins += (long) num(e.getAsJsonObject(), "reward");
            }
            if (coins != 0) {
                Wallet.addCoins(str(order, "customer_id"), coins, "MS Coin bought with order #" + str(order, "order_id"), str(order, "order_id"));
            }
        }
    }

    private static void putAddress(JsonObject order, String prefix, JsonObject a) {
        JsonObject zone = Data.find("zones", "zone_id", str(a, "zone_id"));
        JsonObject country = Data.find("countries", "country_id", str(a, "country_id"));
        order.addProperty(prefix + "firstname", str(a, "firstname"));
        order.addProperty(prefix + "lastname", str(a, "lastname"));
        order.addProperty(prefix + "company", str(a, "company"));
        order.addProperty(prefix + "address_1", str(a, "address_1"));
        order.addProperty(prefix + "address_2", str(a, "address_2"));
        order.addProperty(prefix + "city", str(a, "city"));
        order.addProperty(prefix + "postcode", str(a, "postcode"));
        order.addProperty(prefix + "zone_id", str(a, "zone_id"));
        order.addProperty(prefix + "zone", str(zone, "name"));
        order.addProperty(prefix + "country_id", str(a, "country_id"));
        order.addProperty(prefix + "country", str(country, "name"));
    }

    /**
     * Records the order (orderAdd3, orderAdd4: the customer's cart, which is then emptied;
     * orderAddMscoin: the one MS coin product posted) from customer_id, currency_id and the
     * order form, data[...] or plain: payment_method (a code of getCheckout's payment_method),
     * shipping_method, shipping_address_id, payment_address_id, payment_type/pay_using,
     * payment_type_msdcash/pay_cash_using, coupon_code/coupon, comment. Totals are recomputed
     * here; coins and MSD cash used are taken at once. Replies {"status":"1","order_id":...},
     * {"status":"insufficient_mscoin"}, or {"status":"0","message":...}.
     */
    static Object orderAdd(Req r, boolean msCoin) {
        String customerId = r.get("customer_id", "");
        JsonObject customer = Data.customer(customerId);
        if (customer == null) {
            return orderReply("0", null, "Please log in before checkout");
        }
        Calc c = msCoin ? msCoinCalc(r) : cartCalc(r, true);
        if (c.coinsShort) {
            return orderReply("insufficient_mscoin", null, c.reasons.get(0));
        }
        if (!c.reasons.isEmpty()) {
            return orderReply("0", null, c.reasons.get(0));
        }
        String method = field(r, "payment_method", "payment_code");
        JsonObject payment = null;
        for (JsonObject m : paymentMethods(c)) {
            if (str(m, "code").equals(method) || str(m, "title").equals(method)) {
                payment = m;
            }
        }
        if (payment == null) {
            return orderReply("0", null, "Please choose a payment method");
        }
        JsonObject shippingAddress = customerAddress(customer, field(r, "shipping_address_id", "address_id"));
        JsonObject paymentAddress = customerAddress(customer, field(r, "payment_address_id", "shipping_address_id", "address_id"));
        if (c.needsShipping && (shippingAddress == null || c.shippingQuote == null)) {
            return orderReply("0", null, "Please choose a shipping address and method");
        }

        String orderId = Data.nextId("orders", "order_id");
        JsonObject o = new JsonObject();
        o.addProperty("order_id", orderId);
        o.addProperty("invoice_no", "0");
        o.addProperty("invoice_prefix", "INV-" + Data.today().substring(0, 4) + "-00");
        o.addProperty("store_id", r.get("store", "0").isEmpty() ? "0" : r.get("store", "0"));
        o.addProperty("customer_id", customerId);
        for (String k : new String[]{"firstname", "lastname", "email", "telephone", "fax"}) {
            o.addProperty(k, str(customer, k));
        }
        o.addProperty("currency_id", str(c.cur, "currency_id"));
        o.addProperty("currency_code", str(c.cur, "code"));
        o.addProperty("currency_value", str(c.cur, "value", "1"));
        o.addProperty("currency_symbol", Data.symbol(c.cur));
        putAddress(o, "payment_", paymentAddress == null ? new JsonObject() : paymentAddress);
        o.addProperty("payment_method", str(payment, "title"));
        o.addProperty("payment_code", str(payment, "code"));
        putAddress(o, "shipping_", shippingAddress == null || !c.needsShipping ? new JsonObject() : shippingAddress);
        o.addProperty("shipping_method", c.shippingQuote == null ? "" : str(c.shippingQuote, "title"));
        o.addProperty("shipping_code", c.shippingQuote == null ? "" : str(c.shippingQuote, "code"));
        o.addProperty("comment", field(r, "comment") == null ? "" : field(r, "comment"));
        o.addProperty("product_type", msCoin ? "ms_coin" : "normal");
        JsonArray products = new JsonArray();
        long productId = Long.parseLong(nextOrderProductId());
        for (Line l : c.lines) {
            JsonObject p = new JsonObject();
            p.addProperty("order_product_id", String.valueOf(productId++));
            p.addProperty("product_id", str(l.product, "product_id"));
            p.addProperty("name", text(l.product.get("name"), c.lang));
            p.addProperty("model", str(l.product, "model"));
            p.addProperty("image", str(l.product, "image"));
            p.addProperty("quantity", String.valueOf(l.quantity));
            p.addProperty("price", l.promoChild ? 0 : l.unit);
            p.addProperty("total", l.subtotal);
            p.addProperty("ms_coin", l.coins);
            p.addProperty("reward", (long) num(l.product, "points") * l.quantity);
            JsonArray options = new JsonArray();
            for (JsonElement oe : optionsJson(l, c)) {
                JsonObject opt = oe.getAsJsonObject();
                for (JsonElement ve : opt.getAsJsonArray("value")) {
                    JsonObject v = new JsonObject();
                    v.addProperty("product_option_value_id", str(ve.getAsJsonObject(), "product_option_value_id"));
                    v.addProperty("name", str(opt, "name"));
                    v.addProperty("value", str(ve.getAsJsonObject(), "name"));
                    options.add(v);
                }
            }
            p.add("option", options);
            products.add(p);
        }
        o.add("products", products);
        JsonArray totals = new JsonArray();
        for (JsonObject t : totals(c, true)) {
            if (!t.has("mscoin_value")) {
                t.addProperty("mscoin_value", 0);
            }
            t.addProperty("sort_order", String.valueOf((int) num(t, "sort_order")));
            totals.add(t);
        }
        o.add("totals", totals);
        o.addProperty("total", c.total);
        o.addProperty("mscoin_used", c.coinsUsed + c.promoCoins);
        o.addProperty("msd_cash_used", c.msdUsed);
        o.addProperty("coupon_code", c.coupon == null ? "" : str(c.coupon, "code"));
        o.addProperty("paid", false);
        o.addProperty("date_added", Data.now());
        o.add("history", new JsonArray());
        o.add("tracking", new JsonArray());
        history(o, PENDING, "");
        Data.arr("orders").add(o);

        if (c.coinsUsed + c.promoCoins > 0) {
            Wallet.addCoins(customerId, -(c.coinsUsed + c.promoCoins), "Paid with MS Coin for order #" + orderId, orderId);
        }
        if (c.msdUsed > 0) {
            Wallet.addMsd(customerId, -c.msdUsed, "Paid with MSD Cash for order #" + orderId, orderId);
        }
        if (c.coupon != null) {
            JsonObject h = new JsonObject();
            h.addProperty("coupon_id", str(c.coupon, "coupon_id"));
            h.addProperty("order_id", orderId);
            h.addProperty("customer_id", customerId);
            h.addProperty("amount", -c.couponDiscount);
            h.addProperty("date_added", Data.now());
            Data.arr("coupon_history").add(h);
        }
        for (Line l : c.lines) {
            if (!"0".equals(str(l.product, "subtract", "1"))) {
                l.product.addProperty("quantity", (long) num(l.product, "quantity") - l.quantity);
                for (String id : l.valueIds) {
                    JsonObject v = Data.optionValue(l.product, id);
                    if (v != null && v.has("quantity")) {
                        v.addProperty("quantity", (long) num(v, "quantity") - l.quantity);
                    }
                }
            }
            l.product.addProperty("sold", (long) num(l.product, "sold") + l.quantity);
        }
        if (!msCoin) {
            for (JsonObject item : cartItems(customerId)) {
                removeCartItem(item);
            }
        }
        if (c.total <= 0) {
            markPaid(o, "Paid with MS Coin / MSD Cash");
        }
        JsonObject reply = orderReply("1", orderId, null);
        reply.addProperty("order_status_id", str(o, "order_status_id"));
        reply.addProperty("final_order_price", Data.money(out(c, c.total)));
        reply.addProperty("currency_code", str(c.cur, "code"));
        return reply;
    }

    private static String nextOrderProductId() {
        long max = 0;
        for (JsonElement e : Data.arr("orders")) {
            JsonElement products = e.getAsJsonObject().get("products");
            if (products != null && products.isJsonArray()) {
                for (JsonElement p : products.getAsJsonArray()) {
                    max = Math.max(max, (long) num(p.getAsJsonObject(), "order_product_id"));
                }
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * Changes an order's status (order_id, status or order_status_id, optional customer_id and
     * comment). A paid status is only taken by an order whose payment was verified; a pending
     * order may be canceled (7) or failed (10), which gives back its coins and MSD cash. Replies
     * {"status":"1","order_id":...} or {"status":"0","message":...}.
     */
    static Object updateOrder(Req r) {
        String orderId = field(r, "order_id");
        JsonObject o = order(orderId);
        String customerId = r.get("customer_id");
        if (o == null || (customerId != null && !customerId.isEmpty() && !customerId.equals(str(o, "customer_id")))) {
            return orderReply("0", orderId, "Order not found");
        }
        String status = field(r, "order_status_id", "status");
        if (status == null || Data.find("order_statuses", "order_status_id", status) == null) {
            return orderReply("0", orderId, "Unknown order status");
        }
        String comment = field(r, "comment") == null ? "" : field(r, "comment");
        boolean paid = o.has("paid") && o.get("paid").getAsBoolean();
        if (isPaidStatus(status)) {
            if (!paid) {
                return orderReply("0", orderId, "Payment not verified");
            }
            history(o, status, comment);
        } else if (status.equals("7") || status.equals("10")) {
            if (!PENDING.equals(str(o, "order_status_id")) || paid) {
                return orderReply("0", orderId, "Only a pending order can be canceled");
            }
            history(o, status, comment);
            long coins = (long) num(o, "mscoin_used");
            if (coins > 0) {
                Wallet.addCoins(str(o, "customer_id"), coins, "Refund for order #" + orderId, orderId);
            }
            double msd = num(o, "msd_cash_used");
            if (msd > 0) {
                Wallet.addMsd(str(o, "customer_id"), msd, "Refund for order #" + orderId, orderId);
            }
            for (JsonElement e : o.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject product = Data.product(str(p, "product_id"));
                long quantity = (long) num(p, "quantity");
                if (product == null || "0".equals(str(product, "subtract", "1"))) {
                    continue;
                }
                product.addProperty("quantity", (long) num(product, "quantity") + quantity);
                product.addProperty("sold", Math.max(0, (long) num(product, "sold") - quantity));
                for (JsonElement oe : p.getAsJsonArray("option")) {
                    JsonObject v = Data.optionValue(product, str(oe.getAsJsonObject(), "product_option_value_id"));
                    if (v != null && v.has("quantity")) {
                        v.addProperty("quantity", (long) num(v, "quantity") + quantity);
                    }
                }
            }
        } else if (status.equals(str(o, "order_status_id"))) {
            history(o, status, comment);
        } else {
            return orderReply("0", orderId, "Order status cannot be changed");
        }
        JsonObject reply = orderReply("1", orderId, null);
        reply.addProperty("order_status_id", str(o, "order_status_id"));
        return reply;
    }

    static Object getPaymentSetting(Req r) {
        JsonElement e = StubServer.data().get("payment_setting");
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String amountText(JsonObject order) {
        return Data.money(round2(num(order, "total") * currencyValue(order)));
    }

    private static double currencyValue(JsonObject order) {
        double v = num(order, "currency_value");
        return v > 0 ? v : 1.0;
    }

    /**
     * Asks whether the eGHL gateway took the payment of an order (order_id or OrderNumber, with
     * PaymentID / payment_id when known); also the page eGHL returns to (MerchantReturnURL). A
     * paid gateway transaction for the order's amount and currency marks the order paid:
     * {"status":1,...}; otherwise {"status":0,"message":...}.
     */
    static Object callbackGhl(Req r) {
        String orderId = field(r, "order_id", "OrderNumber");
        String paymentId = field(r, "PaymentID", "payment_id");
        JsonObject o = order(orderId);
        JsonObject out = new JsonObject();
        String customerId = r.get("customer_id");
        if (o == null || (customerId != null && !customerId.isEmpty() && !customerId.equals(str(o, "customer_id")))) {
            out.addProperty("status", 0);
            out.addProperty("message", "Order not found");
            return out;
        }
        boolean paid = o.has("paid") && o.get("paid").getAsBoolean();
        if (!paid) {
            for (JsonElement e : Data.arr("eghl_transactions")) {
                JsonObject t = e.getAsJsonObject();
                if (!str(t, "order_number").equals(orderId) || (paymentId != null && !paymentId.equals(str(t, "payment_id")))) {
                    continue;
                }
                if ("0".equals(str(t, "txn_status")) && str(t, "amount").equals(amountText(o))
                        && str(t, "currency_code").equalsIgnoreCase(str(o, "currency_code"))) {
                    markPaid(o, "Paid with eGHL, TxnID " + str(t, "txn_id"));
                    paid = true;
                    break;
                }
            }
        }
        out.addProperty("status", paid ? 1 : 0);
        out.addProperty("message", paid ? "Payment received" : "Payment not received");
        out.addProperty("order_id", orderId);
        out.addProperty("order_status_id", str(o, "order_status_id"));
        return out;
    }

    /** The Indonesian bank accounts (GetIndoBankModel); bank_details reads "name,Acc: number,Name: holder". */
    static Object getIndoBank(Req r) {
        JsonArray banks = new JsonArray();
        for (JsonElement e : Data.arr("indo_banks")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("bank_name", str(b, "bank_name"));
            o.addProperty("bank_number", str(b, "bank_number"));
            o.addProperty("bank_account_name", str(b, "bank_account_name"));
            o.addProperty("bank_details", bankDetails(b));
            banks.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 1);
        out.add("bank", banks);
        return out;
    }

    static String bankDetails(JsonObject b) {
        return str(b, "bank_name") + ",Acc: " + str(b, "bank_number") + ",Name: " + str(b, "bank_account_name");
    }

    /** Keeps the uploaded payment_slip file; replies {status:1, payment_slip_url} or {status:0}. */
    static Object uploadPaymentSlip(Req r) {
        byte[] file = r.files.get("payment_slip");
        JsonObject out = new JsonObject();
        if (file == null || file.length == 0) {
            out.addProperty("status", 0);
            return out;
        }
        String id = Data.nextId("payment_slips", "payment_slip_id");
        String name = r.fileNames.getOrDefault("payment_slip", "slip.jpg").replaceAll("[^A-Za-z0-9._-]", "_");
        String url = PAYMENT_SLIP_URL + id + "-" + name;
        JsonObject slip = new JsonObject();
        slip.addProperty("payment_slip_id", id);
        slip.addProperty("file_name", name);
        slip.addProperty("size", file.length);
        slip.addProperty("data", Base64.getEncoder().encodeToString(file));
        slip.addProperty("url", url);
        slip.addProperty("date_added", Data.now());
        Data.arr("payment_slips").add(slip);
        out.addProperty("status", 1);
        out.addProperty("payment_slip_url", url);
        return out;
    }

    /**
     * Records a bank transfer confirmation for an order (CallBackIndoBankModel). The transfer
     * still has to be verified by the shop, so the order stays pending.
     */
    static Object callbackIndobank(Req r) {
        JsonObject out = new JsonObject();
        String orderId = r.get("order_id");
        JsonObject o = order(orderId);
        String customerId = r.get("customer_id");
        String error = null;
        if (o == null || (customerId != null && !customerId.isEmpty() && !customerId.equals(str(o, "customer_id")))) {
            error = "Order not found";
        } else {
            for (String k : new String[]{"first_name", "last_name", "email", "phone", "customer_bank_name",
                    "customer_bank_account_name", "bank_account", "amount", "date_transfer", "payment_slip"}) {
                if (r.get(k, "").trim().isEmpty()) {
                    error = k + " is required";
                    break;
                }
            }
        }
        if (error == null) {
            boolean known = false;
            for (JsonElement e : Data.arr("indo_banks")) {
                if (bankDetails(e.getAsJsonObject()).equals(r.get("bank_account"))) {
                    known = true;
                }
            }
            if (!known) {
                error = "Unknown bank account";
            } else if (Data.find("payment_slips", "url", r.get("payment_slip")) == null) {
                error = "Payment slip not found";
            }
        }
        if (error != null) {
            out.addProperty("status", 0);
            out.addProperty("msg", error);
            return out;
        }
        JsonObject d = new JsonObject();
        d.addProperty("indobank_payment_confirmation_id", Data.nextId("indobank_confirmations", "indobank_payment_confirmation_id"));
        d.addProperty("bank_details", r.get("bank_account"));
        d.addProperty("order_id", orderId);
        d.addProperty("first_name", r.get("first_name"));
        d.addProperty("last_name", r.get("last_name"));
        d.addProperty("date_transfer", r.get("date_transfer"));
        d.addProperty("customer_bank_name", r.get("customer_bank_name"));
        d.addProperty("email", r.get("email"));
        d.addProperty("telephone", r.get("phone"));
        d.addProperty("amount", r.get("amount"));
        d.addProperty("attachment", r.get("payment_slip"));
        d.addProperty("customer_bank_account_name", r.get("customer_bank_account_name"));
        d.addProperty("date_added", Data.now());
        d.addProperty("valid", "0");
        Data.arr("indobank_confirmations").add(d);
        history(o, str(o, "order_status_id"), "Bank transfer confirmation received");
        out.addProperty("status", 1);
        out.addProperty("msg", "Payment confirmation received");
        out.addProperty("mail_send", "1");
        out.add("data", d.deepCopy());
        return out;
    }

    // ---------------------------------------------------------------- order history

    private static String statusName(String id, String lang) {
        JsonObject s = Data.find("order_statuses", "order_status_id", id);
        return s == null ? "" : text(s.get("name"), lang);
    }

    private static List<JsonObject> customerOrders(String customerId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : Data.arr("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (customerId != null && customerId.equals(str(o, "customer_id"))) {
                list.add(o);
            }
        }
        list.sort((a, b) -> {
            int c = str(b, "date_added").compareTo(str(a, "date_added"));
            return c != 0 ? c : Double.compare(num(b, "order_id"), num(a, "order_id"));
        });
        return list;
    }

    private static JsonArray tracking(JsonObject o) {
        JsonArray a = new JsonArray();
        if (o.has("tracking")) {
            for (JsonElement e : o.getAsJsonArray("tracking")) {
                JsonObject t = e.getAsJsonObject();
                JsonObject x = new JsonObject();
                x.addProperty("tracking_number", str(t, "tracking_number"));
                x.addProperty("shipping_method", str(t, "shipping_method"));
                x.addProperty("date_added", str(t, "date_added"));
                a.add(x);
            }
        }
        return a;
    }

    /** One page (page, 10 a page) of the customer's orders, the newest first (GetTransactionModel). */
    static Object getTransaction(Req r) {
        String customerId = r.get("customer_id");
        String lang = Data.language(r);
        int size = (int) num(StubServer.data(), "transaction_page_size");
        if (size <= 0) {
            size = 10;
        }
        int page = Math.max(1, r.getInt("page", 1));
        List<JsonObject> all = customerOrders(customerId);
        JsonArray orders = new JsonArray();
        for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            JsonObject o = all.get(i);
            int count = 0;
            for (JsonElement p : o.getAsJsonArray("products")) {
                count += (int) num(p.getAsJsonObject(), "quantity");
            }
            JsonObject x = new JsonObject();
            x.addProperty("order_id", str(o, "order_id"));
            x.addProperty("invoice_no", str(o, "invoice_no"));
            x.addProperty("invoice_prefix", str(o, "invoice_prefix"));
            x.addProperty("store_id", str(o, "store_id"));
            x.addProperty("customer_id", str(o, "customer_id"));
            x.addProperty("customer_name", (str(o, "firstname") + " " + str(o, "lastname")).trim());
            x.addProperty("email", str(o, "email"));
            x.addProperty("telephone", str(o, "telephone"));
            x.addProperty("fax", str(o, "fax"));
            x.addProperty("total_product", String.valueOf(count));
            x.addProperty("total_price", amountText(o));
            x.addProperty("date_added", str(o, "date_added"));
            x.addProperty("date_modified", str(o, "date_modified"));
            x.addProperty("order_status", statusName(str(o, "order_status_id"), lang));
            x.addProperty("order_status_id", str(o, "order_status_id"));
            x.addProperty("currency_code", str(o, "currency_code"));
            x.addProperty("currency_value", str(o, "currency_value"));
            x.addProperty("currency_symbol", str(o, "currency_symbol"));
            x.add("order_tracking", tracking(o));
            orders.add(x);
        }
        JsonObject out = new JsonObject();
        out.addProperty("page", String.valueOf(page));
        out.addProperty("size", String.valueOf(size));
        out.addProperty("total_records", String.valueOf(all.size()));
        out.add("orders", orders);
        return out;
    }

    /** One order (GetOrderByIdModel), amounts in the order's currency; {} when there is none. */
    static Object getOrderById(Req r) {
        JsonObject o = order(r.get("order_id"));
        JsonObject out = new JsonObject();
        if (o == null) {
            return out;
        }
        String lang = Data.language(r);
        double value = currencyValue(o);
        JsonObject d = new JsonObject();
        d.addProperty("order_id", str(o, "order_id"));
        d.addProperty("order_status", statusName(str(o, "order_status_id"), lang));
        d.addProperty("order_status_id", str(o, "order_status_id"));
        d.addProperty("date_added", str(o, "date_added"));
        for (String prefix : new String[]{"payment_", "shipping_"}) {
            for (String k : new String[]{"firstname", "lastname", "company", "address_1", "address_2", "city", "postcode",
                    "zone_id", "zone", "country_id", "country", "method"}) {
                d.addProperty(prefix + k, str(o, prefix + k));
            }
        }
        out.add("order_details", d);
        JsonArray products = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject x = new JsonObject();
            x.addProperty("order_product_id", str(p, "order_product_id"));
            x.addProperty("product_id", str(p, "product_id"));
            x.addProperty("name", str(p, "name"));
            x.addProperty("model", str(p, "model"));
            x.addProperty("image", str(p, "image"));
            x.addProperty("quantity", str(p, "quantity"));
            x.addProperty("price", round2(num(p, "price") * value));
            x.addProperty("total", round2(num(p, "total") * value));
            x.addProperty("ms_coin", String.valueOf((long) num(p, "ms_coin")));
            JsonArray options = new JsonArray();
            if (p.has("option")) {
                for (JsonElement oe : p.getAsJsonArray("option")) {
                    JsonObject op = oe.getAsJsonObject();
                    JsonObject y = new JsonObject();
                    y.addProperty("product_option_value_id", str(op, "product_option_value_id"));
                    y.addProperty("name", str(op, "name"));
                    y.addProperty("value", str(op, "value"));
                    options.add(y);
                }
            }
            x.add("option", options);
            products.add(x);
        }
        out.add("order_product", products);
        JsonArray history = new JsonArray();
        if (o.has("history")) {
            for (JsonElement e : o.getAsJsonArray("history")) {
                JsonObject h = e.getAsJsonObject();
                JsonObject x = new JsonObject();
                x.addProperty("comment", str(h, "comment"));
                x.addProperty("date_added", str(h, "date_added"));
                x.addProperty("notify", str(h, "notify", "0"));
                x.addProperty("order_status", statusName(str(h, "order_status_id"), lang));
                x.addProperty("order_status_id", str(h, "order_status_id"));
                history.add(x);
            }
        }
        out.add("order_history", history);
        out.add("order_tracking", tracking(o));
        JsonArray totals = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("totals")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject x = new JsonObject();
            x.addProperty("title", str(t, "title"));
            x.addProperty("code", str(t, "code"));
            x.addProperty("value", round2(num(t, "value") * value));
            x.addProperty("mscoin_value", round2(num(t, "mscoin_value") * value));
            x.addProperty("sort_order", str(t, "sort_order"));
            totals.add(x);
        }
        out.add("order_total", totals);
        out.addProperty("comment", str(o, "comment"));
        return out;
    }

    // ---------------------------------------------------------------- eGHL gateway stand-in

    static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    private static String join(Req r, String password, String... keys) {
        StringBuilder b = new StringBuilder(password);
        for (String k : keys) {
            b.append(r.get(k, ""));
        }
        return b.toString();
    }

    /**
     * The eGHL payment page (GET with the parameters EGHLSaleActivity / EGHLAPI put in the URL).
     * TransactionType SALE: checks ServiceID (payment_setting.ghl_merchant) and HashValue,
     * records the transaction for OrderNumber, and posts the result back to MerchantReturnURL
     * (TxnStatus 0 paid, 1 not paid) with a self-submitting form; paid only while a test has set
     * setGatewayPaid(true). TransactionType QUERY: one line of key=value pairs for PaymentID.
     */
    static Object eghlPayment(Req r) throws Exception {
        JsonObject setting = (JsonObject) getPaymentSetting(r);
        String password = str(setting, "ghl_password");
        String type = r.get("TransactionType", "").toUpperCase(Locale.US);
        if (type.equals("QUERY")) {
            return eghlQuery(r, setting, password);
        }
        if (!type.equals("SALE") && !type.equals("AUTH")) {
            return "TransactionType=" + type + "&TxnStatus=1&TxnMessage=Transaction type not supported";
        }
        String returnUrl = r.get("MerchantReturnURL", "");
        if (returnUrl.isEmpty()) {
            return Wallet.page("eGHL", "<p>MerchantReturnURL is missing.</p>");
        }
        String message = null;
        for (String k : new String[]{"PymtMethod", "ServiceID", "PaymentID", "OrderNumber", "PaymentDesc", "Amount",
                "CurrencyCode", "HashValue"}) {
            if (r.get(k, "").isEmpty()) {
                message = "Missing " + k;
                break;
            }
        }
        if (message == null && !r.get("ServiceID").equals(str(setting, "ghl_merchant"))) {
            message = "Invalid ServiceID";
        }
        if (message == null) {
            String without = sha256(join(r, password, "ServiceID", "PaymentID", "MerchantReturnURL", "MerchantApprovalURL",
                    "MerchantUnApprovalURL", "Amount", "CurrencyCode", "CustIP", "PageTimeout", "CardNo", "Token"));
            String with = sha256(join(r, password, "ServiceID", "PaymentID", "MerchantReturnURL", "MerchantApprovalURL",
                    "MerchantUnApprovalURL", "MerchantCallbackURL", "Amount", "CurrencyCode", "CustIP", "PageTimeout", "CardNo", "Token"));
            String hash = r.get("HashValue");
            if (!hash.equalsIgnoreCase(without) && !hash.equalsIgnoreCase(with)) {
                message = "Invalid HashValue";
            }
        }
        if (message == null && Data.find("eghl_transactions", "payment_id", r.get("PaymentID")) != null) {
            message = "Duplicate PaymentID";
        }
        String amount = r.get("Amount", "");
        try {
            amount = Data.money(Double.parseDouble(amount));
        } catch (NumberFormatException e) {
            if (message == null) {
                message = "Invalid Amount";
            }
        }
        String status;
        if (message != null) {
            status = "1";
        } else if (gatewayPaid()) {
            status = "0";
            message = "Transaction Successful";
        } else {
            status = "1";
            message = "Transaction Failed";
        }
        String number = Data.nextId("eghl_transactions", "number");
        String txnId = "TST" + number;
        String authCode = status.equals("0") ? String.format("%06d", Long.parseLong(number)) : "";
        if (!r.get("PaymentID", "").isEmpty()) {
            JsonObject t = new JsonObject();
            t.addProperty("number", number);
            t.addProperty("txn_id", txnId);
            t.addProperty("payment_id", r.get("PaymentID"));
            t.addProperty("order_number", r.get("OrderNumber", ""));
            t.addProperty("service_id", r.get("ServiceID", ""));
            t.addProperty("amount", amount);
            t.addProperty("currency_code", r.get("CurrencyCode", ""));
            t.addProperty("pymt_method", r.get("PymtMethod", ""));
            t.addProperty("txn_status", status);
            t.addProperty("txn_message", message);
            t.addProperty("auth_code", authCode);
            t.addProperty("date_added", Data.now());
            Data.arr("eghl_transactions").add(t);
        }
        Map<String, String> back = new LinkedHashMap<>();
        back.put("TransactionType", type);
        back.put("PymtMethod", r.get("PymtMethod", ""));
        back.put("ServiceID", r.get("ServiceID", ""));
        back.put("PaymentID", r.get("PaymentID", ""));
        back.put("OrderNumber", r.get("OrderNumber", ""));
        back.put("Amount", amount);
        back.put("CurrencyCode", r.get("CurrencyCode", ""));
        back.put("TxnID", txnId);
        back.put("TxnStatus", status);
        back.put("TxnMessage", message);
        back.put("AuthCode", authCode);
        back.put("HashValue2", sha256(password + txnId + r.get("ServiceID", "") + r.get("PaymentID", "") + status + amount
                + r.get("CurrencyCode", "") + authCode));
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + Wallet.escape(returnUrl) + "\">");
        for (Map.Entry<String, String> e : back.entrySet()) {
            form.append(Wallet.hidden(e.getKey(), e.getValue()));
        }
        form.append("<button type=\"submit\">Return to merchant</button></form>");
        // The page submits its form as soon as it loads, so the buyer is never asked to choose a
        // payment method or enter any payment details before being sent back to MerchantReturnURL;
        // the eGHL payment page collects those first.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>eGHL</title></head>"
                + "<body onload=\"document.forms[0].submit()\"><h3>eGHL payment</h3>"
                + "<p>" + Wallet.escape(r.get("OrderNumber", "") + ": " + r.get("CurrencyCode", "") + " " + amount) + "</p>"
                + "<p>" + Wallet.escape(message) + "</p>" + form + "</body></html>";
    }

    private static String eghlQuery(Req r, JsonObject setting, String password) throws Exception {
        String hash = sha256(join(r, password, "ServiceID", "PaymentID", "Amount", "CurrencyCode"));
        StringBuilder b = new StringBuilder("TransactionType=QUERY");
        b.append("&ServiceID=").append(r.get("ServiceID", "")).append("&PaymentID=").append(r.get("PaymentID", ""));
        if (!r.get("ServiceID", "").equals(str(setting, "ghl_merchant")) || !hash.equalsIgnoreCase(r.get("HashValue", ""))) {
            return b.append("&TxnExists=2&QueryDesc=Invalid ServiceID or HashValue").toString();
        }
        JsonObject t = Data.find("eghl_transactions", "payment_id", r.get("PaymentID"));
        if (t == null) {
            return b.append("&TxnExists=1&QueryDesc=Transaction not found").toString();
        }
        return b.append("&OrderNumber=").append(str(t, "order_number"))
                .append("&Amount=").append(str(t, "amount"))
                .append("&CurrencyCode=").append(str(t, "currency_code"))
                .append("&TxnID=").append(str(t, "txn_id"))
                .append("&TxnExists=0&QueryDesc=Transaction found")
                .append("&TxnStatus=").append(str(t, "txn_status"))
                .append("&TxnMessage=").append(str(t, "txn_message"))
                .append("&AuthCode=").append(str(t, "auth_code"))
                .toString();
    }
}
