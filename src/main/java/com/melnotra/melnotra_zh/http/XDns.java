/*
 * An OkHttp Dns that runs the system lookup on a new thread and waits at most the given number of
 * milliseconds for it.
 */
package com.melnotra.melnotra_zh.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 带超时的DNS解析
 */
public class XDns implements Dns {

    private final long mTimeout;

    public XDns(long timeout) {
        mTimeout = timeout;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        FutureTask<List<InetAddress>> task = new FutureTask<>(() -> Dns.SYSTEM.lookup(hostname));
        new Thread(task).start();
        try {
            return task.get(mTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interrupt and a failed lookup all end up as UnknownHostException with
            // the same timeout message; the real reason is kept as the cause.
            UnknownHostException exception = new UnknownHostException("dns lookup timeout: " + hostname);
            exception.initCause(e);
            throw exception;
        }
    }
}
