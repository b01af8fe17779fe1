/*
 * Stand-in for LoggingInterceptor (com.github.ihsanbal:LoggingInterceptor), which no registry reachable here serves.
 * An OkHttp interceptor that logs each request and response line (and headers at HEADERS/BODY) with android.util.Log.
 */
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    private final Builder mBuilder;

    private LoggingInterceptor(Builder builder) {
        mBuilder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!mBuilder.loggable || mBuilder.level == Level.NONE) {
            return chain.proceed(request);
        }
        // Level.BODY logs the same request and response lines and headers as HEADERS here; this
        // stub never reads or prints a body, unlike the library, which also prints bodies at BODY.
        boolean headers = mBuilder.level != Level.BASIC;
        Log.println(mBuilder.type, mBuilder.requestTag, request.method() + " " + request.url()
                + (headers ? "\n" + request.headers() : ""));
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        Log.println(mBuilder.type, mBuilder.responseTag, response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1000000 + "ms)" + (headers ? "\n" + response.headers() : ""));
        return response;
    }

    public static class Builder {
        private boolean loggable;
        private Level level = Level.BASIC;
        private int type = Log.INFO;
        private String requestTag = "Request";
        private String responseTag = "Response";

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        /**
         * android.util.Log priority, e.g. Log.DEBUG
         */
        public Builder log(int type) {
            this.type = type;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
