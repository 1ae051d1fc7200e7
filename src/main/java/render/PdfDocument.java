package render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * A PDF file opened with Android's PdfRenderer. The file may be deleted once this is built; the
 * open descriptor keeps it readable.
 */
public final class PdfDocument {

    public final int pageCount;
    private final PdfRenderer renderer;

    public PdfDocument(String path) throws IOException {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
        pageCount = renderer.getPageCount();
    }

    /** Closes the renderer and its descriptor; no page may be drawn afterwards. */
    public synchronized void close() {
        renderer.close();
    }

    /**
     * Draws page index (0-based) on white at the given width, keeping the page's proportions.
     * PdfRenderer opens one page at a time, so calls are serialised.
     */
    public synchronized Bitmap renderPage(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }
}
