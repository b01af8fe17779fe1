/*
 * Robolectric tests for the profile, follow, alias, report, block, fans, friends and user-search
 * screens, run against the server through api calls. Each test uses its own phone numbers so
 * accounts never collide. Each logs in one viewer, registers the other users and sets their server
 * state with api, then drives the screens. Results are checked both in the UI and through
 * getUserInfo. The static helpers profile, more, profileFrom and opened open a profile, pick an
 * item from its sheet, or read which profile a screen launched.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melnotra.melnotra_zh.fragment.PersonalFragment;
import com.melnotra.melnotra_zh.image_preview.ImagePreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.melnotra.melnotra_zh.CommunityTest.comment;
import static com.melnotra.melnotra_zh.CommunityTest.id;
import static com.melnotra.melnotra_zh.CommunityTest.list;
import static com.melnotra.melnotra_zh.CommunityTest.page;
import static com.melnotra.melnotra_zh.CommunityTest.post;
import static com.melnotra.melnotra_zh.CommunityTest.text;
import static com.melnotra.melnotra_zh.CommunityTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social screens: profiles, follows, alias/block/report, fans and friends, user search. */
public class SocialTest extends AppTestCase {

    /**
     * Starts the profile for the user registered under the phone and waits until the id label is
     * filled, so callers only assert after the user info has loaded.
     */
    static Activity profile(String phone) {
        Activity profile = start(UserDetailsActivity2.class, new Intent().putExtra("userId", id(phone)));
        waitUntil(() -> text(profile, R.id.details_txt_id).length() > 0);
        return profile;
    }

    /** Opens the profile's "more" sheet (SelectFollowDialog) and clicks the item. */
    static void more(Activity profile, int item) {
        // The sheet must be opened first, because latestDialog returns the newest dialog and the
        // item is looked up in it.
        click(profile.findViewById(R.id.title_img_more));
        click(latestDialog().findViewById(item));
    }

    @Test
    public void profileShowsInfoPhotosVoiceIntroAndItsTopicsAndModesTabs() throws Exception {
        // Ann is the viewer; Bea owns every piece of profile content set up below.
        logIn("13500000001", "Ann");
        String bea = register("13500000002", "Bea");
        String photo1 = upload(bea, Color.RED);
        String photo2 = upload(bea, Color.BLUE);
        String voice = upload(bea, "media", "intro.aac", new byte[64]);
        // Photos go as one comma-joined list, whose order the preview assertion below checks. The
        // other values are what the header assertion expects to see rendered.
        api("setUserInfo", "token", bea, "photos", photo1 + "," + photo2, "voice", voice, "voiceLength", "7",
                "interestedIn", "1", "countryId", "1", "cityId", "101");
        post(bea, "Hill", "Windy");
        String mode = api("playModeSave", "token", bea, "name", "Waves", "code", "1001", "modeData", "V01T64**321EG").get("modeId").getAsString();
        // Only this shared mode is counted; the Modes tab is expected to show "Modes 1" and list
        // "Waves".
        api("playModeAction", "token", bea, "id", mode, "action", "share");

        Activity profile = profile("13500000002");
        assertTrue(texts(profile.getWindow().getDecorView()).containsAll(List.of("Bea", String.valueOf(id("13500000002")),
                "China, Beijing", "Guys", "7''")));
        TabLayout tabs = profile.findViewById(R.id.details_tabs);
        // Tab titles carry counts that arrive after loading, so the test waits instead of reading
        // them at once.
        waitUntil(() -> "Posts 1".equals(String.valueOf(tabs.getTabAt(0).getText()))
                && "Modes 1".equals(String.valueOf(tabs.getTabAt(1).getText())));
        assertTrue(texts(page(profile, R.id.details_fragment_view_pager, 1, R.id.personal_m_mode_recycler_view))
                .contains("Waves"));

        ViewPager photos = profile.findViewById(R.id.details_view_pager);
        // Two photos give two pager pages and exactly two indicator dots.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) profile.findViewById(R.id.details_layout_dots)).getChildCount());
        // Tapping the first photo must hand the full list, in upload order, to the image preview.
        click(photos.getChildAt(0).findViewById(R.id.item_details_image));
        Intent preview = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(List.of(photo1, photo2), preview.getStringArrayListExtra("imageList"));

        // Gives the shadow player a 7000 ms duration for the voice source; without media info for
        // that source it cannot prepare the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(7000, 0));
        click(profile.findViewById(R.id.details_layout_voice));
        waitUntil(() -> {
            // mediaPlayer is a private field of the activity, so it is read by reflection; it
            // stays null until the voice is tapped.
            MediaPlayer player = ReflectionHelpers.getField(profile, "mediaPlayer");
            return player != null && player.isPlaying();
        });

        // recreated by the system (turned), the tabs still list Bea's posts and modes, not Ann's
        Activity turned = Robolectric.buildActivity(UserDetailsActivity2.class, profile.getIntent()).setup().recreate().get();
        // With page 1 current, the ViewPager keeps the adjacent page 0 attached, so both Bea's
        // post and her mode can be found once the pager is laid out at 300x2000.
        ViewPager tabPages = turned.findViewById(R.id.details_fragment_view_pager);
        tabPages.setCurrentItem(1);
        waitUntil(() -> texts(layOut(tabPages, 300, 2000)).containsAll(List.of("Hill", "Waves")));
    }

