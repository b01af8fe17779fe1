/*
 * Robolectric tests drive the community screens against a local HTTP test server and seed its data
 * straight through its API. The static helpers post topics, comments and uploads the way the named
 * app screens send them. Each test signs in one user, registers others, seeds content, then starts
 * an activity, waits for its lists to fill, clicks and types, and checks both the views and the
 * server's own answers. The waiting helpers (list, openTopic, page, complaint, searchFor) block
 * until data has loaded, so child views and asserts read after them see real rows.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.fragment.CommunityTopicFragment;
import com.melnotra.melnotra_zh.image_preview.ImagePreviewActivity;
import com.luck.picture.lib.utils.DoubleUtils;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community (topics, comments, my interactions) with two or more signed-in users. */
public class CommunityTest extends AppTestCase {

    /**
     * Looks up the registered user on the test server by phone; tests compare this numeric id with
     * the userId fields in API answers.
     */
    static int id(String phone) {
        return server.findUserByPhone(phone).id;
    }

    /** A topic as PublishActivity posts it; returns its id. */
    static int post(String token, String title, String html) {
        // Defaults to category "1"; the search test relies on a topic in category "2" showing only
        // on another tab.
        return post(token, "1", title, html);
    }

    /** A topic in the given category as PublishActivity posts it; returns its id. */
    static int post(String token, String category, String title, String html) {
        // System.nanoTime gives each call its own localId; the category goes under the key
        // "categorieId" as the API spells it, and the body is wrapped in a div like posted HTML.
        return api("topicSend", "token", token, "localId", String.valueOf(System.nanoTime()), "categorieId", category,
                "title", title, "content", "<div>" + html + "</div>").get("id").getAsInt();
    }

    /** A comment on the topic as TopicContentActivity sends it; returns its id. */
    static int comment(String token, int topic, String content) {
        // Without a replyId this is a top-level comment; the reply test sends replyId itself. The
        // new comment's id comes back as "rid".
        return api("topicReviewSend", "token", token, "id", String.valueOf(topic), "content", content).get("rid").getAsInt();
    }

    /** A picture uploaded as PublishActivity uploads it; returns its URL. */
    static String upload(String token, int color) throws IOException {
        // Writes a one-colour 48×32 PNG through picture(), then uploads its bytes as fileType
        // "image".
        return upload(token, "image", "p.png", Files.readAllBytes(picture("p.png", color).toPath()));
    }

