// Stand-in server (stands in for the shop's PHP back end in tests): the customer's wallets, MS
// coins (getMscoinDetails, also reached as index.php?route=api/coin/... or api/mscoin/...) and
// MSD cash (getMSDCash, getMSDCashSetting), and the MSD cash top-up page addMoneyToMSDCash with
// its return page msdReturn. The top-up is a payment: its form post credits the MSD cash only
// when the payment stand-in is set paid (Orders.setGatewayPaid, called by tests only); otherwise
// it credits nothing and returns with status=0. Data: stubs/server/wallet.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Data.num;
import static stubserver.Data.str;

public class Wallet {

    /** The page the top-up ends on; its status query parameter is 1 when the MSD cash was credited. */
    static final String MSD_RETURN_URL = "https://shop.example/shop_api/msdReturn.php";
    static final String MSD_TOP_UP_URL = "https://shop.example/shop_api/addMoneyToMSDCash.php";

    static void register(Map<String, Endpoint> m) {
        m.put("getMscoinDetails", Wallet::getMscoinDetails);
        m.put("getMSDCash", Wallet::getMsdCash);
        m.put("getMSDCashSetting", Wallet::getMsdCashSetting);
        m.put("addMoneyToMSDCash", Wallet::addMoneyToMsdCash);
        m.put("msdReturn", Wallet::msdReturn);
    }

    // ---------------------------------------------------------------- balances

    /** MS coins worth one unit of the base currency. */
    static double coinRate() {
        double rate = num(StubServer.data(), "mscoin_rate");
        return rate > 0 ? rate : 1;
    }

    static long coinBalance(String customerId) {
        long total = 0;
        for (JsonObject o : rows("mscoin_history", customerId)) {
            total += (long) num(o, "points");
        }
        return total;
    }

    /** MSD cash of the customer, in the base currency. */
    static double msdBalance(String customerId) {
        double total = 0;
        for (JsonObject o : rows("msd_cash_history", customerId)) {
            total += num(o, "price");
        }
        return Math.round(total * 100) / 100.0;
    }

    /** Adds (or, when negative, takes) coins and returns the new history row. */
    static JsonObject addCoins(String customerId, long points, String description, String orderId) {
        JsonObject o = new JsonObject();
        o.addProperty("customer_reward_id", Data.nextId("mscoin_history", "customer_reward_id"));
        o.addProperty("customer_id", customerId);
        o.addProperty("order_id", orderId == null ? "0" : orderId);
        o.addProperty("description", description);
        o.addProperty("points", points);
        o.addProperty("date_added", Data.now());
        Data.arr("mscoin_history").add(o);
        return o;
    }

    /** Adds (or, when negative, takes) MSD cash in the base currency and returns the history row. */
    static JsonObject addMsd(String customerId, double amount, String description, String orderId) {
        JsonObject o = new JsonObject();
        o.addProperty("transaction_id", Data.nextId("msd_cash_history", "transaction_id"));
        o.addProperty("customer_id", customerId);
        o.addProperty("order_id", orderId == null ? "0" : orderId);
        o.addProperty("description", description);
        o.addProperty("price", Math.round(amount * 100) / 100.0);
        o.addProperty("date_added", Data.now());
        Data.arr("msd_cash_history").add(o);
        return o;
    }

    /** The customer's rows of a history, newest first. */
    private static List<JsonObject> rows(String key, String customerId) {
        List<JsonObject> list = new ArrayList<>();
        if (customerId == null) {
            return list;
        }
        for (JsonElement e : Data.arr(key)) {
            if (customerId.equals(str(e.getAsJsonObject(), "customer_id"))) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> {
            int c = str(b, "date_added").compareTo(str(a, "date_added"));
            return c != 0 ? c : Double.compare(num(b, firstId(b)), num(a, firstId(a)));
        });
        return list;
    }

    private static String firstId(JsonObject o) {
        return o.has("customer_reward_id") ? "customer_reward_id" : "transaction_id";
    }

    // ---------------------------------------------------------------- MS coins

    /**
     * One page of the customer's coin history (GetMscoinDetailsModel): ms_coin, total_records,
     * total_ms_coin (the balance), page and size. Page 0 (MainActivity's balance check) reads as
     * page 1.
     */
    static Object getMscoinDetails(Req r) {
        String customerId = r.get("customer_id");
        int size = (int) num(StubServer.data(), "mscoin_page_size");
        if (size <= 0) {
            size = 10;
        }
        int page = Math.max(1, r.getInt("page", 1));
        List<JsonObject> all = Data.customer(customerId) == null ? new ArrayList<>() : rows("mscoin_history", customerId);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
            JsonObject h = all.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("customer_reward_id", str(h, "customer_reward_id"));
            o.addProperty("date_added", str(h, "date_added"));
            o.addProperty("description", str(h, "description"));
            o.addProperty("points", String.valueOf((long) num(h, "points")));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("ms_coin", list);
        out.addProperty("total_records", String.valueOf(all.size()));
        out.addProperty("total_ms_coin", String.valueOf(coinBalance(customerId)));
        out.addProperty("page", page);
        out.addProperty("size", size);
        return out;
    }

    // ---------------------------------------------------------------- MSD cash