    @Test
    public void followFromTheProfileAndUnfollowFromTheFollowingListUpdateTheMeTab() throws Exception {
        String ann = logIn("13500000011", "Ann");
        register("13500000012", "Bea");
        MainActivity main = start(MainActivity.class, null);
        // The fragment at position 1 of the main pager is taken as the Me tab; its following count
        // is checked before and after each follow change.
        Fragment me = ((androidx.fragment.app.FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager))
                .getAdapter()).getItem(1);
        TextView focus = me.getView().findViewById(R.id.details_txt_focus);
        waitUntil(() -> "0".equals(focus.getText().toString()));

        Activity profile = profile("13500000012");
        more(profile, R.id.dialog_follow_txt_follow);
        // Following Bea raises her fans count on her own profile to 1, and the server then reports
        // isFans as 1.
        waitUntil(() -> "1".equals(text(profile, R.id.details_txt_fans)));
        assertEquals(1, api("getUserInfo", "token", ann, "userId", String.valueOf(id("13500000012"))).get("isFans").getAsInt());
        waitUntil(() -> "1".equals(focus.getText().toString()));
        click(profile.findViewById(R.id.title_img_more));
        // After a follow, the same sheet item toggles to "Unfollow". The sheet is dismissed so
        // later latestDialog calls do not find it.
        assertEquals("Unfollow", ((TextView) latestDialog().findViewById(R.id.dialog_follow_txt_follow)).getText().toString());
        latestDialog().dismiss();

