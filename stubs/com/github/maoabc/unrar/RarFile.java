/* Stand-in for the unrar library's archive reader (com.github.maoabc.unrar, not served): reads and unpacks RAR archives through junrar. */
package com.github.maoabc.unrar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RarFile {
    private final File file;

    public RarFile(String path) {
        this.file = new File(path);
    }

    /** True when any entry (or the header block) needs a password. */
    public boolean isEncrypted() throws IOException {
        try (Archive archive = new Archive(file)) {
            return archive.isPasswordProtected();
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    public List<RarEntry> getEntries(String password) throws IOException {
        try (Archive archive = new Archive(file, password)) {
            List<RarEntry> entries = new ArrayList<>();
            for (FileHeader header : archive.getFileHeaders()) {
                entries.add(new RarEntry(header));
            }
            return entries;
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    /** Unpacks the named entry into the callback; a wrong password or damaged data throws IOException. */
    public void extract(String entryName, final UnrarCallback callback) throws IOException {
        try (Archive archive = new Archive(file, callback.needPassword())) {
            for (FileHeader header : archive.getFileHeaders()) {
                if (new RarEntry(header).getName().equals(entryName)) {
                    archive.extractFile(header, new OutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            write(new byte[]{(byte) b}, 0, 1);
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            callback.processData(ByteBuffer.wrap(b, off, len), len);
                        }
                    });
                    break;
                }
            }
        } catch (RarException e) {
            throw new IOException(e);
        } finally {
            callback.close();
        }
    }
}
