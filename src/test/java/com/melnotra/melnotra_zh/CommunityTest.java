package com.melnotra.melnotra_zh;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.fragment.CommunityTopicFragment;
import com.melnotra.melnotra_zh.http.RetrofitRequest;
import com.melnotra.melnotra_zh.model.UserModel;
import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.Test;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 20: the community jobs G1–G8 (topics, comments, my interactions) with two or more signed-in users. */
public class CommunityTest extends AppTestCase {

    /** Calls the server stand-in's API as the app (of another signed-in user) posts it. */
    static JsonObject api(String path, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(server.getBaseUrl() + "api/" + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String register(String phone, String name) throws Exception {
        String token = signUp(phone, "123456");
        api("setUserInfo", "token", token, "name", name);
        return token;
    }

    /** Registers and signs in on this device: token and userModel saved as LoginTermsActivity and the Me tab save them. */
    static String logIn(String phone, String name) throws Exception {
        String token = register(phone, name);
        SharedPreferencesUtil.put(context(), "token", token);
        UserModel me = new RetrofitRequest().getApi().getMyInfo(token, "", "1.2.9").blockingFirst();
        SharedPreferencesUtil.put(context(), "userModel", new Gson().toJson(me));
        MyApplication.getApplication().setmUserModel(me);
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        return token;
    }

    static int id(String phone) {
        return server.findUserByPhone(phone).id;
    }

    /** A topic as PublishActivity posts it; returns its id. */
    static int post(String token, String title, String html) {
        return api("topicSend", "token", token, "localId", String.valueOf(System.nanoTime()), "categorieId", "1",
                "title", title, "content", "<div>" + html + "</div>").get("id").getAsInt();
    }

    static void search(EditText edit, String key) {
        edit.setText(key);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
    }

    @Test
    public void topicSearchListsMatchingTopicsAndLoadsTheNextPage() throws Exception {
        logIn("13600000001", "Ann");
        String bea = register("13600000002", "Bea");
        for (int i = 1; i <= 21; i++) post(bea, "Evening walk " + i, "Along the river");
        post(bea, "Soup", "Carrots and leeks");
        start(MainActivity.class, null);
        waitUntil(() -> !"".equals(SharedPreferencesUtil.get(context(), "topicCategpries", "")));

        CommunitySearchActivity search = start(CommunitySearchActivity.class, null);
        search(search.findViewById(R.id.community_edit_search), "walk");
        assertEquals(View.VISIBLE, search.findViewById(R.id.community_layout_tabs).getVisibility());
        assertTrue(texts(search.findViewById(R.id.community_tabs)).contains("Recommended"));
        Fragment tab = search.getSupportFragmentManager().getFragments().get(0);
        assertTrue(tab instanceof CommunityTopicFragment);
        RecyclerView list = tab.getView().findViewById(R.id.community_recycler);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertTrue(texts(list).contains("Evening walk 21"));
        assertTrue(texts(list).contains("Along the river"));

        ((RefreshLayout) tab.getView().findViewById(R.id.community_refreshLayout)).autoLoadMore();
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        idle(100);
        assertTrue(texts(list).contains("Evening walk 1"));
    }
}
