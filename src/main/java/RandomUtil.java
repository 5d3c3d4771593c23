/*
 * Static helpers: a shared random source and an image loader that returns null after printing any
 * failure.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class RandomUtil {
    private static Random random = new Random();

    public static int nextPercent(int unused) {
        // Shifting clears the sign bit, so the result is 0 to 99.
        int value = random.nextInt() >>> 1;
        return value % 100;
    }

    public static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + e);
        }

        return image;
    }
}