    /** A file uploaded as the app uploads it (fileType image or media); returns its URL. */
    static String upload(String token, String fileType, String name, byte[] bytes) throws IOException {
        // A multipart form carrying token, action=upload, fileType and the file part, with the
        // bytes sent as application/octet-stream.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
                .addFormDataPart("action", "upload").addFormDataPart("fileType", fileType)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        Request request = new Request.Builder().url(server.getBaseUrl() + "api/uploadFile").post(body).build();
        // try-with-resources closes the response; the returned fileUrl is what tests put into img
        // src attributes and later fetch back byte for byte.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("fileUrl").getAsString();
        }
    }

    /**
     * Blocks until the list has an adapter with at least one item and at least one laid-out child,
     * so callers can use getChildAt(0) straight away.
     */
    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** TopicContentActivity as a topic row starts it, once the topic has loaded. */
    static Activity openTopic(int topic) {
        // A non-empty title is the sign that the topic details have arrived from the server.
        Activity screen = start(TopicContentActivity.class, new Intent().putExtra("topicId", topic));
        waitUntil(() -> ((TextView) screen.findViewById(R.id.content_txt_title)).length() > 0);
        return screen;
    }

    /**
     * Reads a TextView's text as a String; the id must name a TextView under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the first reason in the open ReportSelectDialog, writes a note and submits. */
    static void report(Activity activity, String note) {
        // Expects ReportSelectDialog to be open already; it waits for the reason list, ticks the
        // first reason's button, types the note and submits.
        RecyclerView reasons = list(activity, R.id.report_select_recyclerView);
        click(reasons.getChildAt(0).findViewById(R.id.img_button));
        type(activity, R.id.report_edit_content, note);
        click(activity.findViewById(R.id.report_select_btn_submit));
    }

    /** The last complaint the server stand-in received, once it has one with this note. */
    static Map<String, Object> complaint(String note) {
        // Waits for any complaint with this note, then returns the most recent complaint rather
        // than the matched one; callers report once and read it right after.
        waitUntil(() -> server.getComplaints().stream().anyMatch(c -> note.equals(c.get("content"))));
        return server.getComplaints().get(server.getComplaints().size() - 1);
    }

    /** CommunitySearchActivity after searching for key; MainActivity runs first, as it fetches the topic categories. */
    static CommunitySearchActivity searchFor(String key) {
        // The key "topicCategpries" is spelled as the app stores it; the search screen is started
        // only once it holds a non-empty value.
        start(MainActivity.class, null);
        waitUntil(() -> !"".equals(SharedPreferencesUtil.get(context(), "topicCategpries", "")));
        CommunitySearchActivity screen = start(CommunitySearchActivity.class, null);
        search(screen.findViewById(R.id.community_edit_search), key);
        return screen;
    }

    /** Opens the row's action sheet (TopicActionDialog) and clicks the action, then OK in the confirmation if one comes. */
    static void topicAction(View row, int action) {
        // The sheet is the latest dialog after the first click; a second dialog with a confirm
        // button appears only for some actions, so OK is pressed only when one is showing.
        click(row.findViewById(R.id.topic_img_down));
        click(latestDialog().findViewById(action));
        if (latestDialog() != null && latestDialog().findViewById(R.id.dialog_confirm_btn_confirm) != null) {
            click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        }
    }

    /** A picture file in the phone's storage. */
    static File picture(String name, int color) throws IOException {
        // A fixed 48×32 ARGB bitmap filled with one colour; PNG is lossless, so the quality
        // argument 100 has no effect on the bytes.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Lands in the app's external files directory; reusing a name overwrites the earlier file.
        File file = new File(context().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the system gallery PictureSelector opened with the picture, as the phone's gallery app does. */
    static void pick(Activity activity, File picture) {
        // Takes the intent the picker started for a result; this must run after the click that
        // opened the gallery.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        AccountRegisterTest.Gallery.sPicture = picture;
        Robolectric.setupContentProvider(AccountRegisterTest.Gallery.class, "media");
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Gives the picker 500 ms to read the picture and hand it to the screen.
        idle(500);
    }

    /** The list of the given page of a tabbed screen, once the page is swiped to. */
    static RecyclerView page(Activity activity, int pager, int index, int list) {
        // Switches the pager to the tab, then reads that tab's fragment from the adapter and waits
        // until its list shows rows.
        ViewPager pages = activity.findViewById(pager);
        pages.setCurrentItem(index);
        idle(100);
        Fragment page = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(index);
        RecyclerView found = page.getView().findViewById(list);
        waitUntil(() -> found.getChildCount() > 0);
        return found;
    }

    /**
     * Sets the key and fires IME_ACTION_SEARCH as the keyboard's search key would, then idles 100
     * ms for the request.
     */
    static void search(EditText edit, String key) {
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
    }

    @Test
    public void topicSearchListsMatchingTopicsAndLoadsTheNextPage() throws Exception {
        // Seeds 21 matching topics in category 1, one that does not match, and one matching topic
        // in category 2.
        logIn("13600000001", "Ann");
        String bea = register("13600000002", "Bea");
        for (int i = 1; i <= 21; i++) post(bea, "Evening walk " + i, "Along the river");
        post(bea, "Soup", "Carrots and leeks");
        post(bea, "2", "Night walk", "Stars");

        CommunitySearchActivity search = searchFor("walk");
        // A non-blank key shows the tab bar; the blank-key test expects it GONE.
        assertEquals(View.VISIBLE, search.findViewById(R.id.community_layout_tabs).getVisibility());
        assertTrue(texts(search.findViewById(R.id.community_tabs)).contains("Recommended"));
        Fragment tab = search.getSupportFragmentManager().getFragments().get(0);
        assertTrue(tab instanceof CommunityTopicFragment);
        RecyclerView list = tab.getView().findViewById(R.id.community_recycler);
        // The first page holds 20 of the 21 matching category-1 topics; "Evening walk 21", posted
        // last, is among them, so newer topics come first.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertTrue(texts(list).contains("Evening walk 21"));
        assertTrue(texts(list).contains("Along the river"));

        RefreshLayout refresh = tab.getView().findViewById(R.id.community_refreshLayout);
        // Load-more is triggered only after the layout reports RefreshState.None, i.e. no refresh
        // or load is running.
        waitUntil(() -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
        // The second page adds the one remaining topic, 20 + 1 = 21; scrolling to position 20 lays
        // out that last row so texts() can see "Evening walk 1".
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        idle(100);
        assertTrue(texts(list).contains("Evening walk 1"));
        // each menu tab lists its own category
        RecyclerView latest = page(search, R.id.community_view_pager, 1, R.id.community_recycler);
        // Tab 1 lists only the single category-2 topic.
        waitUntil(() -> latest.getAdapter().getItemCount() == 1);
        assertTrue(texts(latest).contains("Night walk"));
    }

    @Test
    public void topicOfAProfileOpensWithItsCommentsAndPictures() throws Exception {
        logIn("13600000011", "Ann");
        String bea = register("13600000012", "Bea");
        String cleo = register("13600000013", "Cleo");
        String red = upload(bea, Color.RED);
        String blue = upload(bea, Color.BLUE);
        // The two uploaded pictures are embedded as img tags after the text, red first, so the
        // screen should offer them in that order.
        int topic = post(bea, "Lake trip", "Cold water<img src=\"" + red + "\" alt= /><img src=\"" + blue + "\" alt= />");
        comment(cleo, topic, "Looks lovely");

        Activity profile = start(UserDetailsActivity2.class, new Intent().putExtra("userId", id("13600000012")));
        TabLayout tabs = profile.findViewById(R.id.details_tabs);
        // Tab 0's title counts the author's posts, "Posts 1" for the one topic; tab 1's title
        // starts with "Modes".
        waitUntil(() -> "Posts 1".equals(String.valueOf(tabs.getTabAt(0).getText())));
        assertEquals("Modes", String.valueOf(tabs.getTabAt(1).getText()).split(" ")[0]);
        RecyclerView posts = list(profile, R.id.personal_m_topic_recycler_view);
        assertTrue(texts(posts).contains("Lake trip"));
        click(posts.getChildAt(0));
        // Clicking the topic row on the profile starts TopicContentActivity.
        Activity topicScreen = follow(profile);
        assertTrue(topicScreen instanceof TopicContentActivity);
        TextView content = topicScreen.findViewById(R.id.content_txt_content);
        waitUntil(() -> content.getText().toString().contains("Cold water"));
        assertEquals("Lake trip", text(topicScreen, R.id.content_txt_title));
        assertEquals("Bea", text(topicScreen, R.id.content_txt_name));
        // The view count reads "1": seeding through the API adds no views, so this opening is the
        // first.
        assertEquals("1", text(topicScreen, R.id.content_txt_view));
        RecyclerView comments = list(topicScreen, R.id.content_recycler);
        assertTrue(texts(comments).containsAll(List.of("Cleo", "Looks lovely")));

        // Each embedded picture is rendered as a ClickableSpan in the content text; two img tags
        // give two spans.
        ClickableSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, pictures.length);
        // Clicking the second picture starts the preview with both URLs in document order.
        pictures[1].onClick(content);
        Intent preview = shadowOf(topicScreen).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(List.of(red, blue), preview.getStringArrayListExtra("imageList"));
        Activity full = start(ImagePreviewActivity.class, preview);
        // The preview's root child is a ViewPager opened at item 1, the picture that was clicked.
        assertEquals(1, ((ViewPager) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());
    }

    @Test
    public void topicIsLikedAndCollectedThenBothUndone() throws Exception {
        String ann = logIn("13600000021", "Ann");
        int topic = post(register("13600000022", "Bea"), "Lake trip", "Cold water");
        Activity screen = openTopic(topic);
        // Like is toggled on with the icon and off with the count text, and collect the other way
        // round, so both the icon and the count act as the toggle.
        click(screen.findViewById(R.id.content_img_like));
        waitUntil(() -> "1".equals(text(screen, R.id.content_txt_like)));
        click(screen.findViewById(R.id.content_txt_collect));
        waitUntil(() -> "1".equals(text(screen, R.id.content_txt_collect)));
        // The server's "like" list for the signed-in user now holds this topic, and the "collect"
        // list counts one.
        assertEquals(topic, api("userTopic", "token", ann, "type", "like").getAsJsonArray("topics").get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(1, api("userTopic", "token", ann, "type", "collect").get("totalCount").getAsInt());

        click(screen.findViewById(R.id.content_txt_like));
        waitUntil(() -> "0".equals(text(screen, R.id.content_txt_like)));
        click(screen.findViewById(R.id.content_img_collect));
        waitUntil(() -> "0".equals(text(screen, R.id.content_txt_collect)));
        // After both are undone the server counts zero likes and zero collects.
        assertEquals(0, api("userTopic", "token", ann, "type", "like").get("totalCount").getAsInt());
        assertEquals(0, api("userTopic", "token", ann, "type", "collect").get("totalCount").getAsInt());
    }

    @Test
    public void commentIsPublishedOnTopOfTheTopicsComments() throws Exception {
        logIn("13600000031", "Ann");
        String bea = register("13600000032", "Bea");
        int topic = post(bea, "Lake trip", "Cold water");
        // A comment already exists, so the new one must land above it.
        comment(bea, topic, "First!");
        Activity screen = openTopic(topic);
        RecyclerView comments = list(screen, R.id.content_recycler);

        type(screen, R.id.content_edit_review, "Where is it?");
        click(screen.findViewById(R.id.content_txt_publish));
        // Two items: the seeded comment plus the new one; the new row is at position 0 and the
        // edit box is cleared after sending.
        waitUntil(() -> comments.getAdapter().getItemCount() == 2);
        idle(100);
        assertTrue(texts(comments.getChildAt(0)).containsAll(List.of("Ann", "Where is it?")));
        assertEquals("", text(screen, R.id.content_edit_review));
        // The server also lists the newest comment first, with the signed-in user as author.
        JsonObject latest = api("topicReviews", "token", bea, "id", String.valueOf(topic)).getAsJsonArray("reviews").get(0).getAsJsonObject();
        assertEquals("Where is it?", latest.get("content").getAsString());
        assertEquals(id("13600000031"), latest.get("userId").getAsInt());
    }

    @Test
    public void commentDetailsTakeALikeARepliedReplyItsDeletionAReportAndListTheLikers() throws Exception {
        String ann = logIn("13600000041", "Ann");
        String bea = register("13600000042", "Bea");
        String cleo = register("13600000043", "Cleo");
        int topic = post(bea, "Lake trip", "Cold water");
        int comment = comment(cleo, topic, "Looks lovely");
        // A reply to the comment, sent by the topic's author; its "rid" is later matched as the
        // target of the new reply.
        int thanks = api("topicReviewSend", "token", bea, "id", String.valueOf(topic), "content", "Thanks", "replyId",
                String.valueOf(comment)).get("rid").getAsInt();
        start(MainActivity.class, null);
        Activity screen = openTopic(topic);
        // Clicking the first comment's reply area opens the comment details on the same screen,
        // with the replies in their own list.
        click(list(screen, R.id.content_recycler).getChildAt(0).findViewById(R.id.topic_review_layout_reply));
        RecyclerView replies = list(screen, R.id.review_details_recycler);
        assertEquals("Looks lovely", text(screen, R.id.review_details_txt_content));

        click(screen.findViewById(R.id.review_details_img_like));
        // Liking the comment raises its like count from 0 to 1.
        waitUntil(() -> "1".equals(text(screen, R.id.review_details_txt_likeCount_1)));
        click(replies.getChildAt(0).findViewById(R.id.item_review_details_txt_reply));
        // Tapping reply on an existing reply addresses it by its author, which the hint shows.
        assertEquals("Reply Bea:", ((EditText) screen.findViewById(R.id.review_details_edit_review)).getHint().toString());
        type(screen, R.id.review_details_edit_review, "Me too");
        click(screen.findViewById(R.id.review_details_txt_publish));
        waitUntil(() -> replies.getAdapter().getItemCount() == 2);
        idle(100);
        // The row shows the quoted reply as "Me too//@Bea Thanks", while the server stores only
        // "Me too" and points its reply field at the quoted reply's id.
        assertTrue(texts(replies.getChildAt(0)).containsAll(List.of("Ann", "Me too//@Bea Thanks")));
        JsonObject details = api("topicReviewDetails", "token", ann, "id", String.valueOf(comment));
        JsonObject mine = details.getAsJsonArray("replys").get(0).getAsJsonObject();
        assertEquals("Me too", mine.get("content").getAsString());
        assertEquals(thanks, mine.getAsJsonObject("reply").get("id").getAsInt());
        assertEquals(1, details.get("likeCount").getAsInt());

        // Deleting the own reply leaves one reply, both in the list and on the server.
        click(replies.getChildAt(0).findViewById(R.id.item_review_details_img_delete));
        waitUntil(() -> replies.getAdapter().getItemCount() == 1);
        assertEquals(1, api("topicReviewDetails", "token", ann, "id", String.valueOf(comment)).getAsJsonArray("replys").size());

        click(screen.findViewById(R.id.review_details_txt_report));
        report(screen, "Spam link");
        Map<String, Object> complaint = complaint("Spam link");
        // A report from comment details is filed as type "review" with the comment's id and the
        // reporter's user id.
        assertEquals(List.of("review", comment, id("13600000041")), List.of(complaint.get("type"), complaint.get("id"), complaint.get("userId")));

        // Clicking the like count opens LikeUserActivity, listing only the user who liked.
        click(screen.findViewById(R.id.review_details_layout_likeCount));
        Activity likers = follow(screen);
        assertTrue(likers instanceof LikeUserActivity);
        assertEquals(List.of("Ann"), texts(list(likers, R.id.like_recycler_view)));
    }

    @Test
    public void topicActionsDeleteOwnTopicReportAndHideAnothers() throws Exception {
        String ann = logIn("13600000051", "Ann");
        String bea = register("13600000052", "Bea");
        int mine = post(ann, "Pond Ann", "Mine");
        int hers = post(bea, "Pond Bea", "Hers");
        // The key "pond" finds both topics whose titles start with "Pond".
        Activity screen = searchFor("pond");
        RecyclerView topics = list(screen, R.id.community_recycler);
        waitUntil(() -> topics.getAdapter().getItemCount() == 2);

        click(topics.getChildAt(0).findViewById(R.id.topic_img_down));
        // Row 0 is the other user's newer topic, so its action sheet hides delete.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.topic_action_delete).getVisibility());
        click(latestDialog().findViewById(R.id.topic_action_report));
        report(screen, "Rude title");
        // A report from a topic row is filed as type "topic" with that topic's id.
        assertEquals(List.of("topic", hers), List.of(complaint("Rude title").get("type"), complaint("Rude title").get("id")));
        // "Not interested" removes the row at once, and the server then leaves the topic out of
        // this user's search results.
        topicAction(topics.getChildAt(0), R.id.topic_action_notInterested);
        waitUntil(() -> topics.getAdapter().getItemCount() == 1);
        JsonArray left = api("topicList", "token", ann, "key", "pond").getAsJsonArray("topics");
        assertEquals(1, left.size());
        assertEquals(mine, left.get(0).getAsJsonObject().get("id").getAsInt());

        // The row now left is the user's own topic; delete goes through the confirmation dialog.
        topicAction(topics.getChildAt(0), R.id.topic_action_delete);
        waitUntil(() -> topics.getAdapter().getItemCount() <= 1 && !texts(topics).contains("Pond Ann"));
        // After deletion the server answers a details request with the error code "topicNotFound".
        assertEquals("topicNotFound", api("topicDetails", "token", ann, "id", String.valueOf(mine))
                .getAsJsonArray("errors").get(0).getAsJsonObject().get("errorCode").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topicWithTwoPicturesIsPublishedIntoTheAuthorsList() throws Exception {
        String ann = logIn("13600000061", "Ann");
        // The granted permission lets the picture picker open the gallery.
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // EXTRA_POST_ID "1" picks the category the topic is posted into.
        Activity publish = start(PublishActivity.class, new Intent().putExtra(PublishActivity.EXTRA_POST_ID, "1"));
        type(publish, R.id.publish_edit_title, "Two colours");
        type(publish, R.id.publish_edit_content, "Red then green");
        File red = picture("red.png", Color.RED);
        File green = picture("green.png", Color.GREEN);
        for (File picture : List.of(red, green)) {
            // PictureSelector ignores an opening within 600 ms of the last one
            ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", -1000L);
            click(publish.findViewById(R.id.publish_img_album));
            pick(publish, picture);
        }
        click(publish.findViewById(R.id.publish_txt_publish));
        // The publish screen finishes once the topic has been sent.
        waitUntil(publish::isFinishing);

        JsonObject topic = api("userTopic", "token", ann, "type", "my").getAsJsonArray("topics").get(0).getAsJsonObject();
        assertEquals("Two colours", topic.get("title").getAsString());
        assertEquals("Red then green", topic.get("content").getAsString());
        JsonArray images = topic.getAsJsonArray("images");
        assertEquals(2, images.size());
        // Each stored image URL serves exactly the bytes of the file picked in that position, red
        // then green.
        for (int i = 0; i < 2; i++) {
            try (Response got = new OkHttpClient().newCall(new Request.Builder().url(images.get(i).getAsString()).build()).execute()) {
                assertArrayEquals(Files.readAllBytes(List.of(red, green).get(i).toPath()), got.body().bytes());
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topicWithTheSamePictureTwiceIsPublished() throws Exception {
        String ann = logIn("13600000062", "Ann");
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity publish = start(PublishActivity.class, new Intent().putExtra(PublishActivity.EXTRA_POST_ID, "1"));
        type(publish, R.id.publish_edit_title, "Red twice");
        type(publish, R.id.publish_edit_content, "Red and red");
        File red = picture("red.png", Color.RED);
        for (int i = 0; i < 2; i++) {
            // Same picker reset as above; the same file is picked twice.
            ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", -1000L);
            click(publish.findViewById(R.id.publish_img_album));
            pick(publish, red);
        }
        click(publish.findViewById(R.id.publish_txt_publish));
        waitUntil(publish::isFinishing);
        // Picking one picture twice still publishes the topic.
        assertEquals("Red twice", api("userTopic", "token", ann, "type", "my").getAsJsonArray("topics").get(0).getAsJsonObject()
                .get("title").getAsString());
    }

    @Test
    public void myInteractionsLikesCommentsAndOwnTopicsAreListedAndAFollowerIsFollowedBack() throws Exception {
        String ann = logIn("13600000071", "Ann");
        String bea = register("13600000072", "Bea");
        int mine = post(ann, "Ann's lake", "Mine");
        int hers = post(bea, "Bea's hill", "Hers");
        // Seeds three interactions: the other user follows this one, and this user likes and
        // comments on the other's topic.
        api("follow", "token", bea, "userId", String.valueOf(id("13600000071")), "follow", "1");
        api("topicAction", "token", ann, "id", String.valueOf(hers), "action", "like");
        comment(ann, hers, "Nice hill");

        // the "interactive" push opens them
        Activity action = follow(start(MainActivity.class, new Intent().putExtra("category", "interactive")));
        assertTrue(action instanceof PersonalActionActivity);
        // Tab 0 lists followers; the follower row offers "+ Following" until followed back.
        RecyclerView interactions = page(action, R.id.personal_viewpager, 0, R.id.personal_interaction_recycler_view);
        assertTrue(texts(interactions.getChildAt(0)).containsAll(List.of("Bea", "+ Following")));
        click(interactions.getChildAt(0).findViewById(R.id.fans_layout_follow));
        waitUntil(() -> texts(interactions.getChildAt(0)).contains("Following"));
        // Following back is recorded on the server: isFans becomes 1 for that user.
        assertEquals(1, api("getUserInfo", "token", ann, "userId", String.valueOf(id("13600000072"))).get("isFans").getAsInt());
        // Tab 1 lists liked topics, and tab 2 lists comments together with the topic they were
        // made on.
        assertTrue(texts(page(action, R.id.personal_viewpager, 1, R.id.personal_topic_recycler_view)).contains("Bea's hill"));
        assertTrue(texts(page(action, R.id.personal_viewpager, 2, R.id.personal_topic_recycler_view))
                .containsAll(List.of("Nice hill", "Bea's hill")));

        Activity topic = openTopic(mine);
        // Tapping the author's name on one's own topic opens the own profile,
        // PersonalDetailsActivity2, with the topic in its first tab.
        click(topic.findViewById(R.id.content_txt_name));
        Activity own = follow(topic);
        assertTrue(own instanceof PersonalDetailsActivity2);
        assertTrue(texts(page(own, R.id.details_fragment_view_pager, 0, R.id.personal_m_topic_recycler_view)).contains("Ann's lake"));
    }

    @Test
    public void emptyCommentEmptySearchAndUntitledTopicAreNotSent() throws Exception {
        String ann = logIn("13600000081", "Ann");
        int topic = post(ann, "Lake trip", "Cold water");
        Activity screen = openTopic(topic);
        // Publishing with an empty comment box must send nothing.
        click(screen.findViewById(R.id.content_txt_publish));

        // A whitespace-only key counts as empty, so no result tabs are shown.
        CommunitySearchActivity search = searchFor("  ");
        assertEquals(View.GONE, search.findViewById(R.id.community_layout_tabs).getVisibility());

        Activity publish = start(PublishActivity.class, new Intent().putExtra(PublishActivity.EXTRA_POST_ID, "1"));
        // Content without a title: publishing must neither finish the screen nor show a toast.
        type(publish, R.id.publish_edit_content, "No title yet");
        click(publish.findViewById(R.id.publish_txt_publish));
        idle(500);
        assertEquals(View.VISIBLE, publish.findViewById(R.id.publish_txt_publish).getVisibility());
        assertFalse(publish.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The server confirms nothing was sent: no comments, and still only the one seeded topic.
        assertEquals(0, api("topicReviews", "token", ann, "id", String.valueOf(topic)).getAsJsonArray("reviews").size());
        assertEquals(1, api("userTopic", "token", ann, "type", "my").get("totalCount").getAsInt());
    }

    @Test
    public void onlyOwnCommentsOfferDeletionAndATopicRowsLikeTogglesInPlace() throws Exception {
        String ann = logIn("13600000091", "Ann");
        String bea = register("13600000092", "Bea");
        int topic = post(bea, "Lake trip", "Cold water");
        comment(bea, topic, "Brr");
        comment(ann, topic, "Mine");
        Activity screen = openTopic(topic);
        RecyclerView comments = list(screen, R.id.content_recycler);
        // The user's own comment, posted last, is row 0 and offers deletion.
        assertTrue(texts(comments.getChildAt(0)).contains("Mine"));
        click(comments.getChildAt(0).findViewById(R.id.topic_review_img_delete));
        waitUntil(() -> comments.getAdapter().getItemCount() == 1);
        idle(100);
        // The remaining comment belongs to the other user, so its delete icon is hidden.
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.topic_review_img_delete).getVisibility());
        assertEquals(1, api("topicReviews", "token", ann, "id", String.valueOf(topic)).getAsJsonArray("reviews").size());

        Activity profile = start(UserDetailsActivity2.class, new Intent().putExtra("userId", id("13600000092")));
        View row = list(profile, R.id.personal_m_topic_recycler_view).getChildAt(0);
        // The like on a profile's topic row toggles in place: the row's count goes to 1, then back
        // to 0, and the server ends with no likes.
        click(row.findViewById(R.id.topic_layout_like));
        waitUntil(() -> "1".equals(text(row, R.id.topic_txt_like)));
        click(row.findViewById(R.id.topic_layout_like));
        waitUntil(() -> "0".equals(text(row, R.id.topic_txt_like)));
        assertEquals(0, api("userTopic", "token", ann, "type", "like").get("totalCount").getAsInt());
    }
}