    /** The customer's MSD cash balance and history (GetMsdDetailsModel). */
    static Object getMsdCash(Req r) {
        String customerId = r.get("customer_id");
        JsonObject out = new JsonObject();
        if (Data.customer(customerId) == null) {
            out.addProperty("status", 0);
            out.addProperty("message", "Customer not found");
            out.addProperty("total", Data.money(0));
            out.add("data", new JsonArray());
            return out;
        }
        JsonArray list = new JsonArray();
        for (JsonObject h : rows("msd_cash_history", customerId)) {
            JsonObject o = new JsonObject();
            o.addProperty("transaction_id", str(h, "transaction_id"));
            o.addProperty("order_id", str(h, "order_id"));
            o.addProperty("price", Data.money(num(h, "price")));
            o.addProperty("date_added", str(h, "date_added"));
            o.addProperty("description", str(h, "description"));
            list.add(o);
        }
        out.addProperty("status", 1);
        out.addProperty("message", "");
        out.addProperty("total", Data.money(msdBalance(customerId)));
        out.add("data", list);
        return out;
    }

    static JsonObject setting() {
        JsonElement e = StubServer.data().get("msd_cash_setting");
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Top-up settings (GetMsdCashSettingModel). */
    static Object getMsdCashSetting(Req r) {
        JsonObject s = setting();
        JsonObject out = new JsonObject();
        out.addProperty("minimum", str(s, "minimum", "0"));
        out.addProperty("maximum", str(s, "maximum", "0"));
        out.addProperty("add_money_status", (int) num(s, "add_money_status"));
        out.addProperty("select_amount_status", (int) num(s, "select_amount_status"));
        JsonArray amounts = new JsonArray();
        if (s.has("select_amount_data")) {
            for (JsonElement e : s.getAsJsonArray("select_amount_data")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("value", str(a, "value"));
                o.addProperty("name", str(a, "name"));
                o.addProperty("sort_order", str(a, "sort_order", "0"));
                amounts.add(o);
            }
        }
        out.add("select_amount_data", amounts);
        return out;
    }

    /** Why this top-up cannot be made, or null when it can. */
    private static String topUpError(JsonObject customer, String amountText) {
        JsonObject s = setting();
        if (customer == null) {
            return "Customer not found";
        }
        if ((int) num(s, "add_money_status") != 1) {
            return "MSD cash top-up is disabled";
        }
        double amount;
        try {
            amount = Double.parseDouble(amountText == null ? "" : amountText.trim());
        } catch (NumberFormatException e) {
            return "Invalid amount";
        }
        if ((int) num(s, "select_amount_status") == 1) {
            boolean listed = false;
            if (s.has("select_amount_data")) {
                for (JsonElement e : s.getAsJsonArray("select_amount_data")) {
                    if (Math.abs(num(e.getAsJsonObject(), "value") - amount) < 0.005) {
                        listed = true;
                    }
                }
            }
            if (!listed) {
                return "Please choose one of the listed amounts";
            }
        } else if (amount < num(s, "minimum") || amount > num(s, "maximum")) {
            return "Amount must be between " + str(s, "minimum") + " and " + str(s, "maximum");
        }
        return null;
    }

    /**
     * The top-up page PaymentWebViewActivity opens (fields customer_id, amount, currency_id,
     * payment_type=msd_add, source, language_id, store). Without confirm it shows the amount and
     * a form posting back here with confirm=1; that post is the payment: paid (the payment
     * stand-in set paid by a test) credits the amount and leads to msdReturn.php?status=1,
     * otherwise nothing is credited and it leads to msdReturn.php?status=0.
     */
    static Object addMoneyToMsdCash(Req r) {
        String customerId = r.get("customer_id");
        JsonObject customer = Data.customer(customerId);
        String amountText = r.get("amount");
        String error = topUpError(customer, amountText);
        if (error != null) {
            return page("MSD Cash top-up", "<p>" + escape(error) + "</p>"
                    + "<p><a href=\"" + MSD_RETURN_URL + "?status=0\">Back</a></p>");
        }
        double amount = Math.round(Double.parseDouble(amountText.trim()) * 100) / 100.0;
        if (!"1".equals(r.get("confirm"))) {
            String body = "<p>Customer: " + escape(str(customer, "firstname") + " " + str(customer, "lastname")) + "</p>"
                    + "<p>Amount: " + escape(Data.money(amount)) + "</p>"
                    + "<form method=\"post\" action=\"" + MSD_TOP_UP_URL + "\">"
                    + hidden("customer_id", customerId)
                    + hidden("amount", Data.money(amount))
                    + hidden("currency_id", r.get("currency_id", ""))
                    + hidden("payment_type", r.get("payment_type", "msd_add"))
                    + hidden("confirm", "1")
                    + "<button type=\"submit\" id=\"pay\">Pay</button></form>"
                    + "<p><a href=\"" + MSD_RETURN_URL + "?status=0\">Cancel</a></p>";
            return page("MSD Cash top-up", body);
        }
        String target;
        if (Orders.gatewayPaid()) {
            JsonObject row = addMsd(customerId, amount, "MSD Cash top-up", "0");
            target = MSD_RETURN_URL + "?status=1&transaction_id=" + str(row, "transaction_id");
        } else {
            target = MSD_RETURN_URL + "?status=0";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>MSD Cash top-up</title>"
                + "<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"></head>"
                + "<body><p><a href=\"" + target + "\">Continue</a></p>"
                + "<script>location.replace(\"" + target + "\");</script></body></html>";
    }

    /** The page a top-up ends on. */
    static Object msdReturn(Req r) {
        boolean ok = "1".equals(r.get("status"));
        return page("MSD Cash top-up", ok ? "<p>Payment successful.</p>" : "<p>Payment not completed.</p>");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head><body><h3>" + escape(title) + "</h3>"
                + body + "</body></html>";
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value == null ? "" : value) + "\">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
