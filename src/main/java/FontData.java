/**
 * Glyph data of the two fonts. The glyph art is missing, so the arrays are empty and TextRenderer
 * draws with the system font instead.
 */
public final class FontData {
    public static final byte[] largeGlyphs = new byte[0];
    public static final byte[] largeWidths = new byte[0];
    public static final byte[] smallGlyphs = new byte[0];
    public static final byte[] smallWidths = new byte[0];
}
