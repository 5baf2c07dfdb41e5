package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Posts ("dynamics"), their praises and comments, follows, topics, categories, search, recommend and the share pages. */
public class Feed {

    /** One post. IMG holds comma-separated picture URLs (or seed picture names); ATUIDS the @-mentioned user ids. */
    static class Post {
        String id;
        String uid;
        String content = "";
        String img = "";
        String topic = "";
        String city = "";
        String tags = "";
        String atuids = "";
        int cid;
        boolean recommend;
        long time;
        int reads;
        int shares;
        final Map<String, Long> praises = new LinkedHashMap<>();
    }

    /** One comment; PARENT is "0" for a comment on the post, else the comment replied to; ROOT the top-level comment. */
    static class Comment {
        String id;
        String did;
        String uid;
        String content;
        String parent = "0";
        String root = "0";
        long time;
        final Set<String> praisers = new HashSet<>();
    }

    /** A praise of a post: who gave it and when ("yyyy-MM-dd HH:mm:ss"). */
    static class Praise {
        Accounts.User from;
        String time;
    }

    static final Map<String, Post> POSTS = new LinkedHashMap<>();
    static final List<Comment> COMMENTS = new ArrayList<>();
    /** Follows in the order made: {follower, followed}. */
    static final List<String[]> FOLLOWS = new ArrayList<>();
    /** Posts published, by user id + ":" + day. */
    static final Map<String, Integer> PUBLISHED = new HashMap<>();
    private static int nextPost = 1;
    private static int nextComment = 1;

