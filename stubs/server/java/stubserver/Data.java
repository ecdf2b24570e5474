// Stand-in server (stands in for the shop's PHP back end in tests): shared look-ups on the
// in-memory data of StubServer.data(): products, customers, currencies, prices and texts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Data {

    /** The top-level array under key, created if missing. */
    public static JsonArray arr(String key) {
        JsonObject data = StubServer.data();
        JsonElement e = data.get(key);
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            data.add(key, a);
            return a;
        }
        return e.getAsJsonArray();
    }

    /** The first object of the top-level array key whose field equals value, or null. */
    public static JsonObject find(String key, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : arr(key)) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(str(o, field))) {
                return o;
            }
        }
        return null;
    }

    public static JsonObject product(String productId) {
        return find("products", "product_id", productId);
    }

    public static JsonObject customer(String customerId) {
        return find("customers", "customer_id", customerId);
    }

    /** The customer whose username, or else e-mail, matches (letter case ignored). */
    public static JsonObject customerByLogin(String username) {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        String u = username.trim();
        for (JsonElement e : arr("customers")) {
            JsonObject o = e.getAsJsonObject();
            if (u.equalsIgnoreCase(str(o, "username"))) {
                return o;
            }
        }
        for (JsonElement e : arr("customers")) {
            JsonObject o = e.getAsJsonObject();
            if (u.equalsIgnoreCase(str(o, "email"))) {
                return o;
            }
        }
        return null;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** Next numeric id for the field of the top-level array key (largest + 1). */
    public static String nextId(String key, String field) {
        long max = 0;
        for (JsonElement e : arr(key)) {
            try {
                max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), field)));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    /** A field as text: "" when absent or null. */
    public static String str(JsonObject o, String field) {
        return str(o, field, "");
    }

    public static String str(JsonObject o, String field, String def) {
        if (o == null) {
            return def;
        }
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static double num(JsonObject o, String field) {
        String s = str(o, field, "0");
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A text that may be given per language ({"1": "...", "3": "..."}): the entry for
     * languageId, else English ("1"), else the first one.
     */
    public static String text(JsonElement e, String languageId) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (!e.isJsonObject()) {
            return e.getAsString();
        }
        JsonObject o = e.getAsJsonObject();
        if (languageId != null && o.has(languageId)) {
            return o.get(languageId).getAsString();
        }
        if (o.has("1")) {
            return o.get("1").getAsString();
        }
        for (String k : o.keySet()) {
            return o.get(k).getAsString();
        }
        return "";
    }

    /** The language asked for: "1" (English) unless a known language id is given. */
    public static String language(Req r) {
        String id = r.get("language_id");
        if (id != null && find("languages", "language_id", id.trim()) != null) {
            return id.trim();
        }
        return "1";
    }

    /** The currency with this id, else the default one (the one whose value is 1). */
    public static JsonObject currency(String currencyId) {
        JsonObject c = currencyId == null ? null : find("currencies", "currency_id", currencyId.trim());
        if (c != null) {
            return c;
        }
        for (JsonElement e : arr("currencies")) {
            if (num(e.getAsJsonObject(), "value") == 1.0) {
                return e.getAsJsonObject();
            }
        }
        return arr("currencies").size() > 0 ? arr("currencies").get(0).getAsJsonObject() : new JsonObject();
    }

    /** An amount of the base currency in currency, rounded to its decimal places. */
    public static double convert(double amount, JsonObject currency) {
        double value = currency.has("value") ? num(currency, "value") : 1.0;
        int places = currency.has("decimal_place") ? (int) num(currency, "decimal_place") : 2;
        double scale = Math.pow(10, places);
        return Math.round(amount * value * scale) / scale;
    }

    public static String symbol(JsonObject currency) {
        String left = str(currency, "symbol_left");
        return left.isEmpty() ? str(currency, "symbol_right") : left;
    }

    /**
     * The product's special when it is running today (date_start and date_end inclusive,
     * "0000-00-00" meaning open), else null.
     */
    public static JsonObject activeSpecial(JsonObject product) {
        JsonElement e = product.get("special");
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject s = e.getAsJsonObject();
        String today = today();
        String start = str(s, "date_start", "0000-00-00");
        String end = str(s, "date_end", "0000-00-00");
        if (!start.startsWith("0000") && start.compareTo(today) > 0) {
            return null;
        }
        if (!end.startsWith("0000") && end.compareTo(today) < 0) {
            return null;
        }
        return s;
    }

    /** The unit price in the base currency: the running special, else the price. */
    public static double unitPrice(JsonObject product) {
        JsonObject special = activeSpecial(product);
        return special != null ? num(special, "price") : num(product, "price");
    }

    /** The option value (product_option_value_id) of the product, or null. */
    public static JsonObject optionValue(JsonObject product, String productOptionValueId) {
        JsonElement options = product.get("options");
        if (options == null || !options.isJsonArray() || productOptionValueId == null) {
            return null;
        }
        for (JsonElement o : options.getAsJsonArray()) {
            JsonElement values = o.getAsJsonObject().get("values");
            if (values == null || !values.isJsonArray()) {
                continue;
            }
            for (JsonElement v : values.getAsJsonArray()) {
                if (productOptionValueId.equals(str(v.getAsJsonObject(), "product_option_value_id"))) {
                    return v.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * Price in the base currency of quantity items with the given option values: (special price
     * when running, else price, plus or minus each option value's price) times quantity. Unknown
     * option value ids add nothing.
     */
    public static double productPrice(JsonObject product, int quantity, List<String> optionValueIds) {
        double unit = unitPrice(product);
        if (optionValueIds != null) {
            for (String id : optionValueIds) {
                JsonObject v = optionValue(product, id);
                if (v != null) {
                    double p = num(v, "price");
                    unit += "-".equals(str(v, "price_prefix", "+")) ? -p : p;
                }
            }
        }
        return unit * quantity;
    }
}
