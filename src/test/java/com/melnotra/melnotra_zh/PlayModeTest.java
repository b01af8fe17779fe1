/*
 * Drives the app's mode screens end to end under Robolectric with a toy connected over Bluetooth.
 * Each test first creates users and modes through api calls, then signs one user in and starts
 * MainActivity; startWithToy also builds a BluetoothToy whose received() commands the assertions
 * read from a noted index onward. Screens the app starts are taken from the shadow's
 * started-activity queue by next, set up with Robolectric and kept in opened, which the @After
 * method destroys newest first before releasing the BleManager instance. The helpers lay views out
 * at fixed sizes, find list rows by their name text and read pager tabs, so checks compare visible
 * names, texts and the JSON the api returns.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.surface_view.LineDrawView5;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.melnotra.stubs.bluetooth.BluetoothToy;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play modes browsed, played, made, managed and listed on the Me tab, with the toy stand-in connected. */
public class PlayModeTest extends AppTestCase {

    /**
     * The same address is both remembered in preferences by startWithToy and given to the
     * BluetoothToy, so the app's remembered device and the toy agree.
     */
    private static final String ADDRESS = "C4:7F:51:00:21:01";
    /**
     * Mode data published as "Steps" in the playing test; the player shows its end time as 00:06,
     * and every command sequence asserted there comes from it.
     */
    private static final String STEPS = "21E1E0A0A050G23C3C1414010G";

    /**
     * Replaced by each startWithToy call. Its received() list only grows, so tests note its size
     * first and read just the later entries through commands(toy, from).
     */
    private BluetoothToy toy;
    /** The token of the user startWithToy signed in. */
    private String signedIn;
    /**
     * Filled by next in opening order. close destroys a controller but leaves it in the list,
     * which is why the teardown checks isDestroyed before destroying again.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs before every test, including the one that never builds a toy.
     */
    @Before
    public void phoneWithBluetooth() {
        bluetoothOn();
    }

    @After
    public void closeScreensAndBluetooth() {
        // Walks from the newest screen back, so a screen opened from another is destroyed before
        // the one that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        // Runs after the screens are destroyed, so none of them is still alive when the BleManager
        // instance is released.
        BleManager.getInstance(context()).release();
    }

