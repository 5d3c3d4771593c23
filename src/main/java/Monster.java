/*
 * Enemy sprite whose type code sets its starting hit points and deathTimer. It starts active but
 * off screen; attack marks it alive and on screen with a contact damage, and kill marks it dead
 * and clears both flags. Since active is private and only the constructor sets it true, a killed
 * monster stays inactive.
 */
import javax.microedition.lcdui.Image;

public final class Monster extends FrameSprite {
    int type;
    int speed = 8;
    int timer;
    int damage;
    boolean flying = false;
    boolean dead;
    boolean hurt;
    private boolean active;
    boolean onScreen;
    int state = 0;
    int phase;
    int direction = 1;
    int hitPoints;
    int deathTimer;
    int frameWidth;
    private int frameHeight;

    public Monster(Image image, int frameWidth, int frameHeight, int x, int y, int type) {
        super(image, frameWidth, frameHeight);
        this.type = type;
        // Copies of the frame size, read back through getFrameWidth and getFrameHeight.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.setPosition(x, y);
        // Frame 0 is the first cell of the unmirrored sheet, so its offset is zero.
        this.setFrame(0);
        this.dead = false;
        this.flying = false;
        this.state = 0;
        this.direction = 1;
        this.active = true;
        this.onScreen = false;
        this.timer = 0;
        this.phase = 0;
        this.damage = 0;
        // Hit points and deathTimer depend on type. Types not listed keep both at zero.
        if (type == 0 || type == 1 || type == 2) {
            // Types 0 to 2 share 50 hit points with deathTimer 0; types 10 to 16 rise from 100 to
            // 20000.
            this.hitPoints = 50;
            this.deathTimer = 0;
        } else if (type == 10) {
            this.hitPoints = 100;
            this.deathTimer = 5;
        } else if (type == 11) {
            this.hitPoints = 200;
            this.deathTimer = 5;
        } else if (type == 12) {
            this.hitPoints = 250;
            this.deathTimer = 10;
        } else if (type == 13) {
            this.hitPoints = 450;
            this.deathTimer = 10;
        } else if (type == 14) {
            this.hitPoints = 500;
            this.deathTimer = 5;
        } else if (type == 15) {
            this.hitPoints = 550;
            this.deathTimer = 5;
        } else if (type == 16) {
            this.hitPoints = 20000;
            this.deathTimer = 10;
        }

    }

    public final void kill() {
        this.dead = true;
        this.active = this.onScreen = false;
    }

    /**
     * Does nothing once inactive. Types below 3 get damage 6 and all others 8.
     */
    public final void attack() {
        if (this.active) {
            this.dead = false;
            // type < 3 covers types 0 to 2, which also share 50 hit points; types 10 and up deal
            // 8.
            if (this.type < 3) {
                this.damage = 6;
            } else {
                this.damage = 8;
            }

            this.onScreen = true;
        }

    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }
}
