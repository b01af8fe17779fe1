/*
 * Runs as a foreground service that keeps a notification on screen, turns taps on its four buttons
 * into commands for the connected Bluetooth device, and shows data broadcast back from that device
 * in the notification. onCreate registers mReceiver, builds the RemoteViews, attaches one
 * broadcast PendingIntent per button, then builds the notification and calls startForeground.
 * Button taps and device data both reach mReceiver through the same IntentFilter. Device data
 * edits the shared views and re-posts the shared notification under NOTIFICATION_ID. onDestroy
 * removes the notification and unregisters the receiver.
 */
package com.melnotra.melnotra_zh.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.melnotra.melnotra_zh.R;
import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.bluetooth.BleManager;
import com.melnotra.melnotra_zh.utils.LogUtil;

/**
 * Started but not bound: onStartCommand asks for a restart after the system kills it, and onCreate
 * does all the setup, so a restart rebuilds the notification.
 */
public class PlayService extends Service {
    private static final int NOTIFICATION_ID = 1;

    /**
     * Every button broadcast uses this one action, and mReceiver also listens for it; the button
     * is told apart by the int stored under NOTICE_ID_KEY.
     */
    private final String ACTION_PLAY = "com.melnotra.melnotra_zh.action.ble.action.play";
    private final String NOTICE_ID_KEY = "com.melnotra.melnotra_zh.action.ble.notice";
    /**
     * These values are both the extra that mReceiver switches on and the PendingIntent request
     * codes, so they must stay distinct and non-zero, since 0 is the fallback when the extra is
     * missing.
     */
    private final int NOTICE_ID_START_RUN = 1;
    private final int NOTICE_ID_MODE_NEXT = 2;
    private final int NOTICE_ID_SPEED_UP = 3;
    private final int NOTICE_ID_SPEED_DOWN = 4;

    /**
     * Created once in onCreate and shared: the button setup writes click targets into it, the
     * notification displays it, and mReceiver changes its text later.
     */
    private RemoteViews views;
    private Notification notification;
    private NotificationManager notificationManager;

