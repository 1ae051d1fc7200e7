package co.ixtara.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's PdfRenderer draws with the device's native PDF library, which the host lacks: these
 * shadows open and draw the document with Apache PDFBox instead, a page at the size the bitmap
 * asks for, as the device does (page sizes in points, the page scaled to fill the bitmap).
 */
public final class PdfRendering {

    private PdfRendering() {
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        private PdfRenderer real;
        private PDDocument document;
        private PDFRenderer pdfRenderer;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // the descriptor is the caller's: read through it without closing it
            byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
            document = Loader.loadPDF(bytes);
            pdfRenderer = new PDFRenderer(document);
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            if (index < 0 || index >= document.getNumberOfPages()) {
                throw new IllegalArgumentException("Invalid page index");
            }
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private Renderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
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
         * Draws the whole page over the whole bitmap (no clip or transform is asked for here), on
         * white: the reader clears its bitmaps to white before drawing.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage image = renderer.pdfRenderer.renderImage(index, (float) width / getWidth(), ImageType.RGB);
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, 0xffffffff);
            image.getRGB(0, 0, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()), pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
