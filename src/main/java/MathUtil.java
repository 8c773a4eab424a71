import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Input, frame timing, fixed point, angles, random numbers, drawing helpers and the resource pack.
 * Fixed-point values carry 8 fractional bits. Angles run from 0 to fullTurn - 1.
 */
final class MathUtil {
    // Game key codes: 1 up, 2 down, 3 left, 4 right, 5 fire (the phone's game actions), 7 to 15
    // the number keys 1 to 9 (7 up-left, 8 up, 9 up-right, 10 left, 11 centre, 12 right, 13
    // down-left, 14 down, 15 down-right).
    static final int KEY_COUNT = 16;
    /**
     * Key events come from the Canvas between frames, and updateKeys turns them into per-frame
     * state. The latches keep an edge until that happens, so a press and release between two
     * frames is still seen.
     */
    private static boolean[] down = new boolean[KEY_COUNT];
    private static boolean[] pressLatch = new boolean[KEY_COUNT];
    private static boolean[] releaseLatch = new boolean[KEY_COUNT];
    private static boolean[] held = new boolean[KEY_COUNT];
    private static boolean[] pressed = new boolean[KEY_COUNT];
    private static boolean[] released = new boolean[KEY_COUNT];
    static int[] keyHoldFrames = new int[KEY_COUNT];
    private static int lastKey = -1;
    private static int newKey = -1;

    // Milliseconds of the last frame.
    static int frameMs;
    static long currentTime;
    static int frameCount;
    private static long lastTime;

    static final int fullTurn = 256;
    static final int rightAngle = fullTurn / 4;
    private static int[] cosTable;

    private static long seed = System.currentTimeMillis();

    static Graphics graphics;
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    // The current clip as x, y, width, height, and the drawing origin as x, y.
    static int[] clipRect = {0, 0, screenWidth, screenHeight};
    static int[] clipOrigin = {0, 0};
    // How far an actor sees ahead, in pixels.
    static final int sightRange = screenWidth / 2;
    private static int drawColor;
    private static int[] fillBuffer;

    private static byte[] pack;
    private static int[] packOffsets;
    private static String packName;

    // ---- keys ----

    /** Feeds a key event from the Canvas; code is a game key code, or -1 for an unmapped key. */
    static void keyEvent(int code, boolean isDown) {
        if (code < 0 || code >= KEY_COUNT) {
            return;
        }
        if (isDown) {
            if (!down[code]) {
                // Only an up-to-down change latches a press, so repeated down events while the key
                // is held do not press it again.
                pressLatch[code] = true;
            }
            lastKey = code;
        } else if (down[code] || pressLatch[code]) {
            releaseLatch[code] = true;
        }
        down[code] = isDown;
    }

    /** Turns the key events since the last frame into this frame's pressed, held and released keys. */
    static void updateKeys() {
        newKey = -1;
        for (int k = 0; k < KEY_COUNT; ++k) {
            pressed[k] = pressLatch[k];
            released[k] = releaseLatch[k];
            // Held includes pressed, so a tap that was released before this frame still counts as
            // held for this one frame.
            held[k] = down[k] || pressed[k];
            // The pressed frame counts as 1, so a key held one more frame reads 2.
            keyHoldFrames[k] = held[k] ? keyHoldFrames[k] + 1 : 0;
            if (pressed[k]) {
                // If several keys are pressed in the same frame, the highest code wins.
                newKey = k;
            }
            pressLatch[k] = false;
            releaseLatch[k] = false;
        }
    }

    /**
     * code must lie in 0 to KEY_COUNT - 1. Unlike keyEvent, these getters do not check it.
     */
    static boolean isKeyDown(int code) {
        return held[code];
    }

    static boolean isKeyPressed(int code) {
        return pressed[code];
    }

    static boolean isKeyReleased(int code) {
        return released[code];
    }

    /** The key pressed last while it is still held, or -1. */
    static int getHeldKey() {
        return lastKey != -1 && held[lastKey] ? lastKey : -1;
    }

    /** The key first pressed this frame, or -1. */
    static int currentKey() {
        return newKey;
    }

    /** Forgets keys from to to (both included) until they are pressed again. */
    static void clearKeys(int from, int to) {
        // to may be past the last key code; the loop stops at KEY_COUNT - 1.
        for (int k = from; k <= to && k < KEY_COUNT; ++k) {
            down[k] = pressLatch[k] = releaseLatch[k] = held[k] = pressed[k] = released[k] = false;
            keyHoldFrames[k] = 0;
        }
    }

    // ---- frame time ----

    /** Called once a frame by the game loop with the clock in milliseconds. */
    static void tick(long now) {
        // While lastTime is 0 (the first tick, or the first after reset), the frame takes 0 ms. A
        // longer gap is capped at 100 ms, so ticks at 5040 and 9000 give 100, not 3960.
        int ms = lastTime == 0 ? 0 : (int) (now - lastTime);
        if (ms > 100) {
            ms = 100;
        }
        lastTime = now;
        currentTime = now;
        frameMs = ms;
        ++frameCount;
    }

    // ---- fixed point ----

    static int fromFixed(int fixed) {
        // The arithmetic shift rounds toward minus infinity: -1 gives -1 and -257 gives -2.
        return fixed >> 8;
    }

    /** A little-endian signed 16-bit value, the byte order of all the game's data. */
    static int readShort(byte[] data, int offset) {
        // The short cast sign-extends, so the bytes FF FF read as -1, not 65535.
        return (short) ((data[offset] & 255) | (data[offset + 1] & 255) << 8);
    }

