package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Coins (赞果) of each user: balance, wallet address, coin records, transfers and cash withdrawals. */
public class Wallet {
    /** Coin records by user id, newest first: VALUE, TYPE ("1" gained, "0" spent), CONTENT, CREATEDATE and
     *  SOURCE ("0" daily fruit, "1" transfer out, "2" transfer in, "3" withdrawal, "4" VIP). */
    public static final Map<String, List<Map<String, Object>>> RECORDS = new HashMap<>();
    /** Cash withdrawals by ID, oldest first (STATE 0 processing, 1 paid). */
    public static final Map<String, Map<String, Object>> CASH = new LinkedHashMap<>();
    private static int next = 1;

    static Accounts.User owner(String address) {
        for (Accounts.User user : Accounts.USERS.values()) {
            if (address.equals(user.wallet)) {
                return user;
            }
        }
        return null;
    }

    static List<Map<String, Object>> records(Accounts.User user) {
        List<Map<String, Object>> list = RECORDS.get(user.id);
        if (list == null) {
            list = new ArrayList<>();
            RECORDS.put(user.id, list);
        }
        return list;
    }

    /** Adds value to the user's coins (negative: spends them) and records it; returns the record. */
    static Map<String, Object> book(Accounts.User user, double value, String content, String source) {
        user.coins = round(user.coins + value);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("USER_CURRENCY_ID", String.valueOf(next++));
        row.put("VALUE", num(Math.abs(value)));
        row.put("TYPE", value >= 0 ? "1" : "0");
        row.put("CONTENT", content);
        row.put("SOURCE", source);
        row.put("CREATEDATE", now());
        records(user).add(0, row);
        return row;
    }

    static void register() {
        // 赞果余额
        Backend.op("2011", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Map<String, Object> data = new HashMap<>();
                data.put("CURRENCY", user.coins);
                data.put("WALLETADDR", user.wallet);
                return data;
            }
        });
        // 赞果记录：SOURCE 0 赞果中心（每日赞果，点开看算法），1 转账记录（转出和转入），2 明细（全部）
        Backend.op("2014", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String source = req.param("SOURCE");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> row : records(user)) {
                    Object kind = row.get("SOURCE");
                    if (source.equals("0") ? kind.equals("0") : !source.equals("1") || kind.equals("1") || kind.equals("2")) {
                        rows.add(row);
                    }
                }
                Map<String, Object> result = new HashMap<>();
                result.put("ROWS", rows.size());
                result.put("DATA", page(rows, req));
                Map<String, Object> data = new HashMap<>();
                data.put("result", result);
                return data;
            }
        });
        // 转账到另一个钱包地址
        Backend.op("2015", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String account = req.need("ACCOUNT", "请输入钱包码");
                double amount = amount(req, "请输入转账金额");
                if (user.payPassword == null) {
                    throw new Refusal("-1", "请先设置支付密码");
                }
                if (!user.payPassword.equals(req.param("PAYPSW"))) {
                    throw new Refusal("-1", "支付密码错误");
                }
                Accounts.User to = owner(account);
                if (to == null) {
                    throw new Refusal("-1", "钱包地址不存在");
                }
                if (to == user) {
                    throw new Refusal("-1", "不能转账给自己");
                }
                if (amount > user.coins) {
                    throw new Refusal("-1", "赞果余额不足");
                }
                book(user, -amount, "转出至" + to.wallet, "1");
                book(to, amount, "来自" + user.wallet + "的转账", "2");
                req.msg = "转账成功";
                return null;
            }
        });
        // 赞果中心的活动横幅
        Backend.op("1015", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                Map<String, Object> data = new HashMap<>();
                data.put("CODE", "reward");
                data.put("VALUE", req.url("mine/reward"));
                data.put("ISSHOW", Seed.object("settings").get("rewardBanner").getAsBoolean());
                data.put("ICON", req.url("files/reward.png"));
                return data;
            }
        });
        // 提现到微信：扣除赞果，提现记录从“处理中”开始
        Backend.op("5039", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                double amount = amount(req, "请输入提现金额");
                String wechat = req.need("WECHATID", "请输入微信账号");
                String name = req.need("NAME", "请输入真实姓名");
                String idCard = req.need("IDCARD", "请输入身份证号码");
                if (amount > user.coins) {
                    throw new Refusal("-1", "赞果余额不足");
                }
                book(user, -amount, "提现至微信" + wechat, "3");
                Map<String, Object> cash = new LinkedHashMap<>();
                cash.put("ID", String.valueOf(CASH.size() + 1));
                cash.put("UID", user.id);
                cash.put("AMOUNT", num(amount));
                cash.put("WECHATID", wechat);
                cash.put("NAME", name);
                cash.put("IDCARD", idCard);
                cash.put("CREATETIME", now());
                cash.put("SENDDATE", "");
                cash.put("STATE", 0);
                CASH.put((String) cash.get("ID"), cash);
                req.msg = "提现申请已提交";
                return null;
            }
        });
        // 提现记录
        Backend.op("5040", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> cash : CASH.values()) {
                    if (cash.get("UID").equals(user.id)) {
                        rows.add(0, cash);
                    }
                }
                Map<String, Object> data = new HashMap<>();
                data.put("LIST", page(rows, req));
                return data;
            }
        });
        // 一笔提现的进度
        Backend.op("5041", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Map<String, Object> cash = CASH.get(req.param("ID"));
                if (cash == null || !cash.get("UID").equals(user.id)) {
                    throw new Refusal("-1", "提现记录不存在");
                }
                return cash;
            }
        });
    }

    /** A positive amount of coins from the field AMOUNT. */
    static double amount(Req req, String emptyMessage) throws Refusal {
        String text = req.need("AMOUNT", emptyMessage);
        double amount;
        try {
            amount = round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            throw new Refusal("-1", "请输入正确的数量");
        }
        return amount;
    }

    /** One page of rows: PAGE from 1, PAGESIZE 20 unless given; empty past the end. */
    static <T> List<T> page(List<T> rows, Req req) {
        int size = Math.max(1, req.intParam("PAGESIZE", 20));
        int from = (Math.max(1, req.intParam("PAGE", 1)) - 1) * size;
        return from >= rows.size() ? new ArrayList<T>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A number as the app shows it: "10", "2.5". */
    static String num(double value) {
        return BigDecimal.valueOf(round(value)).stripTrailingZeros().toPlainString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String today() {
        return LocalDate.now().toString();
    }
}
