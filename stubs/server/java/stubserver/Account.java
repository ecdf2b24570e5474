// Stand-in server (stands in for the shop's PHP back end and the outside sign-in hosts in tests):
// log-in, barcodes, social sign-in, sign-up, profile, password, addresses, countries and zones,
// plus api.weixin.qq.com (/sns/oauth2/access_token, /sns/userinfo) and api.linkedin.com
// (/v1/people/~:(fields)). Data: stubs/server/account.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Data.str;

public class Account {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Map<String, Endpoint> m) {
        m.put("login", Account::login);
        m.put("generateBarcode", Account::generateBarcode);
        m.put("generateBarcodeSocial", Account::generateBarcodeSocial);
        m.put("oauthUserProcess", Account::oauthUserProcess);
        m.put("forgetPassword", Account::forgetPassword);
        m.put("addCustomer", Account::addCustomer);
        m.put("editProfile", Account::editProfile);
        m.put("changePassword", Account::changePassword);
        m.put("getCustomer", Account::getCustomer);
        m.put("getAddress", Account::getAddress);
        m.put("addAddress", Account::addAddress);
        m.put("editAddress", Account::editAddress);
        m.put("getCountry", Account::getCountry);
        m.put("getZone", Account::getZone);
        // api.weixin.qq.com
        m.put("access_token", Account::weixinAccessToken);
        m.put("userinfo", Account::weixinUserInfo);
        // api.linkedin.com
        m.put("people", Account::linkedinPeople);
    }

    // ---------------------------------------------------------------- log-in and barcodes

    /** The customer these credentials belong to, or null. */
    private static JsonObject checkLogin(Req r) {
        String password = r.get("password", "");
        JsonObject c = Data.customerByLogin(r.get("username"));
        if (c == null || password.isEmpty() || !password.equals(str(c, "password")) || !"1".equals(str(c, "status", "1"))) {
            return null;
        }
        return c;
    }

    static Object login(Req r) {
        JsonObject c = checkLogin(r);
        JsonObject out = new JsonObject();
        if (c == null) {
            out.addProperty("status", 0);
            out.addProperty("error", "Invalid username or password");
            return out;
        }
        JsonArray list = new JsonArray();
        list.add(customerView(c));
        out.addProperty("status", 1);
        out.addProperty("customer_id", Integer.parseInt(str(c, "customer_id")));
        out.add("customer", list);
        return out;
    }

    static Object generateBarcode(Req r) {
        JsonObject c = checkLogin(r);
        return c == null ? barcodeError("Invalid username or password") : barcodeReply(c);
    }

    static Object generateBarcodeSocial(Req r) {
        JsonObject c = Data.customer(r.get("customer_id"));
        return c == null ? barcodeError("Customer not found") : barcodeReply(c);
    }

    private static JsonObject barcodeReply(JsonObject c) {
        if (str(c, "barcode").isEmpty()) {
            c.addProperty("barcode", "8800" + String.format("%08d", Long.parseLong(str(c, "customer_id"))));
        }
        JsonObject data = new JsonObject();
        data.addProperty("barcode", str(c, "barcode"));
        JsonObject out = new JsonObject();
        out.addProperty("error", false);
        out.addProperty("code", "200");
        out.addProperty("message", "Success");
        out.add("data", data);
        return out;
    }

    private static JsonObject barcodeError(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", true);
        out.addProperty("code", "401");
        out.addProperty("message", message);
        return out;
    }

    /** The customer as LoginModel.CustomerModel reads it (no password). */
    static JsonObject customerView(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"customer_id", "safe", "store_id", "firstname", "gender", "lastname", "email", "telephone",
                "picture", "fax", "customer_group_id", "salt", "cart", "wishlist", "newsletter", "address_id", "custom_field",
                "ip", "status", "date_added", "username", "customer_source_id", "token", "approved"}) {
            o.addProperty(k, str(c, k));
        }
        return o;
    }

    // ---------------------------------------------------------------- social sign-in

    /**
     * Finds the customer by e-mail, else by the provider's account id, else creates one. The
     * splash screen sends only the e-mail; WeChat may come without one, and the app then adds it
     * through editProfile and calls again.
     */
    static Object oauthUserProcess(Req r) {
        String provider = r.get("oauth_provider", "").trim();
        String uid = r.get("oauth_uid", "").trim();
        String email = r.get("email", "").trim();
        JsonObject out = new JsonObject();

        JsonObject c = email.isEmpty() ? null : byEmail(email);
        if (c == null && !provider.isEmpty() && !uid.isEmpty()) {
            for (JsonElement e : Data.arr("customers")) {
                JsonObject o = e.getAsJsonObject();
                if (linked(o, provider, uid)) {
                    c = o;
                    break;
                }
            }
        }
        if (c == null) {
            if (email.isEmpty() && uid.isEmpty()) {
                out.addProperty("status", 0);
                out.addProperty("error", "No e-mail or account id given");
                return out;
            }
            c = new JsonObject();
            c.addProperty("customer_id", Data.nextId("customers", "customer_id"));
            c.addProperty("store_id", storeId(r));
            c.addProperty("customer_group_id", "1");
            c.addProperty("firstname", r.get("first_name", ""));
            c.addProperty("lastname", r.get("last_name", ""));
            c.addProperty("email", email);
            c.addProperty("telephone", "");
            c.addProperty("fax", "");
            c.addProperty("username", email.isEmpty() ? provider.toLowerCase() + "_" + uid : email);
            c.addProperty("password", "");
            c.addProperty("gender", r.get("gender", ""));
            c.addProperty("picture", r.get("picture", ""));
            c.addProperty("address_id", "0");
            c.addProperty("newsletter", "0");
            c.addProperty("status", "1");
            c.addProperty("approved", "1");
            c.addProperty("safe", "0");
            c.addProperty("ip", "");
            c.addProperty("date_added", Data.now());
            c.addProperty("customer_source_id", provider);
            Data.arr("customers").add(c);
        } else if (!"1".equals(str(c, "status", "1"))) {
            out.addProperty("status", 0);
            out.addProperty("error", "Account disabled");
            return out;
        }
        if (!provider.isEmpty() && !uid.isEmpty() && !linked(c, provider, uid)) {
            JsonObject link = new JsonObject();
            link.addProperty("provider", provider);
            link.addProperty("uid", uid);
            link.addProperty("locale", r.get("locale", ""));
            link.addProperty("link", r.get("link", ""));
            if (!c.has("oauth") || !c.get("oauth").isJsonArray()) {
                c.add("oauth", new JsonArray());
            }
            c.getAsJsonArray("oauth").add(link);
        }
        if (str(c, "email").isEmpty() && !email.isEmpty()) {
            c.addProperty("email", email);
        }
        if (str(c, "picture").isEmpty() && !r.get("picture", "").isEmpty()) {
            c.addProperty("picture", r.get("picture"));
        }
        out.addProperty("status", 1);
        out.addProperty("customer_id", Integer.parseInt(str(c, "customer_id")));
        out.add("customer_data", customerView(c));
        return out;
    }

    private static boolean linked(JsonObject c, String provider, String uid) {
        JsonElement links = c.get("oauth");
        if (links == null || !links.isJsonArray()) {
            return false;
        }
        for (JsonElement e : links.getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject();
            if (provider.equalsIgnoreCase(str(l, "provider")) && uid.equals(str(l, "uid"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject byEmail(String email) {
        for (JsonElement e : Data.arr("customers")) {
            JsonObject o = e.getAsJsonObject();
            if (email.equalsIgnoreCase(str(o, "email"))) {
                return o;
            }
        }
        return null;
    }

    private static String storeId(Req r) {
        String store = r.get("store", "").trim();
        return store.isEmpty() ? "0" : store;
    }

    // ---------------------------------------------------------------- password reset and sign-up

    /** "1" when the e-mail belongs to a customer (a reset code is recorded), else "0". */
    static Object forgetPassword(Req r) {
        String email = r.get("email", "").trim();
        JsonObject c = email.isEmpty() ? null : byEmail(email);
        if (c == null) {
            return "0";
        }
        c.addProperty("reset_code", token(20));
        c.addProperty("reset_requested", Data.now());
        return "1";
    }

    /** status 1 with the new customer_id; 2 when the username is taken; 3 e-mail taken; 0 other. */
    static Object addCustomer(Req r) {
        JsonObject out = new JsonObject();
        String username = r.get("username", "").trim();
        String password = r.get("password", "");
        String email = r.get("email", "").trim();
        String confirm = r.get("confirm_password");
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()
                || r.get("first_name", "").trim().isEmpty() || r.get("last_name", "").trim().isEmpty()
                || (confirm != null && !confirm.equals(password))) {
            out.addProperty("status", 0);
            return out;
        }
        for (JsonElement e : Data.arr("customers")) {
            if (username.equalsIgnoreCase(str(e.getAsJsonObject(), "username"))) {
                out.addProperty("status", 2);
                return out;
            }
        }
        if (byEmail(email) != null) {
            out.addProperty("status", 3);
            return out;
        }
        JsonObject c = new JsonObject();
        String id = Data.nextId("customers", "customer_id");
        c.addProperty("customer_id", id);
        c.addProperty("store_id", storeId(r));
        c.addProperty("customer_group_id", "1");
        c.addProperty("firstname", r.get("first_name").trim());
        c.addProperty("lastname", r.get("last_name").trim());
        c.addProperty("email", email);
        c.addProperty("telephone", r.get("telephone", ""));
        c.addProperty("fax", r.get("fax", ""));
        c.addProperty("username", username);
        c.addProperty("password", password);
        c.addProperty("gender", "");
        c.addProperty("picture", "");
        c.addProperty("address_id", "0");
        c.addProperty("newsletter", "0");
        c.addProperty("status", "1");
        c.addProperty("approved", "1");
        c.addProperty("safe", "0");
        c.addProperty("ip", "");
        c.addProperty("date_added", Data.now());
        c.addProperty("customer_source_id", "mobile");
        Data.arr("customers").add(c);
        if (!r.get("address1", "").trim().isEmpty()) {
            JsonObject a = new JsonObject();
            String addressId = Data.nextId("addresses", "address_id");
            a.addProperty("address_id", addressId);
            a.addProperty("customer_id", id);
            a.addProperty("firstname", r.get("first_name").trim());
            a.addProperty("lastname", r.get("last_name").trim());
            a.addProperty("company", "");
            a.addProperty("address_1", r.get("address1").trim());
            a.addProperty("address_2", r.get("address2", ""));
            a.addProperty("city", "");
            a.addProperty("postcode", r.get("postcode", ""));
            a.addProperty("country_id", r.get("country", ""));
            a.addProperty("zone_id", r.get("region", ""));
            a.addProperty("custom_field", "");
            Data.arr("addresses").add(a);
            c.addProperty("address_id", addressId);
        }
        out.addProperty("status", 1);
        out.addProperty("customer_id", Integer.parseInt(id));
        return out;
    }

    // ---------------------------------------------------------------- profile and password

    static Object editProfile(Req r) {
        JsonObject c = Data.customer(r.get("customer_id"));
        if (c == null) {
            return core(0, "Customer not found");
        }
        String email = r.get("email", "").trim();
        if (!email.isEmpty()) {
            JsonObject other = byEmail(email);
            if (other != null && other != c) {
                return core(0, "E-Mail Address is already registered!");
            }
        }
        String first = r.get("firstname", r.get("first_name"));
        String last = r.get("lastname", r.get("last_name"));
        if (first != null) {
            c.addProperty("firstname", first.trim());
        }
        if (last != null) {
            c.addProperty("lastname", last.trim());
        }
        if (r.get("telephone") != null) {
            c.addProperty("telephone", r.get("telephone"));
        }
        if (r.get("fax") != null) {
            c.addProperty("fax", r.get("fax"));
        }
        if (!email.isEmpty()) {
            c.addProperty("email", email);
        }
        return core(1, "Your account has been successfully updated");
    }

    static Object changePassword(Req r) {
        JsonObject c = Data.customer(r.get("customer_id"));
        if (c == null) {
            return core(0, "Customer not found");
        }
        String old = r.get("old_password", "");
        String password = r.get("password", "");
        if (old.isEmpty() || !old.equals(str(c, "password"))) {
            return core(0, "Old password is incorrect");
        }
        if (password.length() < 4) {
            return core(0, "Password must be at least 4 characters");
        }
        if (!password.equals(r.get("confirm", password))) {
            return core(0, "Password confirmation does not match password");
        }
        c.addProperty("password", password);
        return core(1, "Your password has been successfully updated");
    }

    private static JsonObject core(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    static Object getCustomer(Req r) {
        JsonArray out = new JsonArray();
        JsonObject c = Data.customer(r.get("customer_id"));
        if (c != null) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"customer_id", "store_id", "firstname", "lastname", "email", "fax", "telephone",
                    "customer_group_id", "address_id", "ip", "username"}) {
                o.addProperty(k, str(c, k));
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- addresses

    static Object getAddress(Req r) {
        JsonArray out = new JsonArray();
        JsonObject c = Data.customer(r.get("customer_id"));
        if (c == null) {
            return out;
        }
        for (JsonElement e : Data.arr("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(c, "customer_id").equals(str(a, "customer_id"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"address_id", "customer_id", "firstname", "lastname", "company", "address_1",
                    "address_2", "postcode", "city", "zone_id", "country_id", "custom_field"}) {
                o.addProperty(k, str(a, k));
            }
            o.addProperty("zone_name", str(Data.find("zones", "zone_id", str(a, "zone_id")), "name"));
            o.addProperty("country_name", str(Data.find("countries", "country_id", str(a, "country_id")), "name"));
            o.addProperty("default", str(a, "address_id").equals(str(c, "address_id")) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    /** "1" when the address was added, else "0". */
    static Object addAddress(Req r) {
        JsonObject c = Data.customer(r.get("customer_id"));
        if (c == null || r.get("first_name", "").trim().isEmpty() || r.get("address1", "").trim().isEmpty()
                || r.get("country_id", "").trim().isEmpty()) {
            return "0";
        }
        JsonObject a = new JsonObject();
        a.addProperty("address_id", Data.nextId("addresses", "address_id"));
        a.addProperty("customer_id", str(c, "customer_id"));
        fillAddress(a, r);
        a.addProperty("custom_field", "");
        Data.arr("addresses").add(a);
        return "1";
    }

    private static void fillAddress(JsonObject a, Req r) {
        a.addProperty("firstname", r.get("first_name", "").trim());
        a.addProperty("lastname", r.get("last_name", "").trim());
        a.addProperty("company", r.get("company", "").trim());
        a.addProperty("address_1", r.get("address1", "").trim());
        a.addProperty("address_2", r.get("address2", "").trim());
        a.addProperty("city", r.get("city", "").trim());
        a.addProperty("postcode", r.get("postcode", "").trim());
        a.addProperty("country_id", r.get("country_id", "").trim());
        a.addProperty("zone_id", r.get("zone_id", "").trim());
    }

    /** function_id 1 makes the address the default, 2 deletes it, 3 saves the posted fields. */
    static Object editAddress(Req r) {
        JsonObject c = Data.customer(r.get("customer_id"));
        JsonObject a = Data.find("addresses", "address_id", r.get("address_id"));
        if (c == null || a == null || !str(a, "customer_id").equals(str(c, "customer_id"))) {
            return core(0, "Address not found");
        }
        switch (r.get("function_id", "")) {
            case "1":
                c.addProperty("address_id", str(a, "address_id"));
                return core(1, "success");
            case "2":
                Data.arr("addresses").remove(a);
                if (str(c, "address_id").equals(str(a, "address_id"))) {
                    c.addProperty("address_id", "0");
                }
                return core(1, "success");
            case "3":
                fillAddress(a, r);
                return core(1, "success");
            default:
                return core(0, "Unknown function");
        }
    }

    static Object getCountry(Req r) {
        List<JsonObject> list = Catalog.enabled(Data.arr("countries"));
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "name")));
        JsonArray out = new JsonArray();
        for (JsonObject c : list) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"country_id", "name", "iso_code_2", "iso_code_3"}) {
                o.addProperty(k, str(c, k));
            }
            out.add(o);
        }
        return out;
    }

    static Object getZone(Req r) {
        String countryId = r.get("country_id", "").trim();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject z : Catalog.enabled(Data.arr("zones"))) {
            if (countryId.equals(str(z, "country_id"))) {
                list.add(z);
            }
        }
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "name")));
        JsonArray out = new JsonArray();
        for (JsonObject z : list) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"zone_id", "name", "code"}) {
                o.addProperty(k, str(z, k));
            }
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- api.weixin.qq.com

    /** An access token and openid for a code the WeChat app handed out (weixin_users[].code). */
    static Object weixinAccessToken(Req r) {
        // The code is only looked up and never used up, so the same code yields a fresh access
        // token on every call, unlike WeChat, where a code works once; the appid, secret and
        // grant_type parameters are never read, where WeChat refuses a request without a valid
        // appid and secret.
        JsonObject user = Data.find("weixin_users", "code", r.get("code"));
        if (user == null) {
            return weixinError(40029, "invalid code");
        }
        String accessToken = token(32);
        JsonObject tokens = tokens();
        // Tokens stored here never expire and are never revoked, though the reply announces
        // expires_in 7200 as WeChat does; the refresh_token in the reply is generated but not
        // stored anywhere.
        tokens.addProperty(accessToken, str(user, "openid"));
        JsonObject out = new JsonObject();
        out.addProperty("access_token", accessToken);
        out.addProperty("expires_in", 7200);
        out.addProperty("refresh_token", token(32));
        out.addProperty("openid", str(user, "openid"));
        out.addProperty("scope", "snsapi_userinfo");
        out.addProperty("unionid", str(user, "unionid"));
        return out;
    }

    /**
     * The lang parameter is ignored, so city, province and country come back exactly as stored,
     * whereas WeChat localises them by lang; the check order still follows WeChat, an unknown
     * token before a token issued for another openid.
     */
    static Object weixinUserInfo(Req r) {
        String openid = r.get("openid", "");
        JsonElement owner = tokens().get(r.get("access_token", ""));
        if (owner == null) {
            return weixinError(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!owner.getAsString().equals(openid)) {
            return weixinError(40003, "invalid openid");
        }
        JsonObject user = Data.find("weixin_users", "openid", openid);
        JsonObject out = new JsonObject();
        out.addProperty("openid", openid);
        out.addProperty("nickname", str(user, "nickname"));
        out.addProperty("sex", (int) Data.num(user, "sex"));
        out.addProperty("language", str(user, "language"));
        out.addProperty("city", str(user, "city"));
        out.addProperty("province", str(user, "province"));
        out.addProperty("country", str(user, "country"));
        out.addProperty("headimgurl", str(user, "headimgurl"));
        // The privilege list is always empty in this stub, while WeChat fills it with the user's
        // privileges.
        out.add("privilege", new JsonArray());
        out.addProperty("unionid", str(user, "unionid"));
        return out;
    }

    /** Issued WeChat access tokens (token -> openid), kept with the rest of the state. */
    private static JsonObject tokens() {
        JsonObject data = StubServer.data();
        if (!data.has("weixin_tokens") || !data.get("weixin_tokens").isJsonObject()) {
            data.add("weixin_tokens", new JsonObject());
        }
        return data.getAsJsonObject("weixin_tokens");
    }

    private static JsonObject weixinError(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return o;
    }

    // ---------------------------------------------------------------- api.linkedin.com

    /** The member whose access token comes as "Authorization: Bearer ..." (or oauth2_access_token). */
    static Object linkedinPeople(Req r) {
        String auth = r.headers.getOrDefault("authorization", "");
        String accessToken = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : r.get("oauth2_access_token", "");
        JsonObject member = accessToken.isEmpty() ? null : Data.find("linkedin_members", "access_token", accessToken);
        if (member == null) {
            JsonObject err = new JsonObject();
            err.addProperty("errorCode", 0);
            err.addProperty("message", "Invalid access token.");
            err.addProperty("status", 401);
            err.addProperty("timestamp", System.currentTimeMillis());
            return new StubServer.Reply(401, err);
        }
        // The member record is returned whole apart from its access_token, so the field list in
        // the request path is ignored, unlike LinkedIn, which returns only the selected fields.
        JsonObject out = member.deepCopy();
        out.remove("access_token");
        return out;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }
}
