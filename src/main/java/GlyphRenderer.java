import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws the characters above U+00FF, which the font sprite has no glyphs for, with the phone's font. */
final class GlyphRenderer {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    void drawGlyph(Graphics g, char ch, int x, int y) {
        // The font stays set on g after the call, so any later text drawn with g uses it too.
        g.setFont(font);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
