// Stand-in server (stands in for the shop's PHP back end in tests): auctions of catalog products,
// their bids and winners: getAuctions, getAuctionWinners, getCustomerAuctions,
// getAuctionProductByID (with the bid list BidDetailActivity shows) and insertBidAuction.
// Data: stubs/server/auctions.json, whose start, stop and bid times are offsets in seconds from
// the moment the data is loaded; they are turned into dates on first use.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Data.num;
import static stubserver.Data.str;
import static stubserver.Data.text;

public class Auctions {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void register(Map<String, Endpoint> m) {
        m.put("getAuctions", Auctions::getAuctions);
        m.put("getAuctionWinners", Auctions::getAuctionWinners);
        m.put("getCustomerAuctions", Auctions::getCustomerAuctions);
        m.put("getAuctionProductByID", Auctions::getAuctionProductById);
        m.put("insertBidAuction", Auctions::insertBidAuction);
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setLenient(false);
        return f;
    }

    /** The auctions, with the offsets of freshly loaded data turned into dates. */
    static List<JsonObject> auctions() {
        SimpleDateFormat f = format();
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : Data.arr("auctions")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.has("start_time")) {
                a.addProperty("start_time", f.format(new Date(now + (long) num(a, "start_offset_seconds") * 1000)));
            }
            if (!a.has("stop_time")) {
                a.addProperty("stop_time", f.format(new Date(now + (long) num(a, "stop_offset_seconds") * 1000)));
            }
            for (JsonObject b : bids(a)) {
                if (!b.has("bid_time")) {
                    b.addProperty("bid_time", f.format(new Date(now + (long) num(b, "offset_seconds") * 1000)));
                }
            }
            list.add(a);
        }
        return list;
    }

    static List<JsonObject> bids(JsonObject auction) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = auction.get("bids");
        if (e == null || !e.isJsonArray()) {
            auction.add("bids", new JsonArray());
            return list;
        }
        for (JsonElement b : e.getAsJsonArray()) {
            list.add(b.getAsJsonObject());
        }
        return list;
    }

    private static long time(JsonObject o, String field) {
        try {
            return format().parse(str(o, field)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static boolean ended(JsonObject auction) {
        return time(auction, "stop_time") <= System.currentTimeMillis();
    }

    static boolean started(JsonObject auction) {
        return time(auction, "start_time") <= System.currentTimeMillis();
    }

    /** The highest bid, or null when there is none. */
    static JsonObject highestBid(JsonObject auction) {
        JsonObject best = null;
        for (JsonObject b : bids(auction)) {
            if (best == null || num(b, "bid_amount") > num(best, "bid_amount")) {
                best = b;
            }
        }
        return best;
    }

    /** The current price in the base currency: the highest bid, or the starting price. */
    static double currentPrice(JsonObject auction) {
        JsonObject best = highestBid(auction);
        return Math.max(num(auction, "auction_price"), best == null ? 0 : num(best, "bid_amount"));
    }

    static JsonObject auction(String auctionId) {
        for (JsonObject a : auctions()) {
            if (str(a, "auction_id").equals(auctionId)) {
                return a;
            }
        }
        return null;
    }

    /** The product's auction: the running one, else the next one, else the one that ended last. */
    static JsonObject auctionOfProduct(String productId) {
        JsonObject running = null, next = null, last = null;
        for (JsonObject a : auctions()) {
            if (!str(a, "product_id").equals(productId) || !"1".equals(str(a, "status", "1"))) {
                continue;
            }
            if (ended(a)) {
                if (last == null || time(a, "stop_time") > time(last, "stop_time")) {
                    last = a;
                }
            } else if (started(a)) {
                running = a;
            } else if (next == null || time(a, "start_time") < time(next, "start_time")) {
                next = a;
            }
        }
        return running != null ? running : next != null ? next : last;
    }

    static String bidderName(String customerId) {
        JsonObject c = Data.customer(customerId);
        if (c == null) {
            return "";
        }
        String last = str(c, "lastname");
        return str(c, "firstname") + (last.isEmpty() ? "" : " " + last.charAt(0) + ".");
    }

    private static List<JsonObject> byStopTime(List<JsonObject> list) {
        list.sort((a, b) -> Long.compare(time(a, "stop_time"), time(b, "stop_time")));
        return list;
    }

    /** An auction as the list reads it (AuctionModel). */
    private static JsonObject listRow(JsonObject a, String lang, JsonObject cur) {
        JsonObject p = Data.product(str(a, "product_id"));
        JsonObject o = new JsonObject();
        o.addProperty("product_id", str(a, "product_id"));
        o.addProperty("auction_id", str(a, "auction_id"));
        o.addProperty("name", p == null ? "" : text(p.get("name"), lang));
        o.addProperty("image", str(p, "image"));
        o.addProperty("minimum_quantity", str(a, "minimum_quantity", "1"));
        o.addProperty("maximum_quantity", str(a, "maximum_quantity", "1"));
        o.addProperty("start_time", str(a, "start_time"));
        o.addProperty("stop_time", str(a, "stop_time"));
        o.addProperty("auction_price", Data.convert(num(a, "auction_price"), cur));
        o.addProperty("auction_current_price", Data.convert(currentPrice(a), cur));
        o.addProperty("currency_symbol", Data.symbol(cur));
        return o;
    }

    /** Auctions still open for bids or yet to start, the soonest to end first. */
    static Object getAuctions(Req r) {
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject a : auctions()) {
            if ("1".equals(str(a, "status", "1")) && !ended(a) && Data.product(str(a, "product_id")) != null) {
                open.add(a);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject a : byStopTime(open)) {
            out.add(listRow(a, lang, cur));
        }
        return out;
    }

    /** Ended auctions whose highest bid reached the reserve price, the latest first. */
    static Object getAuctionWinners(Req r) {
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        List<JsonObject> done = new ArrayList<>();
        for (JsonObject a : auctions()) {
            JsonObject best = highestBid(a);
            if (ended(a) && best != null && num(best, "bid_amount") >= num(a, "reserve_price")) {
                done.add(a);
            }
        }
        byStopTime(done);
        JsonArray out = new JsonArray();
        for (int i = done.size() - 1; i >= 0; i--) {
            JsonObject a = done.get(i);
            JsonObject best = highestBid(a);
            JsonObject p = Data.product(str(a, "product_id"));
            JsonObject o = new JsonObject();
            o.addProperty("product_id", str(a, "product_id"));
            o.addProperty("bid_id", str(best, "bid_id"));
            o.addProperty("productName", p == null ? "" : text(p.get("name"), lang));
            o.addProperty("productImage", str(p, "image"));
            o.addProperty("winnerName", bidderName(str(best, "customer_id")));
            o.addProperty("winning_amount", Data.money(Data.convert(num(best, "bid_amount"), cur)));
            o.addProperty("currency_symbol", Data.symbol(cur));
            out.add(o);
        }
        return out;
    }

    /** The auctions the customer bid on, with the customer's highest bid as bid_amount. */
    static Object getCustomerAuctions(Req r) {
        String customerId = r.get("customer_id");
        String lang = Data.language(r);
        JsonObject cur = Data.currency(r.get("currency_id"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject a : auctions()) {
            for (JsonObject b : bids(a)) {
                if (customerId != null && customerId.equals(str(b, "customer_id"))) {
                    mine.add(a);
                    break;
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject a : byStopTime(mine)) {
            double own = 0;
            for (JsonObject b : bids(a)) {
                if (customerId.equals(str(b, "customer_id"))) {
                    own = Math.max(own, num(b, "bid_amount"));
                }
            }
            JsonObject o = listRow(a, lang, cur);
            o.addProperty("bid_amount", Data.money(Data.convert(own, cur)));
            out.add(o);
        }
        return out;
    }

    /** The product's auction with its bids, newest first (GetAuctionProductByIdModel), as a list. */
    static Object getAuctionProductById(Req r) {
        JsonArray out = new JsonArray();
        JsonObject a = auctionOfProduct(r.get("product_id"));
        if (a == null) {
            return out;
        }
        JsonObject cur = Data.currency(r.get("currency_id"));
        List<JsonObject> list = bids(a);
        list.sort((x, y) -> {
            int c = str(y, "bid_time").compareTo(str(x, "bid_time"));
            return c != 0 ? c : Double.compare(num(y, "bid_amount"), num(x, "bid_amount"));
        });
        JsonArray bids = new JsonArray();
        for (JsonObject b : list) {
            JsonObject o = new JsonObject();
            o.addProperty("bid_id", str(b, "bid_id"));
            o.addProperty("bid_type", str(b, "bid_type", "manual"));
            o.addProperty("bid_time", str(b, "bid_time"));
            o.addProperty("bid_amount", Data.convert(num(b, "bid_amount"), cur));
            o.addProperty("bidder_name", bidderName(str(b, "customer_id")));
            bids.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("product_id", str(a, "product_id"));
        o.addProperty("auction_id", str(a, "auction_id"));
        o.addProperty("minimum_quantity", str(a, "minimum_quantity", "1"));
        o.addProperty("maximum_quantity", str(a, "maximum_quantity", "1"));
        o.addProperty("start_time", str(a, "start_time"));
        o.addProperty("stop_time", str(a, "stop_time"));
        o.addProperty("automatic_option", str(a, "automatic_option", "0"));
        o.addProperty("increment_option", str(a, "increment_option", "0"));
        o.addProperty("currency_symbol", Data.symbol(cur));
        o.add("total_bid", bids);
        o.addProperty("reserve_price", Data.convert(num(a, "reserve_price"), cur));
        o.addProperty("auction_price", Data.convert(num(a, "auction_price"), cur));
        o.addProperty("auction_current_price", Data.convert(currentPrice(a), cur));
        out.add(o);
        return out;
    }

    /**
     * A bid (auction_id, customer_id, currency_id, bid_price in that currency, bid_time as
     * "yyyy-MM-dd HH:mm:ss"). Replies "1" when recorded; "time error" when bid_time cannot be
     * read; "less maximum" when it is not above the highest bid; "less bid" when it is not above
     * the current (starting) price; any other refusal as a message.
     */
    static Object insertBidAuction(Req r) {
        String customerId = r.get("customer_id");
        if (Data.customer(customerId) == null) {
            return "Please log in before bidding";
        }
        JsonObject a = auction(r.get("auction_id", ""));
        if (a == null || !"1".equals(str(a, "status", "1"))) {
            return "Auction not found";
        }
        String bidTime = r.get("bid_time", "").trim();
        ParsePosition position = new ParsePosition(0);
        Date parsed = format().parse(bidTime, position);
        // the server reads ASCII digits only (a device language's own digits are not read)
        if (parsed == null || position.getIndex() != bidTime.length() || !bidTime.matches("[0-9 :-]+")) {
            return "time error";
        }
        if (!started(a)) {
            return "Auction has not started yet";
        }
        if (ended(a)) {
            return "Auction has ended";
        }
        double bid;
        try {
            bid = Double.parseDouble(r.get("bid_price", "").trim());
        } catch (NumberFormatException e) {
            return "Invalid bid amount";
        }
        if (Double.isNaN(bid) || Double.isInfinite(bid)) {
            return "Invalid bid amount";
        }
        JsonObject cur = Data.currency(r.get("currency_id"));
        JsonObject best = highestBid(a);
        if (best != null && bid <= Data.convert(num(best, "bid_amount"), cur)) {
            return "less maximum";
        }
        if (bid <= Data.convert(currentPrice(a), cur)) {
            return "less bid";
        }
        double value = cur.has("value") ? num(cur, "value") : 1.0;
        long nextId = 0;
        for (JsonObject x : auctions()) {
            for (JsonObject b : bids(x)) {
                try {
                    nextId = Math.max(nextId, Long.parseLong(str(b, "bid_id")));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        JsonObject b = new JsonObject();
        b.addProperty("bid_id", String.valueOf(nextId + 1));
        b.addProperty("customer_id", customerId);
        b.addProperty("bid_type", "manual");
        b.addProperty("bid_amount", Math.round(bid / (value > 0 ? value : 1.0) * 10000) / 10000.0);
        b.addProperty("bid_time", format().format(parsed));
        b.addProperty("date_added", Data.now());
        a.getAsJsonArray("bids").add(b);
        return "1";
    }
}
