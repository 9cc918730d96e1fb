import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * One of the two bitmap fonts: id 3 the large title font, id 2 the text font. The glyph art is
 * missing, so the characters are drawn with the MIDP system font; the glyph and width arrays are
 * not read.
 */
public final class TextRenderer {
    /** Text colour; the glyphs carried their own colour, so the current colour is not used. */
    private static final int COLOR = 0xFFFFFF;
    private final Font font;

    public TextRenderer(short id, byte[] glyphs, byte size, byte[] widths) {
        if (id == 3) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
    }

    /** The line pitch in pixels. */
    public int getHeight() {
        return this.font.getHeight();
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public int charsWidth(char[] chars) {
        return this.font.charsWidth(chars, 0, chars.length);
    }

    /** Draws s with its left edge at x; y is the top of the line. */
    public void drawString(Graphics2 g, int x, int y, String s) {
        g.drawText(s, x, y, this.font, COLOR);
    }

    /** Draws s at x by anchor: 0 left edge, 1 centre, 2 right edge; y is the top of the line. */
    public void drawString(Graphics2 g, int x, int y, String s, byte anchor) {
        if (anchor == 1) {
            x -= this.font.stringWidth(s) / 2;
        } else if (anchor == 2) {
            x -= this.font.stringWidth(s);
        }
        g.drawText(s, x, y, this.font, COLOR);
    }

    /**
     * Splits text into lines at every '\n', keeping empty lines, and between any two characters
     * where the line would grow past maxWidth pixels (Chinese text has no spaces).
     */
    public String[] wrapText(char[] text, int maxWidth) {
        Vector<String> lines = new Vector<String>();
        int start = 0;
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '\n') {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                width = 0;
                continue;
            }
            int w = this.font.charWidth(text[i]);
            if (width + w > maxWidth && i > start) {
                lines.addElement(new String(text, start, i - start));
                start = i;
                width = 0;
            }
            width += w;
        }
        lines.addElement(new String(text, start, text.length - start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
