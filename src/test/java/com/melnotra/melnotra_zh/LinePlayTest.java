/*
 * Runs the online lobby and line-room screens end to end under Robolectric, while test clients
 * play the other users over the lobby's and rooms' WebSockets. Users are signed up and named over
 * HTTP (named, post) and put in the lobby by Member clients (online). The phone's user reaches the
 * lobby through openLobby, and room screens are built from the intents the lobby starts
 * (createRoom, enteredRoom, nextRoom). Every built activity and every Member is kept in two shared
 * lists, so release() can tear them all down after each test and reset the audio socket singleton.
 * Assertions pair what the app's views show with the frames each Member collected, found by action
 * and by a substring of their JSON text.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.manager.AudioSocketManager;
import com.melnotra.melnotra_zh.manager.LineAudioManager;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The online lobby (PlayLineActivity, started as Android starts a declared activity) and line rooms with voice.
 * The user on the phone works the app's screens; the other members are test clients speaking the lobby's and rooms' socket frames.
 */
public class LinePlayTest extends AppTestCase {

    /**
     * Filled by the Member constructor rather than by the tests, so the extra voice client of a
     * room test is closed in release() too.
     */
    private final List<Member> members = new ArrayList<>();
    /**
     * Kept in build order. release() walks it backwards so that room screens are destroyed before
     * the lobby that started them, and leave() searches it for an activity's controller.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void phoneWithBluetooth() {
        // Runs before every test, so each openLobby call starts with Bluetooth reported on.
        bluetoothOn();
    }

    @After
    public void release() throws Exception {
        // Skips activities that leave() already destroyed, such as a room screen left through its
        // exit dialog.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) controllers.get(i).pause().stop().destroy();
        }
        for (Member member : members) member.closeBlocking();
        ShadowAudioRecord.clearSource();
        AudioSocketManager.getInstance().closeSocket();
        // Clears the static instance field after closing its socket, so the next test does not get
        // this test's manager back from getInstance().
        Field instance = AudioSocketManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BleManager.getInstance(context()).release();
    }

    @Test
    public void lobbyListsUsersAndRoomsAndCarriesTheWorldChat() throws Exception {
        Member bea = online("13800001801", "Bea");
        // The room exists before the lobby opens, so it has to come in the lobby's first room
        // list; "1-3" is the user count (1) and the limit (3) from this frame.
        bea.say("action", "createRoom", "roomName", "Bea's room", "userLimit", 3, "isPublic", 1);
        PlayLineActivity lobby = openLobby(named("13800001802", "Al"));

        RecyclerView rooms = lobby.findViewById(R.id.play_line_recycler_view);
        waitUntil(() -> texts(layOut(rooms, 300, 4000)).containsAll(List.of("Bea's room", "Bea", "1-3")));
        // Al's name is checked on Bea's side before the user dialog opens, so the dialog's list
        // can be asserted at once.
        bea.waitFor("worldUsers", "\"userName\":\"Al\"");
        click(lobby.findViewById(R.id.img_peoples_bg));
        assertTrue(texts(layOut(latestDialog().findViewById(R.id.recycler_view), 300, 4000)).containsAll(List.of("Bea", "Al")));

        // The empty line is sent first; the exact two-line chat asserted at the end shows that it
        // added no message.
        send(lobby.findViewById(R.id.play_line_edit_message), "");
        send(lobby.findViewById(R.id.play_line_edit_message), "hello lobby");
        // Bea answers once Al's line reached her (two sockets: the server may take them in either order)
        assertEquals("hello lobby", bea.waitFor("worldMessage", "").get("message").getAsString());
        bea.say("action", "worldMessage", "message", "hi Al");
        RecyclerView chat = lobby.findViewById(R.id.play_line_recycler_message);
        waitUntil(() -> texts(layOut(chat, 300, 4000)).equals(List.of("Al: hello lobby", "Bea: hi Al")));
    }

    @Test
    public void roomCarriesChatTheCaptainsDragsAndModesAndVoice() throws Exception {
        String token = named("13800001803", "Al");
        // The mode is saved over HTTP before the lobby opens; its modeId is kept to compare with
        // the roomSetMode frame later.
        String mode = post("playModeSave", "token", token, "name", "Slow wave", "code", "2101",
                "modeData", "V01T64**32A**1EA").get("modeId").getAsString();
        PlayLineActivity lobby = openLobby(token);
        Member bea = online("13800001804", "Bea");
        LineRoomActivity room = createRoom(lobby, "Evening", R.id.txt_limit3, false);
        assertEquals("Al", text(room, R.id.line_room_txt_owner_name));

        // The frame must show the room public with 1 of 3 users, since createRoom was called with
        // isPrivate false.
        bea.waitFor("worldRooms", "\"roomName\":\"Evening\",\"isPublic\":1,\"userCount\":1,\"userLimit\":3");
        int roomId = roomId(bea, "Evening");
        assertEquals("ID: " + roomId, text(room, R.id.line_room_txt_room_id));
        bea.say("action", "enterRoom", "roomId", roomId);
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("2"));

        send(room.findViewById(R.id.line_room_edit_message), "hi all");
        bea.waitFor("roomMessage", "hi all");
        bea.say("action", "roomMessage", "message", "hi Al");
        RecyclerView chat = room.findViewById(R.id.line_room_recycler_message);
        waitUntil(() -> texts(layOut(chat, 300, 4000)).equals(List.of("Al entered Evening", "Al: hi all", "Bea: hi Al")));

        // Marks how many commands the toy had, so commands(from) sees only the two swipes'
        // commands, in the order of the swipes.
        int from = toy.received().size();
        swipeUpHalf(room.findViewById(R.id.line_room_playView));
        swipeUpHalf(room.findViewById(R.id.line_room_playView_vibrate));
        assertEquals(List.of("CC033235", "CC053237"), commands(from));
        // Each pad sends its own setSpeed type: the speed pad's frame carries line L0, and the
        // vibrate pad's frame carries speed 50.
        assertTrue(bea.waitFor("setSpeed", "\"type\":\"S\"").getAsJsonObject("lines").has("L0"));
        assertEquals(50, bea.waitFor("setSpeed", "\"type\":\"V\"").get("speed").getAsInt());

        click(room.findViewById(R.id.line_room_img_mode));
        View modes = room.findViewById(R.id.pager);
        waitUntil(() -> findText(layOut(modes, 300, 4000), "Slow wave") != null);
        // The click goes to the row that holds the text, not to the TextView itself.
        click((View) findText(modes, "Slow wave").getParent());
        assertEquals("V01T64**32A**1EA", bea.waitFor("roomSetMode", "").get("modePoints").getAsString());
        assertEquals(mode, bea.find("roomSetMode", "").get("modeId").getAsString());
        waitUntil(() -> room.findViewById(R.id.dialog_preview_img_pause) != null);
        // Pausing the preview must make the room send roomStopMode to the other members.
        click(room.findViewById(R.id.dialog_preview_img_pause));
        bea.waitFor("roomStopMode", "");

        // Voice uses a second socket on the audio port with Bea's token. The constructor registers
        // it in members, so release() closes it.
        Member beasVoice = new Member("ws://127.0.0.1:" + server.getAudioSocketPort() + "/", bea.token);
        beasVoice.say("action", "openSound", "token", bea.token);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A fake microphone. Each read fills the requested bytes with TONE starting from TONE[0],
        // whatever the offset, and sleeps 20 ms so the recording loop is paced rather than
        // spinning.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = TONE[i % TONE.length];
                SystemClock.sleep(20);
                return size;
            }
        });
        // The voice button is pressed only once the app's audio socket exists.
        waitUntil(() -> AudioSocketManager.getInstance().getWebSocket() != null);
        click(room.findViewById(R.id.line_room_img_voice));
        JsonObject voice = beasVoice.waitFor("roomVoice", "");
        assertEquals(String.valueOf(server.findUserByToken(token).id), voice.get("userId").getAsString());
        // The sent frame must hold exactly eight whole tones: 8 × 200 = 1600 bytes, Base64 without
        // line breaks.
        assertArrayEquals(repeat(TONE, 8), Base64.decode(voice.get("voiceData").getAsString(), Base64.NO_WRAP));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        // 400 copies of {1,2,3,4} make 1600 bytes. The listener appends every AudioTrack write, so
        // an exact match means each byte was played once, in order and unchanged.
        byte[] words = repeat(new byte[]{1, 2, 3, 4}, 400);
        beasVoice.say("action", "roomVoice", "voiceData", Base64.encodeToString(words, Base64.NO_WRAP));
        waitUntil(() -> Arrays.equals(words, played.toByteArray()));

        // turned while the mode's preview shows, the room is built again from its saved state
        Bundle state = new Bundle();
        // The state is saved while the mode preview shows, and a second room screen is set up from
        // it. The only check is that setup does not throw; the new controller goes into
        // controllers so release() destroys it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(room, state);
        controllers.add(Robolectric.buildActivity(LineRoomActivity.class, room.getIntent()).setup(state));
    }

    @Test
    public void privateRoomLetsInTheApplicantsTheCaptainAgreesToAndTheUsersHeInvites() throws Exception {
        PlayLineActivity lobby = openLobby(named("13800001805", "Al"));
        Member cy = online("13800001806", "Cy");
        Member dee = online("13800001807", "Dee");
        LineRoomActivity room = createRoom(lobby, "Quiet", R.id.txt_limit4, true);
        int roomId = roomId(cy, "Quiet");
        // The private flag shows as a visible marker on the room screen.
        assertEquals(View.VISIBLE, room.findViewById(R.id.line_room_img_room_public).getVisibility());

        cy.say("action", "enterRoom", "roomId", roomId);
        // In a private room the server holds Cy back (enterRoomWait), and the owner's phone shows
        // a request dialog; the count stays 1 until the owner confirms.
        cy.waitFor("enterRoomWait", "");
        waitUntil(() -> latestDialog() != null);
        assertEquals("Cy asks to join the room", text(latestDialog(), R.id.dialog_confirm_txt_content));
        assertEquals("1", text(room, R.id.line_room_txt_user_count));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        cy.waitFor("enterRoom", "");
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("2"));

        // Opens the invite list, picks Dee, and uses the captain-layout control on Dee's card. The
        // next assertion shows that Dee then receives an invitation naming Al.
        click(room.findViewById(R.id.line_room_img_user_invite));
        click(userRow(room, "Dee"));
        click(room.findViewById(R.id.dialog_line_info_layout_captain));
        assertEquals("Al", dee.waitFor("inviteUserRoom", "").get("userName").getAsString());
        dee.say("action", "enterRoom", "roomId", roomId);
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("3"));
    }

    @Test
    public void ownerHandsOverTheCaptaincyRemovesAMemberAndClosesTheRoom() throws Exception {
        PlayLineActivity lobby = openLobby(named("13800001808", "Al"));
        Member bea = online("13800001809", "Bea");
        Member cy = online("13800001810", "Cy");
        LineRoomActivity room = createRoom(lobby, "Party", R.id.txt_limit5, false);
        int roomId = roomId(bea, "Party");
        bea.say("action", "enterRoom", "roomId", roomId);
        cy.say("action", "enterRoom", "roomId", roomId);
        // A public room admits both without approval, so the count goes straight to 3.
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("3"));

        // the owner's rows hold a remove control and the follow button, a member's card the captain control
        click(room.findViewById(R.id.line_room_layout_user_count));
        View beas = userRow(room, "Bea");
        assertEquals(View.VISIBLE, beas.findViewById(R.id.item_line_layout_remove_user).getVisibility());
        // An owner sees Bea's row as the follow button followed by her name.
        assertEquals(List.of("+ Following", "Bea"), texts(beas));
        click(beas);
        assertEquals(List.of("Make captain"), texts(room.findViewById(R.id.dialog_line_info_layout_captain)));
        click(room.findViewById(R.id.dialog_line_info_layout_captain));
        // The part matches Gson's compact output: captain 1 directly followed by Bea's userId.
        bea.waitFor("roomInfo", "{\"captain\":1,\"userId\":\"" + bea.id() + "\"");
        // Once Al is no longer captain, his mode control is hidden.
        waitUntil(() -> room.findViewById(R.id.line_room_img_mode).getVisibility() == View.GONE);
        int from = toy.received().size();
        bea.say("action", "setSpeed", "type", "S", "speed", 40, "lines", Map.of("L0", Map.of("x", 150, "y", 200)));
        // Bea's setSpeed, sent as captain, must reach Al's toy as a command.
        waitUntil(() -> commands(from).contains("CC03282B"));

        idle(600);
        click(room.findViewById(R.id.line_room_layout_user_count));
        // Only the owner's rows hold the remove control; removing Cy sends Cy removeRoom and drops
        // the count to 2.
        click(userRow(room, "Cy").findViewById(R.id.item_line_layout_remove_user));
        cy.waitFor("removeRoom", "");
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("2"));

        click(room.findViewById(R.id.line_room_img_exit));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        leave(room);
        bea.waitFor("closeRoom", "");
        // When the owner exits, the room is closed for Bea and removed from her lobby list by id,
        // with no rooms listed.
        bea.waitFor("worldRooms", "\"rooms\":[],\"delRoom\":[" + roomId + "]");
    }

    @Test
    public void memberFollowsTheCaptainLeavesComesBackByInvitationAndSeesTheRoomClosed() throws Exception {
        Member bea = online("13800001811", "Bea");
        bea.say("action", "createRoom", "roomName", "Den", "userLimit", 2, "isPublic", 1);
        String al = named("13800001812", "Al");
        PlayLineActivity lobby = openLobby(al);
        RecyclerView rooms = lobby.findViewById(R.id.play_line_recycler_view);
        waitUntil(() -> findText(layOut(rooms, 300, 4000), "Den") != null);
        // Enter is a control in the room's row, next to the name text; a confirm dialog follows
        // it.
        click(((View) findText(rooms, "Den").getParent()).findViewById(R.id.item_line_room_txt_enter));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        LineRoomActivity room = enteredRoom(lobby);
        waitUntil(() -> text(room, R.id.line_room_txt_user_count).equals("2"));
        // a plain member's rows hold no remove control, the own row no follow button, the owner's card no captain control
        click(room.findViewById(R.id.line_room_layout_user_count));
        View own = userRow(room, "Al");
        View beas = userRow(room, "Bea");
        // Neither row holds a remove control for a plain member, and Al's own row shows only his
        // name.
        assertEquals(View.GONE, own.findViewById(R.id.item_line_layout_remove_user).getVisibility());
        assertEquals(View.GONE, beas.findViewById(R.id.item_line_layout_remove_user).getVisibility());
        assertEquals(List.of("Al"), texts(own));
        click(beas);
        assertEquals(List.of(), texts(room.findViewById(R.id.dialog_line_info_layout_captain)));

        click(room.findViewById(R.id.line_room_img_start));
        idle(1500);
        int from = toy.received().size();
        bea.say("action", "setSpeed", "type", "S", "speed", 40, "lines", Map.of("L0", Map.of("x", 150, "y", 200)));
        bea.say("action", "setSpeed", "type", "V", "speed", 30, "lines", Map.of("L0", Map.of("x", 150, "y", 250)));
        // The two frames must turn into two commands in the order they were sent: speed first,
        // then vibration.
        waitUntil(() -> commands(from).equals(List.of("CC03282B", "CC051E23")));

        // Bea already got a roomInfo with userCount 1 when she created the room. Clearing her
        // frames makes the next wait find only the frame sent after Al leaves.
        bea.frames.clear();
        click(room.findViewById(R.id.line_room_img_exit));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        leave(room);
        bea.waitFor("roomInfo", "\"userCount\":1");

        // The invitation addresses Al by his numeric server id, taken from the server's record for
        // his token.
        bea.say("action", "inviteUserRoom", "userId", server.findUserByToken(al).id);
        // Waits for a dialog that holds txt_confirm. This separates the invitation dialog from the
        // earlier confirm dialogs, which use dialog_confirm ids.
        waitUntil(() -> latestDialog() != null && latestDialog().findViewById(R.id.txt_confirm) != null);
        assertEquals("Bea Invite to join", text(latestDialog(), R.id.txt_content));
        click(latestDialog().findViewById(R.id.txt_confirm));
        LineRoomActivity again = enteredRoom(lobby);
        bea.say("action", "exitRoom");
        // The owner leaving closes the room, so Al's room screen finishes by itself and a toast
        // tells him why.
        waitUntil(again::isFinishing);
        assertEquals("The host closed the room", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyRoomNameAndAFullRoomAreTurnedAway() throws Exception {
        Member bea = online("13800001813", "Bea");
        bea.say("action", "createRoom", "roomName", "Pair", "userLimit", 2, "isPublic", 1);
        Member cy = online("13800001814", "Cy");
        // Cy fills the two-place room, whose id comes from Bea's createRoom answer.
        cy.say("action", "enterRoom", "roomId", bea.waitFor("createRoom", "").get("roomId").getAsInt());
        cy.waitFor("enterRoom", "");
        PlayLineActivity lobby = openLobby(named("13800001815", "Al"));

        click(lobby.findViewById(R.id.title_img_more));
        Dialog create = latestDialog();
        click(create.findViewById(R.id.txt_limit5));
        // With a limit picked but no name, completing is refused with a toast, and the dialog
        // stays open.
        click(create.findViewById(R.id.dialog_line_create_btn_complete));
        assertEquals("Please enter a room name", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isShowing());
        click(create.findViewById(R.id.dialog_line_create_btn_cancel));

        RecyclerView rooms = lobby.findViewById(R.id.play_line_recycler_view);
        // "2-2" in the list shows the room is full before Al tries to enter it.
        waitUntil(() -> findText(layOut(rooms, 300, 4000), "2-2") != null);
        click(((View) findText(rooms, "Pair").getParent()).findViewById(R.id.item_line_room_txt_enter));
        click(latestDialog().findViewById(R.id.dialog_confirm_btn_confirm));
        waitUntil(() -> "The room is full".equals(ShadowToast.getTextOfLatestToast()));
        // No room screen may have been started; nextRoom takes every started intent off the queue
        // while it looks.
        assertNull(nextRoom(lobby));

        // the limit picked before Cancel is not kept: the dialog shows the default again, and the room gets it
        Member dee = online("13800001816", "Dee");
        click(lobby.findViewById(R.id.title_img_more));
        ((EditText) latestDialog().findViewById(R.id.dialog_line_create_edit_room_name)).setText("Again");
        click(latestDialog().findViewById(R.id.dialog_line_create_btn_complete));
        // The room reaches Dee's list with userLimit 2, not the 5 picked before Cancel.
        dee.waitFor("worldRooms", "\"roomName\":\"Again\",\"isPublic\":1,\"userCount\":1,\"userLimit\":2");
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** The id of the room with this name, from the lobby list a member was sent. */
    private static int roomId(Member member, String name) {
        // The part ends in a closing quote, so waiting for "Den" cannot match a room named
        // "Dental".
        JsonObject frame = member.waitFor("worldRooms", "\"roomName\":\"" + name + "\"");
        for (JsonElement room : frame.getAsJsonArray("rooms")) {
            // The frame may list other rooms; only an exact name match returns. If there is none,
            // an AssertionError is thrown carrying the name.
            if (room.getAsJsonObject().get("roomName").getAsString().equals(name)) return room.getAsJsonObject().get("roomId").getAsInt();
        }
        throw new AssertionError(name);
    }

