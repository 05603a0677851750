/*
 * Turns a request's parameter text into the "secret_key" value. Each byte is XOR-ed with bytes
 * from the app's signing certificate and with a fixed one-byte seed, then the result is
 * Base64-encoded. The certificate bytes are loaded on the first call and cached in the static
 * signingKey.
 */
package com.elvator.book.zssqbook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 请求签名：将参数串与应用签名证书的签名字节及固定种子逐字节异或，再做Base64编码。
 */

public class SignatureUtil {

    /**
     * This static cache is filled on the first sign call and shared by every caller afterwards.
     */
    public static byte[] signingKey;

    /**
     * 将字符串与签名证书字节及种子异或后Base64编码，字符串为空时返回null
     */
    public static String sign(Context context, String message) {
        if (signingKey == null)
            signingKey = loadSigningKey(context);

        byte seedKey = getSeed();
        if (TextUtils.isEmpty(message))
            return null;
        // getBytes with no argument uses the platform's default charset.
        byte[] mesByte = message.getBytes();
        byte[] byteTemp = new byte[mesByte.length];

        for (int i = 0; i < mesByte.length; i++) {
            // Message bytes past the key's length reuse the key's last byte. A 5-byte key with a
            // 7-byte message uses key bytes 0 to 4, then byte 4 twice.
            byte keyByte = (i <= signingKey.length - 1) ? signingKey[i] : signingKey[signingKey.length - 1];
            byteTemp[i] = (byte) (mesByte[i] ^ keyByte ^ seedKey);
        }
        // The DEFAULT flag wraps long output and ends it with a line break, which becomes part of
        // the returned value.
        return Base64.encodeToString(byteTemp, Base64.DEFAULT);

    }

    /**
     * Folds each byte of srand into the starting byte by XOR, so the seed is the same on every
     * call.
     */
    public static byte getSeed()
    {
        byte[] srand = {0x00, 0x00, 0x00, 0x03};
        byte seedKey = (byte) 0x58;
        for (byte n : srand)
        {
            seedKey ^= n;
        }
        return seedKey;
    }

    /**
     * 读取应用签名证书的签名字节
     */
    public static byte[] loadSigningKey(Context c) {
        PackageInfo pinfo = null;
        CertificateFactory cf = null;
        try {
            pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            cf = CertificateFactory.getInstance("X.509");
            // When there are several signatures, each certificate overwrites signingKey and the
            // last one is kept. Any exception leaves signingKey with whatever value it already
            // had.
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream bais = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
                signingKey = cert.getSignature();
            }
        } catch (Exception e) {
        }

        return signingKey;
    }
}
