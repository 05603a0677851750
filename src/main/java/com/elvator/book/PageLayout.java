/*
 * Splits a memory-mapped plain-text book into screen pages and draws them on an Android Canvas.
 * The byte offsets pageStart and nextOffset bound the current page: fillPageLines, refresh,
 * loadPreviousPage and prevPage move them, using readLineBytes or readBytesBefore to fetch one
 * paragraph's bytes, decode to turn them into text, and measured width capped at charsPerLine to
 * wrap the text. The wrapped lines go into a static list, which drawPage and drawPageWithSelection
 * read while holding its lock. Separate stream scans (countPages, computePageNumber, seekPage)
 * count wrapped lines byte by byte for each charset, which gives page totals and page numbers
 * without decoding. setCharset must run before any utf-16 decoding, because it captures the
 * byte-order mark.
 */
package com.elvator.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Each instance serves one open file. Because the list of page lines is static, the constructor
 * clears it, which also empties the page of any instance created earlier.
 */
public class PageLayout {
    /**
     * All paging reads use absolute get(index) on this buffer, so its position does not matter to
     * them. readText is the one exception: it moves the position before it reads.
     */
    private MappedByteBuffer fileBuffer = null;
    /**
     * Upper bound for forward reads. A page is at the end once nextOffset reaches this value.
     */
    private long fileLength = 0;
    private int pageStart = 0; // 当前页起始字节偏移
    private int nextOffset = 0; // 下一页起始字节偏移
    /**
     * decode passes any name other than "utf-16" and "UTF-8" straight to String. The counting and
     * seeking scans branch only on "utf-16", "utf-8", "UTF-8", "gb2312" and "big5" (big5 matched
     * without regard to case). Any other name skips every scan branch.
     */
    private String charset = "GBK";
    /**
     * When this is non-null, it is stretched over the whole page. When it is null, backgroundColor
     * is painted instead.
     */
    private Bitmap background = null;

    private int width; //页面宽度
    private int height; //页面高度
    private Paint textPaint;
    private Paint highlightPaint;

