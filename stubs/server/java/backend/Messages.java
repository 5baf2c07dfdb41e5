package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Messages: system messages (a welcome for each account, notices for all), and the @-me, comment and praise lists. */
public class Messages {

    /** One system message; UID "0" is a notice to everyone. */
    static class Msg {
        String id;
        String uid;
        String title;
        String content;
        String type;
        String toposition;
        long time;
        final Set<String> readBy = new HashSet<>();
    }

    static final List<Msg> SYSTEM = new ArrayList<>();
    private static int nextId = 1;

    static void register() {
        for (JsonElement notice : Seed.object("systemMessages").getAsJsonArray("notices")) {
            add("0", notice.getAsJsonObject());
        }
        for (Accounts.User user : Accounts.USERS.values()) {
            welcome(user);
        }
        // 系统消息列表，最新在前
        Backend.op("2044", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Msg> mine = new ArrayList<>();
                for (Msg msg : SYSTEM) {
                    if (msg.uid.equals("0") || msg.uid.equals(user.id)) {
                        mine.add(0, msg);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Msg msg : Feed.page(req, mine)) {
                    rows.add(row(msg, user));
                }
                return rows;
            }
        });
        // 系统消息详情（标为已读）
        Backend.op("2045", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Msg msg = find(req.param("MESSAGE_ID"), user);
                msg.readBy.add(user.id);
                return row(msg, user);
            }
        });
        // 删除系统消息（给所有人的公告不删）
        Backend.op("2046", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                Msg msg = find(req.param("MESSAGE_ID"), user);
                if (msg.uid.equals("0")) {
                    req.msg = "系统公告不能删除";
                } else {
                    SYSTEM.remove(msg);
                    req.msg = "删除成功";
                }
                return null;
            }
        });
        // @我的：提到我的动态
        Backend.op("3027", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Feed.Post> posts = new ArrayList<>();
                for (Feed.Post post : Feed.newest(Feed.POSTS.values())) {
                    if (("," + post.atuids + ",").contains("," + user.id + ",")) {
                        posts.add(post);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Feed.Post post : Feed.page(req, posts)) {
                    Map<String, Object> row = Feed.card(req, post);
                    row.put("CREATEDATE", row.get("CREATETIME"));
                    row.put("DNAME", row.get("NAME"));
                    row.put("RNAME", user.nickname);
                    row.put("RUID", user.id);
                    rows.add(row);
                }
                return rows;
            }
        });
        // 评论消息：TYPE 1 评论/回复我的，2 其中我关注的人发的，3 我发出的
        Backend.op("3028", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                String type = req.param("TYPE");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Feed.Comment comment : Feed.COMMENTS) {
                    Feed.Post post = Feed.POSTS.get(comment.did);
                    Feed.Comment parent = Feed.find(comment.parent);
                    String to = parent == null ? post.uid : parent.uid;
                    boolean mine = type.equals("3") ? comment.uid.equals(user.id)
                            : to.equals(user.id) && !comment.uid.equals(user.id) && (!type.equals("2") || Feed.follows(user.id, comment.uid));
                    if (!mine) {
                        continue;
                    }
                    Accounts.User author = Accounts.USERS.get(comment.uid), other = Accounts.USERS.get(to);
                    Map<String, Object> row = new HashMap<>();
                    row.put("TYPE", parent == null ? "1" : "3");
                    row.put("RID", comment.id);
                    row.put("UID", author.id);
                    row.put("NAME", author.nickname);
                    row.put("HEADIMG", Accounts.img(req, author.head));
                    row.put("AUTHENTICATION", author.authentication);
                    row.put("BUID", other.id);
                    row.put("NAME2", other.nickname);
                    row.put("HEADIMG2", Accounts.img(req, other.head));
                    row.put("AUTHENTICATION2", other.authentication);
                    row.put("CONTENT", comment.content);
                    row.put("REPLAYCONTENT", parent == null ? "" : parent.content);
                    row.put("DYNAMICCONTENT", Feed.plain(post));
                    row.put("DYNAMICIMG", Feed.pictures(req, post.img).split(",")[0]);
                    row.put("DID", post.id);
                    row.put("BID", comment.parent);
                    row.put("BTIME", Accounts.time(comment.time));
                    found.add(0, row);
                }
                return Feed.page(req, found);
            }
        });
        // 赞了我的动态的人，最新在前
        Backend.op("3029", new Backend.Op() {
            @Override
            public Object handle(Req req) throws Refusal {
                Accounts.User user = req.needUser();
                List<Object[]> praises = new ArrayList<>();
                for (Feed.Post post : Feed.POSTS.values()) {
                    for (Map.Entry<String, Long> praise : post.praises.entrySet()) {
                        if (post.uid.equals(user.id) && !praise.getKey().equals(user.id)) {
                            praises.add(new Object[]{post, praise.getKey(), praise.getValue()});
                        }
                    }
                }
                Collections.sort(praises, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        return Long.compare((Long) b[2], (Long) a[2]);
                    }
                });
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object[] praise : Feed.page(req, praises)) {
                    Feed.Post post = (Feed.Post) praise[0];
                    Map<String, Object> row = Feed.user(req, Accounts.USERS.get((String) praise[1]));
                    row.put("DID", post.id);
                    row.put("DUID", praise[1]);
                    row.put("DNAME", user.nickname);
                    row.put("CONTENT", Feed.plain(post));
                    row.put("IMG", Feed.pictures(req, post.img).split(",")[0]);
                    row.put("CREATETIME", Accounts.time((Long) praise[2]));
                    row.put("TYPE", "1");
                    row.put("STATE", "1");
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    /** The welcome message every account gets. */
    static void welcome(Accounts.User user) {
        add(user.id, Seed.object("systemMessages").getAsJsonObject("welcome"));
    }

    private static void add(String uid, JsonObject seed) {
        Msg msg = new Msg();
        msg.id = String.valueOf(nextId++);
        msg.uid = uid;
        msg.title = seed.get("TITLE").getAsString();
        msg.content = seed.get("CONTENT").getAsString();
        msg.type = seed.get("TYPE").getAsString();
        msg.toposition = seed.get("TOPOSITION").getAsString();
        msg.time = System.currentTimeMillis();
        SYSTEM.add(msg);
    }

    private static Msg find(String id, Accounts.User user) throws Refusal {
        for (Msg msg : SYSTEM) {
            if (msg.id.equals(id) && (msg.uid.equals("0") || msg.uid.equals(user.id))) {
                return msg;
            }
        }
        throw new Refusal("-1", "消息不存在或已删除");
    }

    private static Map<String, Object> row(Msg msg, Accounts.User user) {
        Map<String, Object> row = new HashMap<>();
        row.put("MESSAGE_ID", msg.id);
        row.put("UID", msg.uid);
        row.put("BID", "");
        row.put("TITLE", msg.title);
        row.put("CONTENT", msg.content);
        row.put("TYPE", msg.type);
        row.put("TOPOSITION", msg.toposition);
        row.put("ISREAD", msg.readBy.contains(user.id) ? "1" : "0");
        row.put("RELEASEDATE", Accounts.time(msg.time));
        return row;
    }
}
