/*
 * Builds a Retrofit client and a MelnotraApi proxy for one base URL, set up at construction
 * according to an EnumRequest value. Both setups use 60-second connect, read and write timeouts,
 * Gson conversion and RxJava 2 call adapters. The base setup also installs an SSL socket factory
 * built over the platform's default X509 trust manager, plus an interceptor that stamps each
 * request with the app's current language. Callers construct the object and then take the proxy
 * from getApi; the constructor's choice of init method decides how the retrofit and api fields are
 * configured.
 */
package com.melnotra.melnotra_zh.http;

import com.melnotra.melnotra_zh.application.MyApplication;
import com.melnotra.melnotra_zh.utils.Constans;
import com.melnotra.melnotra_zh.utils.LanguageUtil;
import com.melnotra.melnotra_zh.utils.LogUtil;
import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitRequest {
    /**
     * Applied in seconds to the connect, read and write timeouts, so 60 becomes 60000 ms in the
     * built client.
     */
    private final int TIME_OUT = 60; //超时时间
    private  final String BASE_URL = Constans.url("https://app.vendor.example/api/");//cbs服务器

    private Retrofit retrofit;
    private MelnotraApi api;
    /**
     * Returns null if the constructor ran neither init method.
     */
    public MelnotraApi getApi() {
        return api;
    }
    private boolean isDeBug = false;//是否调试

    /**
     * Switching on a null request throws NullPointerException, and any value other than the two
     * handled leaves retrofit and api null.
     */
    public RetrofitRequest(EnumRequest request){
        switch (request) {
            case REQUEST_BASE:
                initBaseRetrofit();
                break;
            case REQUEST_FILE:
                initFileRetrofit();
                break;
            default:
                break;
        }
    }
    /**
     * Gives the same setup as passing REQUEST_BASE.
     */
    public RetrofitRequest() {
        initBaseRetrofit();
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor calls initBaseRetrofit. It has to stay an initialized field rather than being
     * assigned in a later step.
     */
    final X509TrustManager trustManager = defaultTrustManager();

    /**
     * 系统默认的证书校验
     */
    private static X509TrustManager defaultTrustManager() {
        // Initializing the factory with a null KeyStore makes it use the platform's default trust
        // store, and the first X509TrustManager it returns is taken. A setup failure, or the lack
        // of any X509 manager, becomes an IllegalStateException, which makes constructing the
        // enclosing object fail.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * 基础网络请求
     */
    private void initBaseRetrofit() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS);

        // OkHttp's two-argument form takes the trust manager behind the socket factory, so the
        // same instance goes to both.
        builder.sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager);


        // The language is looked up on every request, so a language change applies to later calls
        // without rebuilding the client. header() replaces any Accept-Language the call already
        // set, and the method and body are carried over unchanged.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request request = originalRequest.newBuilder().header("Accept-Language", LanguageUtil.getCurrLanguage(MyApplication.getApplication()))
                        .method(originalRequest.method(), originalRequest.body()).build();
                return chain.proceed(request);
            }
        });

        // With isDeBug left at its initial false, no logging interceptor is added.
        if (isDeBug) {
            builder.addInterceptor(new LoggingInterceptor.Builder()
                    .loggable(isDeBug)//是否调试
                    .setLevel(Level.BASIC)
                    .log(5)
                    .request("request")
                    .response("response")
                    .build());
        }
        retrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//RxJava 支持
                .addConverterFactory(GsonConverterFactory.create())//gson
                .build();
        // The proxy turns MelnotraApi's annotated methods into calls through this client,
        // returning RxJava types through the adapter factory.
        api = retrofit.create(MelnotraApi.class);
    }

    /**
     * 文件网络请求
     */
    private void initFileRetrofit() {
        // Unlike the base setup, this client gets neither the custom SSL socket factory nor the
        // Accept-Language interceptor, so it uses OkHttp's default TLS handling and sends no
        // language header.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS);

        // Each build() here makes a separate client only to read back the timeouts, logging 60000
        // for each; the builder itself is reused below.
        LogUtil.e("httpclient:connectTimeout:"+builder.build().connectTimeoutMillis()+", writeTimeout:"+builder.build().writeTimeoutMillis()+", readTimeout:"+builder.build().readTimeoutMillis());

        if (isDeBug) {
            builder.addInterceptor(new LoggingInterceptor.Builder()
                    .loggable(isDeBug)//是否调试
                    .setLevel(Level.BASIC)
                    .log(5)
                    .request("request")
                    .response("response")
                    .build());
        }
        retrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//RxJava 支持
                .addConverterFactory(GsonConverterFactory.create())//gson
                .build();
        api = retrofit.create(MelnotraApi.class);
    }


    /**
     * Wraps the next response-body converter in Retrofit's chain: a body whose declared length is
     * exactly 0 becomes null, while an unknown length (-1) or any positive length goes to the
     * delegate. As a non-static inner class, it needs an enclosing RetrofitRequest instance to be
     * created.
     */
    class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, final Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {

                @Override
                public Object convert(ResponseBody body) throws IOException {
                    if (body.contentLength() == 0) {
                        return null;
                    }
                    return delegate.convert(body);
                }
            };
        }
    }



    /**
     * 网络请求
     */
    public enum EnumRequest {
        /** 基础网络请求**/
        REQUEST_BASE,
        //文件请求
        REQUEST_FILE,
    }
}
