/* Stand-in for the unrar library's extraction callback (com.github.maoabc.unrar, not served): RarFile.extract hands it the password and the unpacked bytes. */
package com.github.maoabc.unrar;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface UnrarCallback {
    void close() throws IOException;

    String needPassword();

    void processData(ByteBuffer bytes, int len) throws IOException;
}
