import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing wrapper over the host's 240x320 buffer graphics, with the image bank by id 0..104. Every
 * anchor is top-left. The art is missing, so each image is a placeholder of one flat colour, of
 * the size given by SpriteRenderer.imageWidths/imageHeights, created on first use.
 */
public final class Graphics2 {
    private final Graphics g;
    private final Image[] images = new Image[105];

    public Graphics2(Graphics g) {
        this.g = g;
    }

    /** Restores the full 240x320 clip. */
    public void reset() {
        resetClip();
    }

    /** Sets the colour from 0xRRGGBB; the top byte is ignored. */
    public void setColor(int rgb) {
        this.g.setColor(rgb & 0xFFFFFF);
    }

    public void setColor(int r, int g, int b) {
        this.g.setColor(r, g, b);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int w, int h, int start, int arc) {
        this.g.fillArc(x, y, w, h, start, arc);
    }

    public void setClip(int x, int y, int w, int h) {
        this.g.setClip(x, y, w, h);
    }

    public void resetClip() {
        this.g.setClip(0, 0, 240, 320);
    }

    public void drawImage(int id, int x, int y) {
        this.g.drawImage(loadImage(id), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** t: 0 none, 1 horizontal mirror, 2 vertical flip. */
    public void drawImageTransformed(int id, int x, int y, int t) {
        if (t == 0) {
            drawImage(id, x, y);
            return;
        }
        Image image = loadImage(id);
        this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                t == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws image id at (x+dx, y+dy), clipped to the rectangle (x, y, w, h). */
    public void drawImageRegion(int id, int x, int y, int w, int h, int dx, int dy, int t) {
        setClip(x, y, w, h);
        drawImageTransformed(id, x + dx, y + dy, t);
        resetClip();
    }

    public int getImageWidth(int id) {
        return loadImage(id).getWidth();
    }

    public int getImageHeight(int id) {
        return loadImage(id).getHeight();
    }

    /** Creates image id on first use and returns it. Image 1 is the dark 240x320 background. */
    public Image loadImage(int id) {
        if (this.images[id] == null) {
            Image image = Image.createImage(SpriteRenderer.imageWidths[id], SpriteRenderer.imageHeights[id]);
            Graphics ig = image.getGraphics();
            // A distinct flat colour per id.
            ig.setColor(id == 1 ? 0x202830 : (id * 0x3D5A97 + 0x406080) & 0xFFFFFF);
            ig.fillRect(0, 0, image.getWidth(), image.getHeight());
            this.images[id] = image;
        }
        return this.images[id];
    }

    /** Draws s with its top-left at (x, y) in the given font and colour, keeping the current colour. */
    void drawText(String s, int x, int y, Font font, int rgb) {
        int color = this.g.getColor();
        this.g.setFont(font);
        this.g.setColor(rgb);
        this.g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        this.g.setColor(color);
    }
}
