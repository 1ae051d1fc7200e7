package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a small PDF document of plain pages, the content of the server's PDF books. Page n of
 * m shows its number and, along its foot, a bar in the book's colour that fills n/m of the page
 * width, so a picture of a page tells which page it is.
 */
final class Pdf {

    /** Page size in points (A5). */
    static final int WIDTH = 420;
    static final int HEIGHT = 595;
    /** Where the page bar lies: from the foot of the page, and how high it is. */
    static final int BAR_BOTTOM = 40;
    static final int BAR_HEIGHT = 30;

    private Pdf() {
    }

    /**
     * @param color "#rrggbb"; anything else gives grey
     */
    static byte[] pages(int count, String color) {
        int rgb = color != null && color.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(color.substring(1), 16) : 0x888888;
        String fill = String.format(Locale.ROOT, "%.3f %.3f %.3f rg", (rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f,
                (rgb & 255) / 255f);
        // objects: 1 catalog, 2 page tree, 3 font, then for each page its page and its content
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + count + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < count; i++) {
            int page = i + 1;
            String content = fill + "\n0 " + BAR_BOTTOM + " " + WIDTH * page / count + " " + BAR_HEIGHT + " re f\n"
                    + "0 g\nBT /F1 48 Tf " + (WIDTH / 2 - 14 * String.valueOf(page).length()) + " " + HEIGHT / 2
                    + " Td (" + page + ") Tj ET\n";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + WIDTH + " " + HEIGHT + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }
}
