/*
 * Drives two app flows under Robolectric with helpers inherited from AppTestCase. In the first,
 * the QR screen gets a picture that holds a web address through a faked gallery pick; it must open
 * WebActivity on that address, and the page's WebViewClient must hand another app's link scheme to
 * an ACTION_VIEW intent. In the second, an exception thrown on a worker thread must reach
 * CrashHandler, which must store an error report on the stubbed server before passing the crash on
 * to the handler that would end the process.
 */
package com.melnotra.melnotra_zh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melnotra.melnotra_zh.crash.CrashHandler;
import com.melnotra.stubs.server.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A scanned web address opens in the app's web page, and an uncaught exception is reported to the server. */
public class WebAndCrashTest extends AppTestCase {

    @Test
    public void scannedWebAddressOpensTheWebPageAndOtherAppsLinksLeaveIt() throws Exception {
        String address = "https://www.melnotra.example/shop/cup";
        // Granted beforehand so the tap below is expected to start the picture pick rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        QRCodeActivity scan = start(QRCodeActivity.class, null);
        click(scan.findViewById(R.id.scan_img_pic));
        Intent pick = shadowOf(scan).getNextStartedActivity();
        // Answers the pick as if the user chose a file holding a QR code of the address.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPicture(address))));
        Activity web = follow(scan);
        assertTrue(web instanceof WebActivity);
        WebView page = web.findViewById(R.id.web_webView);
        assertEquals(address, shadowOf(page).getLastLoadedUrl());

        // a link inside the page to another app's scheme is handed to that app
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://dl/chat"));
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/chat", view.getDataString());
    }

    @Test
    public void uncaughtExceptionIsReportedToTheServerBeforeTheSystemEndsTheApp() throws Exception {
        logIn("13300000001", "Ann");
        // the system's handler, which ends the process; the app's CrashHandler hands the crash on to it
        List<Integer> reportsWhenEnded = new ArrayList<>();
        // CrashHandler's saved handler is kept here and put back in finally, so later tests are
        // not left with the recording lambda installed next.
        Object system = ReflectionHelpers.getField(CrashHandler.getInstance(), "mDefaultHandler");
        // Stands in for the system handler and records how many reports the server held at the
        // moment the crash was handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reportsWhenEnded.add(server.getErrorReports().size()));
        try {
            CrashHandler.getInstance().init(context());
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("mode timeline is empty");
            });
            worker.start();
            // join waits until the worker's uncaught exception has gone through the handlers, so
            // the assertions below see the result.
            worker.join();
        } finally {
            ReflectionHelpers.setField(CrashHandler.getInstance(), "mDefaultHandler", system);
        }
        // One entry equal to 1 shows the crash was handed on exactly once, and that its report was
        // already stored at that moment.
        assertEquals(List.of(1), reportsWhenEnded);
        Map<String, Object> report = server.getErrorReports().get(0);
        User ann = server.findUserByPhone("13300000001");
        assertEquals(ann.id, report.get("userId"));
        assertEquals("android", report.get("app"));
        assertEquals("1.2.9", report.get("appVersion"));
        assertTrue(((String) report.get("message")).contains("java.lang.IllegalStateException: mode timeline is empty"));
    }
}
