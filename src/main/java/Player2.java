import javax.microedition.lcdui.Image;

/**
 * The player. GameScreen moves it, reads its keys and sets most of these fields; update() runs
 * once a play frame after that and advances what the player counts by itself.
 */
public final class Player2 extends FrameSprite {
    boolean flipped;
    boolean leaping;
    boolean leapRising;
    boolean onGround;
    boolean blocked;
    boolean hurt;
    boolean attacking;
    boolean shooting;
    boolean ultimate;
    int jumpSpeed;
    int jumpCap = 12;
    // The step of a fall when not jumping, and the jump cap on level 3.
    int jumpCapBoss = 8;
    int falling;
    int attackStep;
    int fireFrame;
    int ultimateStep;
    int ammo;
    int health;
    int specialGauge;
    int respawnTimer;
    int lives;
    private int hurtTime;

    public Player2(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    /**
     * 0 starts a game, new or continued; 1 brings the player back after a death with the lives it
     * has left; 2 starts the next level and keeps lives, health, ammo and gauge.
     */
    public final void setState(int state) {
        if (state == 0) {
            this.lives = 3;
            this.ammo = 20;
            this.specialGauge = 0;
        }

        if (state != 2) {
            this.health = 100;
        }

        this.falling = 0;
        this.respawnTimer = 0;
        this.jumpSpeed = 0;
        this.hurtTime = 0;
        this.leaping = this.leapRising = this.blocked = this.hurt = false;
        this.attacking = this.shooting = this.ultimate = false;
    }

    /**
     * A hurt player takes no new hit for 12 frames. Once health is gone the player stays down
     * for 80 frames and then loses a life.
     */
    public final void update() {
        if (this.attacking) {
            ++this.attackStep;
        }

        if (this.ultimate) {
            ++this.ultimateStep;
        }

        if (this.shooting) {
            ++this.fireFrame;
        }

        if (this.hurt && ++this.hurtTime == 12) {
            this.hurt = false;
            this.hurtTime = 0;
        }

        if (this.specialGauge < 200) {
            ++this.specialGauge;
        }

        if (this.health <= 0 && this.falling != 1) {
            this.falling = 1;
        }

        if (this.falling == 1 && this.respawnTimer < 80 && ++this.respawnTimer == 80) {
            --this.lives;
        }
    }
}
