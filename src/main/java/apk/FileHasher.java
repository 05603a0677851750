package apk;

import cn.hutool.crypto.SecureUtil;

import java.io.File;

/** MD5 of a file as lowercase hex, as the download info gives it. */
public class FileHasher {
    public static String hashFile(String path) {
        return SecureUtil.md5(new File(path));
    }
}