    /** A user's row in the room's open user list (teammates or lobby users). */
    private static View userRow(LineRoomActivity room, String name) {
        RecyclerView users = room.findViewById(R.id.dialog_drawer_recycler_user);
        // Waits until layOut has bound the list rows and one of them holds the name; the row is
        // the parent of that text.
        waitUntil(() -> findText(layOut(users, 300, 4000), name) != null);
        return (View) findText(users, name).getParent();
    }

    /** What Android does once a finishing activity is left: pause, stop, destroy. */
    private void leave(android.app.Activity activity) {
        // The activity must already be finishing; only its own controller is destroyed, and
        // release() then skips it.
        assertTrue(activity.isFinishing());
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) controller.pause().stop().destroy();
        }
    }

    /** A 16-bit tone of 100 samples: what the phone's microphone hears. */
    private static final byte[] TONE = new byte[200];

    static {
        // Each sample is stored low byte first. For example, at i = 25 the sample is 8000·sin(π/2)
        // = 8000 = 0x1F40, stored as 0x40 then 0x1F.
        for (int i = 0; i < 100; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * i / 100));
            TONE[2 * i] = (byte) sample;
            TONE[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    private static byte[] repeat(byte[] part, int times) {
        // The result length is part.length × times, so an empty part or times = 0 gives an empty
        // array.
        byte[] out = new byte[part.length * times];
        for (int i = 0; i < times; i++) System.arraycopy(part, 0, out, i * part.length, part.length);
        return out;
    }

    /** The lobby's create dialog: name, limit, public or private, confirm; returns the room screen the lobby opens. */
    private LineRoomActivity createRoom(PlayLineActivity lobby, String name, int limit, boolean isPrivate) throws Exception {
        click(lobby.findViewById(R.id.title_img_more));
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_line_create_edit_room_name)).setText(name);
        // limit is the view id of one of the dialog's limit choices, such as R.id.txt_limit3.
        click(dialog.findViewById(limit));
        if (isPrivate) click(dialog.findViewById(R.id.dialog_line_create_txt_room_private));
        click(dialog.findViewById(R.id.dialog_line_create_btn_complete));
        // Completing the dialog is expected to put the owner in the room, so the room screen comes
        // from the lobby's next started intent.
        return enteredRoom(lobby);
    }

    /** The room screen the lobby starts on enterRoom. */
    private LineRoomActivity enteredRoom(PlayLineActivity lobby) {
        // A one-element array lets the lambda hand the found intent out of waitUntil.
        Intent[] room = new Intent[1];
        waitUntil(() -> (room[0] = nextRoom(lobby)) != null);
        return build(LineRoomActivity.class, room[0]);
    }

    /** The next room screen started (other started activities, such as permission requests, are passed over), or null. */
    private static Intent nextRoom(PlayLineActivity lobby) {
        // Each getNextStartedActivity call removes the intent it returns, so intents for other
        // screens are used up here and are not seen again.
        for (Intent next = shadowOf(lobby).getNextStartedActivity(); next != null; next = shadowOf(lobby).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(LineRoomActivity.class.getName())) return next;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView in the dialog, or the cast throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Slides a finger up half the height of a play pad. */
    private static void swipeUpHalf(View pad) {
        layOut(pad);
        long now = SystemClock.uptimeMillis();
        // Presses at (150, 400), moves to (150, 200) 50 ms later and lifts at 100 ms: a 200-pixel
        // upward stroke. idle(100) then gives the pad's reaction time to run.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 400, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, 200, 0));
        idle(100);
    }


    /** Signs a user up and gives them a nickname (api/setUserInfo); returns the token. */
    private static String named(String phone, String name) throws Exception {
        // Every test user has the same password; only the phone number tells them apart.
        String token = signUp(phone, "123456");
        post("setUserInfo", "token", token, "name", name);
        return token;
    }

    private static JsonObject post(String path, String... keyValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // keyValues alternates keys and values; an odd count throws when the last key has no
        // value.
        for (int i = 0; i < keyValues.length; i += 2) form.add(keyValues[i], keyValues[i + 1]);
        Request request = new Request.Builder().url(server.getBaseUrl() + "api/" + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The reply body must parse as a JSON object, or getAsJsonObject throws;
            // try-with-resources closes the response.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** A named user on another phone, in the lobby (onlinePlay) through a test client. */
    private Member online(String phone, String name) throws Exception {
        String token = named(phone, name);
        Member member = new Member(server.getSocketUrl(), token);
        // Joins the lobby with the member's own token.
        member.say("action", "onlinePlay", "token", token, "appBrand", "", "productId", "2101");
        // Returns only after the server answered onlinePlay, so later frames from this member come
        // after the lobby join.
        member.waitFor("onlinePlay", "");
        return member;
    }

    /**
     * The app signed in, its toy connected and known by its product code (the lobby's onlinePlay carries it), then the lobby
     * started by an intent to the declared activity; returns once it has entered the lobby (the number of users shows).
     */
    private PlayLineActivity openLobby(String token) throws Exception {
        startWithRememberedToy(token);
        // The lobby is started only once a device code is known, a user model is loaded and the
        // stored "roomVoice" setting reads "1".
        waitUntil(() -> !MyApplication.getApplication().getDeviceCode().isEmpty() && MyApplication.getApplication().getmUserModel() != null
                && "1".equals(SharedPreferencesUtil.get(context(), "roomVoice")));
        PlayLineActivity lobby = build(PlayLineActivity.class, new Intent(context(), PlayLineActivity.class));
        // An empty user-count text means the lobby has not yet been entered.
        waitUntil(() -> !text(lobby, R.id.play_line_txt_peoples).isEmpty());
        return lobby;
    }

    private <T extends android.app.Activity> T build(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // release() can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Types a line into a chat box and presses the keyboard's send key. */
    private static void send(EditText box, String text) {
        box.setText(text);
        // The send key reaches the box's editor-action handling; idle(100) lets the resulting work
        // run.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle(100);
    }

    /** Another user's phone: a WebSocket client that keeps every frame it receives. */
    private final class Member extends SocketPeer {

        /**
         * Used to look up the member's server id and to open the separate voice socket in the
         * member's name.
         */
        final String token;

        Member(String url, String token) throws Exception {
            super(url);
            this.token = token;
            // Registers itself so release() closes the socket even if a test fails midway.
            members.add(this);
        }

        int id() {
            // Looks the id up on the server each time rather than storing it.
            return server.findUserByToken(token).id;
        }

        /** The first frame with this action whose text holds the given part, once it came. */
        JsonObject waitFor(String action, String part) {
            // waitUntil keeps no result, so the frame is found again once the wait ends.
            waitUntil(() -> find(action, part) != null);
            return find(action, part);
        }

        JsonObject find(String action, String part) {
            // Frames are searched from the start of the list, so an older match wins over a newer
            // one. The match is a plain substring of the compact JSON: "\"userCount\":1" also
            // matches userCount 12, and an empty part matches any frame with this action.
            for (JsonObject frame : frames) {
                if (frame.has("action") && frame.get("action").getAsString().equals(action) && frame.toString().contains(part)) {
                    return frame;
                }
            }
            return null;
        }
    }
}