    static void register() {
        long now = System.currentTimeMillis();
        for (JsonElement element : Seed.array("posts")) {
            Post post = Backend.GSON.fromJson(element, Post.class);
            post.id = String.valueOf(nextPost++);
            post.time = now - element.getAsJsonObject().get("minutesAgo").getAsLong() * 60000;
            if (element.getAsJsonObject().has("praisedBy")) {
                for (JsonElement uid : element.getAsJsonObject().getAsJsonArray("praisedBy")) {
                    post.praises.put(uid.getAsString(), post.time + 60000);
                }
            }
            POSTS.put(post.id, post);
        }
        for (JsonElement element : Seed.array("follows")) {
            FOLLOWS.add(new String[]{element.getAsJsonArray().get(0).getAsString(), element.getAsJsonArray().get(1).getAsString()});
        }
        // 首页活动横幅
        Backend.op("1014", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                JsonObject reward = Seed.object("homeReward");
                Map<String, Object> data = new HashMap<>();
                data.put("CODE", reward.get("CODE").getAsString());
                data.put("ISSHOW", reward.get("ISSHOW").getAsBoolean());
                data.put("ICON", Accounts.img(req, reward.get("ICON").getAsString()));
                data.put("VALUE", req.url(reward.get("VALUE").getAsString()) + "?UID=" + me(req));
                return data;
            }
        });
        // 分享/浏览记录：TYPE 1 动态
        Backend.op("2027", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Post post = post(req);
                if (req.param("TYPE").equals("1")) {
                    post.shares++;
                    if (req.user() != null) {
                        Tasks.done(req.user(), "2");
                    }
                }
                return null;
            }
        });
        // 动态的评论（带回复），分页
        Backend.op("3002", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Post post = post(req);
                String me = me(req);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Comment comment : page(req, latest(comments(post.id, "0")))) {
                    Map<String, Object> row = comment(req, comment);
                    row.put("AGREENUM", comment.praisers.size());
                    row.put("ISPRAISE", comment.praisers.contains(me) ? 1 : 0);
                    List<Map<String, Object>> replies = new ArrayList<>();
                    for (Comment reply : comments(post.id, comment.id)) {
                        Map<String, Object> sub = comment(req, reply);
                        Comment parent = find(reply.parent);
                        Accounts.User to = Accounts.USERS.get(parent.uid);
                        sub.put("AGREENUM", String.valueOf(reply.praisers.size()));
                        sub.put("BYREPLYID", parent.id);
                        sub.put("BYREPLYUSERID", to.id);
                        sub.put("BYREPLYUSERNAME", to.nickname);
                        replies.add(sub);
                    }
                    row.put("SUBCOMMONTS", replies);
                    rows.add(row);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("DATA", rows);
                return data;
            }
        });
        // 点赞 TYPE 1 / 取消点赞 TYPE 0；短时间内点赞过多时要求图形验证码（CODE -4，OP 1012 解除）
        Backend.op("3003", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Post post = post(req);
                if (!req.param("TYPE").equals("1")) {
                    if (post.praises.remove(user.id) == null) {
                        throw new Refusal("-1", "您还没有赞过");
                    }
                    req.msg = "取消点赞成功";
                    return null;
                }
                if (post.praises.containsKey(user.id)) {
                    throw new Refusal("-1", "您已经赞过了");
                }
                JsonObject limit = Seed.object("praiseLimit");
                long now = System.currentTimeMillis();
                while (!user.praiseTimes.isEmpty() && now - user.praiseTimes.get(0) > limit.get("seconds").getAsLong() * 1000) {
                    user.praiseTimes.remove(0);
                }
                if (user.praiseTimes.size() >= limit.get("count").getAsInt()) {
                    throw new Refusal("-4", "您点赞太频繁了，请输入图形验证码后继续");
                }
                user.praiseTimes.add(now);
                post.praises.put(user.id, now);
                Tasks.done(user, "4");
                req.msg = "点赞成功";
                return null;
            }
        });
        // 评论或回复（PARENTID 为被回复评论的 RID，缺省 0）
        Backend.op("3004", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Post post = post(req);
                Comment comment = new Comment();
                comment.content = req.need("CONTENT", "请输入评论内容");
                String parentId = req.param("PARENTID");
                if (!parentId.isEmpty() && !parentId.equals("0")) {
                    Comment parent = find(parentId);
                    if (parent == null || !parent.did.equals(post.id)) {
                        throw new Refusal("-1", "回复的评论不存在");
                    }
                    comment.parent = parent.id;
                    comment.root = parent.root.equals("0") ? parent.id : parent.root;
                }
                comment.id = String.valueOf(nextComment++);
                comment.did = post.id;
                comment.uid = user.id;
                comment.time = System.currentTimeMillis();
                COMMENTS.add(comment);
                Tasks.done(user, "5");
                req.msg = "评论成功";
                return null;
            }
        });
        // 赞过动态的人，分页
        Backend.op("3005", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Post post = post(req);
                String me = me(req);
                List<String> uids = new ArrayList<>(post.praises.keySet());
                Collections.reverse(uids);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String uid : page(req, uids)) {
                    Accounts.User user = Accounts.USERS.get(uid);
                    Map<String, Object> row = user(req, user);
                    row.put("USER_ID", uid);
                    row.put("INTRODUCE", user.introduce);
                    row.put("CREATETIME", Accounts.time(post.praises.get(uid)));
                    row.put("MEFOCUS", follows(me, uid) ? 1 : 0);
                    row.put("FOCUSME", follows(uid, me) ? 1 : 0);
                    rows.add(row);
                }
                return table(rows, uids.size());
            }
        });
        // 关注 TYPE 1 / 取消关注 TYPE 0
        Backend.op("3006", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Accounts.User other = Accounts.USERS.get(req.param("USER_ID"));
                if (other == null) {
                    throw new Refusal("-1", "用户不存在");
                }
                if (other == user) {
                    throw new Refusal("-1", "不能关注自己");
                }
                boolean following = follows(user.id, other.id);
                if (req.param("TYPE").equals("1")) {
                    if (following) {
                        throw new Refusal("-1", "您已关注过该用户");
                    }
                    FOLLOWS.add(new String[]{user.id, other.id});
                    req.msg = "关注成功";
                } else {
                    if (!following) {
                        throw new Refusal("-1", "您还没有关注该用户");
                    }
                    for (Iterator<String[]> it = FOLLOWS.iterator(); it.hasNext(); ) {
                        String[] follow = it.next();
                        if (follow[0].equals(user.id) && follow[1].equals(other.id)) {
                            it.remove();
                        }
                    }
                    req.msg = "已取消关注";
                }
                return null;
            }
        });
        // 给评论点赞 TYPE 1 / 取消 TYPE 0
        Backend.op("3008", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Comment comment = find(req.param("RID"));
                if (comment == null) {
                    throw new Refusal("-1", "评论不存在或已删除");
                }
                if (req.param("TYPE").equals("1")) {
                    if (!comment.praisers.add(user.id)) {
                        throw new Refusal("-1", "您已经赞过了");
                    }
                    req.msg = "点赞成功";
                } else {
                    if (!comment.praisers.remove(user.id)) {
                        throw new Refusal("-1", "您还没有赞过");
                    }
                    req.msg = "取消点赞成功";
                }
                return null;
            }
        });
        // 推荐（ISRECOMMEND 1）、热门（ISHOT 1：按赞数排）、分类（CID > 0）
        Backend.op("3009", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                int cid = req.intParam("CID", 0);
                String keywords = req.param("KEYWORDS");
                List<Post> posts = new ArrayList<>();
                for (Post post : newest(POSTS.values())) {
                    if ((!req.param("ISRECOMMEND").equals("1") || post.recommend) && (cid <= 0 || post.cid == cid)
                            && post.content.contains(keywords)) {
                        posts.add(post);
                    }
                }
                if (req.param("ISHOT").equals("1")) {
                    Collections.sort(posts, new Comparator<Post>() {
                        @Override
                        public int compare(Post a, Post b) {
                            return heat(b) - heat(a);
                        }
                    });
                }
                Map<String, Object> data = new HashMap<>();
                data.put("DATA", cards(req, page(req, posts)));
                return data;
            }
        });
        // 搜索：TYPE 1 用户和动态，2 用户，3 动态；关键字为空时无结果
        Backend.op("3010", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                String keywords = req.param("KEYWORDS");
                String type = req.param("TYPE");
                String me = me(req);
                List<Map<String, Object>> users = new ArrayList<>();
                List<Post> posts = new ArrayList<>();
                if (!type.equals("3") && !keywords.isEmpty()) {
                    List<Accounts.User> found = new ArrayList<>();
                    for (Accounts.User user : Accounts.USERS.values()) {
                        if (user.nickname.contains(keywords)) {
                            found.add(user);
                        }
                    }
                    for (Accounts.User user : page(req, found)) {
                        Map<String, Object> row = user(req, user);
                        row.put("USER_ID", user.id);
                        row.put("SEX", user.sex);
                        row.put("COUNTRY", user.country);
                        row.put("ISFOCUS", follows(me, user.id) ? 1 : 0);
                        users.add(row);
                    }
                }
                if (!type.equals("2") && !keywords.isEmpty()) {
                    for (Post post : newest(POSTS.values())) {
                        if (plain(post).contains(keywords) || post.topic.contains(keywords)) {
                            posts.add(post);
                        }
                    }
                }
                Map<String, Object> data = new HashMap<>();
                data.put("USERS", users);
                data.put("DYNAMICS", cards(req, page(req, posts)));
                return data;
            }
        });
        // 动态分类
        Backend.op("3011", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                return Seed.array("categories");
            }
        });
        // 动态详情：带点赞人头像和评论
        Backend.op("3013", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Post post = post(req);
                post.reads++;
                Map<String, Object> data = card(req, post);
                List<Map<String, Object>> avatars = new ArrayList<>();
                List<String> uids = new ArrayList<>(post.praises.keySet());
                Collections.reverse(uids);
                for (String uid : uids) {
                    Map<String, Object> avatar = user(req, Accounts.USERS.get(uid));
                    avatar.put("UID", uid);
                    avatars.add(avatar);
                }
                data.put("AVATARS", avatars);
                List<Map<String, Object>> comments = new ArrayList<>();
                for (Comment comment : latest(comments(post.id, "0"))) {
                    Map<String, Object> row = comment(req, comment);
                    row.put("UID", comment.uid);
                    comments.add(row);
                }
                data.put("COMMONTS", comments);
                return data;
            }
        });
        // 我的动态 TYPE 1 / 我赞过的 TYPE 2（ROLE 1 本人；否则 USER_ID 指定的用户，他人主页用）
        Backend.op("3015", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.param("ROLE").equals("1") ? req.needUser() : Accounts.USERS.get(req.param("USER_ID"));
                if (user == null) {
                    throw new Refusal("-1", "用户不存在");
                }
                List<Post> posts = new ArrayList<>();
                if (req.param("TYPE").equals("2")) {
                    posts.addAll(POSTS.values());
                    for (Iterator<Post> it = posts.iterator(); it.hasNext(); ) {
                        if (!it.next().praises.containsKey(user.id)) {
                            it.remove();
                        }
                    }
                    final String uid = user.id;
                    Collections.sort(posts, new Comparator<Post>() {
                        @Override
                        public int compare(Post a, Post b) {
                            return Long.compare(b.praises.get(uid), a.praises.get(uid));
                        }
                    });
                } else {
                    for (Post post : newest(POSTS.values())) {
                        if (post.uid.equals(user.id)) {
                            posts.add(post);
                        }
                    }
                }
                return table(cards(req, page(req, posts)), posts.size());
            }
        });
        // 删除自己的评论（连同对它的回复）
        Backend.op("3016", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Comment comment = find(req.param("RID"));
                if (comment == null) {
                    throw new Refusal("-1", "评论不存在或已删除");
                }
                if (!comment.uid.equals(user.id)) {
                    throw new Refusal("-1", "只能删除自己的评论");
                }
                Set<String> gone = new HashSet<>();
                gone.add(comment.id);
                for (boolean more = true; more; ) {
                    more = false;
                    for (Iterator<Comment> it = COMMENTS.iterator(); it.hasNext(); ) {
                        Comment next = it.next();
                        if (gone.contains(next.id) || gone.contains(next.parent)) {
                            gone.add(next.id);
                            it.remove();
                            more = true;
                        }
                    }
                }
                req.msg = "删除成功";
                return null;
            }
        });
        // 发布动态
        Backend.op("3018", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String key = user.id + ":" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int published = PUBLISHED.containsKey(key) ? PUBLISHED.get(key) : 0;
                if (published >= Mine.tier(user).get("MAXPUBLISHTIMES").getAsInt()) {
                    throw new Refusal("-1", "今日发布动态次数已用完");
                }
                Post post = new Post();
                post.img = req.need("IMG", "请上传图片");
                post.topic = req.need("TOPIC", "请选择话题").replace("#", "");
                post.cid = req.intParam("CID", 0);
                if (category(post.cid) == null) {
                    throw new Refusal("-1", "请选择分类");
                }
                post.content = req.param("CONTENT");
                post.tags = req.param("TAGS");
                post.city = req.param("CITY");
                List<String> atuids = new ArrayList<>();
                for (String uid : req.param("ATUIDS").split(",")) {
                    if (Accounts.USERS.containsKey(uid.trim())) {
                        atuids.add(uid.trim());
                    }
                }
                post.atuids = String.join(",", atuids);
                post.id = String.valueOf(nextPost++);
                post.uid = user.id;
                post.time = System.currentTimeMillis();
                POSTS.put(post.id, post);
                PUBLISHED.put(key, published + 1);
                Tasks.done(user, "3");
                req.msg = "发布成功";
                return null;
            }
        });
        // 我的主页信息（TOFOCUS 为粉丝数）
        Backend.op("3019", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                return profile(req, req.needUser());
            }
        });
        // 今天还能否发布动态
        Backend.op("3020", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String key = user.id + ":" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int published = PUBLISHED.containsKey(key) ? PUBLISHED.get(key) : 0;
                int total = Mine.tier(user).get("MAXPUBLISHTIMES").getAsInt();
                Map<String, Object> data = new HashMap<>();
                data.put("isPublish", published < total);
                data.put("msg", published < total ? "今日还可发布" + (total - published) + "次" : "今日发布动态次数已用完");
                data.put("publishTimes", String.valueOf(published));
                data.put("totalTimes", String.valueOf(total));
                return data;
            }
        });
        // 话题
        Backend.op("3022", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                List<String> topics = new ArrayList<>();
                for (JsonElement topic : Seed.array("topics")) {
                    topics.add(topic.getAsString());
                }
                Map<String, Object> data = new HashMap<>();
                data.put("DATA", page(req, topics));
                return data;
            }
        });
        // 删除自己的动态（连同它的评论）
        Backend.op("3025", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Post post = post(req);
                if (!post.uid.equals(user.id)) {
                    throw new Refusal("-1", "只能删除自己的动态");
                }
                POSTS.remove(post.id);
                for (Iterator<Comment> it = COMMENTS.iterator(); it.hasNext(); ) {
                    if (it.next().did.equals(post.id)) {
                        it.remove();
                    }
                }
                req.msg = "删除成功";
                return null;
            }
        });
        // 首页动态，最新在前
        Backend.op("3030", new Backend.Op() {
            @Override
            public Object handle(Req req) {
                return cards(req, page(req, newest(POSTS.values())));
            }
        });
        // 话题下的动态
        Backend.op("3031", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                String topic = req.need("TOPIC", "请选择话题").replace("#", "");
                List<Post> posts = new ArrayList<>();
                for (Post post : newest(POSTS.values())) {
                    if (post.topic.equals(topic)) {
                        posts.add(post);
                    }
                }
                return cards(req, page(req, posts));
            }
        });
        // 他人主页：USER_ID（他的动态用 OP 3015 ROLE 2 + USER_ID）
        Backend.op("3032", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = Accounts.USERS.get(req.param("USER_ID"));
                if (user == null) {
                    throw new Refusal("-1", "用户不存在");
                }
                Map<String, Object> data = profile(req, user);
                data.put("UID", user.id);
                data.put("PHONE", user.phone.substring(0, 3) + "****" + user.phone.substring(7));
                data.put("TOFOCUS", data.get("TOFOCUS").toString());
                data.put("ISFOCUS", follows(me(req), user.id) ? 1 : 0);
                return data;
            }
        });
        // 关注列表 TYPE 1 / 粉丝列表 TYPE 2，NAME 按昵称筛选
        Backend.op("2024", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                boolean fans = req.param("TYPE").equals("2");
                List<Accounts.User> found = new ArrayList<>();
                for (int i = FOLLOWS.size() - 1; i >= 0; i--) {
                    String[] follow = FOLLOWS.get(i);
                    Accounts.User other = Accounts.USERS.get(fans ? follow[0] : follow[1]);
                    if (follow[fans ? 1 : 0].equals(user.id) && other.nickname.contains(req.param("NAME"))) {
                        found.add(other);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Accounts.User other : page(req, found)) {
                    Map<String, Object> row = user(req, other);
                    row.put("FRIEND_ID", other.id);
                    row.put("UID", user.id);
                    row.put("INTRODUCE", other.introduce);
                    row.put("TOFOCUS", (fans ? follows(user.id, other.id) : follows(other.id, user.id)) ? 1 : 0);
                    rows.add(row);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("result", table(rows, found.size()));
                return data;
            }
        });
        // 动态的分享页
        Backend.page("share/dynamicInfo", new Backend.Page() {
            @Override
            public byte[] handle(Req req) {
                Post post = POSTS.get(req.param("DID"));
                if (post == null) {
                    return html("动态不存在", "<p>动态不存在或已删除</p>");
                }
                Accounts.User author = Accounts.USERS.get(post.uid);
                StringBuilder body = new StringBuilder();
                body.append("<p><img src=\"").append(escape(Accounts.img(req, author.head))).append("\" width=\"40\"> ")
                        .append(escape(author.nickname)).append(" ").append(Accounts.time(post.time)).append("</p>");
                body.append("<p>#").append(escape(post.topic)).append("# ").append(escape(plain(post))).append("</p>");
                for (String picture : pictures(req, post.img).split(",")) {
                    body.append("<p><img src=\"").append(escape(picture)).append("\" width=\"100%\"></p>");
                }
                body.append("<p>赞 ").append(post.praises.size()).append(" · 评论 ").append(comments(post.id, null).size()).append("</p>");
                Accounts.User sharer = Accounts.USERS.get(req.param("UID"));
                if (sharer != null) {
                    body.append("<p>").append(escape(sharer.nickname)).append(" 邀请你加入，注册时填写邀请码：<b>")
                            .append(sharer.inviteCode).append("</b></p>");
                }
                return html(author.nickname + "的动态", body.toString());
            }
        });
        // 邀请注册页
        Backend.page("share/appInfo", new Backend.Page() {
            @Override
            public byte[] handle(Req req) {
                Accounts.User user = Accounts.USERS.get(req.param("UID"));
                if (user == null) {
                    return html("邀请你加入", "<p>下载应用，和好友一起分享生活、互相点赞。</p>");
                }
                return html("邀请你加入", "<p>" + escape(user.nickname) + " 邀请你加入，分享生活、互相点赞。</p>"
                        + "<p>注册时填写邀请码：<b>" + user.inviteCode + "</b></p>");
            }
        });
    }

    /** The praises other users gave the user's posts. */
    static List<Praise> praisesOfPostsBy(String uid) {
        List<Praise> praises = new ArrayList<>();
        for (Post post : POSTS.values()) {
            for (Map.Entry<String, Long> entry : post.praises.entrySet()) {
                if (post.uid.equals(uid) && !entry.getKey().equals(uid)) {
                    Praise praise = new Praise();
                    praise.from = Accounts.USERS.get(entry.getKey());
                    praise.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(entry.getValue()));
                    praises.add(praise);
                }
            }
        }
        return praises;
    }

    /** The logged-in user's id, or "" for a visitor. */
    static String me(Req req) {
        Accounts.User user = req.user();
        return user == null ? "" : user.id;
    }

    /** The post named by DID. */
    static Post post(Req req) throws Refusal {
        Post post = POSTS.get(req.param("DID"));
        if (post == null) {
            throw new Refusal("-1", "动态不存在或已删除");
        }
        return post;
    }

    static boolean follows(String follower, String followed) {
        for (String[] follow : FOLLOWS) {
            if (follow[0].equals(follower) && follow[1].equals(followed)) {
                return true;
            }
        }
        return false;
    }

    /** One page of a list: PAGE from 1, PAGESIZE 20 unless given; empty past the end. */
    static <T> List<T> page(Req req, List<T> all) {
        int size = Math.max(1, req.intParam("PAGESIZE", 20));
        int from = (Math.max(1, req.intParam("PAGE", 1)) - 1) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** A page of rows as the lists read it: ROWS on this page, TOTAL in all, DATA the rows. */
    static Map<String, Object> table(List<Map<String, Object>> rows, int total) {
        Map<String, Object> table = new HashMap<>();
        table.put("ROWS", rows.size());
        table.put("TOTAL", total);
        table.put("DATA", rows);
        return table;
    }

    static List<Post> newest(Iterable<Post> posts) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            list.add(post);
        }
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                return Long.compare(b.time, a.time);
            }
        });
        return list;
    }

    static List<Comment> latest(List<Comment> comments) {
        Collections.reverse(comments);
        return comments;
    }

    /** Comments of a post under one parent thread: root "0" for top-level comments, a comment id for its replies, null for all. */
    static List<Comment> comments(String did, String root) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : COMMENTS) {
            if (comment.did.equals(did) && (root == null || comment.root.equals(root))) {
                list.add(comment);
            }
        }
        return list;
    }

    static Comment find(String rid) {
        for (Comment comment : COMMENTS) {
            if (comment.id.equals(rid)) {
                return comment;
            }
        }
        return null;
    }

    static JsonObject category(int cid) {
        for (JsonElement category : Seed.array("categories")) {
            if (category.getAsJsonObject().get("CID").getAsInt() == cid) {
                return category.getAsJsonObject();
            }
        }
        return null;
    }

    static int heat(Post post) {
        return post.praises.size();
    }

    /** NAME, HEADIMG and AUTHENTICATION of a user, for a row to add its own id key to. */
    static Map<String, Object> user(Req req, Accounts.User user) {
        Map<String, Object> row = new HashMap<>();
        row.put("NAME", user.nickname);
        row.put("HEADIMG", Accounts.img(req, user.head));
        row.put("AUTHENTICATION", user.authentication);
        return row;
    }

    static Map<String, Object> comment(Req req, Comment comment) {
        Map<String, Object> row = user(req, Accounts.USERS.get(comment.uid));
        row.put("RID", comment.id);
        row.put("DYNAMIC_ID", comment.did);
        row.put("USER_ID", comment.uid);
        row.put("CREATETIME", Accounts.time(comment.time));
        row.put("CONTENT", comment.content);
        return row;
    }

    /** A post as every feed, grid and detail reads it. */
    static Map<String, Object> card(Req req, Post post) {
        String me = me(req);
        Map<String, Object> row = user(req, Accounts.USERS.get(post.uid));
        row.put("DID", post.id);
        row.put("UID", post.uid);
        row.put("CID", String.valueOf(post.cid));
        row.put("CREATETIME", Accounts.time(post.time));
        row.put("CONTENT", post.content);
        row.put("IMG", pictures(req, post.img));
        row.put("TOPIC", post.topic);
        row.put("CITY", post.city);
        row.put("TAGS", post.tags);
        row.put("STATE", "1");
        row.put("ISRECOMMEND", post.recommend ? "1" : "0");
        row.put("SHARETOTAL", String.valueOf(post.shares));
        row.put("READTOTAL", String.valueOf(post.reads));
        row.put("AGREE", post.praises.size());
        row.put("COMMENTNUM", comments(post.id, null).size());
        row.put("ISPRAISE", post.praises.containsKey(me) ? 1 : 0);
        row.put("ISFOCUS", follows(me, post.uid) ? 1 : 0);
        Map<String, String> atUser = new HashMap<>();
        for (String uid : post.atuids.split(",")) {
            if (Accounts.USERS.containsKey(uid)) {
                atUser.put("U" + uid, Accounts.USERS.get(uid).nickname);
            }
        }
        row.put("ATUSER", atUser);
        return row;
    }

    static List<Map<String, Object>> cards(Req req, List<Post> posts) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Post post : posts) {
            rows.add(card(req, post));
        }
        return rows;
    }

    /** The post's pictures as comma-separated URLs. */
    static String pictures(Req req, String img) {
        List<String> urls = new ArrayList<>();
        for (String picture : img.split(",")) {
            if (!picture.trim().isEmpty()) {
                urls.add(Accounts.img(req, picture.trim()));
            }
        }
        return String.join(",", urls);
    }

    /** The post's text with its "!!uid#" mention markers shown as "@name". */
    static String plain(Post post) {
        Matcher matcher = Pattern.compile("!!(.*?)#").matcher(post.content);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Accounts.User user = Accounts.USERS.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement("@" + (user == null ? "" : user.nickname)));
        }
        return matcher.appendTail(out).toString();
    }

    /** A user's profile summary (MineResponse; HisPageResponse adds to it). */
    static Map<String, Object> profile(Req req, Accounts.User user) {
        int praised = 0, following = 0, fans = 0;
        for (Post post : POSTS.values()) {
            praised += post.uid.equals(user.id) ? post.praises.size() : 0;
        }
        for (String[] follow : FOLLOWS) {
            following += follow[0].equals(user.id) ? 1 : 0;
            fans += follow[1].equals(user.id) ? 1 : 0;
        }
        Map<String, Object> data = user(req, user);
        data.put("SEX", user.sex);
        data.put("PROVINCE", user.province);
        data.put("CITY", user.city);
        data.put("COUNTRY", user.country);
        data.put("GRADE", user.grade);
        data.put("FOCUSNUM", String.valueOf(following));
        data.put("PRAISENUM", String.valueOf(praised));
        data.put("PHONE", user.phone);
        data.put("INVITECODE", user.inviteCode);
        data.put("TOFOCUS", fans);
        data.put("INTRODUCE", user.introduce);
        return data;
    }

    static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
