/*
 * Stand-in for MobSDK (com.mob:MobSDK), the SDK core of Mob's SMS sign-in service, which no registry serves.
 * Plain stand-in: it keeps the context and the user's privacy-policy answer; the SMS part is cn.smssdk's stand-in.
 */
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context sContext;
    private static boolean sPolicyGranted;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted) {
        sPolicyGranted = granted;
    }
}
