// Stand-in server (stands in for the shop's PHP back end and a few outside hosts in tests):
// one parsed request. form holds the query parameters, the url-encoded body and the multipart
// text parts; when a field comes twice the first value is kept (the app's own fields come before
// the ones NetConnection appends, e.g. SearchActivity's language_id "3").
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one parsed request; a field sent twice keeps its first value, unlike PHP's $_GET and
 * $_POST, where the last one wins.
 */
public class Req {
    public String name;
    public String method;
    public String path;
    public String host;
    public Map<String, String> form = new LinkedHashMap<>();
    public Map<String, byte[]> files = new LinkedHashMap<>();
    /** File name of each multipart file part, by field name. */
    public Map<String, String> fileNames = new LinkedHashMap<>();
    /** Request headers, names in lower case. */
    public Map<String, String> headers = new LinkedHashMap<>();

    public String get(String k) {
        return form.get(k);
    }

    public String get(String k, String def) {
        String v = form.get(k);
        return v == null ? def : v;
    }

    public int getInt(String k, int def) {
        String v = form.get(k);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
