/**
 * One spawn of a level: where a box or monster starts, and which kind it is.
 */
public final class Platform {
    int x;
    int y;
    int type;

    public Platform(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
