/*
 * Covers the pdf and file_protect channels. invoice() builds a PDF with PDFBox, one page per given
 * size, each holding a filled square, and the pages are rendered through PdfRendererShadow under
 * native graphics. The protect test seals a random 100,000-byte file with a 32-byte key and
 * expects the key array to be zeroed. It also expects that sealing onto an existing target fails,
 * that a wrong or 16-byte key fails and leaves no output, and that the right key restores the
 * exact bytes.
 */
package com.solnedor.erp.local;

import static host.Host.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.PdfRendererShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PdfRendererShadow.class, PdfRendererShadow.PageShadow.class})
public class PdfAndFileProtectTest {
    private static final String PDF = "com.solnedor.erp.local/pdf";
    private static final String PROTECT = "com.solnedor.erp.local/file_protect";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Each page gets a square filled from (10,10) to (60,60) in PDF points, whose origin is the
    // bottom-left corner.
    private File invoice(PDRectangle... sizes) throws Exception {
        File file = folder.newFile("invoice.pdf");
        try (PDDocument document = new PDDocument()) {
            for (PDRectangle size : sizes) {
                PDPage page = new PDPage(size);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(10, 10, 50, 50);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    @Test
    public void pagesAreCountedAndRenderedAtTwiceTheirWidthCappedAt1600() throws Exception {
        Host host = new Host();
        // Pages render at twice their width, capped at 1600 px: 200x300 gives 400x600, and the
        // 1000-wide page would be 2000 but is capped to 1600. The square's 10..60 points become
        // pixels 20..120 across, and 480..580 down once the y axis is flipped. So pixel (60,560)
        // is black and (300,100) is white.
        File pdf = invoice(new PDRectangle(200, 300), new PDRectangle(1000, 500), new PDRectangle(800, 3000));
        assertEquals("ok 3", host.call(PDF, "pdfPageCount", args("path", pdf.getPath())).text);
        byte[] png = (byte[]) host.call(PDF, "renderPdfPage", args("path", pdf.getPath(), "pageIndex", 0)).value;
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, page.getWidth());
        assertEquals(600, page.getHeight());
        assertEquals(0xff000000, page.getPixel(60, 560));
        assertEquals(0xffffffff, page.getPixel(300, 100));
        png = (byte[]) host.call(PDF, "renderPdfPage", args("path", pdf.getPath(), "pageIndex", 1)).value;
        assertEquals(1600, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // Index 2 is past the last page of the first group, 3 is out of range, -1 is negative and
        // null is missing; each answers PDF_RENDER_FAILED, as does a missing file. Unknown methods
        // answer notImplemented.
        for (Object index : new Object[]{2, 3, -1, null}) {
            assertEquals("PDF_RENDER_FAILED", host.call(PDF, "renderPdfPage", args("path", pdf.getPath(), "pageIndex", index)).code);
        }
        assertEquals("PDF_RENDER_FAILED", host.call(PDF, "pdfPageCount", args("path", "/missing.pdf")).code);
        assertEquals("notImplemented", host.call(PDF, "print", null).text);
    }

    @Test
    public void filesAreProtectedAndUnprotectedWithTheirKey() throws Exception {
        Host host = new Host();
        byte[] contents = new byte[100_000];
        new java.util.Random(7).nextBytes(contents);
        File plain = folder.newFile("backup.json");
        Files.write(plain.toPath(), contents);
        File sealed = new File(folder.getRoot(), "backup.bin");
        File opened = new File(folder.getRoot(), "backup.out");
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 5);
        byte[] used = key.clone();
        assertEquals("ok null", host.call(PROTECT, "protect", args("sourcePath", plain.getPath(), "targetPath", sealed.getPath(), "key", used)).text);
        // protect zeroes the key array it was given, so used ends as 32 zero bytes and every later
        // call passes a fresh clone.
        assertArrayEquals(new byte[32], used);
        assertTrue(!Arrays.equals(contents, Files.readAllBytes(sealed.toPath())));
        // A second protect onto the already written target answers BACKUP_CRYPTO_FAILED.
        assertEquals("BACKUP_CRYPTO_FAILED", host.call(PROTECT, "protect", args("sourcePath", plain.getPath(), "targetPath", sealed.getPath(), "key", key.clone())).code);
        // Unprotecting with a different 32-byte key fails and leaves neither the target nor its
        // .part file behind. A 16-byte key also fails.
        assertEquals("BACKUP_CRYPTO_FAILED", host.call(PROTECT, "unprotect", args("sourcePath", sealed.getPath(), "targetPath", opened.getPath(), "key", new byte[32])).code);
        assertTrue(!opened.exists() && !new File(opened.getPath() + ".part").exists());
        assertEquals("BACKUP_CRYPTO_FAILED", host.call(PROTECT, "unprotect", args("sourcePath", sealed.getPath(), "targetPath", opened.getPath(), "key", new byte[16])).code);
        assertEquals("ok null", host.call(PROTECT, "unprotect", args("sourcePath", sealed.getPath(), "targetPath", opened.getPath(), "key", key.clone())).text);
        assertArrayEquals(contents, Files.readAllBytes(opened.toPath()));
    }
}
