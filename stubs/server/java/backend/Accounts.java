package backend;

import com.google.gson.JsonElement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** Accounts of the backend stand-in: users by id, with their login token; SMS and image codes, WeChat's side of sign-in. */
public class Accounts {
    public static final Map<String, User> USERS = new LinkedHashMap<>();
    /** SMS codes sent (the SMS gateway's stand-in), by PHONE + ":" + TYPE; each is good for one check. */
    public static final Map<String, String> SMS = new ConcurrentHashMap<>();
    /** Image captcha codes last drawn by GET code?PHONE=&TYPE=, by PHONE + ":" + TYPE; each is good for one check. */
    public static final Map<String, String> CAPTCHA = new ConcurrentHashMap<>();
    /** WeChat's side: profiles (openid, nickname, headimgurl, sex, province, city, country) by OAuth code. */
    public static final Map<String, Map<String, String>> WECHAT = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();
    private static int nextId = 1;

    /** One account. */
    public static class User {
        public String id;
        public String phone;
        public String password;
        public String token;
        public String nickname;
        public String head;
        public long lastOnline;
        public double coins;
        public String payPassword;
        public String wallet;
        public String inviteCode;
        public String inviter;
        public String sex = "0";
        public String birth = "";
        public String province = "";
        public String city = "";
        public String country = "";
        public String introduce = "";
        public String wxOpenid = "";
        public String qqOpenid = "";
        public String channelId = "";
        public int grade;
        public String authentication = "0";
        public String createTime;
        public final java.util.List<Long> praiseTimes = new java.util.ArrayList<>();
    }

