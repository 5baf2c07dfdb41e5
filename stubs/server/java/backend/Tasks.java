package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Tasks (seed "tasks": CATEGORY 1 new, 2 daily, 3 total), daily sign-in, the quiz's completion and praise trees. */
public class Tasks {
    /** How often each user did each task action: key CODE (ever) and "yyyy-MM-dd|CODE" (that day). */
    public static final Map<String, Map<String, Integer>> COUNTS = new HashMap<>();
    /** Rewards taken by each user: SYS_TASK_ID, or "SYS_TASK_ID@yyyy-MM-dd" for daily tasks. */
    public static final Map<String, Set<String>> CLAIMED = new HashMap<>();
    /** Days each user signed in, "yyyy-MM-dd". */
    public static final Map<String, TreeSet<String>> SIGNS = new HashMap<>();
    /** Seed card codes composed into trees: code -> user id. */
    public static final Map<String, String> CARDS = new LinkedHashMap<>();

    /**
     * The user did a task action; CODE 1 sign-in, 2 share, 3 publish a post, 4 praise, 5 comment, 6 the new-user
     * quiz, 7 set a nickname. Feed and Accounts call it (3018, 3003 TYPE 1, 3004, 2027 TYPE 1, 2006 NAME).
     * A task with SENDTYPE 0 gives its reward as soon as it is complete.
     */
    public static void done(Accounts.User user, String code) {
        Map<String, Integer> counts = COUNTS.get(user.id);
        if (counts == null) {
            counts = new HashMap<>();
            COUNTS.put(user.id, counts);
        }
        String day = Wallet.today() + "|" + code;
        counts.put(code, count(counts, code) + 1);
        counts.put(day, count(counts, day) + 1);
        for (JsonElement element : Seed.array("tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("CODE").getAsString().equals(code) && task.get("SENDTYPE").getAsInt() == 0
                    && progress(user, task) == task.get("TIMES").getAsInt()) {
                reward(user, task);
            }
        }
    }

    private static int count(Map<String, Integer> counts, String key) {
        Integer count = counts.get(key);
        return count == null ? 0 : count;
    }

    private static int progress(Accounts.User user, JsonObject task) {
        Map<String, Integer> counts = COUNTS.get(user.id);
        String code = task.get("CODE").getAsString();
        return counts == null ? 0 : count(counts, daily(task) ? Wallet.today() + "|" + code : code);
    }

    private static boolean daily(JsonObject task) {
        return task.get("CATEGORY").getAsString().equals("2");
    }

    /** What a claim of the task is kept under: daily tasks once a day, the others once. */
    private static String claimKey(JsonObject task) {
        return task.get("SYS_TASK_ID").getAsString() + (daily(task) ? "@" + Wallet.today() : "");
    }

    private static Set<String> claimed(Accounts.User user) {
        Set<String> set = CLAIMED.get(user.id);
        if (set == null) {
            set = new HashSet<>();
            CLAIMED.put(user.id, set);
        }
        return set;
    }

    private static int reward(Accounts.User user, JsonObject task) {
        int reward = task.get("REWARD").getAsInt();
        claimed(user).add(claimKey(task));
        Mine.addFlowers(user, reward, "任务奖励：" + task.get("TITLE").getAsString(), "2");
        return reward;
    }

    /** Consecutive days signed in, up to today (or yesterday when today is not signed yet). */
    private static int streak(Set<String> days) {
        LocalDate day = LocalDate.now();
        if (!days.contains(day.toString())) {
            day = day.minusDays(1);
        }
        int streak = 0;
        for (; days.contains(day.toString()); day = day.minusDays(1)) {
            streak++;
        }
        return streak;
    }

    /** The reward of the n-th day in a row (seed "signRewards", the last one from then on). */
    private static int signReward(int n) {
        int index = Math.min(n, Seed.array("signRewards").size()) - 1;
        return Seed.array("signRewards").get(index).getAsInt();
    }

    private static TreeSet<String> signs(Accounts.User user) {
        TreeSet<String> days = SIGNS.get(user.id);
        if (days == null) {
            days = new TreeSet<>();
            SIGNS.put(user.id, days);
        }
        return days;
    }