    @Test
    public void browsingListsTheToysModesByTabAndFilter() throws Exception {
        String author = signUp("13900000001", "123456");
        // Wave 0 to Wave 20 plus Long, Longer and Longest give 24 published modes for code 2201;
        // Other toy is on 1001, and Mine, saved but not published, is on 2101.
        int first = shared(author, "Wave 0", "2201", "13232020G");
        for (int i = 1; i <= 20; i++) {
            shared(author, "Wave " + i, "2201", "13232020G");
        }
        shared(author, "Other toy", "1001", "13232020G");
        shared(author, "Long", "2201", "13232050G");
        int longer = shared(author, "Longer", "2201", "13232080G");
        shared(author, "Longest", "2201", "132320C0G");
        String me = signUp("13900000002", "123456");
        save(me, "Mine", "13232020G");
        // One play puts Wave 0 first on the Play and Top lists and makes it the only History
        // entry; collecting Longer makes it the only Collect entry.
        api("playModeAction", "token", me, "id", String.valueOf(first), "action", "play");
        api("playModeAction", "token", me, "id", String.valueOf(longer), "action", "collect");
        MainActivity main = startWithToy(me, "SINLOLI", "2201");

        // Play tab: this toy's modes, most played first, 20 a page, the next page on pulling up
        RecyclerView list = main.findViewById(R.id.play_recycler_view);
        // After Wave 0 with its one play, the rest follow newest first: Longest was published
        // last, then Longer and Long, then the Waves counting down. Other toy is left out because
        // its code is not the connected toy's.
        waitUntil(() -> names(list).stream().limit(6).toList().equals(List.of("Wave 0", "Longest", "Longer", "Long", "Wave 20", "Wave 19")));
        // The first page holds 20 of the 24 modes for 2201.
        assertEquals(20, list.getAdapter().getItemCount());
        SmartRefreshLayout refresh = main.findViewById(R.id.play_refreshLayout);
        // The first load has to finish before a load-more is asked for.
        waitUntil(() -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
        // The second page adds the remaining 4, giving 24.
        waitUntil(() -> list.getAdapter().getItemCount() == 24);

        // the mode browser's tabs Top, New, My, History, Collect, each with every device's modes
        ViewPager pager = openModes(main).findViewById(R.id.mode_viewPager);
        // Top puts the played Wave 0 first and New lists newest first, both with Other toy from
        // 1001 included; My holds only the unpublished Mine, History the played Wave 0 and Collect
        // the collected Longer.
        List<List<String>> tabs = List.of(List.of("Wave 0", "Longest", "Longer", "Long", "Other toy", "Wave 20"),
                List.of("Longest", "Longer", "Long", "Other toy", "Wave 20", "Wave 19"), List.of("Mine"), List.of("Wave 0"),
                List.of("Longer"));
        // expected is copied to a local inside the loop because the lambda can only capture an
        // effectively final variable.
        for (int tab = 0; tab < 5; tab++) {
            pager.setCurrentItem(tab);
            List<String> expected = tabs.get(tab);
            // ours drops modes published by other tests and keeps at most six names, the length of
            // the longest expected list.
            waitUntil(() -> ours(names(tabList(pager, pager.getCurrentItem()))).equals(expected));
        }

        // the filter drawer: name, duration 4-10 s, shortest first
        Activity modes = (Activity) pager.getContext();
        // The pager's context is the mode browser activity, whose drawer views are looked up
        // below; settle runs first so the filter's reload is not dropped by a refresh still going.
        settle(pager);
        click(modes.findViewById(R.id.img_filter));
        type(modes, R.id.edit_name, "long");
        type(modes, R.id.edit_start_time, "4");
        type(modes, R.id.edit_end_time, "10");
        // layout_sort_time is clicked once to choose shortest first before confirming; the
        // assertions below show that every tab is reloaded with the same filter.
        click(modes.findViewById(R.id.layout_sort_time));
        click(modes.findViewById(R.id.txt_confirm));
        // Only Long and Longer pass both the name and the 4 to 10 s range, so Longest drops out,
        // and the two come shortest first.
        waitUntil(() -> names(tabList(pager, 0)).equals(List.of("Long", "Longer")));
        waitUntil(() -> names(tabList(pager, 1)).equals(List.of("Long", "Longer")));
        // My holds only Mine and History only Wave 0, neither matching "long", so both end empty.
        waitUntil(() -> names(tabList(pager, 2)).isEmpty() && names(tabList(pager, 3)).isEmpty());
        // Collect keeps Longer, which matches the name and the range.
        assertEquals(List.of("Longer"), names(tabList(pager, 4)));
    }

    @Test
    public void playingAModeDrivesTheToyAndCountsInHistory() throws Exception {
        // Published by one user and played by another, so the play lands in the second user's
        // history.
        shared(signUp("13900000011", "123456"), "Steps", "2101", STEPS);
        MainActivity main = startWithToy(signUp("13900000012", "123456"), "Eropair Cup", "2101");
        RecyclerView list = main.findViewById(R.id.play_recycler_view);
        waitUntil(() -> names(list).contains("Steps"));
        // Commands received before the player opens are skipped by reading from this index.
        int from = toy.received().size();
        click(item(list, "Steps"));
        // The click on the row starts the player; next sets it up and returns it.
        PlayModePlayActivity2 play = (PlayModePlayActivity2) next(main);
        assertEquals("Steps", text(play, R.id.title_txt_name));
        assertEquals("00:06", text(play, R.id.mode_play_txt_end_time));

        // 5 s of speed 30 with vibration 10, then 1 s of 60 and 20; pausing stops both motors
        waitUntil(() -> commands(toy, from).size() == 2);
        // The player sends its first two commands on its own once open; the pause adds two more,
        // making four.
        click(play.findViewById(R.id.mode_play_img_play));
        waitUntil(() -> commands(toy, from).size() == 4);
        assertEquals(List.of("CC031E21", "CC050A0F", "CC030003", "CC050005"), commands(toy, from));

        // from 00:05.5 on, played once: the last half second, then the motors stop
        int paused = toy.received().size();
        // 5500 ms is half a second before the 6 s end, inside the last step of the mode.
        seek(play, 5500);
        click(play.findViewById(R.id.mode_play_img_play));
        waitUntil(() -> commands(toy, paused).size() == 4);
        // Starting from the seek position sends the last step's pair, then at the end the same
        // stop pair the pause sent.
        assertEquals(List.of("CC033C3F", "CC051419", "CC030003", "CC050005"), commands(toy, paused));

        // looped: after the last half second it starts again
        int ended = toy.received().size();
        // img_type switches playback to looping before the same 5.5 s start.
        click(play.findViewById(R.id.mode_play_img_type));
        seek(play, 5500);
        click(play.findViewById(R.id.mode_play_img_play));
        // The opening step's command arriving again shows that playback wrapped from the end back
        // to the start.
        waitUntil(() -> commands(toy, ended).contains("CC031E21"));
        List<String> looped = commands(toy, ended);
        // removeAll strips every stop command wherever it appears, so the check holds whether or
        // not stops are sent at the wrap.
        looped.removeAll(List.of("CC030003", "CC050005"));
        assertEquals(List.of("CC033C3F", "CC051419", "CC031E21"), looped.subList(0, 3));

        // leaving shuts the toy down; the play is in the player's history
        click(play.findViewById(R.id.title_img_back));
        // Back only finishes the player; close then pauses, stops and destroys it, after which the
        // last command the toy received is the one asserted.
        assertTrue(play.isFinishing());
        close(play);
        List<String> all = commands(toy, ended);
        assertEquals("CC020002", all.get(all.size() - 1));
        // The history is read through the api with the signed-in token until the play shows up.
        waitUntil(() -> list(signedIn, "history").size() == 1);
        assertEquals("1", list(signedIn, "history").get(0).getAsJsonObject().get("playCount").getAsString());
    }

    @Test
    public void professionalModeIsMadeFromSegments() throws Exception {
        // Code 1005 is the toy connected here; layout_professional in newMode opens the segment
        // editor.
        Activity modes = openModes(startWithToy(signUp("13900000021", "123456"), "Melnotra S1", "1005"));
        Activity create = newMode(modes, R.id.layout_professional);
        RecyclerView segments = create.findViewById(R.id.mode_create_recycler_view);
        // Each pass opens the add menu and picks a kind: two single speed segments, then a
        // direction change, as rows 0, 1 and 2.
        for (int id : new int[]{R.id.layout_single, R.id.layout_single, R.id.layout_reversal}) {
            click(create.findViewById(R.id.mode_create_layout_create));
            click(create.findViewById(id));
        }
        // The list is laid out so its rows exist as children before they are filled in.
        layOut(segments, 1080, 1920);
        // Row 0 ramps from 30 to 60 over 1.0 s; row 1 holds 80 for 0.5 s, the tenths wheel set to
        // 5.
        segment(segments.getChildAt(0), "30", "60", 1, 0);
        segment(segments.getChildAt(1), "80", "80", 0, 5);
        // The direction change row has one value, set through the count picker to 1.
        click(segments.getChildAt(2).findViewById(R.id.item_mode_create_txt_end_value));
        pick(R.id.dialog_picker_count, 1);

        // the direction change is dragged up between the two speed segments, then both are looped twice more
        drag(segments, 2, 1);
        click(create.findViewById(R.id.mode_create_layout_create));
        // The loop is added as row 3; its time field holds the loop count, picked as 2.
        click(create.findViewById(R.id.layout_loop));
        click(layOut(segments, 1080, 1920).getChildAt(3).findViewById(R.id.item_mode_create_txt_time_value));
        pick(R.id.dialog_picker_count, 2);
        // The filter keeps only row labels and single digits: the three segment rows in their
        // order after the drag, then the loop's range from 1 to 3 with 2 loops.
        assertEquals(List.of("No.1", "Reverse", "No.2", "No.3", "End", "3", "Start", "1", "Loops", "2"),
                texts(layOut(segments, 1080, 1920)).stream().filter(t -> t.startsWith("No.") || t.matches("\\d|Reverse|Start|End|Loops")).toList());

        // the preview plays it: the speed ramp, then the direction change
        int from = toy.received().size();
        click(create.findViewById(R.id.mode_create_layout_preview));
        // Waiting for the direction change command means the speed commands before it have already
        // been sent.
        waitUntil(() -> commands(toy, from).contains("CC01C1C2"));
        // The ramp's first command is the first the toy receives from the preview.
        assertEquals("CC031E21", commands(toy, from).get(0));
        // The preview dialog is closed so latestDialog below finds the name dialog that complete
        // opens.
        latestDialog().dismiss();

        click(create.findViewById(R.id.mode_create_layout_complete));
        type(latestDialog(), R.id.dialog_edit_edit_name, "Pro");
        // Confirming the name saves the new mode and finishes the editor.
        click(latestDialog().findViewById(R.id.dialog_edit_txt_confirm));
        waitUntil(create::isFinishing);
        // The editor's result code is REQUEST_CREATE_MODE.
        assertEquals(PlayModeActivity.REQUEST_CREATE_MODE, shadowOf(create).getResultCode());
        JsonObject saved = list(signedIn, "my").get(0).getAsJsonObject();
        assertEquals("Pro", saved.get("modeName").getAsString());
        // modeData is compared as one string, so any change to the segments' order, values, times
        // or loop shows here.
        assertEquals("11E3C010G1FF01000G15050005G0010302G", saved.get("modeData").getAsString());
        // The editor's result is handed back to the browser as if the editor had returned it; the
        // browser then switches to tab 2, My.
        shadowOf(modes).receiveResult(new Intent(modes, PlayModeCreateActivity.class), PlayModeActivity.REQUEST_CREATE_MODE, null);
        ViewPager pager = modes.findViewById(R.id.mode_viewPager);
        assertEquals(2, pager.getCurrentItem());
        // Pro is the only mode on My for this user.
        waitUntil(() -> names(tabList(pager, 2)).equals(List.of("Pro")));
    }

    @Test
    public void standardModeIsRecordedByTouch() throws Exception {
        // Code 1101 is a stroker; layout_standard opens the drawing editor.
        Activity create = newMode(openModes(startWithToy(signUp("13900000031", "123456"), "Melnotra S2", "1101")),
                R.id.layout_standard);
        LineDrawView5 line = create.findViewById(R.id.lineDrawView5);
        showSurface(line);

        // a finger at half height records speed 50, which the stroker follows live
        int from = toy.received().size();
        // Recording begins with img_mode_start, before the finger goes down.
        click(create.findViewById(R.id.img_mode_start));
        View pad = layOut(create.findViewById(R.id.touch_layout), 1080, 1920);
        // 540, 960 is the middle of the 1080 by 1920 pad.
        touch(pad, MotionEvent.ACTION_DOWN, 540, 960);
        // The finger stays down until the curve is at least 1 s long.
        waitUntil(() -> line.getmTime() >= 1000);
        touch(pad, MotionEvent.ACTION_UP, 540, 960);
        click(create.findViewById(R.id.img_mode_stop));
        // The first command after start is the live speed sent for the finger's height.
        assertEquals("CC0A323C", commands(toy, from).get(0));
        // The length after stopping is kept to check what the block adds.
        int recorded = line.getmTime();

        // a 3 s block from the server goes in after it
        click(create.findViewById(R.id.img_mode_list));
        RecyclerView blocks = create.findViewById(R.id.recycler_mode);
        // The block list shows 6 rows once loaded; row 2 is the block appended.
        waitUntil(() -> layOut(blocks, 1080, 1920).getChildCount() == 6);
        click(blocks.getChildAt(2));
        // Appending adds exactly the block's 3000 ms to the curve's length.
        assertEquals(recorded + 3000, line.getmTime());

        // the settings dialog sets the stroker's smoothness, which is saved with the mode
        click(create.findViewById(R.id.img_mode_setting));
        Dialog settings = latestDialog();
        SeekBar smooth = settings.findViewById(R.id.seek_smooth);
        // A tap at 30% of the bar's width gives smoothness 3, read back from the connected device.
        tapSeekBar(layOut(smooth, 1080, 1920), 0.3f);
        waitUntil(() -> BleManager.getInstance(context()).getmConnBleDevice().getSmoothness() == 3);
        settings.dismiss();

        // leaving with unsaved data asks first
        create.onBackPressed();
        // The confirmation dialog shows the question; dismissing it keeps the editor open, as
        // isFinishing shows.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Discard unsaved changes?"));
        latestDialog().dismiss();
        assertFalse(create.isFinishing());

        // btn_save names the mode through the same dialog the segment editor uses.
        click(create.findViewById(R.id.btn_save));
        type(latestDialog(), R.id.dialog_edit_edit_name, "Drawn");
        click(latestDialog().findViewById(R.id.dialog_edit_txt_confirm));
        waitUntil(create::isFinishing);
        JsonObject saved = list(signedIn, "my").get(0).getAsJsonObject();
        assertEquals("Drawn", saved.get("modeName").getAsString());
        // A drawn mode keeps modeData empty; its curve is stored in modePoints.
        assertEquals("", saved.get("modeData").getAsString());
        // sampled every 100 ms: speed 50 (with any moment before the finger came down or after it lifted), then the block
        assertTrue(saved.get("modePoints").getAsString().matches("V01T64\\*\\*(00[0-9a-f]+G)?32[0-9a-f]+G(00[0-9a-f]+G)?(505G145G){3}"));
        // modeSetting stores the smoothness chosen in the dialog; both stroke bounds stay 0.
        assertEquals("{\"strokeMin\":0,\"strokeMax\":0,\"smooth\":3}", saved.get("modeSetting").getAsString());
    }

    @Test
    public void ownModesAreRenamedEditedCopiedPublishedAndDeleted() throws Exception {
        String me = signUp("13900000041", "123456");
        // Drawn holds a recorded curve and Mine segment data, both on 2101; Mine is saved last and
        // listed first.
        save(me, "Drawn", "V01T64**3214G**0A14G");
        int mine = save(me, "Mine", "21E1E0A0A010G");
        MainActivity main = startWithToy(me, "Eropair Cup", "2101");
        Activity modes = openModes(main);
        ViewPager pager = modes.findViewById(R.id.mode_viewPager);
        pager.setCurrentItem(2);
        RecyclerView list = tabList(pager, 2);
        // My lists the user's modes newest first.
        waitUntil(() -> names(list).equals(List.of("Mine", "Drawn")));

        // An own mode's popup offers five actions in this order.
        assertEquals(List.of("Rename", "Edit", "Publish", "Copy", "Delete"), texts(more(list.getChildAt(0))));
        choose(more(list.getChildAt(0)), "Rename");
        type(latestDialog(), R.id.dialog_edit_edit_name, "Renamed");
        click(latestDialog().findViewById(R.id.dialog_edit_txt_confirm));
        // The rename shows on screen first, then the server's copy is checked.
        waitUntil(() -> names(list).get(0).equals("Renamed"));
        assertEquals("Renamed", list(me, "my").get(0).getAsJsonObject().get("modeName").getAsString());

        // segments open the professional editor, a drawn curve the standard one, each with the mode loaded
        choose(more(list.getChildAt(0)), "Edit");
        // Mine is segment data, so Edit starts PlayModeCreateActivity with its segments loaded.
        Activity editor = next(modes);
        assertTrue(editor instanceof PlayModeCreateActivity);
        RecyclerView segments = layOut(editor.findViewById(R.id.mode_create_recycler_view), 1080, 1920);
        // The loaded row shows its label, its values 30 and 10 and a time of 1.0.
        assertTrue(texts(segments).containsAll(List.of("No.1", "30", "10", "1.0")));
        // an edit is saved over the same mode without asking for a name
        ((EditText) segments.getChildAt(0).findViewById(R.id.item_mode_create_txt_end_value)).setText("60");
        // Complete on an existing mode saves directly, so the editor finishes without a name
        // dialog.
        click(editor.findViewById(R.id.mode_create_layout_complete));
        waitUntil(editor::isFinishing);
        JsonObject edited = list(me, "my").get(0).getAsJsonObject();
        // The modeId and name stay those of the renamed mode; only modeData changes, now with end
        // value 60.
        assertEquals(mine, edited.get("modeId").getAsInt());
        assertEquals("Renamed", edited.get("modeName").getAsString());
        assertEquals("21E3C0A0A010G", edited.get("modeData").getAsString());
        // Row 1 is Drawn; Copy opens the drawing editor rather than the segment one.
        choose(more(layOut(list, 1080, 1920).getChildAt(1)), "Copy");
        Activity copy = next(modes);
        assertTrue(copy instanceof PlayModeCreateActivity2);
        assertEquals("copy", copy.getIntent().getStringExtra("action"));
        // The copy loads Drawn's curve into the line view, 2000 ms long.
        assertEquals(2000, copy.<LineDrawView5>findViewById(R.id.lineDrawView5).getmTime());
        // Closed here so the copy's controller is destroyed now rather than at teardown.
        close(copy);

        // Publish asks first; after OK the server's shared flag for the mode becomes 1.
        choose(more(list.getChildAt(0)), "Publish");
        click(findText(latestDialog().getWindow().getDecorView(), "OK"));
        waitUntil(() -> list(me, "my").get(0).getAsJsonObject().get("shared").getAsInt() == 1);

        // Deleting row 1, Drawn, after OK leaves Renamed as the only mode, both on screen and on
        // the server.
        choose(more(layOut(list, 1080, 1920).getChildAt(1)), "Delete");
        click(findText(latestDialog().getWindow().getDecorView(), "OK"));
        waitUntil(() -> names(list).equals(List.of("Renamed")));
        assertEquals(1, list(me, "my").size());
    }

    @Test
    public void othersModesAreCollectedLikedAndReported() throws Exception {
        String author = signUp("13900000051", "123456");
        int theirs = shared(author, "Liked", "2101", "13232020G");
        String me = signUp("13900000052", "123456");
        // The mode is published for 2101, the code of the connected Eropair Cup, so the Play tab
        // lists it.
        MainActivity main = startWithToy(me, "Eropair Cup", "2101");
        RecyclerView list = main.findViewById(R.id.play_recycler_view);
        waitUntil(() -> names(list).contains("Liked"));

        // Another user's mode offers only favourites and report in its popup.
        assertEquals(List.of("Add to favourites", "Report"), texts(more(item(list, "Liked"))));
        choose(more(item(list, "Liked")), "Add to favourites");
        // The row's collect count rises to 1 and the mode is the first entry of this user's
        // collect list.
        waitUntil(() -> text(item(list, "Liked"), R.id.item_mode_txt_collectCount).equals("1"));
        assertEquals(theirs, list(me, "collect").get(0).getAsJsonObject().get("modeId").getAsInt());

        // in the player: like, unlike, uncollect, report
        click(item(list, "Liked"));
        PlayModePlayActivity2 play = (PlayModePlayActivity2) next(main);
        // The like icon toggles: the first tap gives a count of 1, the second takes it back to 0.
        click(play.findViewById(R.id.mode_play_img_likeCount));
        waitUntil(() -> text(play, R.id.mode_play_txt_likeCount).equals("1"));
        click(play.findViewById(R.id.mode_play_img_likeCount));
        waitUntil(() -> text(play, R.id.mode_play_txt_likeCount).equals("0"));
        // Already collected from the list, the collect icon in the player removes it, leaving the
        // count at 0 and the collect list empty.
        click(play.findViewById(R.id.mode_play_img_collectCount));
        waitUntil(() -> text(play, R.id.mode_play_txt_collectCount).equals("0"));
        assertEquals(0, list(me, "collect").size());

        // The player's own more popup holds Report, which opens a reason list inside the player.
        click(play.findViewById(R.id.mode_play_img_more));
        choose(popup(), "Report");
        RecyclerView reasons = play.findViewById(R.id.report_select_recyclerView);
        assertEquals(List.of("Spam or advertising", "Harassment or abuse", "Illegal content", "Fraud or scam",
                "Involves a minor", "Other"), texts(layOut(reasons, 1080, 1920)));
        // Row 1 is "Harassment or abuse"; its button selects it before the text is entered and
        // sent.
        click(reasons.getChildAt(1).findViewById(R.id.img_button));
        ((EditText) play.findViewById(R.id.report_edit_content)).setText("rude name");
        click(play.findViewById(R.id.report_select_btn_submit));
        // Success shows as a toast, read through ShadowToast.
        waitUntil(() -> "Report sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void meTabListsOwnAndCollectedModesAndPlayRecords() throws Exception {
        // The favourite is published by one user and collected by the other through the api before
        // the app starts.
        int theirs = shared(signUp("13900000061", "123456"), "Favourite", "2101", "13232020G");
        String me = signUp("13900000062", "123456");
        save(me, "Mine", "13232020G");
        api("playModeAction", "token", me, "id", String.valueOf(theirs), "action", "collect");
        MainActivity main = startWithToy(me, "Eropair Cup", "2101");

        // a solo play, then the Me tab pulled down
        click(main.findViewById(R.id.play_img_play));
        // play_img_iPlay starts a solo play; that screen is closed at once and its log is awaited
        // through the playLogs api.
        click(main.findViewById(R.id.play_img_iPlay));
        close(next(main));
        waitUntil(() -> api("playLogs", "token", me).getAsJsonArray("playLogs").size() == 1);
        click(main.findViewById(R.id.main_layout_my));
        SmartRefreshLayout refresh = main.findViewById(R.id.details_refreshLayout);
        waitUntil(() -> refresh.getState() == RefreshState.None);
        // A pull-down refresh after the first load updates the tab counts.
        refresh.autoRefresh();
        ViewPager pager = main.findViewById(R.id.details_fragment_view_pager);
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.details_tabs);
        // Tab titles carry counts: one mode, one favourite and one play record.
        waitUntil(() -> "Play records 1".contentEquals(tabs.getTabAt(2).getText()));
        assertEquals("Modes 1", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourites 1", tabs.getTabAt(1).getText().toString());
        assertEquals(List.of("Mine"), names(findList(page(pager, 0))));
        assertEquals(List.of("Favourite"), names(findList(page(pager, 1))));
        RecyclerView records = findList(page(pager, 2));
        // The records list's second text starts with the play time label and a time beginning
        // 00:0.
        assertTrue(texts(layOut(records, 1080, 1920)).get(1).startsWith("Play time: 00:0"));
    }

    @Test
    public void renamingInThePlayerRefusesAnEmptyName() throws Exception {
        String me = signUp("13900000071", "123456");
        save(me, "Mine", "13232020G");
        ViewPager pager = openModes(startWithToy(me, "Eropair Cup", "2101")).findViewById(R.id.mode_viewPager);
        pager.setCurrentItem(2);
        RecyclerView list = tabList(pager, 2);
        waitUntil(() -> names(list).equals(List.of("Mine")));
        // A row of the My tab opens the player for that own mode.
        click(list.getChildAt(0));
        PlayModePlayActivity2 play = (PlayModePlayActivity2) next((Activity) pager.getContext());
        click(play.findViewById(R.id.mode_play_img_more));
        // For an own mode the player's popup offers Rename, whose dialog opens filled with the
        // current name.
        choose(popup(), "Rename");
        Dialog rename = latestDialog();
        assertEquals("Mine", ((EditText) rename.findViewById(R.id.rename_edit_name)).getText().toString());
        // An empty name is refused: the dialog stays open after confirm.
        type(rename, R.id.rename_edit_name, "");
        click(rename.findViewById(R.id.rename_txt_confirm));
        assertTrue(rename.isShowing());

        type(rename, R.id.rename_edit_name, "Better");
        click(rename.findViewById(R.id.rename_txt_confirm));
        // A non-empty name closes the dialog and updates both the title and the server.
        assertFalse(rename.isShowing());
        waitUntil(() -> text(play, R.id.title_txt_name).equals("Better"));
        assertEquals("Better", list(me, "my").get(0).getAsJsonObject().get("modeName").getAsString());
    }

    @Test
    public void withoutAToyAModeDoesNotPlay() throws Exception {
        shared(signUp("13900000081", "123456"), "Any", "2101", "13232020G");
        // Only the token is stored; no address is remembered and no BluetoothToy is built, so no
        // device connects.
        SharedPreferencesUtil.put(context(), "token", signUp("13900000082", "123456"));
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = main.findViewById(R.id.play_recycler_view);
        waitUntil(() -> names(list).contains("Any"));
        // Screens started during launch are cleared so the check below sees only what the click
        // starts.
        shadowOf(main).clearNextStartedActivities();
        click(item(list, "Any"));
        // No player starts, and a toast gives the reason.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStrokersSegmentsStartWhereTheLastEndedAndKeepItsSettings() throws Exception {
        // Code 1101 is a stroker, so layout_professional gives the segment editor in its stroker
        // form.
        Activity create = newMode(openModes(startWithToy(signUp("13900000091", "123456"), "Melnotra S2", "1101")),
                R.id.layout_professional);
        RecyclerView segments = create.findViewById(R.id.mode_create_recycler_view);
        for (int i = 0; i < 2; i++) {
            click(create.findViewById(R.id.mode_create_layout_create));
            click(create.findViewById(R.id.layout_single));
        }
        // a stroker's segment is a position to reach: no start field
        layOut(segments, 1080, 1920);
        assertEquals(View.GONE, segments.getChildAt(0).findViewById(R.id.item_mode_create_layout_start).getVisibility());
        // The start argument is left empty to match the hidden start field; only the end position
        // and time are set.
        segment(segments.getChildAt(0), "", "20", 1, 0);
        segment(segments.getChildAt(1), "", "80", 0, 5);

        // the smoothness set in the editor goes to the stroker and is saved with the mode
        ViewGroup plug = (ViewGroup) ((ViewGroup) create.findViewById(R.id.layout_plug)).getChildAt(1);
        SeekBar smooth = (SeekBar) plug.getChildAt(2);
        // A tap at 40% of the bar gives smoothness 4, read back from the connected device.
        tapSeekBar(layOut(smooth, 1080, 1920), 0.4f);
        waitUntil(() -> BleManager.getInstance(context()).getmConnBleDevice().getSmoothness() == 4);

        click(create.findViewById(R.id.mode_create_layout_complete));
        type(latestDialog(), R.id.dialog_edit_edit_name, "Strokes");
        click(latestDialog().findViewById(R.id.dialog_edit_txt_confirm));
        waitUntil(create::isFinishing);
        JsonObject saved = list(signedIn, "my").get(0).getAsJsonObject();
        // modeData is compared as one string, so both segments' end positions and times are
        // checked at once.
        assertEquals("10014010G11450005G", saved.get("modeData").getAsString());
        // modeSetting carries the smoothness set in the editor, 4.
        assertEquals("{\"strokeMin\":0,\"strokeMax\":0,\"smooth\":4}", saved.get("modeSetting").getAsString());
    }

    @Test
    public void theFilterDrawerNarrowsToThisDeviceAndResets() throws Exception {
        String author = signUp("13900000101", "123456");
        shared(author, "Here", "2204", "13232020G");
        // Here is on 2204, the connected device's code; Elsewhere is on 1001.
        shared(author, "Elsewhere", "1001", "13232020G");
        ViewPager pager = openModes(startWithToy(signUp("13900000102", "123456"), "Sinloli Cosima", "2204"))
                .findViewById(R.id.mode_viewPager);
        Activity modes = (Activity) pager.getContext();
        RecyclerView top = tabList(pager, 0);
        waitUntil(() -> names(top).containsAll(List.of("Here", "Elsewhere")));
        // Refreshes still running must end before the drawer is used, or the filter's reload would
        // be dropped.
        settle(pager);

        click(modes.findViewById(R.id.img_filter));
        // txt_filter_this limits the lists to the connected device's code, so Top keeps only Here.
        click(modes.findViewById(R.id.txt_filter_this));
        click(modes.findViewById(R.id.txt_confirm));
        waitUntil(() -> names(top).equals(List.of("Here")));
        // The filter icon shows the selected image while a filter is applied.
        assertEquals(R.mipmap.ic_mode_filter_selected, icon(modes, R.id.img_filter));
        settle(pager);

        click(modes.findViewById(R.id.img_filter));
        // Reset clears the filter: both modes return and the plain icon comes back.
        click(modes.findViewById(R.id.txt_reset));
        waitUntil(() -> names(top).containsAll(List.of("Here", "Elsewhere")));
        assertEquals(R.mipmap.ic_mode_filter, icon(modes, R.id.img_filter));
    }

    /** Signs in, starts the app with the toy remembered and switches it on once the Play tab has loaded; waits for its code. */
    private MainActivity startWithToy(String token, String name, String code) {
        // Kept so tests can read this user's lists with list(signedIn, ...).
        signedIn = token;
        SharedPreferencesUtil.put(context(), "token", token);
        // Remembered under bluetoothConnAddress, the same address the toy is built with.
        SharedPreferencesUtil.putStringList(context(), "bluetoothConnAddress", Collections.singletonList(ADDRESS));
        MainActivity main = start(MainActivity.class, null);
        // The toy is built only after product_all_data holds something and the Play tab has
        // settled.
        waitUntil(() -> !TextUtils.isEmpty((String) SharedPreferencesUtil.get(context(), "product_all_data", "")));
        idle(1000);
        SmartRefreshLayout refresh = main.findViewById(R.id.play_refreshLayout);
        waitUntil(() -> refresh.getState() == RefreshState.None);
        toy = new BluetoothToy(context(), ADDRESS, name, code);
        // Returns only after the application reports the toy's code.
        waitUntil(() -> code.equals(MyApplication.getApplication().getDeviceCode()));
        // Launch-time starts are cleared so next later returns only screens the test opens.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The Play tab's centre button, then "play modes". */
    private Activity openModes(MainActivity main) {
        click(main.findViewById(R.id.play_img_play));
        click(main.findViewById(R.id.play_img_modePlay));
        return next(main);
    }

    /** The browser's "+", then the kind of editor (layout_professional or layout_standard). */
    private Activity newMode(Activity modes, int kind) {
        click(modes.findViewById(R.id.mode_my_img_add));
        click(latestDialog().findViewById(kind));
        return next(modes);
    }

    /** The next activity the given one started, built and set up; closed after the test. */
    private Activity next(Activity from) {
        // Takes the intent of the next started screen; it must exist, since the component name is
        // read from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup() runs the activity through create, start and resume, so its views are ready
            // when it is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Recorded so the teardown destroys it if the test does not.
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Leaves a screen the way Android does once it is finished. */
    private void close(Activity activity) {
        // Matches by identity; the controller stays in opened, and the teardown skips it because
        // it is destroyed.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
        // Lets work posted during destruction run before the test goes on.
        idle(200);
    }

    /** Drags the player's progress bar to the given time. */
    private static void seek(PlayModePlayActivity2 play, int millis) {
        SeekBar seek = play.findViewById(R.id.mode_play_seek_bar);
        // The activity's own tracking callbacks are called around setProgress, as a drag on the
        // bar would; progress is in milliseconds, so 5500 is 00:05.5.
        play.onStartTrackingTouch(seek);
        seek.setProgress(millis);
        play.onStopTrackingTouch(seek);
    }

    /** Android creates a SurfaceView's surface once its window shows; the curve's recorder waits for it. */
    private static void showSurface(LineDrawView5 line) {
        // Laid out first so getWidth and getHeight give the view's size to surfaceChanged.
        layOut(line, 1080, 1920);
        // Every callback registered on the surface holder gets surfaceCreated, then
        // surfaceChanged.
        for (SurfaceHolder.Callback callback : shadowOf(line).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(line.getHolder());
            callback.surfaceChanged(line.getHolder(), 0, line.getWidth(), line.getHeight());
        }
    }

    /** Fills in a speed segment of the professional editor: start and end speed, then its time in the picker. */
    private static void segment(View item, String start, String end, int seconds, int tenths) {
        ((EditText) item.findViewById(R.id.item_mode_create_txt_start_value)).setText(start);
        ((EditText) item.findViewById(R.id.item_mode_create_txt_end_value)).setText(end);
        // The time field opens a picker dialog with a seconds wheel and a tenths wheel; 1 and 0
        // give 1.0 s, 0 and 5 give 0.5 s.
        click(item.findViewById(R.id.item_mode_create_txt_time_value));
        ((NumberPicker) latestDialog().findViewById(R.id.dialog_picker_seconds)).setValue(seconds);
        // pick sets the tenths wheel and submits the dialog.
        pick(R.id.dialog_picker_milli, tenths);
    }

    /** Turns the open picker dialog's wheel to the value and submits it. */
    private static void pick(int picker, int value) {
        // The picker has to be the newest dialog when this runs.
        Dialog dialog = latestDialog();
        ((NumberPicker) dialog.findViewById(picker)).setValue(value);
        // Submitting closes the dialog and writes the value into the row.
        click(dialog.findViewById(R.id.dialog_txt_submit));
    }

    /** Long-presses an item of a list and drags it onto another one's place. */
    private static void drag(RecyclerView list, int from, int to) {
        // The press starts at the centre of the row being dragged.
        View item = list.getChildAt(from);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // Aims 10 px below the destination row's top edge, so the drop lands inside that row.
        float target = list.getChildAt(to).getTop() + 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms before moving makes the press a long press that starts the drag.
        idle(1000);
        // Ten moves each cover a tenth of the way, with 20 ms between them, so the list follows
        // step by step.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + (target - y) * step / 10, 0));
            idle(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, target, 0));
        // Lets the drop and the list's move animation finish.
        idle(1000);
    }

    /** Opens the "more" popup of a mode list's item. */
    private static View more(View item) {
        click(item.findViewById(R.id.item_mode_img_more));
        return popup();
    }

    private static View popup() {
        // The latest popup window's content, laid out so its rows exist as children.
        return layOut(shadowOf((Application) context()).getLatestPopupWindow().getContentView(), 1080, 1920);
    }

    /** Taps the popup entry with the given text. */
    private static void choose(View popup, String text) {
        // The found text sits inside a row, so the walk climbs to the view whose parent is the
        // RecyclerView, the row that takes clicks.
        View item = findText(popup, text);
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        click(item);
    }

    private static View page(ViewPager pager, int index) {
        // The view of the fragment the adapter gives for that index; null when that fragment has
        // no view yet.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static RecyclerView tabList(ViewPager pager, int tab) {
        return findList(page(pager, tab));
    }

    private static RecyclerView findList(View view) {
        // The first RecyclerView found depth-first under the view.
        return find(view, RecyclerView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in order, and the first match returned.
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when nothing in the tree has the type.
        return null;
    }

    /** Waits until no tab of the mode browser is still refreshing (a refresh asked for meanwhile would be dropped). */
    private static void settle(ViewPager pager) {
        // Any tab whose refresh layout is not idle keeps the wait going; pages without a view are
        // skipped.
        waitUntil(() -> {
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                View page = page(pager, tab);
                if (page != null && find(page, SmartRefreshLayout.class).getState() != RefreshState.None) return false;
            }
            return true;
        });
    }

    /** The names of a mode list's items, the list laid out tall enough to show them all. */
    private static List<String> names(RecyclerView list) {
        // An exact height of 40000 px makes the list lay out every row as a child, so child index
        // matches row position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's name comes from its item_mode_txt_name text.
            out.add(text(list.getChildAt(i), R.id.item_mode_txt_name));
        }
        return out;
    }

    /** The item of a mode list with the given name. */
    private static View item(RecyclerView list, String name) {
        // A name that is missing gives index -1, for which getChildAt returns null.
        return list.getChildAt(names(list).indexOf(name));
    }

    /** Of the names, those the browsing test made (other tests' published modes show in every device's lists). */
    private static List<String> ours(List<String> names) {
        // Works on a copy, so the caller's list is left as it was.
        List<String> out = new ArrayList<>(names);
        // Keeps only the names this class's browsing test creates.
        out.removeIf(name -> !name.matches("Wave \\d+|Long.*|Other toy|Mine"));
        // At most the first six remain, the length of the expected tab lists.
        return out.subList(0, Math.min(6, out.size()));
    }

    private static int icon(Activity activity, int id) {
        // The resource id the image view's drawable was loaded from, compared with the filter
        // icons.
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** A mode the user saved on the server stand-in (not published); returns its id. */
    private static int save(String token, String name, String modeData) {
        // Every saved mode gets code 2101; the api's modeId is returned.
        return api("playModeSave", "token", token, "name", name, "code", "2101", "modeData", modeData).get("modeId").getAsInt();
    }

    /** A mode saved and published by the given user; returns its id. */
    private static int shared(String token, String name, String code, String modeData) {
        // Saved first so the id is known, then published with the share action.
        int id = api("playModeSave", "token", token, "name", name, "code", code, "modeData", modeData).get("modeId").getAsInt();
        api("playModeAction", "token", token, "id", String.valueOf(id), "action", "share");
        return id;
    }

    /** A list of modes as the server stand-in answers it to the user (all devices). */
    private static JsonArray list(String token, String type) {
        // Returns the playModes array of the api's answer for the given type.
        return api("playModeList", "token", token, "type", type).getAsJsonArray("playModes");
    }
}
