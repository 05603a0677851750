/*
 * Masks strings by XOR-ing each byte with a byte of the app's signing-certificate signature and
 * with a fixed mask byte, then passing the result to ByteEncoder. The signature bytes come from
 * the package manager and are cached in the static key, which encrypt fills lazily from the
 * application context. If the key cannot be read, encrypt returns null.
 */
package app.ebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.elvator.support.Fusion;
import com.elvator.book.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureCipher {
    /**
     * Cached signature bytes. The field is public and static, so any assignment to it changes the
     * output of every later encrypt call.
     */
    public static byte[] key;

    public static String encrypt(String s) {
        if (key == null) {
            key = readSignatures(AppSettings.getInstance().getContext());
        }
        byte seed = deriveMask();
        byte []ssBytes = null;
        byte []resultBytes = null;
        String ensStr="";
        // Without the app's signature (an unsigned package) nothing can be signed.
        if (Fusion.isEmpty(s) || key == null) {
            return null;
        } else {
            ssBytes = s.getBytes();
        }
        resultBytes = new byte[ssBytes.length];
        // 每个字节与签名对应字节（超出长度时取最后一个）及掩码异或
        for (int i = 0; i < ssBytes.length; i++) {
            // For example, with a 3-byte key and a 5-byte input, bytes 3 and 4 both use key[2].
            byte ku = (i <= key.length - 1) ? key[i] : key[key.length - 1];
            resultBytes[i] = (byte) (ssBytes[i] ^ ku ^ seed);
        }
        ensStr = ByteEncoder.encode(resultBytes);
        return ensStr;
    }

    /**
     * Folds the four category bytes into the start value by XOR: 0b01011000 ^ 0b00000011 gives
     * 0b01011011, the same on every call.
     */
    public static byte deriveMask() {
        byte[] category = { (byte)0b00000000, (byte)0b00000000, (byte)0b00000000, (byte)0b00000011 };
        byte xor = 0b01011000;
        for (int i = 0; i < 4; i++) {
            xor = (byte) (xor ^ category[i]);
        }
        return xor;
    }
    public static byte[] readSignatures(Context ctx)
    {
        try
        {
            // get app signature
            Signature sig[] = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // With several signers each pass overwrites key, so the last certificate's signature
            // is kept. On an exception, the earlier key value is returned.
            for (int index = 0; index < sig.length; index++) {
                InputStream input = new ByteArrayInputStream(sig[index].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
                key = cert.getSignature();
            }
        }
        catch (Exception e)
        {
        }
        return key;
    }
}
