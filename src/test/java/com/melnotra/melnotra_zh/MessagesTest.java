/*
 * Tests how messages from other users reach the signed-in user: the polling that stores them
 * locally and broadcasts the count, revoking, and the conversation and chat-up lists that open a
 * chat. Other users send through the app's own Retrofit API, local reads the app's message table
 * directly, and newMessages filters the broadcasts sent. appInBackground moves
 * ProcessLifecycleOwner's lifecycle by hand, and since that lifecycle outlives a test, the After
 * method always leaves it in the background.
 */
package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.db.DatabaseHelper;
import com.melnotra.melnotra_zh.http.RetrofitRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages arriving in the background, and conversations and chat-up requests. */
public class MessagesTest extends AppTestCase {

    /** Sends a text the way ChatActivity sends it; returns the server's message id. */
    private static int send(String token, int to, String text) {
        // Each call passes System.nanoTime() as its second argument, so no two sends share that
        // value; the final 0 sends an ordinary message.
        return new RetrofitRequest().getApi().msgSend(token, String.valueOf(System.nanoTime()), to, text, 0, "text", 0)
                .blockingFirst().getMsgId();
    }

    /** One column of a message in the local table, or null when the message is not there. */
    private static String local(int msgId, String column) {
        // Returns the first row's column as a string; the database and cursor are closed by
        // try-with-resources.
        try (SQLiteDatabase db = new DatabaseHelper(context()).getReadableDatabase();
             Cursor cursor = db.rawQuery("select " + column + " from message where msgId = ?", new String[]{String.valueOf(msgId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Robolectric keeps the process lifecycle between tests: leave the app as a new process starts it, in the background. */
    @After
    public void appLeftInBackground() {
        // Runs after every test, passed or failed.
        appInBackground(true);
    }

    /** The process lifecycle as ProcessLifecycleOwner reports it when the app's last screen stops or one starts. */
    private static void appInBackground(boolean background) {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // STARTED is always set first, so a background call moves STARTED to CREATED the way a
        // stopping last screen does, and a foreground call ends at STARTED.
        process.setCurrentState(Lifecycle.State.STARTED);
        if (background) process.setCurrentState(Lifecycle.State.CREATED);
    }

    /** The message.new broadcasts sent so far. */
    private static List<Intent> newMessages() {
        List<Intent> sent = shadowOf(MyApplication.getApplication()).getBroadcastIntents();
        // Only broadcasts with the new-message action are kept.
        sent.removeIf(intent -> !"com.melnotra.melnotra_zh.action.message.new".equals(intent.getAction()));
        return sent;
    }

    @Test
    public void messagesArriveThroughThePollUntilTheAppGoesToTheBackground() throws Exception {
        String tokenA = logIn("13600000001", "Ann");
        String tokenB = register("13600000002", "Bea");
        int a = server.findUserByPhone("13600000001").id;
        MainActivity main = start(MainActivity.class, null);

        int first = send(tokenB, a, "hi Ann");
        // The polling stores the incoming text in the local table under the server's message id.
        waitUntil(() -> "hi Ann".equals(local(first, "content")));
        // The broadcast reports one new message and a total of one.
        waitUntil(() -> newMessages().stream().anyMatch(news -> news.getIntExtra("newMessage", 0) == 1
                && news.getIntExtra("newMessageTotal", 0) == 1));
        assertEquals(1, MyApplication.getApplication().getUnReadMelnotraChat());

        api("msgAction", "token", tokenB, "msgId", String.valueOf(first), "action", "revoke");
        // A revoke on the server reaches the local row as revoke "1" and takes the unread count
        // back to 0.
        waitUntil(() -> "1".equals(local(first, "revoke")));
        waitUntil(() -> MyApplication.getApplication().getUnReadMelnotraChat() == 0);
        // After the app has fetched the revoke, the server has no revoke ids left for Ann.
        assertEquals(0, api("messageNew_v1", "token", tokenA).getAsJsonArray("revokeIds").size());

        // The next poll waits as a WHAT_MESSAGE_NEW message on the main screen's handler.
        waitUntil(() -> main.mHandler.hasMessages(MainActivity.WHAT_MESSAGE_NEW));
        appInBackground(true);
        // Going to the background removes the pending poll at once.
        assertFalse(main.mHandler.hasMessages(MainActivity.WHAT_MESSAGE_NEW));
        int second = send(tokenB, a, "are you there?");
        // Twelve seconds in the background bring no poll, so the second message is not stored.
        idle(12000);
        assertEquals(null, local(second, "content"));
        appInBackground(false);
        // Returning to the foreground starts polling again and the message arrives.
        waitUntil(() -> local(second, "content") != null);
    }

    @Test
    public void conversationsAndChatUpRequestsOpenTheirChats() throws Exception {
        String tokenA = logIn("13600000011", "Ann");
        String tokenB = register("13600000012", "Bea");
        String tokenC = register("13600000013", "Cleo");
        int a = server.findUserByPhone("13600000011").id;
        int b = server.findUserByPhone("13600000012").id;
        int first = send(tokenB, a, "hi Ann");
        // Cleo's final argument is 1 where send passes 0, and it is her text that lands in the
        // chat-up tab.
        new RetrofitRequest().getApi().msgSend(tokenC, "1", a, "hello stranger", 0, "text", 1).blockingFirst();
        start(MainActivity.class, null);
        // The main screen's polling stores Bea's message before the message list opens.
        waitUntil(() -> local(first, "content") != null);

        PersonalMessageActivity messages = start(PersonalMessageActivity.class, new Intent());
        RecyclerView sessions = messages.findViewById(R.id.personal_message_recycler_view);
        waitUntil(() -> texts(sessions).containsAll(List.of("Bea", "hi Ann")));
        // The first row of the conversation list is Bea's.
        click(sessions.getChildAt(0));
        Activity chat = follow(messages);
        assertEquals("Bea", ((TextView) chat.findViewById(R.id.title_txt_name)).getText().toString());
        waitUntil(() -> texts(chat.findViewById(R.id.chat_recycler_view)).contains("hi Ann"));
        // Opening the chat marks the message read in the local table.
        assertEquals("1", local(first, "androidRead"));

        ((ViewPager) messages.findViewById(R.id.message_view_pager)).setCurrentItem(1);
        RecyclerView chatUps = messages.findViewById(R.id.personal_chatup_recycler_view);
        waitUntil(() -> texts(chatUps).containsAll(List.of("Cleo", "hello stranger")));
        click(chatUps.getChildAt(0));
        Activity reply = follow(messages);
        assertEquals("Cleo", ((TextView) reply.findViewById(R.id.title_txt_name)).getText().toString());
        waitUntil(() -> texts(reply.findViewById(R.id.chat_recycler_view)).contains("hello stranger"));
        type(reply, R.id.chat_edit_content, "hi Cleo");
        click(reply.findViewById(R.id.chat_txt_send));
        // Cleo's pending messages on the server hold exactly the reply just sent.
        waitUntil(() -> api("messageNew_v1", "token", tokenC).getAsJsonArray("message").size() == 1);
        assertEquals("hi Cleo", api("messageNew_v1", "token", tokenC).getAsJsonArray("message").get(0).getAsJsonObject()
                .get("content").getAsString());

        // a link written without its scheme opens in the browser as http
        type(reply, R.id.chat_edit_content, "www.example.com");
        click(reply.findViewById(R.id.chat_txt_send));
        waitUntil(() -> findText(reply.findViewById(R.id.chat_recycler_view), "www.example.com") != null);
        TextView link = (TextView) findText(reply.findViewById(R.id.chat_recycler_view), "www.example.com");
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // The link's click starts an activity with the completed http address.
        assertEquals("http://www.example.com", shadowOf(reply).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletedConversationStaysHiddenUntilTheUserWritesAgain() throws Exception {
        logIn("13600000041", "Ann");
        String tokenB = register("13600000042", "Bea");
        int a = server.findUserByPhone("13600000041").id;
        int first = send(tokenB, a, "hi Ann");
        start(MainActivity.class, null);
        waitUntil(() -> local(first, "content") != null);
        PersonalMessageActivity messages = start(PersonalMessageActivity.class, new Intent());
        RecyclerView sessions = messages.findViewById(R.id.personal_message_recycler_view);
        waitUntil(() -> texts(sessions).contains("Bea"));

        sessions.getChildAt(0).performLongClick();
        // Lets the long click's menu show before its Delete item is looked up.
        idle(0);
        click(findText(messages.getWindow().getDecorView(), "Delete"));
        waitUntil(() -> !texts(sessions).contains("Bea"));
        click(messages.findViewById(R.id.title_img_back)); // the list read again from the tables keeps it hidden
        messages = start(PersonalMessageActivity.class, new Intent());
        RecyclerView again = messages.findViewById(R.id.personal_message_recycler_view);
        // The reopened list shows its empty text instead of Bea's conversation.
        waitUntil(() -> texts(again).contains("No messages yet"));

        send(tokenB, a, "still there?");
        // A new message from Bea brings the conversation back with the new text.
        waitUntil(() -> texts(again).containsAll(List.of("Bea", "still there?")));
    }

    @Test
    public void homeScreenReopenedByALanguageChangePausesItsPolling() throws Exception {
        logIn("13600000031", "Ann");
        // An older home screen is built first, as before a language change.
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(MainActivity.class, null);
        old.pause().stop().destroy(); // Android destroys the old home screen after the new one is up
        // The new screen has polling pending after the old one is destroyed.
        waitUntil(() -> main.mHandler.hasMessages(MainActivity.WHAT_MESSAGE_NEW));
        appInBackground(true);
        assertFalse(main.mHandler.hasMessages(MainActivity.WHAT_MESSAGE_NEW));
        appInBackground(false);
        // Returning to the foreground schedules the poll again on the new screen's handler.
        assertTrue(main.mHandler.hasMessages(MainActivity.WHAT_MESSAGE_NEW));
    }

    @Test
    public void chatUpTabWithoutRequestsSaysSo() throws Exception {
        logIn("13600000021", "Ann");
        PersonalMessageActivity messages = start(PersonalMessageActivity.class,
                new Intent().putExtra(PersonalMessageActivity.EXTRA_POSITION, 1));
        RecyclerView chatUps = messages.findViewById(R.id.personal_chatup_recycler_view);
        waitUntil(() -> texts(chatUps).contains("No messages yet"));
    }
}
