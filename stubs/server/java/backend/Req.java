package backend;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the backend stand-in: its form fields, uploaded files and the reply's message. */
public class Req {
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final String host;
    public String msg = "";
    public String contentType = "text/html; charset=utf-8";

    Req(String host) {
        this.host = host;
    }

    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    /** A required field: refused with the message when empty. */
    public String need(String name, String message) throws Refusal {
        String value = param(name);
        if (value.isEmpty()) {
            throw new Refusal("-1", message);
        }
        return value;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The logged-in user named by UID and TOKEN, or null. */
    public Accounts.User user() {
        Accounts.User user = Accounts.USERS.get(param("UID"));
        return user != null && user.token != null && user.token.equals(param("TOKEN")) ? user : null;
    }

    /** The logged-in user; refused when UID and TOKEN don't match a login. */
    public Accounts.User needUser() throws Refusal {
        Accounts.User user = user();
        if (user == null) {
            throw new Refusal("-2", "请先登录");
        }
        return user;
    }

    /** Address of a file or page on this server, under the host name the app called. */
    public String url(String path) {
        return "http://" + host + Backend.API + path;
    }
}
