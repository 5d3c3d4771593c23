/*
 * A Sprite always cut into 17-by-15 frames, with a collected flag that collect sets.
 */
import javax.microedition.lcdui.Image;

public final class Coin extends Sprite {
    boolean collected;
    int value;
    int count;

    public Coin(Image image, int frameWidth, int frameHeight) {
        super(image, 17, 15);
    }

    public final void collect() {
        this.collected = true;
    }
}
