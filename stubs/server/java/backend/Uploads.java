package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pictures uploaded to the stand-in, kept in memory and served back under files/. */
public class Uploads {
    static final Map<String, byte[]> FILES = new HashMap<>();
    private static int next = 1;

    static void register() {
        Backend.page("updateMarkImgs", new Backend.Page() {
            @Override
            public byte[] handle(Req req) {
                List<String> urls = new ArrayList<>();
                for (Map.Entry<String, byte[]> file : req.files.entrySet()) {
                    String name = "u" + (next++) + "_" + file.getKey().replaceAll("[^A-Za-z0-9._-]", "");
                    FILES.put(name, file.getValue());
                    urls.add(req.url("files/" + name));
                }
                Map<String, String> data = new HashMap<>();
                data.put("src", String.join(",", urls));
                req.contentType = "application/json; charset=utf-8";
                return urls.isEmpty() ? Backend.envelope("-1", "请选择图片", null) : Backend.envelope("200", "上传成功", data);
            }
        });
    }

    /** files/NAME */
    static byte[] file(Req req, String name) throws Refusal {
        byte[] data = FILES.get(name);
        if (data == null) {
            throw new Refusal("404", "no such file");
        }
        req.contentType = name.endsWith(".png") ? "image/png" : "image/jpeg";
        return data;
    }
}