    static void register() {
        for (JsonElement element : Seed.array("users")) {
            User user = Backend.GSON.fromJson(element, User.class);
            user.coins = Seed.data.get("startCoins").getAsDouble();
            user.wallet = hex(20);
            user.createTime = time(System.currentTimeMillis());
            USERS.put(user.id, user);
            nextId = Math.max(nextId, Integer.parseInt(user.id) + 1);
        }
        // 短信验证码：TYPE 2 注册，3 验证码登录/改登录密码，4 忘记密码，5 支付密码，7 换绑手机
        Backend.op("1001", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                String phone = req.need("PHONE", "请输入手机号码");
                String type = req.param("TYPE");
                checkPhone(phone);
                if (type.equals("2") || type.equals("7")) {
                    if (byPhone(phone) != null) {
                        throw new Refusal("-1", "该手机号已注册");
                    }
                } else if (type.equals("3") || type.equals("4") || type.equals("5")) {
                    if (byPhone(phone) == null) {
                        throw new Refusal("-1", "该手机号未注册");
                    }
                } else {
                    throw new Refusal("-1", "验证码类型错误");
                }
                SMS.put(phone + ":" + type, String.format("%06d", RANDOM.nextInt(1000000)));
                req.msg = "验证码已发送";
                return null;
            }
        });
        // 图形验证码：TYPE 1 密码登录，2 点赞过于频繁
        Backend.page("code", new Backend.Page() {
            @Override
            public byte[] handle(Req req) {
                String code = String.format("%04d", RANDOM.nextInt(10000));
                CAPTCHA.put(req.param("PHONE") + ":" + req.param("TYPE"), code);
                req.contentType = "image/png";
                return captcha(code);
            }
        });
        // 校验点赞图形验证码，通过后可继续点赞
        Backend.op("1012", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user = req.needUser();
                String phone = req.param("PHONE").isEmpty() ? user.phone : req.param("PHONE");
                checkCaptcha(phone, req.param("TYPE"), req.need("CODE", "请输入图形验证码"));
                user.praiseTimes.clear();
                req.msg = "验证成功";
                return null;
            }
        });
        // 绑定推送设备
        Backend.op("1003", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                req.needUser().channelId = req.param("CHANNELID");
                return null;
            }
        });
        // 解绑设备（退出登录）
        Backend.op("1004", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                User user = req.user();
                if (user != null) {
                    user.token = null;
                    user.channelId = "";
                }
                req.msg = "已退出登录";
                return null;
            }
        });
        // 微信授权码：TYPE 1 微信资料，2 openid
        Backend.op("2000", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                // The code is only looked up here and never removed from WECHAT, so the same code
                // can be exchanged any number of times, whereas a WeChat OAuth code can be used
                // only once and expires a few minutes after it is issued.
                Map<String, String> profile = WECHAT.get(req.need("CODE", "微信授权失败"));
                if (profile == null) {
                    throw new Refusal("-1", "微信授权已失效，请重新授权");
                }
                if (req.param("TYPE").equals("2")) {
                    return profile.get("openid");
                }
                Map<String, String> data = new HashMap<>(profile);
                data.put("headimgurl", img(req, profile.get("headimgurl")));
                return data;
            }
        });
        // 注册：SOURCE 1 手机号，2 微信资料
        Backend.op("2001", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                String phone = req.need("PHONE", "请输入手机号码");
                checkPhone(phone);
                String password = req.need("PASSWORD", "请输入密码");
                String code = req.need("CODE", "请输入手机验证码");
                String inviteCode = req.need("INVITECODE", "请输入邀请码");
                boolean wechat = req.param("SOURCE").equals("2");
                if (byPhone(phone) != null) {
                    throw new Refusal("-1", "该手机号已注册");
                }
                User inviter = byInviteCode(inviteCode.toUpperCase());
                if (inviter == null) {
                    throw new Refusal("-1", "邀请码不存在");
                }
                if (wechat && byOpenid(req.need("OPENID", "微信授权失败"), true) != null) {
                    throw new Refusal("-1", "该微信已绑定其他账号");
                }
                checkSms(phone, "2", code);
                User user = new User();
                user.id = String.valueOf(nextId++);
                user.phone = phone;
                user.password = password;
                user.nickname = "赞友" + phone.substring(7);
                user.head = "";
                user.coins = Seed.data.get("startCoins").getAsDouble();
                user.wallet = hex(20);
                user.createTime = time(System.currentTimeMillis());
                user.inviter = inviter.id;
                do {
                    user.inviteCode = hex(3).toUpperCase();
                } while (byInviteCode(user.inviteCode) != null);
                if (wechat) {
                    user.wxOpenid = req.param("OPENID");
                    user.nickname = req.param("NICKNAME").isEmpty() ? user.nickname : req.param("NICKNAME");
                    user.sex = req.param("SEX").isEmpty() ? "0" : req.param("SEX");
                    user.head = req.param("HEADIMG");
                    user.province = req.param("PROVINCE");
                    user.city = req.param("CITY");
                    user.country = req.param("COUNTRY");
                }
                user.token = hex(16);
                USERS.put(user.id, user);
                Messages.welcome(user);
                req.msg = "注册成功";
                return login(req, user);
            }
        });
        // 登录：LOGINSTYLE 1 密码+图形验证码，2 短信验证码，3 微信 openid，4 QQ openid
        Backend.op("2002", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                String style = req.param("LOGINSTYLE");
                User user;
                if (style.equals("1")) {
                    String phone = req.need("PHONE", "请输入手机号码");
                    String password = req.need("PASSWORD", "请输入登录密码");
                    checkCaptcha(phone, "1", req.need("IMGCODE", "请输入图形验证码"));
                    user = byPhone(phone);
                    if (user == null || !user.password.equals(password)) {
                        throw new Refusal("-1", "手机号或密码错误");
                    }
                } else if (style.equals("2")) {
                    String phone = req.need("PHONE", "请输入手机号码");
                    String code = req.need("CODE", "请输入手机验证码");
                    user = byPhone(phone);
                    if (user == null) {
                        throw new Refusal("-1", "该手机号未注册");
                    }
                    checkSms(phone, "3", code);
                } else if (style.equals("3") || style.equals("4")) {
                    user = byOpenid(req.need("OPENID", "授权失败"), style.equals("3"));
                    if (user == null) {
                        throw new Refusal("-1", style.equals("3") ? "该微信未绑定账号，请先注册" : "该QQ未绑定账号，请先注册");
                    }
                } else {
                    throw new Refusal("-1", "登录方式错误");
                }
                user.token = hex(16);
                req.msg = "登录成功";
                return login(req, user);
            }
        });
        // 设置登录密码：TYPE 1 忘记密码（短信 TYPE 4），2 修改密码（短信 TYPE 3）
        Backend.op("2003", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user;
                String code = req.need("CODE", "请输入手机验证码");
                String password = req.need("PASSWORD", "请输入密码");
                if (req.param("TYPE").equals("1")) {
                    String phone = req.need("PHONE", "请输入手机号码");
                    user = byPhone(phone);
                    if (user == null) {
                        throw new Refusal("-1", "该手机号未注册");
                    }
                    checkSms(phone, "4", code);
                } else {
                    user = req.needUser();
                    checkSms(user.phone, "3", code);
                }
                user.password = password;
                req.msg = "密码修改成功";
                return null;
            }
        });
        // 设置支付密码（短信 TYPE 5）
        Backend.op("2004", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user = req.needUser();
                String code = req.need("CODE", "请输入手机验证码");
                String password = req.need("PASSWORD", "请输入支付密码");
                if (!password.matches("\\d{6}")) {
                    throw new Refusal("-1", "支付密码须为6位数字");
                }
                checkSms(user.phone, "5", code);
                user.payPassword = password;
                req.msg = "支付密码设置成功";
                return null;
            }
        });
        // 我的账户资料
        Backend.op("2005", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                return login(req, req.needUser());
            }
        });
        // 修改资料：每次只带要改的字段
        Backend.op("2006", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user = req.needUser();
                if (req.params.containsKey("NAME")) {
                    user.nickname = req.need("NAME", "请输入昵称");
                    Tasks.done(user, "7");
                }
                if (req.params.containsKey("SEX")) {
                    user.sex = req.param("SEX");
                }
                if (req.params.containsKey("HEADIMG")) {
                    user.head = req.need("HEADIMG", "请上传头像");
                }
                if (req.params.containsKey("BIRTH")) {
                    user.birth = req.param("BIRTH");
                }
                if (req.params.containsKey("PROVINCE")) {
                    user.province = req.param("PROVINCE");
                    user.city = req.param("CITY");
                    user.country = req.param("COUNTRY");
                }
                if (req.params.containsKey("INTRODUCE")) {
                    user.introduce = req.param("INTRODUCE");
                }
                req.msg = "修改成功";
                return null;
            }
        });
        // 绑定第三方账号：TYPE 1 微信，2 QQ
        Backend.op("2025", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user = req.needUser();
                String openid = req.need("OPENID", "授权失败");
                boolean wechat = req.param("TYPE").equals("1");
                User holder = byOpenid(openid, wechat);
                if (holder != null && holder != user) {
                    throw new Refusal("-1", wechat ? "该微信已绑定其他账号" : "该QQ已绑定其他账号");
                }
                if (wechat) {
                    user.wxOpenid = openid;
                } else {
                    user.qqOpenid = openid;
                }
                req.msg = "绑定成功";
                return login(req, user);
            }
        });
        // 换绑手机（短信 TYPE 7 发到新手机）
        Backend.op("2034", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                User user = req.needUser();
                String phone = req.need("PHONE", "请输入手机号码");
                checkPhone(phone);
                String code = req.need("CODE", "请输入手机验证码");
                if (byPhone(phone) != null) {
                    throw new Refusal("-1", "该手机号已注册");
                }
                checkSms(phone, "7", code);
                user.phone = phone;
                req.msg = "手机号修改成功";
                return login(req, user);
            }
        });
    }

    /** Plays WeChat's side of a sign-in: makes a WeChat profile for the nickname and returns a fresh OAuth code for it. */
    public static String wechatAuthorize(String nickname) {
        // Every profile made here has the same head picture, sex and place, and only the nickname
        // comes from the caller; WeChat itself returns the signed-in user's own profile for a
        // code.
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", "o" + hex(14));
        profile.put("nickname", nickname);
        profile.put("headimgurl", "head3.png");
        profile.put("sex", "1");
        profile.put("province", "广东");
        profile.put("city", "深圳");
        profile.put("country", "中国");
        String code = hex(16);
        WECHAT.put(code, profile);
        return code;
    }

    static Map<String, Object> login(Req req, User user) {
        Map<String, Object> data = new HashMap<>();
        data.put("WALLETADDR", user.wallet);
        data.put("UID", user.id);
        data.put("TOKEN", user.token);
        data.put("PHONE", user.phone);
        data.put("PASSWORD", user.password);
        data.put("QQOPENID", user.qqOpenid);
        data.put("WXOPENID", user.wxOpenid);
        data.put("INVITECODE", user.inviteCode);
        data.put("CHANNELID", user.channelId);
        data.put("NAME", user.nickname);
        data.put("SEX", user.sex);
        data.put("HEADIMG", img(req, user.head));
        data.put("AUTHENTICATION", user.authentication);
        data.put("BIRTH", user.birth);
        data.put("PROVINCE", user.province);
        data.put("CITY", user.city);
        data.put("COUNTRY", user.country);
        data.put("STATUS", "1");
        data.put("GRADE", String.valueOf(user.grade));
        data.put("INVITER", user.inviter);
        data.put("INTRODUCE", user.introduce);
        data.put("CREATETIME", user.createTime);
        return data;
    }

    static User byPhone(String phone) {
        for (User user : USERS.values()) {
            if (phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    static User byInviteCode(String code) {
        for (User user : USERS.values()) {
            if (code.equals(user.inviteCode)) {
                return user;
            }
        }
        return null;
    }

    static User byOpenid(String openid, boolean wechat) {
        for (User user : USERS.values()) {
            if (openid.equals(wechat ? user.wxOpenid : user.qqOpenid)) {
                return user;
            }
        }
        return null;
    }

    static void checkPhone(String phone) throws Refusal {
        if (!phone.matches("1\\d{10}")) {
            throw new Refusal("-1", "请输入正确的手机号码");
        }
    }

    /** An SMS code is good for one check. */
    static void checkSms(String phone, String type, String code) throws Refusal {
        String sent = SMS.remove(phone + ":" + type);
        if (sent == null || !sent.equals(code)) {
            throw new Refusal("-1", "验证码错误或已失效");
        }
    }

    /** An image code is good for one check. */
    static void checkCaptcha(String phone, String type, String code) throws Refusal {
        String drawn = CAPTCHA.remove(phone + ":" + type);
        if (drawn == null || !drawn.equals(code)) {
            throw new Refusal("-1", "图形验证码错误，请刷新后重试");
        }
    }

    static String hex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** Address of a picture: a seed picture's file name, or an uploaded picture's URL as it is. */
    static String img(Req req, String picture) {
        return picture == null || picture.isEmpty() || picture.startsWith("http") ? picture : req.url("files/" + picture);
    }

    /** The code drawn as seven-segment digits (no fonts), with a little noise, as a PNG. */
    static byte[] captcha(String code) {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 100, 40, 0xF2F2F2);
        for (int i = 0; i < 200; i++) {
            fill(image, RANDOM.nextInt(100), RANDOM.nextInt(40), 1, 1, RANDOM.nextInt(0xFFFFFF));
        }
        int[] digits = {63, 6, 91, 79, 102, 109, 125, 7, 127, 111};
        int[][] segments = {{0, 0, 14, 3}, {11, 0, 3, 13}, {11, 13, 3, 13}, {0, 23, 14, 3}, {0, 13, 3, 13}, {0, 0, 3, 13}, {0, 12, 14, 3}};
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 22, y = 4 + RANDOM.nextInt(7), color = RANDOM.nextInt(0x808080);
            int mask = digits[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0) {
                    fill(image, x + segments[s][0], y + segments[s][1], segments[s][2], segments[s][3], color);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height, int rgb) {
        for (int i = x; i < Math.min(x + width, image.getWidth()); i++) {
            for (int j = y; j < Math.min(y + height, image.getHeight()); j++) {
                image.setRGB(i, j, rgb);
            }
        }
    }
}
