/*
 * An SSLSocketFactory that checks server certificates only with the trust manager given to the
 * constructor and turns on TLSv1.1 and TLSv1.2 on every socket it creates. Each createSocket
 * variant asks the wrapped factory for the socket, then passes it through enableTls. Cipher suite
 * queries go straight to the wrapped factory.
 */
package com.melnotra.melnotra_zh.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 用给定证书校验的TLS工厂，旧系统上也开启TLSv1.1/1.2
 */
public class SSLSocketFactoryCompat extends SSLSocketFactory {

    /**
     * Set as the full enabled list, so older protocols such as TLSv1 are switched off on these
     * sockets.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
    private final SSLSocketFactory mDelegate;

    public SSLSocketFactoryCompat(X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers and the default random source are used, so the client offers no
            // certificate of its own.
            context.init(null, new TrustManager[]{trustManager}, null);
            mDelegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS provider or a rejected trust manager surfaces as an unchecked
            // exception from the constructor.
            throw new IllegalStateException(e);
        }
    }

    private Socket enableTls(Socket socket) {
        // Plain sockets pass through unchanged; only SSLSockets get the protocol list.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
