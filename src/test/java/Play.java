import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the game on a headless MicroEmulator device, driven frame by frame. */
final class Play {
    /**
     * Set after the first start so the device, display and sprites are built once and shared by
     * every later test.
     */
    private static boolean loaded;
    private static DeviceDisplay display;
    private static final FontManager FONTS = new J2SEFontManager();
    private static final InputMethod INPUT = new J2SEInputMethod();
    /**
     * Each frame adds exactly 40 ms, a steady 25 frames a second, so runs never depend on the real
     * clock.
     */
    private static long clock = 100000;

    static void start() throws Exception {
        start(1);
    }

    /** Loads the game's data once and starts a level afresh, as the game does, and runs 10 frames. */
    static void start(int level) throws Exception {
        if (!loaded) {
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() {
                    return null;
                }

                public InputMethod getDeviceInputMethod() {
                    return INPUT;
                }

                public DeviceDisplay getDeviceDisplay() {
                    // Reads the field when called, so it returns the display assigned below even
                    // though that display is built from this context.
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return FONTS;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return Play.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            display = new J2SEDeviceDisplay(context);
            DeviceFactory.setDevice(DeviceImpl.create(context, Play.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            Game.loadSprites();
            loaded = true;
        }
        Game.level = level;
        Game.startLevel();
        // Reset after startLevel, then 10 frames let the new level settle before a test acts.
        MathUtil.reset();
        frames(10);
    }

    /** Runs n frames of 40 ms with the game keys held down, then lets them go. */
    static void frames(int n, int... keys) {
        // Waiting for state -2 means all n frames run unless the player takes that state.
        until(-2, n, keys);
    }

    /**
     * Runs frames with the game keys held down until the player is in state, at most n, then
     * lets the keys go; true if it got there.
     */
    static boolean until(int state, int n, int... keys) {
        for (int k : keys) {
            MathUtil.keyEvent(k, true);
        }
        // Keys stay down for every frame. If the player is already in state, no frame runs but the
        // keys are still pressed and released.
        for (int i = 0; i < n && Game.player.state != state; ++i) {
            clock += 40;
            MathUtil.tick(clock);
            MathUtil.updateKeys();
            Game.update();
        }
        for (int k : keys) {
            MathUtil.keyEvent(k, false);
        }
        return Game.player.state == state;
    }

    /** Puts the player's feet at x, y (pixels), standing. */
    static void put(int x, int y) {
        Actor p = Game.player;
        // Positions are 8.8 fixed point: pixel 1150 is 1150 << 8 = 294400. prev matches so the
        // move reads as no motion.
        p.posX = p.prevX = x << 8;
        p.posY = p.prevY = y << 8;
        p.velocityX = p.velocityY = 0;
        Game.snapCamera();
        frames(3);
    }

    /** The first actor of a kind in the pool. */
    static Actor find(int kind) {
        for (int i = 0; i < Actor.count; ++i) {
            if (Actor.actors[i].kind == kind) {
                return Actor.actors[i];
            }
        }
        return null;
    }

    static int x(Actor a) {
        return a.posX >> 8;
    }

    static int y(Actor a) {
        return a.posY >> 8;
    }
}
