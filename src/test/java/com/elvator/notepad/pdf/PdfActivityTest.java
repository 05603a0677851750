package com.elvator.notepad.pdf;

import static com.elvator.notepad.NotepadUser.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.Touch;
import com.elvator.phoneapp.SpeechStandIn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * A PDF opened in the notepad: its page list, a page's text, a scanned page, the jump and the
 * history, with the evaluation edition's limit on recognition.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    private static File makePdf(String... pageTexts) throws Exception {
        File file = new File(DeviceInfo2.getStorageRoot(RuntimeEnvironment.getApplication()), "报告.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                doc.addPage(page);
                if (!text.isEmpty()) {
                    try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 14);
                        content.newLineAtOffset(72, 700);
                        content.showText(text);
                        content.endText();
                    }
                }
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void listsPagesShowsTextRecognisesAScanJumpsAndKeepsHistory() throws Exception {
        SpeechStandIn.install();
        File pdf = makePdf("Hello page one", "", "Third page");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class);
        intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        idle();
        assertSpoke("报告.pdf 分页列表界面");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertSpoke("共3页,1页可能是扫描页");
        assertEquals("001|002|003|", titles(activity.getListItems()));
        assertEquals("可能是扫描页", activity.getListItems().get(1).getCommonDescription());

        tap(activity, "001");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("Hello page one\n", page.getStringExtra("ContentDetail"));

        tap(activity, "002");
        confirm();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("空白页", shadowOf(activity).getNextStartedActivity().getStringExtra("ContentDetail"));

        swipeRightOn(activity, "001");
        tap(activity, "识别全部页");
        assertSpoke("公益版不支持批量识别");
        tap(activity, "跳转到页");
        type("3");
        assertEquals(2, activity.getListView().getSelectedPosition());

        swipeRightOn(activity, "003");
        tap(activity, "文件历史");
        confirm();
        waitFor(() -> titles(activity.getListItems()).equals("报告.pdf|"));
        assertTrue(PageListItem.getPageFile(1, pdf.getAbsolutePath()).exists());
    }

    @Test
    public void opensADocumentGivenAsAContentLink() throws Exception {
        SpeechStandIn.install();
        byte[] bytes = Files.readAllBytes(makePdf("Hello page one", "").toPath());
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class);
        intent.setDataAndType(uri, "application/pdf");
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        idle();
        assertEquals("001|002|", titles(activity.getListItems()));
    }
}
