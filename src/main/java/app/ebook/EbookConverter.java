/*
 * Converts an ebook into an EPUB in the same folder, named after the source file without its
 * extension. If that EPUB already exists it is returned without converting again. Otherwise the
 * converter's output is renamed to it, and the target path is returned whether or not the file now
 * exists.
 */
package app.ebook;

import com.longluo.ebookreader.libs.LibMobi;

import java.io.File;

public class EbookConverter {
    public static File toEpub(String ebookPath) {
        File ebook = new File(ebookPath);
        String bookDir = ebook.getParent();
        String bookName = stripExtension(ebook.getName());
        File targetEpub = new File(bookDir, bookName+".epub");
        if (targetEpub.exists()) {
            return targetEpub;
        }
        LibMobi.convertToEpub(ebookPath, new File(bookDir, bookName).getPath());
        // the converted file is expected at bookDir/bookName + bookName + ".epub"
        File srcEpub = new File(bookDir, bookName+bookName+".epub");
        if (srcEpub.exists()) {
            srcEpub.renameTo(targetEpub);
        }
        return targetEpub;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf(".");
        // A dot at index 0, as in ".mobi", counts as no extension, so the name is never cut down
        // to an empty string.
        if (dot == -1 || dot <= 0) {
            return name;
        }
        return name.substring(0, dot);
    }
}
