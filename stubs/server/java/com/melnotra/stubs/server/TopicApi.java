package com.melnotra.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 社区：发帖、帖子列表、详情、点赞/收藏/不感兴趣、删帖、评论与回复、评论点赞、帖子分类
 */
final class TopicApi {

    private static final Pattern IMG = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final Store mStore;

    TopicApi(Api api) {
        mStore = api.store;
        api.on("topicSend", this::topicSend);
        api.on("topicList", this::topicList);
        api.on("userTopic", this::userTopic);
        api.on("topicDetails", this::topicDetails);
        api.on("topicAction", this::topicAction);
        api.on("topicDel", this::topicDel);
        api.on("topicReviews", this::topicReviews);
        api.on("topicReviewSend", this::topicReviewSend);
        api.on("topicReviewDetails", this::topicReviewDetails);
        api.on("topicReviewLike", this::topicReviewLike);
        api.on("topicReviewLikeUser", this::topicReviewLikeUser);
        api.on("topicReviewDel", this::topicReviewDel);
        api.on("topicCategories", c -> c.putAll(c.ref.obj("topicCategories")));
    }

    /** 新帖，或带 id 时编辑自己的帖子；同一 localId 重发返回原帖。图片取自 HTML 里 img 的 src */
    private void topicSend(Call c) {
        Topic topic;
        if (c.has("id")) {
            topic = topic(c);
            if (topic.userId != c.me.id) throw Call.fail("forbidden", "You can only edit your own posts");
        } else {
            String localId = c.opt("localId");
            topic = mStore.topics.values().stream()
                    .filter(t -> localId != null && t.userId == c.me.id && localId.equals(t.localId)).findFirst().orElse(null);
            if (topic != null) {
                c.put("id", topic.id);
                return;
            }
            topic = new Topic(mStore.nextId("topic"), c.me.id, localId, System.currentTimeMillis());
            topic.categorieId = c.opt("categorieId");
            topic.tag = c.opt("tag");
        }
        String title = c.text("title", "Please enter a title");
        String content = c.str("content").trim();
        if (plain(content).isEmpty() && !IMG.matcher(content).find()) throw Call.fail("badRequest", "Please enter the content");
        topic.title = title;
        topic.content = content.toLowerCase().contains("<div") ? content : "<div>" + content + "</div>";
        topic.images = new ArrayList<>();
        Matcher m = IMG.matcher(content);
        while (m.find()) {
            topic.images.add(m.group(1));
        }
        mStore.topics.put(topic.id, topic);
        c.put("id", topic.id);
    }

    private Topic topic(Call c) {
        Topic topic = mStore.topics.get(c.num("id"));
        if (topic == null) throw Call.fail("topicNotFound", "The post does not exist");
        return topic;
    }

    private Review review(Call c, String key) {
        Review review = mStore.reviews.get(c.num(key));
        if (review == null) throw Call.fail("reviewNotFound", "The comment does not exist");
        return review;
    }

    /** 列表里 content 是纯文本，详情里是 HTML */
    private Map<String, Object> view(Call c, Topic t, boolean html) {
        User author = mStore.users.get(t.userId);
        long reviewCount = mStore.reviews.values().stream().filter(r -> r.topicId == t.id).count();
        return Json.o("id", t.id, "title", t.title, "content", html ? t.content : plain(t.content), "images", t.images,
                "createDate", Views.date(t.date), "userId", author.id, "userName", author.name, "userHeadIcon", author.headIcon,
                "userKing", author.king, "gradeIcon", author.gradeIcon, "likeCount", String.valueOf(t.likes.size()),
                "likeed", t.likes.contains(c.me.id) ? 1 : 0, "collectCount", String.valueOf(t.collects.size()),
                "collected", t.collects.contains(c.me.id) ? 1 : 0, "reviewCount", String.valueOf(reviewCount),
                "viewCount", String.valueOf(t.viewCount), "viewed", t.viewers.contains(c.me.id) ? 1 : 0);
    }

    static String plain(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
                .replaceAll("\\n\\s*\\n+", "\n").trim();
    }

