// Stand-in for Mob SMSSDK (MobTech, cn.smssdk), which no registry serves, as a plain SMS sign-in service:
// getVerificationCode(country, phone) makes a random 4-digit code (1000-9999, so it survives the app's Integer.parseInt),
// remembers it per phone and reports it as sent (EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, data = the code) to every
// registered EventHandler. The server stand-in reads getSentCode(phone) to accept only that code.
package cn.smssdk;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;

    private static final List<EventHandler> sHandlers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> sSentCodes = new ConcurrentHashMap<>();
    private static final Random sRandom = new Random();

    public static void registerEventHandler(EventHandler handler) {
        if (!sHandlers.contains(handler)) {
            sHandlers.add(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        sHandlers.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        String code = String.valueOf(1000 + sRandom.nextInt(9000));
        sSentCodes.put(phone, code);
        for (EventHandler handler : sHandlers) {
            handler.afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, code);
        }
    }

    /** 最近一次发给该手机号的验证码，没有发过时为 null（服务端替身用来校验） */
    public static String getSentCode(String phone) {
        return sSentCodes.get(phone);
    }
}
