package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.NumberPicker;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.luck.picture.lib.utils.DoubleUtils;
import com.melnotra.stubs.server.User;

import cn.smssdk.SMSSDK;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Registering with phone, SMS code and password, and completing the profile after signing up. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRegisterTest extends AppTestCase {

    /** The phone's media store as a gallery app answers it: the picked picture's file under _data. */
    public static class Gallery extends ContentProvider {
        static File sPicture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{sPicture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(sPicture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Turns a number wheel as a finger would: the value changes and the wheel's listener hears it. */
    private static void turn(Activity activity, int id, int value) {
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, activity.findViewById(id), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value), ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** Fills the sign-up form; the code is the one the SMS stand-in sent to the phone. */
    private static void fill(Activity register, String phone, String password, String again) {
        type(register, R.id.register_edit_phone, phone);
        click(register.findViewById(R.id.register_btn_getcode));
        type(register, R.id.register_edit_code, String.valueOf(SMSSDK.getSentCode(phone)));
        type(register, R.id.register_edit_pwd, password);
        type(register, R.id.register_edit_repwd, again);
    }

    @Test
    public void signingUpWithTheSmsCodeOpensTheProfileAndLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login.findViewById(R.id.login_txt_register));
        Intent request = shadowOf(login).peekNextStartedActivity();
        Activity register = follow(login);
        fill(register, "13800000011", "secret1", "secret1");
        click(register.findViewById(R.id.register_check_terms));
        click(register.findViewById(R.id.register_btn_register));
        waitUntil(register::isFinishing);

        User user = server.findUserByPhone("13800000011");
        assertEquals("secret1", user.password);
        Intent info = shadowOf(register).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(user, server.findUserByToken(info.getStringExtra("token")));
        shadowOf(login).receiveResult(request, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(LoginTermsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksThePhoneTheRepeatedPasswordAndTheTerms() {
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.register_edit_phone, "23800000012");
        click(register.findViewById(R.id.register_btn_getcode));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(SMSSDK.getSentCode("23800000012"));

        fill(register, "13800000012", "secret1", "secret2");
        assertFalse(register.findViewById(R.id.register_btn_register).isEnabled());
        click(register.findViewById(R.id.register_check_terms));
        click(register.findViewById(R.id.register_btn_register));
        assertEquals(register.getString(R.string.android_pleaseConfirmPassword), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertNull(server.findUserByPhone("13800000012"));
    }

    @Test
    public void profileIsCompletedWithAnAvatarPickedFromTheAlbum() throws Exception {
        String token = signUp("13800000013", "secret1");
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        InfoActivity info = start(InfoActivity.class, new Intent(context(), InfoActivity.class).putExtra("token", token));
        click(info.findViewById(R.id.info_img_head));
        // PictureSelector ignores an opening within 600 ms of the last one, whose time an earlier test may have left
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", -1000L);
        click(latestDialog().findViewById(R.id.pic_txt_photo));
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;

        Gallery.sPicture = picture();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle(500);
        type(info, R.id.info_edit_name, "Mira");
        click(info.findViewById(R.id.info_rb_male));
        click(info.findViewById(R.id.info_edit_birthdate));
        turn(info, R.id.dialog_picker_year, 1990);
        turn(info, R.id.dialog_picker_month, 5);
        turn(info, R.id.dialog_picker_day, 20);
        click(info.findViewById(R.id.dialog_picker_txt_submit));
        click(info.findViewById(R.id.info_btn_submit));
        waitUntil(info::isFinishing);

        User user = server.findUserByPhone("13800000013");
        assertEquals("Mira", user.name);
        assertEquals(1, user.gender);
        assertEquals("1990-05-20", user.birthday);
        try (Response avatar = new OkHttpClient().newCall(new Request.Builder().url(user.headIcon).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(Gallery.sPicture.toPath()), avatar.body().bytes());
        }
    }

    @Test
    public void profileCannotBeLeftWithoutANickname() throws Exception {
        String token = signUp("13800000014", "secret1");
        InfoActivity info = start(InfoActivity.class, new Intent(context(), InfoActivity.class).putExtra("token", token));
        waitUntil(() -> MyApplication.getApplication().getLanguageJson() != null);
        click(info.findViewById(R.id.title_img_back));
        assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
    }

    /** A small PNG picture in the phone's storage. */
    private static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(context().getExternalFilesDir(null), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
