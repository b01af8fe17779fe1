package com.melnotra.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务器替身：JDK HttpServer，数据都在内存。REST 接口在 &lt;baseUrl&gt;api/，上传的文件在 &lt;baseUrl&gt;files/，
 * 用户协议与隐私政策在 &lt;baseUrl&gt;cms/，
 * 扫码登录网页在 &lt;baseUrl&gt;qrcode.html。
 * 主 socket（MainSocket，Java-WebSocket）在 HTTP 端口 +1，语音 socket（AudioSocket）在 HTTP 端口 +2：
 * App 的 Constans.socketUrl 按 melnotra.server 里的端口这样换算
 */
public final class MelnotraServer {

    private final HttpServer mHttp;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Store mStore = new Store();
    private final RefData mRef;
    private final String mBaseUrl;
    private final MainSocket mSocket;
    private final MainSocket mAudio;

    private MelnotraServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? freePorts() : port), 0);
        mBaseUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        mRef = new RefData(mBaseUrl);
        addSupportUser(mRef);
        Api api = new Api(mStore, mRef, mBaseUrl);
        new AccountApi(api);
        new SocialApi(api);
        new MessageApi(api);
        new TopicApi(api);
        new ModeApi(api);
        new DeviceApi(api);
        mHttp.createContext("/api/", api);
        mHttp.createContext("/qrcode.html", api);
        mHttp.createContext("/files/", new FileApi(api));
        mHttp.createContext("/cms/", new AppApi(api));
        mHttp.setExecutor(mExecutor);
        mHttp.start();
        mSocket = new MainSocket(mHttp.getAddress().getPort() + 1, mStore);
        new RemotePlay(mSocket, mRef, mBaseUrl);
        LinePlay line = new LinePlay(mSocket);
        mSocket.startAndWait();
        mAudio = new MainSocket(mHttp.getAddress().getPort() + 2, mStore);
        new AudioSocket(mAudio, line);
        mAudio.startAndWait();
    }

    /** 一个空闲端口，其后两个端口也空着 */
    private static int freePorts() throws IOException {
        while (true) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                int port = probe.getLocalPort();
                if (free(port + 1) && free(port + 2)) return port;
            }
        }
    }

    private static boolean free(int port) {
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** 官方客服号，id 即 checkUpdate 的 contactUserId */
    private void addSupportUser(RefData ref) {
        JsonObject data = ref.obj("supportUser");
        User support = mStore.newUser();
        support.name = ref.str(data, "name");
        support.bios = ref.str(data, "bios");
        support.gradeIcon = ref.str(data, "gradeIcon");
        support.king = data.get("king").getAsInt();
        mStore.supportUserId = support.id;
    }

    /** port 为 0 时用空闲端口 */
    public static MelnotraServer start(int port) throws IOException {
        return new MelnotraServer(port);
    }

    /** 形如 http://127.0.0.1:端口/ */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** 主 socket，形如 ws://127.0.0.1:端口/ */
    public String getSocketUrl() {
        return "ws://127.0.0.1:" + mSocket.getPort() + "/";
    }

    /** 语音 socket 的端口（HTTP 端口 +2） */
    public int getAudioSocketPort() {
        return mHttp.getAddress().getPort() + 2;
    }

    public void stop() {
        try {
            mSocket.stop(1000);
            mAudio.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    /** 当前保存的用户（含客服号），按注册先后 */
    public List<User> getUsers() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.users.values());
        }
    }

    public User findUserByPhone(String phone) {
        synchronized (mStore) {
            return mStore.byPhone(phone);
        }
    }

    public User findUserByToken(String token) {
        synchronized (mStore) {
            return mStore.byToken(token);
        }
    }

    /** 收到的举报（userId 举报人、id、type、reason、content），按先后 */
    public List<Map<String, Object>> getComplaints() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.complaints);
        }
    }

    /** 收到的错误上报（submitError），按先后；每条有 userId、app、appVersion、message、date */
    public List<Map<String, Object>> getErrorReports() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.errorReports);
        }
    }

    /** 扫了带这个 code 的二维码登录网页的用户，没有时为 null */
    public User findWebLogin(String code) {
        synchronized (mStore) {
            Integer id = mStore.webLogins.get(code);
            return id == null ? null : mStore.users.get(id);
        }
    }

    /** 改 checkUpdate 下发的一项设置（数据文件 app 里的键，如 newVersion、newVersionForcibly） */
    public void setAppSetting(String key, Object value) {
        synchronized (mStore) {
            mRef.obj("app").add(key, Json.GSON.toJsonTree(value));
        }
    }

    public static void main(String[] args) throws IOException {
        MelnotraServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getBaseUrl());
    }
}
