package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend server (not available): listens on 127.0.0.1:8080 and answers
 * /qz_api/app/api/doAction (form POST with an OP code), /code (image captcha), /updateMarkImgs
 * (multipart upload), /android/version, the share pages and the uploaded files, with state in memory.
 * Every OP is registered by one of the area classes (Accounts, ...) from its static register().
 */
public class Backend {
    public static final String API = "/qz_api/app/api/";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final Map<String, Op> OPS = new HashMap<>();
    static final Map<String, Page> PAGES = new HashMap<>();
    private static HttpServer server;

    /** One OP: returns DATA; sets req.msg for MSG; throws Refusal for a CODE other than 200. */
    public interface Op {
        Object handle(Req req) throws Refusal;
    }

    /** A GET page under API: returns the bytes and sets req.contentType. */
    public interface Page {
        byte[] handle(Req req) throws Refusal;
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Seed.load();
        Uploads.register();
        Accounts.register();
        Content.register();
        Feed.register();
        Messages.register();
        Wallet.register();
        Tasks.register();
        Mine.register();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
        } catch (IOException e) {
            throw new IllegalStateException("port 8080 is taken", e);
        }
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Registers the OP; returns the one it replaces. */
    public static Op op(String code, Op op) {
        return OPS.put(code, op);
    }

    /** Registers the page; returns the one it replaces. */
    public static Page page(String path, Page page) {
        return PAGES.put(path, page);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Req req = new Req(exchange.getRequestHeaders().getFirst("Host"));
        parseForm(exchange.getRequestURI().getRawQuery(), req.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Multipart.parse(body, contentType, req);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        String name = path.startsWith(API) ? path.substring(API.length()) : path;
        try {
            if (name.equals("doAction")) {
                Op op = OPS.get(req.param("OP"));
                if (op == null) {
                    throw new Refusal("-1", "未知操作");
                }
                Object data;
                synchronized (Backend.class) {
                    data = op.handle(req);
                }
                out = envelope("200", req.msg, data);
            } else if (name.startsWith("files/")) {
                out = Uploads.file(req, name.substring(6));
                type = req.contentType;
            } else if (PAGES.containsKey(name)) {
                synchronized (Backend.class) {
                    out = PAGES.get(name).handle(req);
                }
                type = req.contentType;
            } else {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        } catch (Refusal refusal) {
            out = envelope(refusal.code, refusal.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] envelope(String code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("CODE", code);
        map.put("MSG", msg == null ? "" : msg);
        map.put("DATA", data);
        return GSON.toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
