/*
 * Animated sprite with a velocity and an active flag: launch places it, stores speedX and speedY
 * and clears active, activate sets it again, and update advances the animation one frame.
 */
import javax.microedition.lcdui.Image;

public final class Projectile extends Sprite {
    boolean active;
    int speedX;
    int speedY;

    public Projectile(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
        this.active = true;
    }

    public final void activate() {
        this.active = true;
    }

    public final void launch(int x, int y, int speedX, int speedY, int unused) {
        this.active = false;
        this.setPosition(x, y);
        this.speedX = speedX;
        this.speedY = speedY;
    }

    public final void update() {
        this.nextFrame();
    }
}
