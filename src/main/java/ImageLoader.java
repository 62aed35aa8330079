/*
 * Caches MIDP images in slots of `images`, loading each one lazily from the matching entry of
 * `imagePaths` on its first `getImage`, and drops it again by nulling the slot. `loadImage` also
 * keeps two groups of slots from being loaded at the same time. The scene loader fills slots 4 to
 * 15 with recoloured copies built by `createTintedImage`. `drawCar` and `drawNumber` draw by
 * cutting clipped regions out of cached strips, so each leaves the Graphics clip set to the last
 * region drawn. Both arrays must be assigned before any call, since nothing here creates them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {
    /**
     * Indexed by the same slot numbers as `images`; `loadImage` and `createTintedImage` read their
     * paths from here.
     */
    public static String[] imagePaths;
    /**
     * A null entry means the slot is not loaded; `getImage` fills it on demand and the unload
     * methods reset it to null.
     */
    public static Image[] images;
    /**
     * Per-rotation draw transform tables for the 18×18 car icon.
     */
    private static final int[] transforms = {0, 6, 3, 5};
    /**
     * Used for frame column 3, which reuses column 1 with a mirrored transform. Both tables hold
     * Sprite transform constants and are indexed by `angleIndex / 4`, so `angleIndex` must be 0 to
     * 15.
     */
    private static final int[] mirroredTransforms = {7, 2, 4, 1};

    /**
     * Returns null if loading fails; the slot stays null, so the next call tries to load it again.
     */
    public static Image getImage(int i) {
        if (images[i] == null) {
            loadImage(i);
        }
        return images[i];
    }

    public static Image createTintedImage(int index, int channelOrder, int activeIndex) {
        String s = imagePaths[index];
        // Only the slot named by `activeIndex` keeps full colour; every other source is pulled
        // halfway toward gray.
        int desaturate = index == activeIndex ? 0 : 1;
        Image image = null;
        try {
            Image source = Image.createImage(s);
            int[] pixels = new int[source.getWidth() * source.getHeight() * 3];
            source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            for (int p = 0; p < pixels.length; p++) {

                // Transparent color key
                if (pixels[p] == 0xfff800f8) {
                    // 0 is fully transparent in the ARGB array that is passed to `createRGBImage`
                    // with `processAlpha` true.
                    pixels[p] = 0;
                    continue;
                }
                int red = (pixels[p] & 0xff0000) >> 16;
                int green = (pixels[p] & 0xff00) >> 8;
                int blue = pixels[p] & 0xff;
                // Alpha is kept in place as the top byte, so it is added back without shifting.
                int alpha = (pixels[p]) & 0xff000000;
                if (desaturate != 0) {
                    // Each channel moves halfway to the average: red 200, green 100, blue 0 give
                    // gray 100 and then 150, 100, 50.
                    int gray = (red + green + blue) / 3;
                    red = (red + gray) / 2;
                    green = (green + gray) / 2;
                    blue = (blue + gray) / 2;
                }
                // Order 0 keeps RGB, 1 swaps red and green, 2 swaps red and blue, and 3 swaps
                // green and blue. Any other value leaves the pixel as read, without desaturation.
                switch (channelOrder) {
                    default:
                        break;
                    case 0:
                        pixels[p] = alpha + (red << 16) + (green << 8) + blue;
                        break;
                    case 1:
                        pixels[p] = alpha + (green << 16) + (red << 8) + blue;
                        break;
                    case 2:
                        pixels[p] = alpha + (blue << 16) + (green << 8) + red;
                        break;
                    case 3:
                        pixels[p] = alpha + (red << 16) + (blue << 8) + green;
                        break;
                }
            }

            // The result is always 54×18, which is three 18-pixel frames side by side as `drawCar`
            // expects, so only a 54×18 source keeps its layout.
            image = Image.createRGBImage(pixels, 54, 18, true);
        } catch (Exception exception) {
            // On any failure the method logs the path and returns null, and `loadSceneImages`
            // stores that null in the slot.
            Midtown.log("Images", exception.getMessage() + " - " + s);
        }
        return image;
    }

    public final static void drawCar(Graphics g, Camera camera, int x, int y, int width, int height) {
        int index = camera.angleIndex;
        // Racers are drawn 7 pixels lower.
        if (camera.isRacer()) {
            y += 7;
        }
        int column, transform;

        // There are four columns per quarter turn. For example, `angleIndex` 5 draws column 1 with
        // `transforms[1]`, while `angleIndex` 7 gives column 3 and so draws column 1 with
        // `mirroredTransforms[1]`.
        column = index % 4;
        if (column == 3) {
            transform = mirroredTransforms[index / 4];
            column = 1;
        } else {
            transform = transforms[index / 4];
        }

        // Skips the draw when the 18×18 icon lies wholly outside 0..width and 0..height.
        if (x > -18 && x < width && y > -18 && y < height) {
            g.setClip(x, y, 18, 18);
            // The source x picks the frame; anchor 20 is `Graphics.TOP | Graphics.LEFT`.
            g.drawRegion(ImageLoader.getImage(camera.imageSlot), column * 18, 0, 18, 18, transform, x, y, 20);
        }
    }

    public static void makeShiftedImage() {
        Image source = getImage(47);
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        // Every colour channel is raised by 15 and wraps modulo 255, so red 250 becomes 10 while
        // 200 becomes 215.
        int shift = 15;
        for (int p = 0; p < pixels.length; p++) {
            // The arithmetic shift makes alpha negative for values of 0x80 and above, but shifting
            // it back by 24 restores the same top byte.
            int alpha = pixels[p] >> 24;
            int red = (pixels[p] & 0xff0000) >> 16;
            int green = (pixels[p] & 0xff00) >> 8;
            int blue = pixels[p] & 0xff;
            pixels[p] = (alpha << 24) + ((red + shift) % 255 << 16) + ((green + shift) % 255 << 8) + (blue + shift) % 255;
        }

        // Slot 48 is derived from slot 47, which is loaded first if needed.
        images[48] = Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
    }

    public static void loadImage(int i) {
        // A slot that is already loaded returns at once, so the group unloading and gc calls below
        // run only for a real load.
        if (images[i] != null) {
            return;
        }
        // These two image groups are never held in memory at the same time
        switch (i) {
            case 31:
            case 32:
            case 27:
            case 33:
            case 28:
            case 29:
            case 30:
            case 40:
                unloadImage(35);
                unloadImage(57);
                // The references are dropped before the gc requests so that memory can be
                // reclaimed before the new image is decoded.
                System.gc();
                System.gc();
                System.gc();
                break;

            case 35:
            case 57:
                unloadImage(31);
                unloadImage(32);
                unloadImage(27);
                unloadImage(40);
                unloadImage(33);
                unloadImage(28);
                unloadImage(29);
                unloadImage(30);
                System.gc();
                System.gc();
                System.gc();
                break;
        }
        String s = imagePaths[i];
        try {
            // If decoding fails the slot stays null, and the failure is only logged.
            images[i] = Image.createImage(s);
        } catch (Exception exception) {
            Midtown.log("Images", exception.getMessage() + " - " + s);
        }
    }

    public static void unloadImage(int i) {
        images[i] = null;
    }

    public static void drawNumber(Graphics graphics, int value, int x, int y, int imageIndex, int digitWidth, int digitCount, boolean padded) {
        Image image = getImage(imageIndex);
        // Digits are drawn right to left from a strip image in which digit k starts at `k *
        // digitWidth`. Each step moves left by `digitWidth - 1`, so neighbouring digits overlap by
        // one pixel.
        int totalWidth = digitCount * digitWidth;
        graphics.setClip(x, y, totalWidth, image.getHeight());
        int digitX = x + (totalWidth - 1);
        int drawn = 0;
        // The do-while always draws at least one digit, so a value of 0 shows "0". For example,
        // value 305 with x 0, `digitWidth` 8 and `digitCount` 5 starts at `digitX` 39 and draws 5
        // at 32, 0 at 25 and 3 at 18.
        do {
            int digit = value % 10;
            value /= 10;
            digitX -= digitWidth - 1;
            drawn++;
            graphics.setClip(digitX, y, digitWidth, image.getHeight());
            // Shifting the strip left by `digit * digitWidth` lines that glyph up with the clip
            // window.
            graphics.drawImage(image, digitX - digit * digitWidth, y, 20);
        } while (value > 0);

        // Padding fills the remaining places up to `digitCount` with the strip's first glyph, the
        // same one drawn for digit 0; in the 305 example it adds zeros at 11 and 4.
        if (padded) {
            for (int n = drawn; n < digitCount; n++) {
                digitX -= digitWidth - 1;
                graphics.setClip(digitX, y, digitWidth, image.getHeight());
                graphics.drawImage(image, digitX, y, 20);
            }

        }
    }

    /**
     * Drops the menu slots and requests garbage collection; the next `getImage` for any of them
     * reloads it from its path.
     */
    public static void unloadMenuImages() {
        unloadImage(46);
        unloadImage(51);
        unloadImage(50);
        unloadImage(0);
        unloadImage(1);
        unloadImage(2);
        unloadImage(49);
        unloadImage(36);
        unloadImage(45);
        unloadImage(42);
        unloadImage(43);
        unloadImage(44);
        unloadImage(41);
        unloadImage(3);
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Slots 4 to 15 held tinted copies. Once dropped here, `getImage` would reload them untinted
     * through `loadImage`, so `loadSceneImages` must run again to restore them.
     */
    public static void unloadSceneImages() {
        unloadImage(4);
        unloadImage(5);
        unloadImage(6);
        unloadImage(7);
        unloadImage(8);
        unloadImage(9);
        unloadImage(10);
        unloadImage(11);
        unloadImage(12);
        unloadImage(13);
        unloadImage(14);
        unloadImage(15);
        unloadImage(16);
        unloadImage(21);
        unloadImage(22);
        unloadImage(24);
        unloadImage(25);
        unloadImage(26);
        unloadImage(27);
        unloadImage(28);
        unloadImage(29);
        unloadImage(30);
        unloadImage(31);
        unloadImage(32);
        unloadImage(33);
        unloadImage(34);
        unloadImage(39);
        unloadImage(40);
        unloadImage(53);
        unloadImage(17);
        unloadImage(18);
        unloadImage(19);
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Builds three colour variants of sources 4 to 7. Slots 4 to 7 keep the channel order, 8 to 11
     * swap red and green, and 12 to 15 swap red and blue; the remaining scene slots are then
     * loaded eagerly.
     */
    public static void loadSceneImages(int activeIndex) {
        images[4] = createTintedImage(4, 0, activeIndex);
        images[5] = createTintedImage(5, 0, activeIndex);
        images[6] = createTintedImage(6, 0, activeIndex);
        images[7] = createTintedImage(7, 0, activeIndex);
        images[8] = createTintedImage(4, 1, activeIndex);
        images[9] = createTintedImage(5, 1, activeIndex);
        images[10] = createTintedImage(6, 1, activeIndex);
        images[11] = createTintedImage(7, 1, activeIndex);
        images[12] = createTintedImage(4, 2, activeIndex);
        images[13] = createTintedImage(5, 2, activeIndex);
        images[14] = createTintedImage(6, 2, activeIndex);
        images[15] = createTintedImage(7, 2, activeIndex);
        loadImage(16);
        loadImage(21);
        loadImage(22);
        loadImage(24);
        loadImage(25);
        loadImage(26);
        loadImage(34);
        loadImage(39);
        loadImage(53);
        System.gc();
        System.gc();
    }

    /**
     * Loading any of these that is not yet cached unloads slots 35 and 57 through the group rule
     * in `loadImage`.
     */
    public static void loadTrackImages() {
        loadImage(27);
        loadImage(28);
        loadImage(29);
        loadImage(30);
        loadImage(31);
        loadImage(32);
        loadImage(33);
        loadImage(40);
    }
}