    /**
     * The shared cursor that fillPageLines reloads with pageStart and the current lines. getPage
     * returns this same object, while readNextPage builds a separate one.
     */
    private final TextCursor page = new TextCursor();
    /**
     * Also serves as the lock in the draw methods. A synchronizedList guards its own methods with
     * the wrapper object, so holding that lock keeps other threads from refilling the list
     * mid-draw.
     */
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<String>()); // 保存页面行
    private int textSize = 24; //字体大小
    private int textColor = Color.BLACK; //字体颜色
    private int backgroundColor = 0xFFFF9E85; //背景颜色
    /**
     * Text width available inside the horizontal padding. It is the limit passed to breakText when
     * wrapping.
     */
    private float lineWidth;
    //每页中可以显示的行数
    private int linesPerPage;
    //每行最大字数
    private int charsPerLine;
    /**
     * Set only by prevPage: true once a backward step finds nothing before the page.
     */
    private boolean firstPage;
    /**
     * Set only by refresh: true when no bytes remain after the current page.
     */
    private boolean endReached;

    private int paddingX = 15;
    private int paddingY = 20;
    /**
     * Page height minus top and bottom padding. It is divided by textSize to get linesPerPage.
     */
    private float contentHeight;

    /**
     * Created lazily by getPageNumberPaint and then kept for the life of the instance.
     */
    private Paint pageNumberPaint;

    /**
     * Builds the paints and derives the page geometry from the view size and the font size in the
     * settings. It then picks the background from the background mode in the settings. fileBuffer
     * and fileLength are only stored here; they are read later.
     */
    public PageLayout(Context context, int pageHeight, int pageWidth, MappedByteBuffer fileBuffer, long fileLength) {
        // 清空页面行集合
        lines.clear();

        //设置宽度
        this.width = pageWidth;
        //设置高度
        this.height = pageHeight;
        this.fileBuffer = fileBuffer;
        this.fileLength = fileLength;
        //配置画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Align.LEFT);
        // The assignment inside the call keeps the textSize field equal to the paint's size.
        // linesPerPage and the baseline step in the draw methods both depend on that field.
        textPaint.setTextSize(textSize = AppSettings.getInstance().getFontSize());
        // A monospace face gives each glyph a predictable width. This keeps breakText results
        // stable across lines.
        textPaint.setTypeface(Typeface.MONOSPACE);

        // Same size and typeface as textPaint, only red. Because of this, drawPageWithSelection
        // can measure a run with either paint and get the same x offset.
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setTextAlign(Align.LEFT);
        highlightPaint.setTextSize(textSize);
        highlightPaint.setColor(Color.RED);
        highlightPaint.setTypeface(Typeface.MONOSPACE);

        // For example, width 480 gives lineWidth 450, and height 800 gives contentHeight 760.
        lineWidth = width - paddingX * 2;
        contentHeight = height - paddingY * 2;
        // For example, 760 / 24 gives 31 lines. The cast truncates, so a partial last line is
        // dropped. The character cap computed below is used both by the byte-counting scans and as
        // a limit on each wrapped line.
        linesPerPage = (int) (contentHeight / textSize);
        // 用一段示例文字测量每行可容纳的字数
        charsPerLine = textPaint.breakText("先别急距离判决还有不少时间的会有办法的楚峰沉声道周文苦笑道峰哥你这是骗我呢还是骗自已唐明他家里只是普通的农民那混蛋的老子可是堂堂市长彼此根本就不是一个级别的啊总以为这", true, lineWidth, null);

        // Mode values outside 0 to 6 keep the defaults: no bitmap, the field's initial colour and
        // black text. Modes 0, 1, 4 and 6 load bitmaps; modes 2, 3 and 5 use flat colours.
        switch (AppSettings.getInstance().getBackgroundMode()) {
            case 0:
                background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_bg_1)).getBitmap();
                break;
            case 1:
                background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_bg_7)).getBitmap();
                break;
            case 2:
                background = null;
                backgroundColor = 0xFFCCFFCC;
                break;
            case 3:
                background = null;
                backgroundColor = 0xFF333333;
                textColor = Color.WHITE;
                break;
            case 4:
                background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_bg_2)).getBitmap();
                break;
            case 5:
                background = null;
                backgroundColor = Color.WHITE;
                break;
            case 6:
                background = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.read_bg_6)).getBitmap();
                textColor = Color.LTGRAY;
                break;
        }

        // Applied after the switch because modes 3 and 6 change textColor. The pageNumberPaint
        // created later also copies textColor.
        textPaint.setColor(textColor);
    }

    /**
     * The context is not used. The method only runs the line count for the file path.
     */
    private void indexFile(Context context, String filePath) {
        countPages(filePath);
    }

    /**
     * Counts display lines across the whole file and stores the page total in
     * BookContentRead.mTotalPage. Each paragraph takes ceil(numChars / charsPerLine) lines, and
     * an empty paragraph takes one. If the file cannot be opened, nothing is stored. A charset
     * other than those listed leaves numLines at 0.
     */
    private void countPages(String file) {
        FileInputStream input = null;
        // The file is read through a fresh stream in 4096-byte chunks, not through the mapped
        // buffer. A chunk boundary can therefore split a multi-byte character, which the
        // carry-over lines in each branch handle.
        byte[] buffer = new byte[4096];
        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }

        int numChars = 0;
        int numLines = 0;

        // In utf-16 every code unit is two bytes, and a newline is 0x0A paired with 0x00 in either
        // order, so both byte orders are matched.
        if (charset.equals("utf-16")) {
            try {
                int bytes = input.read(buffer);
                // Starting at 2 steps over the two-byte byte-order mark in the first chunk only.
                // Later chunks restart at 0.
                int i = 2;
                numChars = 0;
                numLines = 0;

                while (bytes != -1) {
                    for (; i < bytes; i++) {
                        byte b = buffer[i];
                        // The pre-increment makes the pair consume two bytes. The loop's own i++
                        // then moves to the next pair.
                        byte b1 = buffer[++i];
                        if ((b == '\n' && b1 == 0) || (b == 0 && b1 == '\n')) {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                // Ceiling division. For example, 45 characters with charsPerLine
                                // 20 gives 45 % 20 = 5, which is above 0, so 2 + 1 = 3 display
                                // lines.
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                                numChars = 0;
                            }
                        } else {
                            numChars++;
                        }
                    }

                    bytes = input.read(buffer);
                    i = 0;
                }
                // Counts the last paragraph, which has no terminator. When numChars is 0 this adds
                // nothing.
                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {
            int i = 0;
            // The uppercase name is treated as a file that opens with a three-byte BOM, so
            // counting starts past it.
            if (charset.equals("UTF-8")) {
                i = 3;
            }
            try {
                int readBytes = input.read(buffer);
                numChars = 0;
                numLines = 0;

                while (readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        // A CR directly followed by LF in the same chunk ends a paragraph. The i++
                        // below consumes the LF so it is not counted a second time as a bare
                        // newline.
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                            }
                            numChars = 0;
                            i++;
                        } else if (b == '\n') {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                                numChars = 0;
                            }
                        } else {
                            numChars++;
                            // utf-8
                            if ((b & 0x80) != 0)
                            {
                                // The lead byte gives the sequence length, and its continuation
                                // bytes are skipped so numChars counts characters, not bytes. For
                                // example, lead byte 0xE4 matches 1110xxxx, i grows by 2, and the
                                // loop's i++ makes three bytes consumed in all.
                                if ((b & 0xe0) == 0xc0)//2 - 110 xxxx 192
                                    i++;
                                else if ((b & 0xf0) == 0xe0)//3 - 1110 xxxx 224
                                    i += 2;
                                else if ((b & 0xf8) == 0xf0)//4 - 1111 0xxx 240
                                    i += 3;
                                else if ((b & 0xfc) == 0xf8)//5 - 1111 10xx 248
                                    i += 4;
                                else if ((b & 0xfe) == 0xfC)//6 - 1111 110x 252
                                    i += 5;
                            }
                        }
                        i++;
                    }
                    // A sequence that ran past the chunk end leaves i beyond readBytes, and the
                    // excess becomes the start index in the next chunk. For example, i = 4098 with
                    // readBytes 4096 starts the next chunk at 2.
                    i = i == readBytes ? 0 : i - readBytes;
                    readBytes = input.read(buffer);
                }
                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (charset.equals("gb2312")) {
            // Bytes with the high bit set are read as the first byte of a two-byte pair; all other
            // bytes are single-byte characters.
            int i = 0;
            try {
                int readBytes = input.read(buffer);
                numChars = 0;
                numLines = 0;

                while (readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                            }
                            numChars = 0;
                            i++;
                        } else if (b == '\n') {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                            }
                            numChars = 0;
                        } else {
                            if ((b & 0x80) != 0)
                                i++;
                            // If the high bit was set, the second byte was skipped just above, so
                            // the pair counts as one character.
                            numChars++;
                        }
                        i++;
                    }
                    // A pair split across chunks leaves i one past the end. The next chunk then
                    // starts at 1, skipping that pair's second byte.
                    i = i == readBytes ? 0 : 1;
                    readBytes = input.read(buffer);
                }
                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (charset.equalsIgnoreCase("big5")) {
            int i = 0;
            try {
                int readBytes = input.read(buffer);
                numChars = 0;
                numLines = 0;

                while (readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                            }
                            numChars = 0;
                            i++;
                        } else if (b == '\n') {
                            if (numChars == 0) {
                                numLines++;
                            } else {
                                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
                            }
                            numChars = 0;
                        } else {
                            if ((b & 0xff) > 0x80)
                                i++;
                            // An unsigned value above 0x80 was taken as a two-byte lead, and its
                            // second byte was skipped, so the pair counts once.
                            numChars++;
                        }
                        i++;
                    }
                    // The same split-pair carry as in the gb2312 branch.
                    i = i == readBytes ? 0 : 1;
                    readBytes = input.read(buffer);
                }
                numLines += (numChars % charsPerLine > 0) ? (numChars / charsPerLine + 1) : (numChars / charsPerLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // input is non-null here, because the method already returned when opening failed.
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ceiling division again. For example, 95 lines with linesPerPage 31 gives 95 % 31 = 2,
        // which is above 0, so 3 + 1 = 4 pages.
        BookContentRead.mTotalPage = (numLines % linesPerPage > 0) ? (numLines / linesPerPage + 1) : (numLines / linesPerPage);
    }

    /**
     * Removes leading bytes that cannot start a character in the given charset and returns a new
     * array, except in the cases below that return the buffer itself. Names other than the five
     * listed make it return null.
     */
    private byte[] skipPartialChar(String charset, byte[] buffer) {
        if (charset.equals("utf-8")) {
            // 跳过开头不完整的 UTF-8 字符
            int numSkip = 0;
            // Advances past continuation bytes until a lead byte or an ASCII byte appears.
            // Everything before that point is dropped.
            while (!isUtf8LeadByte(buffer[numSkip])) {
                numSkip++;
            }
            byte[] returnBuffer = new byte[buffer.length - numSkip];
            System.arraycopy(buffer, numSkip, returnBuffer, 0, buffer.length - numSkip);
            return returnBuffer;
        } else if (charset.equals("gb2312")) {
            int numSkip = 0;

            // The parity check runs only when the first byte has the high bit set. An ASCII first
            // byte is always a whole character.
            if ((buffer[0] & 0x80) != 0) {
                // 从末尾向前按单/双字节回退，落在 -2 说明首字节是半个双字节字符
                int i = buffer.length - 1;
                do {
                    if ((buffer[i] & 0x80) == 0)
                        i--;
                    else
                        i -= 2;
                } while (i >= 0);

                // For example, with bytes [0xB0, 0xA1, 0xC4], i starts at 2. 0xC4 is high, so i
                // moves to 0, and 0xB0 is high, so i moves to -2. Landing at -2 means one byte is
                // dropped.
                if (i == -2)
                    numSkip = 1;
            }
            byte[] ret = new byte[buffer.length - numSkip];
            System.arraycopy(buffer, numSkip, ret, 0, buffer.length - numSkip);
            return ret;
        } else if (charset.equals("utf-16")) {
            // Returned unchanged. readBytesBefore moves in two-byte steps from the offset it was
            // given.
            return buffer;
        } else if (charset.equals("UTF-8")) {
            // Same scan as "utf-8". The case of the name only matters to the BOM handling
            // elsewhere.
            int numSkip = 0;
            while (!isUtf8LeadByte(buffer[numSkip])) {
                numSkip++;
            }
            byte[] ret = new byte[buffer.length - numSkip];
            System.arraycopy(buffer, numSkip, ret, 0, buffer.length - numSkip);
            return ret;
        } else if (charset.equals("big5")) {
            // The loop stops at the first byte at or below 0x80. If it runs through every byte,
            // the original buffer is returned as is.
            int len = buffer.length;
            int numSkip;

            for (numSkip = 0; numSkip < len; numSkip++) {
                int unsignedByte = buffer[numSkip] & 0xff;

                if (unsignedByte <= 0x80)
                    break;

                if (unsignedByte >= 64 && unsignedByte >= 254) {
                    numSkip++;
                    break;
                }
            }
            if (numSkip == len) {
                return buffer;
            }
            byte[] returnBuffer = new byte[buffer.length - numSkip];
            System.arraycopy(buffer, numSkip, returnBuffer, 0, buffer.length - numSkip);

            return returnBuffer;
        }
        return null;
    }

    /**
     * The size comes from the text passed on the first call only. Later calls return the cached
     * paint, even when their text is of a different length.
     */
    private Paint getPageNumberPaint(String pageNumber) {
        if (pageNumberPaint == null) {
            pageNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pageNumberPaint.setTextAlign(Align.LEFT);
            // The integer division spreads the text across the width. For example, width 480 and a
            // 12-character label give text size 40.
            pageNumberPaint.setTextSize(width / pageNumber.length());
            pageNumberPaint.setColor(textColor);
            pageNumberPaint.setTypeface(Typeface.MONOSPACE);
        }
        return pageNumberPaint;
    }

    /**
     * Lays out one page starting at nextOffset and leaves nextOffset at the first byte not shown,
     * so refresh can start the next page there. pageStart is not changed here; callers set it
     * first.
     */
    protected void fillPageLines() {
        lines.clear();
        // Stops when the page is full or the file runs out. A short last page keeps fewer lines.
        while (lines.size() < linesPerPage && nextOffset < fileLength) {
            byte[] lineBytes = readLineBytes(nextOffset);
            // Advanced by the whole paragraph. The rewind below gives back any part of it that did
            // not fit.
            nextOffset += lineBytes.length;
            String textLine = decode(lineBytes, charset);
            // The terminator found here is removed from the text and appended to the final wrapped
            // piece. getPageText and the content description keep paragraph breaks that way, while
            // the draw methods strip it again.
            String paragraphIndent = "\r\n";
            if (textLine.indexOf(paragraphIndent) != -1) {
                textLine = textLine.replaceAll(paragraphIndent, "");
            } else {
                paragraphIndent = "\n";
                if (textLine.indexOf(paragraphIndent) != -1) {
                    textLine = textLine.replaceAll(paragraphIndent, "");
                } else {
                    paragraphIndent = "";
                }
            }

            // 如果是一个空行（空段落）
            if (textLine.length() == 0) {
                // An empty paragraph still takes one display line, matching the count of one per
                // empty paragraph in the counting scans.
                lines.add(textLine + paragraphIndent);
            }

            while (textLine.length() > 0) { // 将一行数据分解为多行返回
                // breakText gives how many characters fit the width, and the min caps it at the
                // pre-measured charsPerLine. A line therefore never holds more characters than the
                // page-count scans assumed.
                int charsPerLine = Math.min(textPaint.breakText(textLine, true, lineWidth, null), this.charsPerLine);
                // An empty remainder means this is the paragraph's last piece, so it carries the
                // terminator.
                if (textLine.substring(charsPerLine).length() == 0) {
                    lines.add(textLine.substring(0, charsPerLine) + paragraphIndent);
                } else
                    lines.add(textLine.substring(0, charsPerLine));
                textLine = textLine.substring(charsPerLine);
                // Leaves the rest of the paragraph in textLine when the page fills. That rest is
                // handled by the rewind below.
                if (lines.size() >= linesPerPage) {
                    break;
                }
            }
            // Moves nextOffset back by the byte length of the unused remainder plus its
            // terminator. For example, in GBK, if 70 double-byte characters and "\r\n" remain, 142
            // bytes are given back.
            if (textLine.length() != 0) {
                try {
                    nextOffset -= (textLine + paragraphIndent).getBytes(charset).length;

                    // Java's UTF-16 encoder writes a two-byte BOM before the text, so the encoded
                    // length is two more than the bytes in the file. Adding 2 cancels that.
                    if (charset.equals("utf-16")) {
                        nextOffset += 2;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // The joined text of the page becomes the page view's content description, for
        // accessibility services.
        View pageView = BookContentRead.getPageView();
        if (pageView != null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                builder.append(line);
            }
            pageView.setContentDescription(builder.toString());
        }

        // The page's start offset and its wrapped lines are handed to the shared cursor.
        page.load(pageStart, lines);
    }

    /**
     * Builds the page that ends where the current page starts. It walks backwards paragraph by
     * paragraph until at least linesPerPage lines are gathered or the start of the file is
     * reached. Then it trims the surplus from the front and points both offsets at the result's
     * first byte. The lines it returns are not stored.
     */
    public Vector<String> loadPreviousPage() {
        if (pageStart < 0) {
            pageStart = 0;
        }

        Vector<String> result = new Vector<String>();
        // Each pass pulls one earlier paragraph, and pageStart walks back by that paragraph's byte
        // length.
        while (result.size() < linesPerPage && pageStart > 0) {
            Vector<String> lineCache = new Vector<String>();
            byte[] lineBytes = readBytesBefore(pageStart);
            pageStart -= lineBytes.length;
            String textLine = decode(lineBytes, charset);
            // The terminator is kept before every CR and LF is removed from the text. Only the
            // last wrapped piece gets it back.
            String lineEnd = textLine.endsWith("\r\n") ? "\r\n" : (textLine.endsWith("\n") ? "\n" : "");
            textLine = textLine.replaceAll("[\r\n]", "");

            if (textLine.length() == 0)
                lineCache.add(textLine + lineEnd);
            while (textLine.length() > 0) {
                int charsPerLine = Math.min(textPaint.breakText(
                        textLine, true, lineWidth, null), this.charsPerLine);
                // The terminator goes on a piece only when that piece takes the rest of the
                // paragraph, matching how fillPageLines splits lines.
                lineCache.add(textLine.substring(0, charsPerLine)
                        + (charsPerLine == textLine.length() ? lineEnd : ""));
                textLine = textLine.substring(charsPerLine);
            }
            // Inserting at index 0 keeps the earlier paragraph above the lines already gathered.
            result.addAll(0, lineCache);
        }

        // Each line dropped from the front moves pageStart forward by its encoded size. For
        // example, with a limit of 31 and 35 lines gathered, four leading lines go, and their
        // bytes are added back.
        while (result.size() > linesPerPage) {
            try {
                if (charset.equals("utf-16")) {
                    // At file start, the two-byte BOM comes before the first line, so it is
                    // stepped over first. After that, each character is counted as two bytes,
                    // without the BOM that getBytes would add.
                    if (pageStart <= 0)
                        pageStart += 2;
                    pageStart += result.get(0).length() * 2;
                } else {
                    pageStart += result.get(0).getBytes(charset).length;
                }
                result.remove(0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The two offsets are made equal, so a following fillPageLines lays the page out forwards
        // from this point.
        nextOffset = pageStart;
        return result;
    }

    /**
     * Either flags the first page or steps back one page and relays it. Holding the instance lock
     * keeps it from interleaving with refresh.
     */
    public synchronized void prevPage() {
        // In utf-16, an offset of 2 or less has only the BOM before it, so it counts as the
        // beginning.
        if (pageStart <= 0 || (charset.equals("utf-16") && pageStart <= 2)) {
            pageStart = 0;
            firstPage = true;
            return;
        }
        firstPage = false;
        loadPreviousPage();
        fillPageLines();
    }

    /**
     * Returns the bytes of the paragraph that ends at offset. These run from the byte after the
     * previous newline up to offset, with at most 4096 bytes taken.
     */
    protected byte[] readBytesBefore(int offset) {
        int nextStart;
        int maxRunLength = 4096;

        if (charset.equals("utf-16")) {
            int prevPos = offset - 2; // skip 0x0A 0x00 or 0x00 0x0A that denotes the line
            int curOffset = prevPos;
            // The scan stops at the start of the file, or once the run reaches the maximum length.
            while (curOffset > 0 && offset - curOffset < maxRunLength) {
                byte b1 = fileBuffer.get(curOffset);
                byte b2 = fileBuffer.get(curOffset + 1);
                // A newline found at prevPos is the terminator of the paragraph being read, so it
                // is skipped. The next newline found ends the paragraph before it.
                if ((b1 == '\n' && b2 == 0 && curOffset != prevPos) ||
                        (b1 == 0 && b2 == '\n' && curOffset != prevPos)) {
                    // The paragraph starts just past the newline pair, so the newline itself is
                    // excluded.
                    curOffset += 2;
                    break;
                }
                curOffset -= 2;
            }
            nextStart = curOffset;
        } else {
            int prevPos = offset - 1; // skip 0x0A
            int curOffset = prevPos;
            while (curOffset > 0 && offset - curOffset < maxRunLength) {
                if (fileBuffer.get(curOffset) == '\n' && curOffset != prevPos) {
                    curOffset++;
                    break;
                }
                curOffset--;
            }
            nextStart = curOffset;
        }
        // Clamps to the file start, so the copy below never reads a negative index.
        if (nextStart < 0) {
            nextStart = 0;
        }
        // The copy excludes the byte at offset, which is the first byte of the page that follows.
        byte[] buffer = new byte[offset - nextStart];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = fileBuffer.get(i + nextStart);
        }
        // 读满最大长度时开头可能截断了多字节字符，跳过不完整的部分
        if (buffer.length >= maxRunLength)
            buffer = skipPartialChar(charset, buffer);
        return buffer;
    }

    /**
     * Returns the bytes from offset up to and including the first newline. The result stops early
     * at the end of the file or at 4096 bytes, so a longer paragraph comes back in several calls.
     */
    protected byte[] readLineBytes(int offset) {
        int maxRunLength = 4096;
        int curOffset = offset;
        if (charset.equals("utf-16")) {
            // Reads whole two-byte units. The fileLength - 1 bound keeps the second get of each
            // pair inside the file.
            while (curOffset < fileLength - 1 && curOffset - offset < maxRunLength) {
                byte b1 = fileBuffer.get(curOffset++);
                byte b2 = fileBuffer.get(curOffset++);

                if ((b1 == '\n' && b2 == 0) || (b1 == 0 && b2 == '\n')) {
                    break;
                }
            }
        } else {
            // The newline is included in the result, because curOffset is incremented before the
            // check can break the loop.
            while (curOffset < fileLength && curOffset - offset < maxRunLength) {
                if (fileBuffer.get(curOffset++) == '\n') {
                    break;
                }
            }
        }
        // An offset at or past fileLength gives an empty array, and callers stop before that
        // happens.
        byte[] buffer = new byte[curOffset - offset];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = fileBuffer.get(i + offset);
        }
        return buffer;
    }

    /**
     * Returns the byte offset of each match, reading the file one paragraph at a time through
     * readLineBytes and decode. A match that crosses a paragraph break, or one of the 4096-byte
     * runs, is not found.
     */
    public List<Integer> findOffsets(String whatToSearch) {
        List<Integer> offsets = new ArrayList<>();

        int fromIndex = 0;
        int offset = 0;
        byte[] lineBytes;
        String textLine;
        // The loop stops one byte before the end, so it never starts a read on the final lone
        // byte.
        while (offset < fileLength - 1) {
            lineBytes = readLineBytes(offset);
            fromIndex = 0;
            textLine = decode(lineBytes, charset);
            int index;
            while ((index = textLine.indexOf(whatToSearch, fromIndex)) != -1) {
                // A match at the very start of the first search in a line sits at the line's own
                // offset. Any other match adds the encoded length of the text before it.
                if (fromIndex + index > 0) {
                    String prefix = textLine.substring(0, index);
                    try {
                        // For utf-16 lines after the first, decode added a BOM, and getBytes
                        // writes one too, so 2 is subtracted. The first line keeps the file's real
                        // BOM, which is already counted in offset.
                        offsets.add(offset + prefix.getBytes(charset).length
                                - (offset != 0 && charset.equals("utf-16") ? 2 : 0));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    offsets.add(offset);
                }
                // The search resumes after the match, so overlapping matches are not reported. For
                // example, "aa" is found once in "aaa".
                fromIndex = index + whatToSearch.length();
            }
            // Moves to the next paragraph by the raw byte count, not the decoded length.
            offset += lineBytes.length;
        }
        return offsets;
    }

    /**
     * 查找所有的章节
     *
     * @param chapters
     */
    public void findChapters(List<BookChapterItem> chapters, List<BookChapterItem> buhuaList) {
        String textLine;
        String patternStr, patternStr1;
        // Matches lines of the form 第…章 (or 节, 卷, 集, 部, 篇, 回) with one to nine characters between.
        // Both patterns must match the whole line, terminator included.
        patternStr = "^(\\s*第)(.{1,9})[章节卷集部篇回](\\s*)(.*)(\n|\r|\r\n)$";// 第xx章xx
        // Matches lines that start with digits, optionally followed by "." or "、", then a title.
        // Because it is tested second, a line matching both patterns only goes into chapters.
        patternStr1 = "^(\\s*\\d+)[.、]?(\\s*)(.+)(\n|\r|\r\n)$"; // 标准章节设置，形如 001 章节名
        byte[] lineBytes;
        int offset = 0;
        while (offset < fileLength) {
            lineBytes = readLineBytes(offset);
            textLine = decode(lineBytes, charset);

            if (Pattern.matches(patternStr, textLine)) {
                // The stored offset is the line's first byte, which setOffset can later jump to
                // directly.
                chapters.add(new BookChapterItem(offset, textLine));// 添加章节项
            } else if (Pattern.matches(patternStr1, textLine)) {
                buhuaList.add(new BookChapterItem(offset, textLine));
            }
            offset += lineBytes.length;
        }
    }


    /**
     * Sets both offsets equal, so the next fillPageLines or refresh lays out a page from this
     * byte.
     */
    public void setOffset(int offset) {
        pageStart = nextOffset = offset;
    }

    /**
     * Must be called after construction, because for utf-16 it reads the first two mapped bytes as
     * the BOM that decode prepends later.
     */
    public void setCharset(String charset) {
        this.charset = charset;

        if (charset.equals("utf-16")) {
            utfBom[0] = fileBuffer.get(0);
            utfBom[1] = fileBuffer.get(1);
        }
    }

    /**
     * countPages runs on a new thread and fills in the page total with no completion signal. The
     * total may still be unset when this returns.
     */
    public void loadAsync(final Context context, final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                indexFile(context, filePath);
            }
        }).start();

    }

    /**
     * Filled by setCharset for utf-16 files. decode prepends it to paragraphs taken from the
     * middle of the file.
     */
    byte utfBom[] = new byte[2];

    /**
     * Converts raw paragraph bytes to text. It returns null when the charset name is not
     * supported.
     */
    String decode(byte[] bytes, String charset) {
        try {
            if (charset.equals("utf-16")) {
                // A mid-file paragraph has no BOM, and Java's UTF-16 decoder reads BOM-less input
                // as big-endian. Prepending the file's own two bytes keeps the byte order right.
                if (bytes[0] == utfBom[0] && bytes[1] == utfBom[1]) {
                    return new String(bytes, charset);
                } else {
                    byte tmp[] = new byte[bytes.length + 2];
                    tmp[0] = utfBom[0];
                    tmp[1] = utfBom[1];
                    for (int i = 0; i < bytes.length; i++)
                        tmp[i + 2] = bytes[i];
                    return new String(tmp, charset);
                }
            } else if (charset.equals("UTF-8")) {
                // 去掉 UTF-8 的 BOM：0xEF 0xBB 0xBF
                if (bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                    // Offset 3 drops the BOM, so it never appears as a character in the first
                    // line.
                    return new String(bytes, 3, bytes.length - 3, charset);
                } else {
                    return new String(bytes, charset);
                }
            } else {
                return new String(bytes, charset);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getPageStart() {
        return pageStart;
    }

    /**
     * Joins the stored lines, terminators included, as the plain text of the current page.
     */
    public String getPageText() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Collects whole paragraphs from offset until at least 50 characters have been read, then cuts
     * the result to 50. For example, paragraphs of 30 and 40 characters give 70, which is cut to
     * 50.
     */
    public String getPreview(int offset) {
        StringBuilder builder = new StringBuilder();
        byte bytes[];
        while (offset < fileLength - 1) {
            bytes = readLineBytes(offset);
            offset += bytes.length;
            builder.append(decode(bytes, charset));
            if (builder.length() >= 50) break;
        }
        return builder.length() > 50 ? builder.toString().substring(0, 50) : builder.toString();
    }

    /**
     * Copies length bytes from offset and decodes them. This moves the shared buffer's position.
     * Math.toIntExact throws when length is beyond the int range.
     */
    public String readText(int offset, long length) {
        if (length <= 0) {
            return "";
        }

        byte[] buffer = new byte[Math.toIntExact(length)];

        fileBuffer.position(offset);
        fileBuffer.get(buffer, 0, (int) length);
        return decode(buffer, charset);
    }

    /**
     * Finds which page holds byteOffset by repeating the line count from the start of the file. It
     * also moves both offsets to the first byte of that page, and returns a 1-based page number.
     */
    public int computePageNumber(long byteOffset, String filePath) {
        FileInputStream input = null;
        byte[] buffer = new byte[4096];
        try {
            input = new FileInputStream(filePath);
        } catch (Exception e1) {
            // If the file cannot be opened, the offsets go to the file start and page 1 is
            // returned.
            setOffset(0);
            return 1;
        }
        int numChars = 0;
        int numLines = 0;
        // Byte just after the line that ended the most recent full page. It remains 0 while the
        // scan is still on page 1.
        int recentLineBegin = 0;
        // File position of the current chunk's first byte, so fPointer + i is an absolute file
        // offset.
        int fPointer = 0;

        try {
            if (charset.equals("utf-16")) {
                int bytes = input.read(buffer);
                int i = 0;

                while (bytes > 0) {
                    i = 0;

                    while (i < bytes) {
                        byte b = buffer[i];
                        byte b1 = buffer[++i];
                        if ((b == '\n' && b1 == 0) || (b == 0 && b1 == '\n')) {
                            // Unlike countPages, each newline adds exactly one line here; long
                            // paragraphs add further lines through the charsPerLine check below.
                            numLines++;

                            // When the line count reaches a multiple of linesPerPage, a new page
                            // starts at the next byte.
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!

                            numChars = 0;
                        } else {
                            numChars++;
                            // A paragraph wraps each time it fills charsPerLine characters. A
                            // newline right after the wrap is consumed, so a full line is not
                            // counted twice.
                            if (numChars == charsPerLine) {
                                numLines++;
                                if (numLines % linesPerPage == 0)
                                    recentLineBegin = fPointer + i + 1; // new page!
                                if (i + 2 < bytes && ((buffer[i + 1] == '\n' && buffer[i + 2] == 0)
                                        || (buffer[i + 1] == 0 && buffer[i + 2] == '\n')))
                                    i += 2;
                                numChars = 0;
                            }
                        }
                        // Stops at the first position at or past the target and lays out from the
                        // start of the page holding it.
                        if (fPointer + i >= byteOffset) {
                            setOffset(recentLineBegin);
                            // For example, with linesPerPage 31 and 70 lines counted, 70 / 31 + 1
                            // gives page 3. recentLineBegin was last set when the count reached
                            // 62.
                            return numLines / linesPerPage + 1;    // +1 because of page 1
                        }
                        i++;
                    }
                    fPointer += bytes;
                    bytes = input.read(buffer);
                }
            } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {

                int i = 0;
                // The BOM of an uppercase "UTF-8" file is skipped, as in countPages.
                if (charset.equals("UTF-8"))
                    i = 3;

                int readBytes = input.read(buffer);

                while (readBytes > 0) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        // CR followed by LF counts as one terminator, and i is moved onto the LF
                        // so the page boundary falls after it.
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else {
                            numChars++;
                            // utf-8
                            if ((b & 0x80) != 0)
                            {
                                if ((b & 0xe0) == 0xc0)//2 - 110 xxxx 192
                                    i++;
                                else if ((b & 0xf0) == 0xe0)//3 - 1110 xxxx 224
                                    i += 2;
                                else if ((b & 0xf8) == 0xf0)//4 - 1111 0xxx 240
                                    i += 3;
                                else if ((b & 0xfc) == 0xf8)//5 - 1111 10xx 248
                                    i += 4;
                                else if ((b & 0xfe) == 0xfC)//6 - 1111 110x 252
                                    i += 5;
                            }
                            // A wrap directly followed by CRLF or LF absorbs that terminator. For
                            // example, exactly 20 characters and then "\r\n" with charsPerLine 20
                            // counts one line, not two.
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' &&
                                        buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                if (numLines % linesPerPage == 0)
                                    recentLineBegin = fPointer + i + 1; // new page!
                                numChars = 0;
                            }
                        }
                        // The check runs after each character or terminator, so the target lands
                        // on the page that contains it.
                        if (fPointer + i >= byteOffset) {
                            setOffset(recentLineBegin);
                            return numLines / linesPerPage + 1;    // +1 because of page 1
                        }
                        i++;
                    }
                    // Carries a multi-byte sequence that ran past the chunk end into the next
                    // chunk, as in countPages.
                    i = i == readBytes ? 0 : i - readBytes;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);
                }
            } else if (charset.equals("gb2312")) {
                int i = 0;

                int readBytes = input.read(buffer);

                while (readBytes > 0) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else {
                            // A high-bit byte is taken as a two-byte pair, so i skips its second
                            // byte.
                            if ((b & 0x80) != 0)
                                i++;
                            numChars++;
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' &&
                                        buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                if (numLines % linesPerPage == 0)
                                    recentLineBegin = fPointer + i + 1; // new page!
                                numChars = 0;
                            }
                        }
                        if (fPointer + i >= byteOffset) {
                            setOffset(recentLineBegin);
                            return numLines / linesPerPage + 1;    // +1 because of page 1
                        }
                        i++;
                    }
                    // A pair that spanned the chunk boundary leaves one byte to skip in the next
                    // chunk.
                    i = i == readBytes ? 0 : 1;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);
                }
            } else if (charset.equalsIgnoreCase("big5")) {
                int i = 0;

                int readBytes = input.read(buffer);

                while (readBytes > 0) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            if (numLines % linesPerPage == 0)
                                recentLineBegin = fPointer + i + 1; // new page!
                            numChars = 0;
                        } else {
                            // Same two-byte rule as in countPages: an unsigned value above 0x80
                            // starts a pair.
                            if ((b & 0xff) > 0x80)
                                i++;
                            numChars++;
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' &&
                                        buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                if (numLines % linesPerPage == 0)
                                    recentLineBegin = fPointer + i + 1; // new page!
                                numChars = 0;
                            }
                        }
                        if (fPointer + i >= byteOffset) {
                            setOffset(recentLineBegin);
                            return numLines / linesPerPage + 1;    // +1 because of page 1
                        }
                        i++;
                    }
                    i = i == readBytes ? 0 : 1;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);
                }
            }
        } catch (Exception e) {
            // Any failure while reading resets to the file start and reports page 1.
            setOffset(0);
            return 1;
        } finally {
            if (null != input)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // This is reached when byteOffset lies past the end of the file, or when no branch matched
        // the charset. In that second case numLines is 0 and the offsets are left unchanged.
        return numLines / linesPerPage + 1;    // +1 because of page 1
    }

    /**
     * The context is not used; this only delegates.
     */
    public int computePageNumberFor(Context context, long byteOffset, String filePath) {
        return computePageNumber(byteOffset, filePath);
    }

    public long getFileLength() {
        return fileLength;
    }

    public int getTextSize() {
        return textSize;
    }

    //页码从1开始算
    public int seekPage(final int page, String filePath) {
        // Number of display lines to skip before the requested page, with the page clamped to the
        // total. For example, page 3 with 10 pages and 31 lines per page skips 62 lines. A total
        // of 0 makes the value negative.
        int pageOffset = (Math.min(page - 1, BookContentRead.mTotalPage - 1)) * linesPerPage;
        // The page number actually reached, which is returned on success. Asking for page 50 of 10
        // returns 10.
        int pageNumber = Math.min(page, BookContentRead.mTotalPage);
        int numLines = 0;
        int numChars = 0;
        int fPointer = 0;
        FileInputStream input = null;
        byte[] buffer = new byte[4096];    // 4K 读取缓冲区
        // A requested page below 1, or a total of 0, is rejected before the file is opened.
        if (pageOffset < 0)
            return -1;
        // Page 1 needs no scan, because it always starts at the first byte.
        if (pageOffset == 0) {
            nextOffset = pageStart = 0;
            return 1;
        }
        try {
            input = new FileInputStream(filePath);
            if (charset.equals("utf-16")) {
                int bytes = 0;
                // Index 0 is set at the bottom of the loop, so only the first chunk skips the BOM.
                int i = 2; // skip the BOM
                numChars = 0;
                numLines = 0;
                // Here the chunk is read at the top of the loop, while the other branches read
                // once before the loop and again at its end.
                while (numLines < pageOffset && bytes != -1) {
                    bytes = input.read(buffer);    // fill buffer from the file
                    while (i < bytes) {
                        byte b = buffer[i];
                        byte b1 = buffer[++i];
                        if ((b == '\n' && b1 == 0) ||
                                (b == 0 && b1 == '\n')) {
                            numLines++;

                            numChars = 0;
                        } else {
                            numChars++;
                            // A line that wraps exactly at a terminator absorbs that terminator,
                            // as in computePageNumber.
                            if (numChars == charsPerLine) {
                                numLines++;
                                if (i + 2 < bytes && ((buffer[i + 1] == '\n' && buffer[i + 2] == 0) ||
                                        (buffer[i + 1] == 0 && buffer[i + 2] == '\n')))
                                    i += 2;
                                numChars = 0;
                            }
                        }

                        // As soon as the skipped line count reaches the target, the page starts at
                        // the byte after the current one. For example, a terminator ending at
                        // absolute byte 1234 puts pageStart at 1235.
                        if (numLines == pageOffset) {
                            nextOffset = pageStart = fPointer + i + 1;
                            return pageNumber;
                        }
                        i++;
                    }
                    fPointer += bytes;
                    i = 0;
                }
            } else if (charset.equals("utf-8") || charset.equals("UTF-8")) {
                int i = 0;
                // 跳过 BOM
                if (charset.equals("UTF-8"))
                    i = 3;

                int readBytes = 0;
                // The first chunk is read before the loop, so the BOM skip applies to it.
                readBytes = input.read(buffer);    // fill buffer from the file
                while (numLines < pageOffset && readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            numChars = 0;
                        } else {
                            numChars++;
                            //utf-8
                            if ((b & 0x80) != 0)
                            {
                                if ((b & 0xe0) == 0xc0)//2 - 110 xxxx 192
                                    i++;
                                else if ((b & 0xf0) == 0xe0)//3 - 1110 xxxx 224
                                    i += 2;
                                else if ((b & 0xf8) == 0xf0)//4 - 1111 0xxx 240
                                    i += 3;
                                else if ((b & 0xfc) == 0xf8)//5 - 1111 10xx 248
                                    i += 4;
                                else if ((b & 0xfe) == 0xfC)//6 - 1111 110x 252
                                    i += 5;
                            }
                            // The same wrap rule as in computePageNumber; only the line count
                            // matters here.
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' && buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                numChars = 0;
                            }
                        }

                        if (numLines == pageOffset) {
                            nextOffset = pageStart = fPointer + i + 1;
                            return pageNumber;
                        }
                        i++;
                    }
                    // A multi-byte overshoot becomes the next chunk's start index.
                    i = i == readBytes ? 0 : i - readBytes;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);    // fill buffer from the file
                }
            } else if (charset.equals("gb2312")) {
                int i = 0;
                int readBytes = input.read(buffer);    // fill buffer from the file
                while (numLines < pageOffset && readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            numChars = 0;
                        } else {
                            // A high-bit byte starts a two-byte pair, and its second byte is
                            // skipped.
                            if ((b & 0x80) != 0)
                                i++;

                            numChars++;
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' &&
                                        buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                numChars = 0;
                            }
                        }

                        if (numLines == pageOffset) {
                            nextOffset = pageStart = fPointer + i + 1;
                            return pageNumber;
                        }
                        i++;
                    }
                    // The split-pair carry, as in the other gb2312 loops.
                    i = i == readBytes ? 0 : 1;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);    // fill buffer from the file
                }
            } else if (charset.equalsIgnoreCase("big5")) {
                int i = 0;
                int readBytes = input.read(buffer);    // fill buffer from the file
                while (numLines < pageOffset && readBytes != -1) {
                    while (i < readBytes) {
                        byte b = buffer[i];
                        if (b == '\r' && (i + 1 < readBytes && buffer[i + 1] == '\n')) {
                            i++;
                            numLines++;
                            numChars = 0;
                        } else if (b == '\n') {
                            numLines++;
                            numChars = 0;
                        } else {
                            // As in the other big5 loops, an unsigned value above 0x80 starts a
                            // pair.
                            if ((b & 0xff) > 0x80)
                                i++;
                            numChars++;
                            if (numChars == charsPerLine) {
                                if (i + 2 < readBytes && buffer[i + 1] == '\r' &&
                                        buffer[i + 2] == '\n')
                                    i += 2;
                                else if (i + 1 < readBytes && buffer[i + 1] == '\n')
                                    i++;
                                numLines++;
                                numChars = 0;
                            }
                        }

                        if (numLines == pageOffset) {
                            nextOffset = pageStart = fPointer + i + 1;
                            return pageNumber;
                        }
                        i++;
                    }
                    i = i == readBytes ? 0 : 1;
                    fPointer += readBytes;
                    readBytes = input.read(buffer);    // fill buffer from the file
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An I/O or open failure is reported as -1, and the offsets are left unchanged.
            return -1;
        } finally {

            if (null != input)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Reached when the file ends before the target line count, or when no branch matched the
        // charset.
        return -1;
    }

    /**
     * The context is not used; this only delegates.
     */
    public int seekPageFor(Context context, int page, String filePath) {
        return seekPage(page, filePath);
    }

    /**
     * Lays out the page that starts at nextOffset into a new cursor, without changing nextOffset,
     * pageStart or the shared lines. It returns null when the current page already reaches the end
     * of the file.
     */
    public TextCursor readNextPage() {
        if (nextOffset >= fileLength) { // 不能继续读下一页
            return null;
        }
        TextCursor result = new TextCursor();
        int offset = nextOffset;
        List<String> lineCache = new ArrayList<>();
        byte[] lineBytes;
        // Paragraphs are read, wrapped and rewound with the same rules as fillPageLines, but on a
        // local offset.
        while (lineCache.size() < linesPerPage && offset < fileLength) {
            lineBytes = readLineBytes(offset);
            offset += lineBytes.length;
            String textLine = decode(lineBytes, charset);
            String cpType = "\r\n";
            if (textLine.indexOf(cpType) != -1) {
                textLine = textLine.replaceAll(cpType, "");
            } else {
                cpType = "\n";
                if (textLine.indexOf(cpType) != -1) {
                    textLine = textLine.replaceAll(cpType, "");
                } else {
                    cpType = "";
                }
            }
            // 如果是一个空行（空段落）
            if (textLine.length() == 0)
                lineCache.add(textLine + cpType);
            while (textLine.length() > 0) { // 将一行数据分解为多行返回
                int chars = Math.min(textPaint.breakText(textLine, true,
                        lineWidth, null), this.charsPerLine);

                if (textLine.substring(chars).length() == 0) {
                    lineCache.add(textLine.substring(0, chars) + cpType);
                } else
                    lineCache.add(textLine.substring(0, chars));
                textLine = textLine.substring(chars);
                if (lineCache.size() >= linesPerPage) {
                    break;
                }
            }

            // The unused part of a paragraph is given back to the local offset only. Nothing else
            // reads that offset after the loop.
            if (textLine.length() != 0) {
                try {
                    offset -= (textLine + cpType).getBytes(charset).length;

                    // The BOM correction is made only when the current page does not start at the
                    // beginning of the file.
                    if ((pageStart != 0) && charset.equals("utf-16")) {
                        offset += 2;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }


        // The new cursor is tagged with the current page's start, not with nextOffset.
        result.load(pageStart, lineCache);
        return result;
    }

    /**
     * Returns the shared cursor itself, so later fillPageLines calls change what the holder sees.
     */
    public TextCursor getPage() {
        return page;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    /**
     * Besides answering, this resets pageStart to 0 when it is at or inside the utf-16 BOM.
     */
    public boolean isBeginning() {
        if (pageStart <= 0 || (charset.equals("utf-16") && pageStart <= 2)) {
            pageStart = 0;
            return true;
        }
        return false;
    }

    /**
     * Only reflects the last refresh call.
     */
    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Compares offsets only, with no I/O and no state change.
     */
    public boolean isAtEnd() {
        return nextOffset >= fileLength;
    }

    // 判断是否为 UTF-8 字符的首字节
    public boolean isUtf8LeadByte(byte b) {
        // ascii
        if ((b & 0x80) == 0x0)
            return true;

        // 110xxxxx
        if ((b & 0xE0) == 0xC0)
            return true;

        // 1110xxxx
        if ((b & 0xF0) == 0xE0)
            return true;

        // 11110xxx
        if ((b & 0xF8) == 0xF0)
            return true;

        // 111110xx
        if ((b & 0xfc) == 0xf8)
            return true;

        // 1111110x
        if ((b & 0xfe) == 0xfc)
            return true;

        // Continuation bytes (0x80 to 0xBF) and 0xFE or 0xFF match none of the patterns above. For
        // example, 0xA4 is 10100100, so it returns false.
        return false;
    }

    /**
     * Advances to the page after the current one. At the end of the file it only sets endReached,
     * leaving the page and offsets as they were.
     */
    public synchronized void refresh() {
        if (nextOffset >= fileLength) {
            endReached = true;
            return;
        }
        endReached = false;
        // The new page begins where the previous layout stopped, including a paragraph cut in the
        // middle.
        pageStart = nextOffset;
        fillPageLines();
    }

    // 将文本内容绘制到页面中
    public void drawPage(Canvas canvas, int pageNumber, int totalPages) {
        // Text is drawn inside the same padding that lineWidth and contentHeight were derived
        // from.
        final int clientLeft = paddingX;
        final int clientTop = paddingY;

        // Holding the list's own lock keeps a concurrent refill from changing the lines while they
        // are drawn.
        synchronized (lines) { //避免加载中被调用
            if (lines.size() == 0) {//没有加载出来 文件不存在或内容为空
                // Lays out lazily on the first draw. An empty or missing file stays empty, and
                // then only the page number is drawn, over an unpainted canvas.
                fillPageLines();
            }
            if (canvas != null) {
                if (lines.size() > 0) {
                    //设置画布 设置背景图片
                    if (background == null) {
                        canvas.drawColor(backgroundColor);
                    } else {
                        RectF rf = new RectF(0, 0, width, height);
                        // A null source rectangle makes the whole bitmap stretch to the page size.
                        canvas.drawBitmap(background, null, rf, null);
                    }

                    int margin = clientTop;
                    for (String line : lines) {
                        // Terminators and tabs are removed only for drawing; the stored lines keep
                        // them.
                        line = line.replaceAll("[\r\n\t]", "");

                        // The offset is a baseline. For example, with paddingY 20 and size 24, the
                        // first line sits at y 44 and the second at 68.
                        margin += textSize;
                        canvas.drawText(line, clientLeft, margin, textPaint);
                    }
                }
                String pageNumberText;
                // A total of -1 means the count is unknown, so only the current page is shown.
                if (totalPages == -1)
                    pageNumberText = String.format("第 %d 页", pageNumber);
                else
                    pageNumberText = String.format("第 %d 页, 共 %d 页 ", pageNumber, totalPages);
                // Measured with the body paint, and the cast truncates, so 1 is added to avoid
                // clipping the last pixel.
                final int pnwidth = ((int) textPaint.measureText(pageNumberText)) + 1;
                if (width > pnwidth) {
                    int baseline = height - 5;
                    // The label is right-aligned 5 pixels above the bottom edge.
                    int offset = width - pnwidth;
                    canvas.drawText(pageNumberText, offset, baseline, textPaint);
                } else {
                    // When the label is too wide at body size, it is drawn from x 0 with the
                    // smaller cached paint.
                    canvas.drawText(pageNumberText, 0, height - 5, getPageNumberPaint(pageNumberText));
                }
            }
        }
    }

    /**
     * Draws the page like drawPage, but paints the span between the cursor and its mark in red.
     * The paragraph indexes are used as indexes into the displayed lines, so the selection works
     * in wrapped display lines. Unlike drawPage, it never lays out the page when the list is
     * empty.
     */
    public void drawPageWithSelection(Canvas canvas, TextCursor start, int pageNumber, int totalPages) {
        // Character indexes are clamped per line below, so a mark past the end of a line
        // highlights up to that line's end.
        int startPara = start.getParagraphIndex();
        int startChar = start.getCharIndex();

        int endPara = start.getMarkParagraphIndex();
        int endChar = start.getMarkCharIndex();

        final int clientLeft = paddingX;
        final int clientTop = paddingY;

        synchronized (lines) { //避免加载中被调用
            if (canvas != null) {
                if (lines.size() > 0) {
                    //设置画布 设置背景图片
                    if (background == null) {
                        canvas.drawColor(backgroundColor);
                    } else {
                        RectF rf = new RectF(0, 0, width, height);
                        canvas.drawBitmap(background, null, rf, null);
                    }

                    int margin = clientTop;
                    for (int i = 0; i < lines.size(); i++) {
                        margin += textSize;
                        String line = lines.get(i);
                        line = line.replaceAll("[\r\n\t]", "");
                        // Lines outside the selected range are drawn whole in the body paint.
                        if (i < startPara || i > endPara) {
                            canvas.drawText(line, clientLeft, margin, textPaint);
                            continue;
                        }
                        // A selection inside one line is split into three runs, each placed at the
                        // measured width of everything before it.
                        if (i == startPara && i == endPara) {
                            startChar = Math.min(startChar, line.length());
                            endChar = Math.min(endChar, line.length());
                            String prefix = line.substring(0, startChar);
                            canvas.drawText(prefix, clientLeft, margin, textPaint);
                            float offset = textPaint.measureText(prefix);
                            prefix = line.substring(startChar, endChar);
                            canvas.drawText(prefix, clientLeft + offset, margin, highlightPaint);
                            // The prefix is measured with the highlight paint. It shares
                            // textPaint's size and monospace face, so the width matches the mixed
                            // runs drawn before it.
                            offset = highlightPaint.measureText(line.substring(0, endChar));
                            prefix = line.substring(endChar);
                            canvas.drawText(prefix, clientLeft + offset, margin, textPaint);
                        } else if (i == startPara) {
                            startChar = Math.min(startChar, line.length());
                            String prefix = line.substring(0, startChar);
                            canvas.drawText(prefix, clientLeft, margin, textPaint);
                            float offset = textPaint.measureText(prefix);
                            prefix = line.substring(startChar);
                            canvas.drawText(prefix, clientLeft + offset, margin, highlightPaint);
                        } else if (i == endPara) {
                            endChar = Math.min(endChar, line.length());
                            String prefix = line.substring(0, endChar);
                            canvas.drawText(prefix, clientLeft, margin, highlightPaint);
                            float offset = highlightPaint.measureText(prefix);
                            prefix = line.substring(endChar);
                            canvas.drawText(prefix, clientLeft + offset, margin, textPaint);
                        } else {
                            // Lines strictly between the start and the mark are highlighted whole.
                            canvas.drawText(line, clientLeft, margin, highlightPaint);
                        }
                    }

                }
                // The page label is built and placed exactly as in drawPage.
                String pageNumberText;
                if (totalPages == -1)
                    pageNumberText = String.format("第 %d 页", pageNumber);
                else
                    pageNumberText = String.format("第 %d 页, 共 %d 页 ", pageNumber, totalPages);
                final int pnwidth = ((int) textPaint.measureText(pageNumberText)) + 1;
                if (width > pnwidth) {
                    int baseline = height - 5;
                    int offset = width - pnwidth;
                    canvas.drawText(pageNumberText, offset, baseline, textPaint);
                } else {
                    canvas.drawText(pageNumberText, 0, height - 5, getPageNumberPaint(pageNumberText));
                }
            }
        }
    }
}
