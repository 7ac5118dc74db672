/*
 * Stand-in for Android's PdfRenderer, which Robolectric lacks (its native PDF library is not
 * there): PDFBox opens the document from the descriptor and renders each page into the bitmap,
 * scaled to fill it.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Page shadows reach the PDDocument that the renderer shadow loaded through Shadow.extract, so all
 * pages share it and need the renderer to stay open.
 */
@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    private PDDocument document;
    @RealObject
    private PdfRenderer realRenderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Unlike PdfRenderer, which throws IllegalStateException, this opens a page while another is
     * open or after close.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of the document, rendered with PDFBox. */
    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = ((PdfRendererShadow) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /**
         * Clip, transform and mode are ignored here, unlike PdfRenderer, which applies them; pages
         * scale by width alone from the top-left corner.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            float scale = (float) destination.getWidth() / box().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale);
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
