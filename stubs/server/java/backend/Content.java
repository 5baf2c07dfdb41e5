package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reference data the app only reads: banners, the app version. */
public class Content {

    static void register() {
        // 横幅：TYPE 1 启动广告，2 引导页
        Backend.op("1005", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                List<Map<String, String>> list = new ArrayList<>();
                for (JsonElement element : Seed.array("banners")) {
                    JsonObject banner = element.getAsJsonObject();
                    if (banner.get("TYPE").getAsString().equals(req.param("TYPE"))) {
                        Map<String, String> row = new HashMap<>();
                        row.put("IMG", req.url("files/" + banner.get("IMG").getAsString()));
                        list.add(row);
                    }
                }
                return list;
            }
        });
        // 新手答题的题目（启动时也用它更新在线时长）
        Backend.op("1013", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                Accounts.User user = req.user();
                if (user != null) {
                    user.lastOnline = System.currentTimeMillis();
                }
                Map<String, Object> data = new HashMap<>();
                data.put("result", Seed.array("quiz"));
                return data;
            }
        });
        // 版本检查（更新库 GET，设置页 POST）：DATA.ischange 1 有新版本，content 更新说明，url 下载地址
        Backend.page("android/version", new Backend.Page() {
            @Override
            public byte[] handle(Req req) {
                JsonObject version = Seed.object("version");
                boolean newer = compare(version.get("VERSION").getAsString(), req.param("VERSION")) > 0;
                Map<String, Object> data = new HashMap<>();
                data.put("ischange", newer ? 1 : 0);
                data.put("content", version.get("content").getAsString());
                data.put("url", req.url("files/" + version.get("apk").getAsString()));
                req.contentType = "application/json; charset=utf-8";
                return Backend.envelope("200", newer ? "有新版本" : "已是最新版本", data);
            }
        });
    }

    /** Compares dotted version names: positive when a is newer than b. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
