/*
 * Tests the Me tab and profile editing: each test logs in a fresh account, drives one screen, and
 * checks both the server's User record and the app's in-memory user model. Pictures come from
 * qrPicture and go through the app's album picker, answered by AccountRegisterTest's Gallery
 * content provider; uploaded files are downloaded again and compared byte for byte. Native
 * graphics mode applies to every test in the class, so bitmaps are real.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.utils.DoubleUtils;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.RecorderUtil;
import com.melnotra.stubs.server.User;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab, avatar, profile details and album, bio, voice introduction, country and city. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

    /** Picks the picture from the phone's album in the picker the app opened from the given screen. */
    private static void pickFromAlbum(Activity screen, File picture) {
        // PictureSelector ignores an opening within 600 ms of the last one, whose time an earlier test may have left
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", -1000L);
        // Reading images is granted before the photo entry is clicked, so the picker opens rather
        // than asking for the permission.
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The app's picture dialog must be showing with a photo entry; clicking it starts the
        // album picker for a result.
        click(latestDialogWith(R.id.pic_txt_photo).findViewById(R.id.pic_txt_photo));
        // The started intent is kept because receiveResult needs the exact intent the app started
        // for its result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Gallery serves whatever file this static field holds, so it is set before the provider
        // is queried; a test that forgets it gets an earlier picture.
        AccountRegisterTest.Gallery.sPicture = picture;
        Robolectric.setupContentProvider(AccountRegisterTest.Gallery.class, "media");
        // Answers the picker with a content URI under the provider's authority, so the app reads
        // the picture through Gallery.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    private static android.app.Dialog latestDialogWith(int id) {
        android.app.Dialog dialog = latestDialog();
        // Fails the test when no dialog is showing or when the showing one lacks the view.
        assertTrue(dialog != null && dialog.findViewById(id) != null);
        return dialog;
    }

    private static byte[] download(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The whole body is read into memory for a byte comparison, with no check of the
            // status code.
            return response.body().bytes();
        }
    }

    @Test
    public void meTabShowsMyInfoFromTheServer() throws Exception {
        String token = logIn("13500000001", "Ann");
        api("setUserInfo", "token", token, "birthday", "1990-05-20", "gender", "1", "interestedIn", "1");
        String tokenB = register("13500000002", "Bea");
        User ann = server.findUserByPhone("13500000001");
        // The second account follows the first, which is why the fans count below is 1.
        api("follow", "token", tokenB, "userId", String.valueOf(ann.id), "follow", "1");

        View me = meTab(start(MainActivity.class, null));
        // The value derived from the birthday is the last one to arrive, so once it shows, the
        // other fields are loaded.
        waitUntil(() -> texts(me).contains("Taurus"));
        assertEquals("Ann", ((TextView) me.findViewById(R.id.details_txt_name)).getText().toString());
        assertEquals(String.valueOf(ann.id), ((TextView) me.findViewById(R.id.details_txt_id)).getText().toString());
        assertEquals("1", ((TextView) me.findViewById(R.id.details_txt_fans)).getText().toString());
        assertEquals("Guys", ((TextView) me.findViewById(R.id.details_txt_interestedIn)).getText().toString());
        // The fans count must reach the in-memory model as well as the screen.
        assertEquals(1, MyApplication.getApplication().getmUserModel().getFansCount());
    }

    @Test
    public void avatarPickedFromTheAlbumBecomesMyHead() throws Exception {
        logIn("13500000011", "Ann");
        MainActivity main = start(MainActivity.class, null);
        click(meTab(main).findViewById(R.id.details_img_head));
        File picture = qrPicture("avatar");
        pickFromAlbum(main, picture);
        User ann = server.findUserByPhone("13500000011");
        // headIcon stays empty until the upload is done and the server stores its URL.
        waitUntil(() -> !ann.headIcon.isEmpty());
        // Byte-for-byte equal, so the picture is uploaded without re-encoding.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(ann.headIcon));
        // The toast comes after the upload, so the test waits for it separately.
        waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsAndAlbumAreEditedAndSaved() throws Exception {
        // The birthday is set on the server before the screen opens, so the date picker starts on
        // that month.
        api("setUserInfo", "token", logIn("13500000021", "Ann"), "birthday", "1990-02-10");
        MainActivity main = start(MainActivity.class, null);
        click(meTab(main).findViewById(R.id.details_layout_edit));
        Activity edit = follow(main);
        ViewGroup album = edit.findViewById(R.id.edit_grid_layout);
        User ann = server.findUserByPhone("13500000021");

        // The only cell in an empty album is the add cell; after one photo there are two children.
        click(album.getChildAt(0));
        File picture = qrPicture("album");
        pickFromAlbum(edit, picture);
        waitUntil(() -> ann.photos.size() == 1);
        assertArrayEquals(Files.readAllBytes(picture.toPath()), download(ann.photos.get(0)));
        waitUntil(() -> album.getChildCount() == 2);
        click(album.getChildAt(0));
        // Clicking a photo cell opens the picture dialog with a delete entry instead of the
        // picker.
        click(latestDialogWith(R.id.pic_txt_delete).findViewById(R.id.pic_txt_delete));
        waitUntil(() -> ann.photos.isEmpty());
        // After deleting, only the add cell remains.
        assertEquals(1, album.getChildCount());

        type(edit, R.id.edit_edit_name, "Anna");
        click(edit.findViewById(R.id.edit_edit_birthday));
        assertEquals(28, ((NumberPicker) edit.findViewById(R.id.dialog_picker_day)).getMaxValue()); // February 1990's days
        // Submits the picker with its preset date; the shown text is read back so the server's
        // value is compared with exactly that.
        click(edit.findViewById(R.id.dialog_picker_txt_submit));
        String birthday = ((TextView) edit.findViewById(R.id.edit_edit_birthday)).getText().toString();
        click(edit.findViewById(R.id.txt_gender_male));
        click(edit.findViewById(R.id.txt_interested_female));
        type(edit, R.id.edit_edit_email, "anna@example.com");
        click(edit.findViewById(R.id.edit_txt_save));
        waitUntil(() -> "Anna".equals(ann.name));
        assertEquals(birthday, ann.birthday);
        // Choosing male stores gender 1 and choosing interested in women stores 0.
        assertEquals(1, ann.gender);
        assertEquals(0, ann.interestedIn);
        assertEquals("anna@example.com", ann.email);
        // The in-memory model is updated after the save, so it is awaited on its own.
        waitUntil(() -> "Anna".equals(MyApplication.getApplication().getmUserModel().getName()));
    }

    @Test
    public void bioIsPublishedFromTheProfileEditor() throws Exception {
        logIn("13500000031", "Ann");
        DetailsEditActivity edit = start(DetailsEditActivity.class, null);
        click(edit.findViewById(R.id.edit_layout_bio));
        Activity bio = follow(edit);
        type(bio, R.id.bio_edit_content, "I like long walks");
        // The counter shows the number of characters typed out of 120.
        assertEquals("17/120", ((TextView) bio.findViewById(R.id.bio_txt_count)).getText().toString());
        click(bio.findViewById(R.id.bio_txt_post));
        waitUntil(bio::isFinishing);
        assertEquals("I like long walks", server.findUserByPhone("13500000031").bios);
        // The editor started the bio screen for a result; answering it with a cancel and no data
        // still shows the new bio, so the editor does not take it from the result intent.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("I like long walks", ((TextView) edit.findViewById(R.id.edit_edit_bio)).getText().toString());
    }

    /** A finger on the record button. */
    private static void touch(View view, int action) {
        // The touch goes to 0,0 of the view, and idle(0) runs the tasks already due without moving
        // the clock.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        idle(0);
    }

    @Test
    public void voiceIntroductionIsRecordedUploadedAndDeleted() throws Exception {
        logIn("13500000041", "Ann");
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = start(MainActivity.class, null);
        click(meTab(main).findViewById(R.id.details_layout_voice));
        Activity voice = follow(main);

        touch(voice.findViewById(R.id.img_record), MotionEvent.ACTION_DOWN);
        byte[] sound = "AAC frames as the microphone recorded them".getBytes();
        // The test writes the recording itself, relying on a new RecorderUtil giving the same file
        // path as the one the screen records to.
        Files.write(new File(new RecorderUtil().getFilePath()).toPath(), sound); // the recorder writes its output file
        // The looper clock moves 2 s, but the recorder's length comes from the wall clock, hence
        // the real sleep of just over a second.
        idle(2000);
        Thread.sleep(1100); // the recorder measures the recording on the wall clock
        touch(voice.findViewById(R.id.img_record), MotionEvent.ACTION_UP);
        // About 1.1 s of recording is shown as 1 second.
        assertEquals("1''", ((TextView) voice.findViewById(R.id.voice_txt_secondes)).getText().toString());
        click(voice.findViewById(R.id.img_save));
        User ann = server.findUserByPhone("13500000041");
        waitUntil(() -> !ann.voice.isEmpty());
        assertArrayEquals(sound, download(ann.voice));
        // The server gets a length of at least one second along with the file.
        assertTrue(ann.voiceLength >= 1);
        waitUntil(() -> voice.findViewById(R.id.layout_delete).getVisibility() == View.VISIBLE);
        // Once the upload is done, the shown length follows the server's stored value.
        assertEquals(ann.voiceLength + "''", ((TextView) voice.findViewById(R.id.voice_txt_secondes)).getText().toString());

        click(voice.findViewById(R.id.layout_delete));
        waitUntil(() -> ann.voice.isEmpty());
        waitUntil(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting also clears the voice in the app's in-memory model, leaving an empty string.
        assertEquals("", MyApplication.getApplication().getmUserModel().getVoice());
    }

    @Test
    public void cityIsPickedFromTheServersCountries() throws Exception {
        // The extras preselect a country and city, which the screen shows joined by a comma.
        CountryActivity country = start(CountryActivity.class, new Intent()
                .putExtra("countryId", 1).putExtra("countryName", "China").putExtra("cityId", 101).putExtra("cityName", "Beijing"));
        assertEquals("China, Beijing", ((TextView) country.findViewById(R.id.txt_country)).getText().toString());
        RecyclerView list = country.findViewById(R.id.country_recycler);
        waitUntil(() -> texts(list).contains("Japan"));
        // Cities stay hidden until their country is tapped.
        assertTrue(!texts(list).contains("Tokyo"));
        // Rows take clicks on their item view, so the parent of the name text is clicked.
        click((View) findText(list, "Japan").getParent());
        waitUntil(() -> findText(list, "Tokyo") != null);
        click((View) findText(list, "Tokyo").getParent());
        // The screen returns result code 11 along with the ids and names of the chosen country and
        // city.
        assertEquals(11, shadowOf(country).getResultCode());
        Intent result = shadowOf(country).getResultIntent();
        assertEquals(3, result.getIntExtra("countryId", 0));
        assertEquals("Japan", result.getStringExtra("countryName"));
        assertEquals(301, result.getIntExtra("cityId", 0));
        assertEquals("Tokyo", result.getStringExtra("cityName"));
        assertTrue(country.isFinishing());
    }

    /** Harmless mistakes the screens check: a bio past its limit, deleting a voice introduction that is not there. */
    @Test
    public void bioStopsAtItsLimitAndNoVoiceMeansNothingToDelete() throws Exception {
        logIn("13500000051", "Ann");
        EditBioActivity bio = start(EditBioActivity.class, null);
        // 130 characters are typed but the field keeps 120, as the counter and the server's stored
        // bio show.
        type(bio, R.id.bio_edit_content, "x".repeat(130));
        assertEquals("120/120", ((TextView) bio.findViewById(R.id.bio_txt_count)).getText().toString());
        click(bio.findViewById(R.id.bio_txt_post));
        waitUntil(bio::isFinishing);
        assertEquals(120, server.findUserByPhone("13500000051").bios.length());

        VoiceSignatureActivity voice = start(VoiceSignatureActivity.class, null);
        // With no voice introduction, neither the delete nor the play control is visible.
        assertTrue(voice.findViewById(R.id.layout_delete).getVisibility() != View.VISIBLE);
        assertTrue(voice.findViewById(R.id.voice_img_play).getVisibility() != View.VISIBLE);
    }
}
