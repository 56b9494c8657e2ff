/*
 * Stand-in for Android's PdfRenderer, which Robolectric cannot run (it has no PDF engine). It reads
 * the document, counts its page objects and renders each page as a blank US Letter sheet, so that
 * the app's own viewer code (paging, bookmarks, bitmaps) runs as on a device.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    @RealObject private PdfRenderer real;
    private int pages;
    private boolean open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        for (Matcher m = PAGE.matcher(text); m.find(); ) pages++;
        open = true;
    }

    @Implementation
    protected int getPageCount() {
        return pages;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (!open) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= pages) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        @Implementation
        protected int getWidth() {
            // Every page reports 612 by 792 in this stub, whereas Android's PdfRenderer gives each
            // page its own size.
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        /**
         * This stub draws nothing and leaves the bitmap unchanged, unlike Android, which renders
         * the page content into it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {}

        @Implementation
        protected void close() {}
    }
}
