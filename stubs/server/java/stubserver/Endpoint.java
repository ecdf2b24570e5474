// Stand-in server (stands in for the shop's PHP back end and a few outside hosts in tests):
// one endpoint of that server. A String reply is sent as text, anything else as JSON (Gson).
package stubserver;

public interface Endpoint {
    Object handle(Req r) throws Exception;
}