    /** 最新在前；不含我标了不感兴趣的、拉黑关系的人的帖子 */
    private List<Topic> visible(Call c) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : mStore.topics.values()) {
            if (!t.uninterested.contains(c.me.id) && !mStore.blocked(c.me.id, t.userId)) list.add(0, t);
        }
        return list;
    }

    private void topicList(Call c) {
        String key = c.has("key") ? c.str("key").trim().toLowerCase() : "";
        String category = c.opt("categorieId");
        List<Topic> list = visible(c);
        list.removeIf(t -> !t.title.toLowerCase().contains(key) && !plain(t.content).toLowerCase().contains(key)
                || category != null && !category.isEmpty() && !category.equals(t.categorieId));
        c.put("topics", views(c, c.cursor(list)));
    }

    /** 某人的帖子（userId），或我的 my / collect / like / review（每条我的评论一行，附评论字段） */
    private void userTopic(Call c) {
        List<Topic> list = visible(c);
        if (c.has("userId")) {
            int userId = c.num("userId");
            list.removeIf(t -> t.userId != userId);
            c.put("topics", views(c, c.page(list)));
            return;
        }
        String type = c.str("type");
        switch (type) {
            case "my" -> list.removeIf(t -> t.userId != c.me.id);
            case "collect" -> list.removeIf(t -> !t.collects.contains(c.me.id));
            case "like" -> list.removeIf(t -> !t.likes.contains(c.me.id));
            case "review" -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Review r : mStore.reviews.values()) {
                    if (r.userId == c.me.id) {
                        Map<String, Object> row = view(c, mStore.topics.get(r.topicId), false);
                        row.put("reviewId", r.id);
                        row.put("reviewMainId", r.mainId);
                        row.put("reviewContent", r.content);
                        row.put("reviewCreateDate", Views.date(r.date));
                        rows.add(0, row);
                    }
                }
                c.put("topics", c.page(rows));
                return;
            }
            default -> throw Call.fail("badRequest", "Unknown type " + type);
        }
        c.put("topics", views(c, c.page(list)));
    }

    private List<Map<String, Object>> views(Call c, List<Topic> topics) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Topic t : topics) {
            list.add(view(c, t, false));
        }
        return list;
    }

    private void topicDetails(Call c) {
        Topic t = topic(c);
        t.viewCount++;
        t.viewers.add(c.me.id);
        c.out.putAll(view(c, t, true));
    }

    private void topicAction(Call c) {
        Topic t = topic(c);
        String action = c.str("action");
        switch (action) {
            case "like" -> {
                if (t.likes.add(c.me.id)) mStore.notify(t.userId, c.me.id, "likeTopic", t.title, t.id, 0);
            }
            case "unlike" -> t.likes.remove(c.me.id);
            case "collect" -> t.collects.add(c.me.id);
            case "uncollect" -> t.collects.remove(c.me.id);
            case "uninterested" -> t.uninterested.add(c.me.id);
            default -> throw Call.fail("badRequest", "Unknown action " + action);
        }
        c.put("likeCount", String.valueOf(t.likes.size()));
        c.put("collectCount", String.valueOf(t.collects.size()));
    }

    private void topicDel(Call c) {
        Topic t = topic(c);
        if (t.userId != c.me.id) throw Call.fail("forbidden", "You can only delete your own posts");
        mStore.removeTopic(t);
    }

    /** 一级评论，最新在前；不含拉黑关系的人的评论（app 拉黑评论者后重新拉取评论） */
    private void topicReviews(Call c) {
        Topic t = topic(c);
        List<Review> list = new ArrayList<>();
        for (Review r : mStore.reviews.values()) {
            if (r.topicId == t.id && r.mainId == 0 && !mStore.blocked(c.me.id, r.userId)) list.add(0, r);
        }
        List<Map<String, Object>> views = new ArrayList<>();
        for (Review r : c.page(list)) {
            Map<String, Object> view = review(c, r);
            view.put("replyCount", mStore.reviews.values().stream().filter(x -> x.mainId == r.id).count());
            views.add(view);
        }
        c.put("reviews", views);
    }

    private Map<String, Object> review(Call c, Review r) {
        Map<String, Object> view = Views.author(mStore.users.get(r.userId));
        view.put("id", r.id);
        view.put("content", r.content);
        view.put("createDate", Views.date(r.date));
        view.put("likeCount", r.likes.size());
        view.put("likeed", r.likes.contains(c.me.id) ? 1 : 0);
        return view;
    }

    /** id 是帖子；带 replyId 时是回复某条评论，归到那条所在的楼 */
    private void topicReviewSend(Call c) {
        Topic t = topic(c);
        String content = c.text("content", "Please enter the content");
        Review replyTo = c.has("replyId") ? review(c, "replyId") : null;
        if (replyTo != null && replyTo.topicId != t.id) throw Call.fail("badRequest", "The comment belongs to another post");
        int mainId = replyTo == null ? 0 : replyTo.mainId == 0 ? replyTo.id : replyTo.mainId;
        Review r = new Review(mStore.nextId("review"), t.id, c.me.id, mainId, replyTo == null ? 0 : replyTo.id, content,
                System.currentTimeMillis());
        mStore.reviews.put(r.id, r);
        if (replyTo == null) {
            mStore.notify(t.userId, c.me.id, "review", content, t.id, r.id);
        } else {
            mStore.notify(replyTo.userId, c.me.id, "reply", content, t.id, r.id);
        }
        c.put("rid", r.id);
    }

    /** 一楼的详情：楼主评论、点赞的人、全部回复（最新在前，都在第 1 页） */
    private void topicReviewDetails(Call c) {
        Review main = review(c, "id");
        if (main.mainId != 0) main = mStore.reviews.get(main.mainId);
        Topic t = mStore.topics.get(main.topicId);
        c.out.putAll(review(c, main));
        c.put("topicId", t.id);
        c.put("topicTitle", t.title);
        int likes = main.likes.size();
        c.put("likeNote", likes + (likes == 1 ? " like" : " likes"));
        List<Map<String, Object>> likeUser = new ArrayList<>();
        for (User user : likers(main)) {
            likeUser.add(Json.o("userId", user.id, "userHeadIcon", user.headIcon, "userKing", user.king, "gradeIcon", user.gradeIcon));
        }
        c.put("likeUser", likeUser);
        List<Map<String, Object>> replys = new ArrayList<>();
        for (Review r : mStore.reviews.values()) {
            if (r.mainId != main.id) continue;
            Map<String, Object> view = review(c, r);
            Review to = mStore.reviews.get(r.replyToId);
            if (to != null && to.id != main.id) {
                User toUser = mStore.users.get(to.userId);
                view.put("reply", Json.o("id", to.id, "userId", toUser.id, "userName", toUser.name, "userHeadIcon", toUser.headIcon,
                        "userKing", toUser.king, "userGender", toUser.gender, "content", to.content));
            }
            replys.add(0, view);
        }
        c.put("replys", replys);
        c.put("page", 1);
        c.put("totalPage", 1);
    }

    private List<User> likers(Review r) {
        List<User> list = new ArrayList<>();
        for (int id : r.likes) {
            list.add(mStore.users.get(id));
        }
        Collections.reverse(list);
        return list;
    }

    private void topicReviewLike(Call c) {
        Review r = review(c, "id");
        String action = c.str("action");
        switch (action) {
            case "like" -> {
                if (r.likes.add(c.me.id)) mStore.notify(r.userId, c.me.id, "likeReview", r.content, r.topicId, r.id);
            }
            case "unlike" -> r.likes.remove(c.me.id);
            default -> throw Call.fail("badRequest", "Unknown action " + action);
        }
        c.put("likeCount", r.likes.size());
    }

    private void topicReviewLikeUser(Call c) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (User user : c.page(likers(review(c, "id")))) {
            users.add(Views.author(user));
        }
        c.put("users", users);
    }

    private void topicReviewDel(Call c) {
        Review r = review(c, "id");
        if (r.userId != c.me.id) throw Call.fail("forbidden", "You can only delete your own comments");
        mStore.removeReview(r);
    }
}
