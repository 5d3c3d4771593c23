/*
 * Animated sprite that cuts a sheet into equal frames and doubles the frame range with a
 * horizontally mirrored copy, so upper-half frames draw flipped. setFrame turns a frame number
 * into its cell's pixel offset, and paint clips to the sprite's box and draws the whole sheet
 * shifted so only that cell shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite extends Entity {
    private Image frameImage;
    private Image flippedImage;
    private int frameIndex;
    private int frameCount;
    private int cols;
    private int rows;
    private int offsetX;
    private int offsetY;

    public FrameSprite(Image image, int frameWidth, int frameHeight) {
        this.frameImage = image;
        this.frameIndex = 0;
        this.bounds.width = frameWidth;
        this.bounds.height = frameHeight;
        this.cols = image.getWidth() / frameWidth;
        this.rows = image.getHeight() / frameHeight;
        // The second half of the frame range uses the mirrored image
        this.frameCount = this.cols * this.rows * 2;

        try {
            // Transform 2 is the MIDP mirror; on failure the error is printed and flippedImage
            // stays null.
            this.flippedImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
        } catch (Exception e) {
            System.out.println("create Sprite" + e);
        }

    }

    public final void setFrame(int frame) {
        // Frame numbers outside 0 to frameCount-1 are ignored and the current frame is kept.
        if (frame >= 0 && frame < this.frameCount) {
            this.frameIndex = frame;
            if (this.frameIndex < this.frameCount / 2) {
                this.offsetX = this.frameIndex % this.cols * this.bounds.width;
                this.offsetY = this.frameIndex / this.cols * this.bounds.height;
            } else {
                // Counting back from the end mirrors the cell order: with one row of 4 frames,
                // frameCount is 8 and frame 5 uses cell 2 of the mirrored sheet, which is frame 1
                // flipped.
                this.offsetX = (this.frameCount - this.frameIndex - 1) % this.cols * this.bounds.width;
                this.offsetY = (this.frameCount - this.frameIndex - 1) / this.cols * this.bounds.height;
            }
        }
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    public final void nextFrame() {
        this.setFrame((this.frameIndex + 1) % this.frameCount);
    }

    public final boolean collidesWith(Entity other, int dx, int dy, int width, int height) {
        return this.bounds.intersects(other.bounds.posX + dx, other.bounds.posY + dy, width, height);
    }

    public final boolean collidesWithAt(int offsetX, int offsetY, int width, int height, Entity other, int dx, int dy, int otherWidth, int otherHeight) {
        return this.bounds.intersectsAt(offsetX, offsetY, width, height, other.bounds.posX + dx, other.bounds.posY + dy, otherWidth, otherHeight);
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(this.bounds.posX, this.bounds.posY, this.bounds.width, this.bounds.height);
        Image current = this.frameIndex < this.frameCount / 2 ? this.frameImage : this.flippedImage;
        // Anchor 20 is top-left; subtracting the cell offset places the chosen cell at the
        // sprite's position, and the clip hides the rest of the sheet.
        g.drawImage(current, this.bounds.posX - this.offsetX, this.bounds.posY - this.offsetY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