    // ---- angles ----

    /** The cosine of an angle (fullTurn to the circle) in fixed point, from one table. */
    static int cos(int angle) {
        if (cosTable == null) {
            cosTable = new int[fullTurn];
            for (int i = 0; i < fullTurn; ++i) {
                // Rounded to the nearest step, so cos(0) is 256, the right angle gives 0 and the
                // half turn gives -256.
                cosTable[i] = (int) Math.floor(Math.cos(i * 2 * Math.PI / fullTurn) * 256 + 0.5);
            }
        }
        // The mask works because fullTurn is a power of two. It also wraps negative and larger
        // angles: -1 reads entry 255.
        return cosTable[angle & (fullTurn - 1)];
    }

    // ---- random ----

    /** A random number from low up to, but not including, high. */
    static int randomRange(int low, int high) {
        if (high <= low) {
            return low;
        }
        // The seed keeps 48 bits, and r takes its top 31. So r is never negative, and the result
        // stays in low to high - 1.
        seed = seed * 0x5DEECE66DL + 11 & 0xFFFFFFFFFFFFL;
        int r = (int) (seed >>> 17);
        return low + r % (high - low);
    }

    // ---- drawing ----

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        // clipRect mirrors every clip set here, so rectOverlap can test against it. A clip set
        // straight on graphics is not recorded.
        graphics.setClip(x, y, w, h);
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = w;
        clipRect[3] = h;
    }

    /** Whether the clip, moved by the origin, overlaps the box from x1, y1 to x2, y2. */
    static boolean rectOverlap(int[] rect, int[] origin, int x1, int y1, int x2, int y2) {
        int left = rect[0] + origin[0];
        int top = rect[1] + origin[1];
        // The box's right and bottom edges count as inside, while the clip's do not. With a
        // 240-wide clip at origin 0, x1 = 239 overlaps but x1 = 240 does not.
        return x2 >= left && x1 < left + rect[2] && y2 >= top && y1 < top + rect[3];
    }

    /** A small cross for a marker at its top left corner x, y in the current colour. */
    static void drawCursor(int x, int y) {
        graphics.drawLine(x, y + 4, x + 8, y + 4);
        graphics.drawLine(x + 4, y, x + 4, y + 8);
    }

    static void setDrawColor(int argb) {
        drawColor = argb;
    }

    /** Fills a box with the colour of setDrawColor, blending its alpha. */
    static void fillPattern(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer only grows, at least to a screen width, so most fills reuse one array.
        if (fillBuffer == null || fillBuffer.length < w) {
            fillBuffer = new int[Math.max(w, screenWidth)];
        }
        for (int i = 0; i < w; ++i) {
            fillBuffer[i] = drawColor;
        }
        for (int row = 0; row < h; ++row) {
            // One row at a time with scan length w reuses the single row buffer. Passing true
            // blends the colour's alpha.
            g.drawRGB(fillBuffer, 0, w, x, y + row, w, 1, true);
        }
    }

    static Image createImage(int[] pixels, int w, int h, boolean alpha) {
        return Image.createRGBImage(pixels, w, h, alpha);
    }

    // ---- resources ----

    /**
     * Opens a resource pack: a little-endian 16-bit entry count, then count + 1 32-bit offsets
     * from the start of the data that follows, then the entries.
     */
    static void loadResource(String name) {
        // A pack with the same name that is already open is not read again.
        if (name.equals(packName)) {
            return;
        }
        try {
            InputStream in = MathUtil.class.getResourceAsStream(name);
            byte[] buffer = new byte[4096];
            byte[] data = new byte[0];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            openPack(data);
            packName = name;
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the name. This includes a missing resource,
            // whose null stream fails at read.
            throw new RuntimeException("cannot read " + name + ": " + e);
        }
    }

    static void openPack(byte[] data) {
        // The count is read unsigned, unlike readShort, so it ranges up to 65535.
        int count = data[0] & 255 | (data[1] & 255) << 8;
        packOffsets = new int[count + 1];
        // Offsets count from the end of the table. For 3 entries the base is 2 + 4 * 4 = 18, and
        // offsets 0, 2, 2, 5 give entries 18-19, an empty one, and 20-22.
        int base = 2 + (count + 1) * 4;
        for (int i = 0; i <= count; ++i) {
            int p = 2 + i * 4;
            packOffsets[i] = base + (data[p] & 255 | (data[p + 1] & 255) << 8 | (data[p + 2] & 255) << 16 | (data[p + 3] & 255) << 24);
        }
        pack = data;
        // A pack opened straight from bytes has no name. The next loadResource therefore reads its
        // file again, even a name loaded before.
        packName = null;
    }

    /** Entry i of the open pack. */
    static byte[] readResource(int i) {
        // Entry i ends where entry i + 1 starts, so i must be 0 to count - 1.
        byte[] entry = new byte[packOffsets[i + 1] - packOffsets[i]];
        System.arraycopy(pack, packOffsets[i], entry, 0, entry.length);
        return entry;
    }

    /** Starts a level with no keys down and no frame time carried over. */
    static void reset() {
        clearKeys(0, KEY_COUNT - 1);
        lastTime = 0;
    }

    /** The level in play is over; the game leaves it once the ship has flown off the top. */
    static void quitLevel() {
        // This only sets the flag; the game loop acts on it.
        Game.levelDone = true;
    }
}