    static void register() {
        // 任务列表：CATEGORY 1 新手，2 每日，3 累计
        Backend.op("2007", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (JsonElement element : Seed.array("tasks")) {
                    JsonObject task = element.getAsJsonObject();
                    if (task.get("CATEGORY").getAsString().equals(req.param("CATEGORY"))) {
                        boolean complete = progress(user, task) >= task.get("TIMES").getAsInt();
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("SYS_TASK_ID", task.get("SYS_TASK_ID").getAsString());
                        row.put("USER_SYS_TASK_ID", user.id + "-" + claimKey(task));
                        row.put("TITLE", task.get("TITLE").getAsString());
                        row.put("CONTENT", task.get("CONTENT").getAsString());
                        row.put("CODE", task.get("CODE").getAsString());
                        row.put("SENDTYPE", task.get("SENDTYPE").getAsInt());
                        row.put("ISCOMPLETE", complete ? 1 : 0);
                        row.put("CSTATE", claimed(user).contains(claimKey(task)) ? 2 : complete ? 1 : 0);
                        rows.add(row);
                    }
                }
                return Wallet.page(rows, req);
            }
        });
        // 我的总赞花
        Backend.op("2033", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Map<String, Object> data = new HashMap<>();
                data.put("UID", user.id);
                data.put("INTEGRAL", Mine.total(Mine.flowers(user)));
                data.put("PHONE", user.phone);
                data.put("PAYPSW", user.payPassword == null ? "0" : "1");
                return data;
            }
        });
        // 领取已完成任务的奖励（一次）
        Backend.op("5031", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                for (JsonElement element : Seed.array("tasks")) {
                    JsonObject task = element.getAsJsonObject();
                    if (task.get("SYS_TASK_ID").getAsString().equals(req.param("TID"))) {
                        if (!req.param("UTID").equals(user.id + "-" + claimKey(task))) {
                            throw new Refusal("-1", "任务已过期，请刷新");
                        }
                        if (claimed(user).contains(claimKey(task))) {
                            throw new Refusal("-1", "奖励已领取");
                        }
                        if (progress(user, task) < task.get("TIMES").getAsInt()) {
                            throw new Refusal("-1", "任务尚未完成");
                        }
                        req.msg = "领取成功，获得" + reward(user, task) + "赞花";
                        return null;
                    }
                }
                throw new Refusal("-1", "任务不存在");
            }
        });
        // 新手答题全部答对：完成答题任务
        Backend.op("1018", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                done(req.needUser(), "6");
                req.msg = "恭喜完成新手答题";
                return null;
            }
        });
        // 本周签到情况
        Backend.op("2009", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                TreeSet<String> days = signs(req.needUser());
                boolean signed = days.contains(Wallet.today());
                int streak = streak(days);
                List<Map<String, Object>> week = new ArrayList<>();
                LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
                for (int i = 0; i < 7; i++) {
                    String day = monday.plusDays(i).toString();
                    Map<String, Object> row = new HashMap<>();
                    row.put("date", day);
                    row.put("isSign", days.contains(day));
                    row.put("nowdate", day.equals(Wallet.today()));
                    week.add(row);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("CONTINUESIGNDAY", String.valueOf(streak));
                data.put("REWORDINTEGRAL", String.valueOf(signReward(signed ? streak : streak + 1)));
                data.put("TODAYSIGN", signed);
                data.put("signConfigList", week);
                return data;
            }
        });
        // 签到（每天一次；奖励按连续天数由服务器算）
        Backend.op("2010", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                TreeSet<String> days = signs(user);
                if (days.contains(Wallet.today())) {
                    throw new Refusal("-1", "今日已签到");
                }
                int reward = signReward(streak(days) + 1);
                days.add(Wallet.today());
                Mine.addFlowers(user, reward, "签到奖励", "1");
                done(user, "1");
                req.msg = "签到成功，获得" + reward + "赞花";
                return null;
            }
        });
        // 我的赞树
        Backend.op("2038", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Map<String, String>> trees = new ArrayList<>();
                for (Map.Entry<String, String> card : CARDS.entrySet()) {
                    if (card.getValue().equals(user.id)) {
                        Map<String, String> row = new HashMap<>();
                        row.put("CODENAME", card(card.getKey()).get("CODENAME").getAsString());
                        trees.add(row);
                    }
                }
                return trees;
            }
        });
        // 用种子编码合成赞树（每个编码只能用一次）
        Backend.op("2039", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String code = req.need("CBCCODE", "请输入种子编码");
                JsonObject card = card(code);
                if (card == null) {
                    throw new Refusal("-1", "种子编码不存在");
                }
                if (CARDS.containsKey(code)) {
                    throw new Refusal("-1", "该种子编码已被使用");
                }
                CARDS.put(code, user.id);
                req.msg = "合成成功，获得" + card.get("CODENAME").getAsString();
                return null;
            }
        });
        // 赞树帮助页地址
        Backend.op("1011", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                Map<String, String> data = new HashMap<>();
                data.put("CODE", "tree");
                data.put("VALUE", req.url("mine/tree"));
                return data;
            }
        });
    }

    private static JsonObject card(String code) {
        for (JsonElement element : Seed.array("treeCards")) {
            if (element.getAsJsonObject().get("CODE").getAsString().equals(code)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