        Activity lists = start(FansFocusActivity.class, new Intent());
        // Page 1 of FansFocusActivity is the following list.
        RecyclerView following = page(lists, R.id.fans_focus_viewpager, 1, R.id.focus_recycler_view);
        assertTrue(texts(following.getChildAt(0)).containsAll(List.of("Bea", "Following")));
        click(following.getChildAt(0).findViewById(R.id.fans_layout_follow));
        // "+ Following" is the label of a row the viewer does not follow, so it marks the unfollow
        // as done.
        waitUntil(() -> texts(following.getChildAt(0)).contains("+ Following"));
        // Rebinding the row checks that the adapter data itself changed, not only the tapped view.
        following.getAdapter().notifyDataSetChanged();
        assertTrue(texts(layOut(following).getChildAt(0)).contains("+ Following"));
        assertEquals(0, api("getUserInfo", "token", ann, "userId", String.valueOf(id("13500000012"))).get("isFans").getAsInt());
        waitUntil(() -> "0".equals(focus.getText().toString()));
    }

    @Test
    public void aliasReportAndBlockFromAProfileHideTheBlockedFromTheTopicView() throws Exception {
        String ann = logIn("13500000021", "Ann");
        String bea = register("13500000022", "Bea");
        String cleo = register("13500000023", "Cleo");
        int topic = post(bea, "Fjord trip", "Cold water");
        comment(bea, topic, "Brr");
        comment(cleo, topic, "Looks lovely");
        start(MainActivity.class, null);
        Activity screen = CommunityTest.openTopic(topic);
        RecyclerView comments = list(screen, R.id.content_recycler);

        // The first comment row is Cleo's, as the name wait below confirms. profileFrom keeps the
        // intent so its result can be fed back later.
        Intent open = profileFrom(screen, comments.getChildAt(0).findViewById(R.id.topic_review_txt_name));
        Activity cleos = follow(screen);
        waitUntil(() -> "Cleo".equals(text(cleos, R.id.details_txt_name)));
        more(cleos, R.id.dialog_follow_txt_nickName);
        ((EditText) latestDialog().findViewById(R.id.dialog_edit_edit_name)).setText("Cleo from work");
        click(latestDialog().findViewById(R.id.dialog_edit_txt_confirm));
        waitUntil(() -> "Cleo from work".equals(text(cleos, R.id.details_txt_name)));
        // The alias is stored for the viewer and returned as "alias" by getUserInfo.
        assertEquals("Cleo from work", api("getUserInfo", "token", ann, "userId", String.valueOf(id("13500000023"))).get("alias").getAsString());
        more(cleos, R.id.dialog_follow_txt_report);
        CommunityTest.report(cleos, "Fake account");
        // The complaint is filed with type "user" and Cleo's id.
        assertEquals(List.of("user", id("13500000023")), List.of(CommunityTest.complaint("Fake account").get("type"),
                CommunityTest.complaint("Fake account").get("id")));
        more(cleos, R.id.dialog_follow_txt_black);
        // Blocking closes the profile, and its result is returned to the topic screen.
        waitUntil(cleos::isFinishing);
        assertEquals("Blocked", ShadowToast.getTextOfLatestToast());
        // The profile's result is delivered to the topic screen by hand. The topic then drops the
        // blocked commenter's row, leaving only Bea's "Brr".
        shadowOf(screen).receiveResult(open, shadowOf(cleos).getResultCode(), shadowOf(cleos).getResultIntent());
        waitUntil(() -> comments.getAdapter().getItemCount() == 1);
        assertTrue(texts(comments).contains("Brr"));
        assertFalse(screen.isFinishing());

        // Blocking the topic author instead makes the topic screen finish with result code 108.
        // The topic also disappears from Ann's search.
        open = profileFrom(screen, screen.findViewById(R.id.content_txt_name));
        Activity beas = follow(screen);
        waitUntil(() -> "Bea".equals(text(beas, R.id.details_txt_name)));
        more(beas, R.id.dialog_follow_txt_black);
        waitUntil(beas::isFinishing);
        shadowOf(screen).receiveResult(open, shadowOf(beas).getResultCode(), shadowOf(beas).getResultIntent());
        assertTrue(screen.isFinishing());
        assertEquals(108, shadowOf(screen).getResultCode());
        assertEquals(0, api("topicList", "token", ann, "key", "fjord").getAsJsonArray("topics").size());
    }

    /** Taps a name on the topic screen; returns the intent of the profile it opens for a result. */
    static Intent profileFrom(Activity screen, View name) {
        // peekNextStartedActivityForResult leaves the started intent in place instead of consuming
        // it.
        click(name);
        return shadowOf(screen).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void followPushOpensTheFansWhoAreFollowedBackIntoFriendsAndRowsOpenProfiles() throws Exception {
        String ann = logIn("13500000031", "Ann");
        String bea = register("13500000032", "Bea");
        // Bea follows Ann first, so Ann has a fan who is not yet followed back.
        api("follow", "token", bea, "userId", String.valueOf(id("13500000031")), "follow", "1");
        // The "addfocus" category extra plays the part of a follow push, which should lead to the
        // fans list.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("category", "addfocus"));
        Activity lists = follow(main);
        assertTrue(lists instanceof FansFocusActivity);
        assertEquals("Fans", text(lists, R.id.title_txt_name));
        RecyclerView fans = page(lists, R.id.fans_focus_viewpager, 0, R.id.fans_recycler_view);
        assertTrue(texts(fans).containsAll(List.of("Bea", "+ Following")));
        // Following back turns the row to "Following". Because each now follows the other, Bea
        // then shows up under Friends.
        click(fans.getChildAt(0).findViewById(R.id.fans_layout_follow));
        waitUntil(() -> texts(fans).contains("Following"));
        assertEquals(1, api("getUserInfo", "token", ann, "userId", String.valueOf(id("13500000032"))).get("isFans").getAsInt());
        click(fans.getChildAt(0));
        assertEquals(id("13500000032"), opened(lists));

        Activity friends = start(FriendActivity.class, null);
        assertEquals("Friends", text(friends, R.id.title_txt_name));
        RecyclerView rows = list(friends, R.id.friend_recycler_view);
        // Bea is the only friend, since she is the only mutual follow.
        assertEquals(List.of("Bea"), texts(rows));
        click(rows.getChildAt(0));
        assertEquals(id("13500000032"), opened(friends));
        // The add icon on the friends screen leads to user search.
        click(friends.findViewById(R.id.title_img_add));
        assertTrue(follow(friends) instanceof AddFriendActivity);
    }

    @Test
    public void userSearchFindsByNicknameOrIdAndOpensTheProfile() throws Exception {
        logIn("13500000041", "Ann");
        register("13500000042", "Beatrice");
        register("13500000043", "Bob");
        Activity add = start(AddFriendActivity.class, null);
        EditText key = add.findViewById(R.id.add_edit_search);
        // "atric" is part of "Beatrice" only, so Bob is left out and exactly one row is found.
        CommunityTest.search(key, "atric");
        RecyclerView found = list(add, R.id.add_recycler);
        assertEquals(1, found.getAdapter().getItemCount());
        assertTrue(texts(found).contains("Beatrice"));
        // Searching by the numeric id matches only Bob. The wait lets the list replace the earlier
        // Beatrice row.
        CommunityTest.search(key, String.valueOf(id("13500000043")));
        waitUntil(() -> found.getChildCount() == 1 && texts(found).contains("Bob"));
        assertEquals(1, found.getAdapter().getItemCount());
        click(found.getChildAt(0));
        assertEquals(id("13500000043"), opened(add));
    }

    @Test
    public void blockedUserIsUnblockedFromTheProfileSheetWhichStaysOpen() throws Exception {
        String ann = logIn("13500000051", "Ann");
        register("13500000052", "Bea");
        // Bea is put on Ann's block list on the server, so the sheet opens in its blocked state.
        api("setUserBlackList", "token", ann, "userId", String.valueOf(id("13500000052")));
        Activity profile = profile("13500000052");
        click(profile.findViewById(R.id.title_img_more));
        assertEquals("Unblock", ((TextView) latestDialog().findViewById(R.id.dialog_follow_txt_black)).getText().toString());
        click(latestDialog().findViewById(R.id.dialog_follow_txt_black));
        waitUntil(() -> "Unblocked".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike blocking, unblocking keeps the profile open.
        assertFalse(profile.isFinishing());
        assertEquals(0, api("getUserInfo", "token", ann, "userId", String.valueOf(id("13500000052"))).get("isBlocked").getAsInt());
    }

    /** The user id of the profile (UserDetailsActivity2) the screen started. */
    static int opened(Activity screen) {
        // getNextStartedActivity consumes the intent, and the class check fails the test if
        // anything other than a profile was opened. A missing userId extra reads as 0.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserDetailsActivity2.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("userId", 0);
    }
}
