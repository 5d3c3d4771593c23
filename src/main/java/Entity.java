/**
 * Base of everything placed on the screen: a bounding box that holds its position and size.
 */
public class Entity {
    public BoundingBox bounds = new BoundingBox();

    public final void setPosition(int x, int y) {
        this.bounds.posX = x;
        this.bounds.posY = y;
    }

    public final void move(int dx, int dy) {
        this.bounds.posX += dx;
        this.bounds.posY += dy;
    }

    public final int getX() {
        return this.bounds.posX;
    }

    public final int getY() {
        return this.bounds.posY;
    }

    public final int getCenterX() {
        return this.bounds.posX + this.bounds.width / 2;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }
}
