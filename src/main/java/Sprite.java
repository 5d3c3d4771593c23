/*
 * Animated sprite cut from a sheet of equal frames laid out row by row. setFrame converts a frame
 * number into its cell's pixel offset, nextFrame steps and wraps, and paint draws only that cell
 * by clipping to the sprite's box; collisions use the same edge-inclusive overlap as BoundingBox.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Entity {
    private Image image;
    private int frameIndex;
    private int frameCount;
    private int cols;
    private int rows;
    private int offsetX;
    private int offsetY;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.bounds.width = frameWidth;
        this.bounds.height = frameHeight;
        this.cols = image.getWidth() / frameWidth;
        this.rows = image.getHeight() / frameHeight;
        this.frameCount = this.cols * this.rows;
        this.offsetY = 0;
        this.offsetX = 0;
        this.frameIndex = 0;
    }

    public final void setFrame(int frame) {
        if (frame >= 0 && frame < this.frameCount) {
            this.frameIndex = frame;
            this.offsetX = this.frameIndex % this.cols * this.bounds.width;
            // With a 3-column sheet, frame 4 is column 1, row 1, so offsetX is one width and
            // offsetY one height.
            this.offsetY = this.frameIndex / this.cols * this.bounds.height;
        }
    }

    public final void nextFrame() {
        this.setFrame((this.frameIndex + 1) % this.frameCount);
    }

    public final boolean intersects(Entity other) {
        BoundingBox own = this.bounds;
        BoundingBox otherBox = other.bounds;
        boolean hit = false;
        if (own.posX <= otherBox.posX + otherBox.width && own.posX + own.width >= otherBox.posX && own.posY <= otherBox.posY + otherBox.height && own.posY + own.height >= otherBox.posY) {
            hit = true;
        }

        return hit;
    }

    /**
     * Tests this box against the other entity's position moved by dx, dy, with the given size in
     * place of its own.
     */
    public final boolean collidesWith(Entity other, int dx, int dy, int width, int height) {
        return this.bounds.intersects(other.bounds.posX + dx, other.bounds.posY + dy, width, height);
    }

    public final void paint(Graphics g) {
        // A single-frame image is drawn whole without changing the clip.
        if (this.frameCount > 1) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height);
            // Anchor 20 is top-left; shifting by the offset puts the chosen cell at the sprite's
            // position.
            g.drawImage(this.image, this.bounds.posX - this.offsetX, this.bounds.posY - this.offsetY, 20);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.drawImage(this.image, this.bounds.posX, this.bounds.posY, 20);
        }

    }
}
