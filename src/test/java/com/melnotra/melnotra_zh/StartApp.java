package com.melnotra.melnotra_zh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.melnotra.melnotra_zh.utils.SharedPreferencesUtil;

import org.junit.Test;

/**
 * The start: launches the app as Android would (MyApplication, then the manifest's launcher activity) against the
 * server stand-in, and prints each screen it reaches with its visible texts.
 * Options: -Dstart.agree=true answers the first-launch privacy notice with its agree button;
 * -Dstart.login=true signs a user up on the server stand-in first and starts with its saved login token.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // The token is saved before launch, so the launcher activity starts as a user already
        // logged in.
        if (Boolean.getBoolean("start.login")) {
            SharedPreferencesUtil.put(context(), "token", signUp("13800000000", "123456"));
        }
        // The launcher is taken from the manifest, so the class is never written down here.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity screen = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        idle(500);
        print(screen);
        // The loop walks screen to screen until no new activity is started.
        while (true) {
            Dialog dialog = latestDialog();
            if (dialog != null && Boolean.getBoolean("start.agree")) {
                // The notice's agree button is found by its label.
                click(findText(dialog.getWindow().getDecorView(), "同意"));
            }
            // Delayed starts, such as a splash timer, get time to fire before the next screen is
            // looked for.
            idle(3000);
            Activity next = follow(screen);
            if (next == null) break;
            screen = next;
            idle(1000);
            print(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        System.out.println("   texts: " + texts(screen.getWindow().getDecorView()));
        Dialog dialog = latestDialog();
        if (dialog != null) {
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }
}