    public PlayService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mReceiver is a field initializer, so it already exists when this runs at the start of
        // onCreate.
        registerReceiver();
        // The four click helpers below write into these views, so they must run after this line
        // and before the notification that shows them is built.
        views = new RemoteViews(getPackageName(), R.layout.notification_play);
        notificationSetPlayClick();
        notificationNextModeClick();
        notificationSpeedUpClick();
        notificationSpeedDownClick();
        notification = createForegroundNotification();
        // 启动服务
        startForeground(NOTIFICATION_ID, notification);
        LogUtil.e("开启前台服务");
    }

    private void notificationSetPlayClick() {
        PendingIntent pendingIntent;
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(NOTICE_ID_KEY, NOTICE_ID_START_RUN);
        // PendingIntent matching ignores extras, so without distinct request codes the four
        // buttons would resolve to one PendingIntent and send the same extra.
        int requestCode = NOTICE_ID_START_RUN; // 各按钮不同，否则同一毫秒内建的 PendingIntent 会被当成同一个
        // From API 31 a PendingIntent must state its mutability; below that, FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.layout_play, pendingIntent);
    }

    /**
     * 下一步
     */
    private void notificationNextModeClick() {
        PendingIntent pendingIntent;
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(NOTICE_ID_KEY, NOTICE_ID_MODE_NEXT);
        int requestCode = NOTICE_ID_MODE_NEXT;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.layout_next, pendingIntent);
    }

    private void notificationSpeedUpClick() {
        PendingIntent pendingIntent;
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(NOTICE_ID_KEY, NOTICE_ID_SPEED_UP);
        int requestCode = NOTICE_ID_SPEED_UP;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.layout_up, pendingIntent);
    }

    private void notificationSpeedDownClick() {
        PendingIntent pendingIntent;
        Intent intent = new Intent(ACTION_PLAY);
        intent.putExtra(NOTICE_ID_KEY, NOTICE_ID_SPEED_DOWN);
        int requestCode = NOTICE_ID_SPEED_DOWN;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.layout_down, pendingIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("关闭前台服务");
        // 删除通知
        stopForeground(true);
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        // Any exception from unregistering is caught and printed, so onDestroy still finishes.
        try {
            unregisterReceiver(mReceiver);
            LogUtil.e("解除广播");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {//添加接收广播action
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melnotra.melnotra_zh.action.ble.rece.data");
        intentFilter.addAction(ACTION_PLAY);
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from this app, and the notification
        // buttons' PendingIntents were created by this app.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        LogUtil.e("绑定广播");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // A missing extra gives 0, which matches no case, so nothing is sent.
                int noticeId = intent.getIntExtra(NOTICE_ID_KEY, 0);
                switch (noticeId) {
                    case NOTICE_ID_START_RUN:
                        BleManager.getInstance(PlayService.this).writeShutdown();
                        break;
                    case NOTICE_ID_MODE_NEXT:
                        // 下一步
                        try {
                            // The device mode is read and advanced by one; any exception on this
                            // path, such as a missing connected device, is caught and printed.
                            int modeIndex = BleManager.getInstance(PlayService.this).getmConnBleDevice().getMode();
                            // Wraps past the last mode: with 3 modes, a current mode of 3 becomes
                            // 0 and mode 1 is written, while mode 1 gives 2.
                            if (modeIndex >= MyApplication.getApplication().getmProductModel().getModes().length) {
                                modeIndex = 0;
                            }
                            BleManager.getInstance(PlayService.this).writeSpeedMode(modeIndex + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;


                    case NOTICE_ID_SPEED_UP: {

                        // Speed goes up by 5 and is clamped to 0..100, so 98 gives 103, which is
                        // sent as 100. Unlike the mode case, exceptions here are not caught.
                        int speedInt = BleManager.getInstance(PlayService.this).getmConnBleDevice().getSpeed() + 5;
                        if (speedInt < 0) {
                            speedInt = 0;
                        }
                        if (speedInt > 100) {
                            speedInt = 100;
                        }
                        LogUtil.e("NOTICE_ID_SPEED_UP:" + speedInt);
                        BleManager.getInstance(PlayService.this).writeSpeed(speedInt);
                    }
                    break;
                    case NOTICE_ID_SPEED_DOWN:
                        // Speed goes down by 5 with the same clamp, so 3 gives -2, which is sent
                        // as 0.
                        int progress = BleManager.getInstance(PlayService.this).getmConnBleDevice().getSpeed() - 5;
                        if (progress < 0) {
                            progress = 0;
                        }
                        if (progress > 100) {
                            progress = 100;
                        }
                        LogUtil.e("NOTICE_ID_SPEED_DOWN:" + progress);
                        BleManager.getInstance(PlayService.this).writeSpeed(progress);
                        break;
                }
            } else if ("com.melnotra.melnotra_zh.action.ble.rece.data".equals(action)) {
                // The device data arrives as three string extras; bleData0 selects the case and
                // bleData1 is parsed as hexadecimal.
                String type = intent.getStringExtra("bleType");
                String bleData0 = intent.getStringExtra("bleData0");
                String bleData1 = intent.getStringExtra("bleData1");
                LogUtil.e("广播数据" + type + bleData0 + bleData1);

                if ("AA".equals(type)) {
                    switch (bleData0) {
                        case "02":
                            views.setTextViewText(R.id.txt_speed, "速度：0");
                            break;
                        case "03":
                            // bleData1 is a hex byte, so "1E" shows as 30.
                            views.setTextViewText(R.id.txt_speed, "速度：" + Integer.parseInt(bleData1, 16));
                            break;
                        case "04":
                            views.setTextViewText(R.id.txt_speed, "速度：" + Integer.parseInt(bleData1, 16));
                            break;
                        case "05":
                            // Only a mode above 0 is shown, and it goes into the same text view as
                            // the speed, replacing it.
                            int index = Integer.parseInt(bleData1, 16);
                            if (index > 0) {
                                views.setTextViewText(R.id.txt_speed, "模式：" + index);
                            }
                            break;
                        case "06":
                            break;
                        case "07":
                            break;
                    }
                    // Changing the views alone does not update what is on screen, so the same
                    // notification object is posted again under the foreground ID after every AA
                    // message, even when the text did not change.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } else if ("CA".equals(type) || "CC".equals(type)) {
                    switch (bleData0) {
                        case "01":
                            break;
                        case "02":
                            break;
                        case "03":
                            break;
                        case "05":
                            break;
                        case "06":
                            break;
                        case "07":
                            break;
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it; the intent is
        // not used here, so a null intent on restart does nothing.
        return START_STICKY;
    }


    /**
     * 创建前台服务通知
     */
    private Notification createForegroundNotification() {
        NotificationChannel notificationChannel;
        String CHANNEL_ONE_ID = "notification_channel_id_01";
        String CHANNEL_ONE_NAME = "Foreground Notification";
        // This assignment is the one that mReceiver later uses to re-post the notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 8.0 (API 26)以上适配通知书
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only the first creation of a channel ID sets its importance, lights and vibration;
            // later calls with the same ID keep the user's settings.
            notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            // 是否震动
            notificationChannel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_128_128);
        // The custom view replaces the standard title and text layout, so the buttons and the
        // speed text all come from views.
        notificationBuilder.setCustomContentView(views);
        notificationBuilder.setWhen(System.currentTimeMillis());
        PendingIntent pendingIntent;
        // An Intent with no target is wrapped for the tap on the notification body;
        // NOTIFICATION_ID serves as its request code.
        Intent notificationIntent = new Intent();
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        return notification;
    }
}
