package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The Mine tab's data: praise flowers (赞花), the data dashboard, the free daily fruit, VIP tiers, the invite
 *  circle, identity checks and the help pages (mine/help, mine/tree, mine/reward from seed "helpPages"). */
public class Mine {
    /** Flowers each user got from sign-in, tasks and the like, oldest first: VALUE, CONTENT, TYPE, SOURCE
     *  ("1" sign-in, "2" task, "3" a praise of my post), CREATEDATE. Praises themselves are counted from Feed. */
    public static final Map<String, List<Map<String, Object>>> FLOWERS = new HashMap<>();
    /** Last day ("yyyy-MM-dd") each user took the free daily fruit. */
    public static final Map<String, String> FRUIT_DAYS = new HashMap<>();
    /** Identity checks by user id (the AuthenPeopleResponse keys; STATE "0" pending, "1" passed, "-1" refused). */
    public static final Map<String, Map<String, Object>> IDENTITIES = new HashMap<>();

    static void addFlowers(Accounts.User user, double value, String content, String source) {
        List<Map<String, Object>> list = FLOWERS.get(user.id);
        if (list == null) {
            list = new ArrayList<>();
            FLOWERS.put(user.id, list);
        }
        list.add(flower(value, content, source, Wallet.now()));
    }

    private static Map<String, Object> flower(double value, String content, String source, String date) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("VALUE", Wallet.num(value));
        row.put("CONTENT", content);
        row.put("TYPE", "1");
        row.put("SOURCE", source);
        row.put("CREATEDATE", date);
        return row;
    }

    /** All flower records of the user, newest first: the own ones and one for each praise of the user's posts. */
    static List<Map<String, Object>> flowers(Accounts.User user) {
        List<Map<String, Object>> all = new ArrayList<>();
        if (FLOWERS.containsKey(user.id)) {
            all.addAll(FLOWERS.get(user.id));
        }
        for (Feed.Praise praise : Feed.praisesOfPostsBy(user.id)) {
            all.add(flower(1, praise.from.nickname + "赞了你的动态", "3", praise.time));
        }
        Collections.reverse(all);
        Collections.sort(all, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((String) b.get("CREATEDATE")).compareTo((String) a.get("CREATEDATE"));
            }
        });
        return all;
    }

    static double total(List<Map<String, Object>> flowers) {
        double total = 0;
        for (Map<String, Object> row : flowers) {
            total += Double.parseDouble((String) row.get("VALUE"));
        }
        return Wallet.round(total);
    }

    static List<Map<String, Object>> today(List<Map<String, Object>> flowers) {
        List<Map<String, Object>> today = new ArrayList<>();
        for (Map<String, Object> row : flowers) {
            if (((String) row.get("CREATEDATE")).startsWith(Wallet.today())) {
                today.add(row);
            }
        }
        return today;
    }

    /** The users who registered with the user's invite code (their inviter is the user's id). */
    static List<Accounts.User> invitees(Accounts.User user) {
        List<Accounts.User> list = new ArrayList<>();
        for (Accounts.User other : Accounts.USERS.values()) {
            if (user.id.equals(other.inviter)) {
                list.add(other);
            }
        }
        return list;
    }

    /** The family income: seed settings.familyRate of the flowers the invitees got (today only, or all). */
    static double familyIncome(Accounts.User user, boolean todayOnly) {
        double sum = 0;
        for (Accounts.User invitee : invitees(user)) {
            sum += total(todayOnly ? today(flowers(invitee)) : flowers(invitee));
        }
        return Wallet.round(sum * Seed.object("settings").get("familyRate").getAsDouble());
    }

    /** The VIP tier of the user's grade (seed "vipTiers", grade 0 is the first). */
    public static JsonObject tier(Accounts.User user) {
        return Seed.array("vipTiers").get(user.grade).getAsJsonObject();
    }

    /** Back office: passes or refuses the user's pending identity check. */
    public static void review(Accounts.User user, boolean pass) {
        Map<String, Object> identity = IDENTITIES.get(user.id);
        identity.put("STATE", pass ? "1" : "-1");
        identity.put("IDENTIFYDATE", Wallet.now());
        user.authentication = pass ? (String) identity.get("TYPE") : "0";
    }

    /** Today's free fruit: my flowers ÷ all users' flowers × settings.fruitPool, as a coin record's fields. */
    private static Map<String, Object> fruit(Accounts.User user) {
        double mine = total(flowers(user));
        double all = 0;
        for (Accounts.User other : Accounts.USERS.values()) {
            all += total(flowers(other));
        }
        double pool = Seed.object("settings").get("fruitPool").getAsDouble();
        Map<String, Object> fruit = new HashMap<>();
        fruit.put("USERFLOWER", mine);
        fruit.put("INTEGRAL", Wallet.round(all));
        fruit.put("AMOUNT", pool);
        fruit.put("FRUITVAL", all > 0 ? Wallet.round(mine / all * pool) : 0.0);
        fruit.put("HASPICKVAL", 0.0);
        return fruit;
    }

    static void register() {
        // 我的数据
        Backend.op("2023", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Map<String, Object>> flowers = flowers(user);
                double income = 0;
                for (Map<String, Object> row : Wallet.records(user)) {
                    if (row.get("TYPE").equals("1")) {
                        income += Double.parseDouble((String) row.get("VALUE"));
                    }
                }
                Map<String, Object> data = new HashMap<>();
                data.put("INCOMECURRENCY", Wallet.round(income));
                data.put("YESTERDAYINTEGRAL", total(today(flowers)));
                data.put("INTEGRAL", total(flowers));
                data.put("PRENTICENUM", invitees(user).size());
                data.put("SUBINTEGRAL", familyIncome(user, false));
                return data;
            }
        });
        // 今天能否免费领取赞果
        Backend.op("2028", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                double value = (Double) fruit(user).get("FRUITVAL");
                Map<String, Object> data = new HashMap<>();
                data.put("ISHAVE", value > 0 && !Wallet.today().equals(FRUIT_DAYS.get(user.id)));
                Map<String, String> fruit = new HashMap<>();
                fruit.put("ID", user.id + "@" + Wallet.today());
                fruit.put("FRUITVAL", Wallet.num(value));
                data.put("FRUIT", fruit);
                return data;
            }
        });
        // 领取今天的免费赞果（每天一次）
        Backend.op("2029", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                if (Wallet.today().equals(FRUIT_DAYS.get(user.id))) {
                    throw new Refusal("-1", "今日已领取");
                }
                if (!req.param("ID").equals(user.id + "@" + Wallet.today())) {
                    throw new Refusal("-1", "领取已过期，请刷新");
                }
                Map<String, Object> fruit = fruit(user);
                double value = (Double) fruit.get("FRUITVAL");
                if (value <= 0) {
                    throw new Refusal("-1", "暂无可领取的赞果");
                }
                FRUIT_DAYS.put(user.id, Wallet.today());
                Wallet.book(user, value, "每日免费领取赞果", "0").putAll(fruit);
                req.msg = "领取成功";
                return null;
            }
        });
        // 总赞花明细：按天合计
        Backend.op("2042", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Map<String, Double> days = new LinkedHashMap<>();
                for (Map<String, Object> row : flowers(req.needUser())) {
                    String day = ((String) row.get("CREATEDATE")).substring(0, 10);
                    Double sum = days.get(day);
                    days.put(day, (sum == null ? 0 : sum) + Double.parseDouble((String) row.get("VALUE")));
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, Double> day : days.entrySet()) {
                    Map<String, String> row = new HashMap<>();
                    row.put("ID", day.getKey());
                    row.put("NUM", Wallet.num(day.getValue()));
                    row.put("DATE_DAY", day.getKey());
                    rows.add(row);
                }
                return Wallet.page(rows, req);
            }
        });
        // 今日赞花明细
        Backend.op("2043", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                return Wallet.page(today(flowers(req.needUser())), req);
            }
        });
        // 我邀请的人（家族成员）
        Backend.op("2019", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Accounts.User invitee : invitees(req.needUser())) {
                    Map<String, String> row = new HashMap<>();
                    row.put("UID", invitee.id);
                    row.put("HEADIMG", invitee.head);
                    row.put("NAME", invitee.nickname);
                    row.put("INTRODUCE", invitee.introduce);
                    row.put("USERNAME", invitee.phone);
                    rows.add(row);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("LIST", Wallet.page(rows, req));
                return data;
            }
        });
        // 家族说明
        Backend.op("2020", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                Map<String, String> data = new HashMap<>();
                data.put("id", req.param("CONTENTTYPE"));
                data.put("code", "family");
                data.put("content", Seed.data.get("familyText").getAsString());
                return data;
            }
        });
        // 家族概况
        Backend.op("2022", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Map<String, Object> data = new HashMap<>();
                data.put("PRENTICENUM", invitees(user).size());
                data.put("TODAYSUBINTEGRAL", familyIncome(user, true));
                data.put("SUBINTEGRAL", familyIncome(user, false));
                data.put("INVITECODE", user.inviteCode);
                return data;
            }
        });
        // 会员等级
        Backend.op("2030", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                return Seed.array("vipTiers");
            }
        });
        // 用赞果购买（或免费领取）会员等级
        Backend.op("2031", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                int grade = 0;
                for (JsonElement element : Seed.array("vipTiers")) {
                    JsonObject tier = element.getAsJsonObject();
                    if (tier.get("USER_GRADE_ID").getAsString().equals(req.param("GPID"))) {
                        if (grade <= user.grade) {
                            throw new Refusal("-1", "您已拥有" + tier(user).get("NAME").getAsString());
                        }
                        double price = tier.get("PRICE").getAsDouble();
                        if (price > user.coins) {
                            throw new Refusal("-1", "赞果余额不足");
                        }
                        Wallet.book(user, -price, "购买" + tier.get("NAME").getAsString(), "4");
                        user.grade = grade;
                        req.msg = "领取成功";
                        return null;
                    }
                    grade++;
                }
                throw new Refusal("-1", "会员等级不存在");
            }
        });
        // 认证状态
        Backend.op("2040", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Map<String, Object> identity = IDENTITIES.get(req.needUser().id);
                if (identity == null) {
                    identity = new HashMap<>();
                    identity.put("ISIDENTIFY", "false");
                    identity.put("TYPE", "");
                    identity.put("STATE", "");
                }
                return identity;
            }
        });
        // 提交认证：TYPE 1 个人（身份证正反面），2 企业（营业执照，另两张可选）
        Backend.op("2041", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Map<String, Object> old = IDENTITIES.get(user.id);
                if (old != null && old.get("STATE").equals("0")) {
                    throw new Refusal("-1", "认证信息正在审核中");
                }
                if (old != null && old.get("STATE").equals("1")) {
                    throw new Refusal("-1", "已通过认证，无需重复提交");
                }
                String type = req.param("TYPE");
                boolean person = type.equals("1");
                if (!person && !type.equals("2")) {
                    throw new Refusal("-1", "认证类型不正确");
                }
                Map<String, Object> identity = new HashMap<>();
                identity.put("PHOTO", req.need("PHOTO", person ? "请上传身份证正面照片" : "请上传营业执照"));
                identity.put("PHOTO2", person ? req.need("PHOTO2", "请上传身份证反面照片") : "");
                identity.put("NAME", req.need("NAME", person ? "请输入姓名" : "请输入认证名称"));
                identity.put("IDCARD", req.need("IDCARD", person ? "请输入身份证号码" : "请输入组织机构代码"));
                identity.put("AUTOURL", req.param("AUTOURL"));
                identity.put("TRADEMARKURL", req.param("TRADEMARKURL"));
                identity.put("USER_IDENTIFY_ID", user.id);
                identity.put("TYPE", type);
                identity.put("ISIDENTIFY", "true");
                identity.put("STATE", "0");
                identity.put("CREATEDATE", Wallet.now());
                identity.put("IDENTIFYDATE", "");
                IDENTITIES.put(user.id, identity);
                req.msg = "提交成功，请等待审核";
                return null;
            }
        });
        // “我的数据”帮助页地址
        Backend.op("1006", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                Map<String, String> data = new HashMap<>();
                data.put("CODE", "help");
                data.put("VALUE", req.url("mine/help"));
                return data;
            }
        });
        for (final String name : new String[]{"help", "tree", "reward"}) {
            Backend.page("mine/" + name, new Backend.Page() {
                @Override
                public byte[] handle(Req req) {
                    JsonObject page = Seed.object("helpPages").getAsJsonObject(name);
                    String title = page.get("title").getAsString();
                    StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                            + "</title></head><body><h3>" + title + "</h3>");
                    for (JsonElement line : page.getAsJsonArray("lines")) {
                        html.append("<p>").append(line.getAsString()).append("</p>");
                    }
                    return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
                }
            });
        }
    }
}
