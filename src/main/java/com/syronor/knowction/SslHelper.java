/*
 * Builds an SSLSocketFactory whose trust store holds only the certificate from the client.cer
 * asset, and keeps the matching X509TrustManager that OkHttp needs alongside it. ApiClient calls
 * createSocketFactory first and getTrustManager after it.
 */
package com.syronor.knowction;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    public static SslHelper instance;

    public static SslHelper getInstance() {
        if (instance != null) return instance;
        instance = new SslHelper();
        return instance;
    }



    /**
     * 通过 client.cer 证书 创建信任该证书的 CA 对象
     */
    private InputStream certStream = null;

    private X509TrustManager trustManager;

    /**
     * The trust manager of the last createSocketFactory call, which OkHttp needs beside the factory.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public SSLSocketFactory createSocketFactory() {
        SSLContext sc = null;
        try {
            // The asset is opened again on each call, because the stream is closed once the
            // certificate has been parsed.
            certStream = AppContext.getInstance().getContext().getAssets().open("client.cer");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            //得到证书的实例
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try {
                ca = cf.generateCertificate(certStream);
            } finally {
                certStream.close();
            }
            // 创建一个默认类型的keystore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty in-memory keystore, which must happen before
            // the certificate is added under the alias ca.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            //信任的证书
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // Trust managers built from that keystore accept only chains that end at the loaded
            // certificate.
            trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Any failure above is only printed, leaving sc null, so null is returned and trustManager
        // keeps its earlier value.
        return (sc != null ? sc.getSocketFactory() : null);
    }

}
