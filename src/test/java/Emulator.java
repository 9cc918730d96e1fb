import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs a MIDlet in MicroEmulator in this JVM without a window,
 * on a 240x320 screen with record stores kept in memory.
 * Each start loads the MIDlet's classes in a new class loader, so static fields
 * start fresh as on a phone; tests read game state by reflection (call, field).
 */
public class Emulator {
    /** MIDP key codes of the emulated device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set once the device has its 240x320 screen. The screen image is sized at the first repaint,
     * and the last test's MIDlet may still paint while the device is set up at its default size.
     */
    private volatile boolean deviceReady;

    private final NoUiDisplayComponent display = new NoUiDisplayComponent() {
        public void repaintRequest(int x, int y, int width, int height) {
            if (deviceReady) {
                super.repaintRequest(x, y, width, height);
            }
        }
    };
    private final Common common;

    /** Starts the MIDlet with empty record stores. */
    public Emulator(Class<?> midlet) {
        this(midlet.getName());
    }

    /** Starts the MIDlet of the given class name with empty record stores. */
    public Emulator(String midlet) {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "game.jad",
                "--resizableDevice", "240", "320", midlet)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        deviceReady = true;
        common.initMIDlet(true);
    }

    /** Destroys the MIDlet and starts it again in a new class loader; record stores are kept. */
    public void restart() {
        common.initMIDlet(true);
    }

    private static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key by MIDP key code, e.g. '5', '#', FIRE or SOFT_LEFT. */
    public void press(int key) {
        displayAccess().keyPressed(key);
    }

    /** Releases a key by MIDP key code. */
    public void release(int key) {
        displayAccess().keyReleased(key);
    }

    /** Presses a key, holds it for ms milliseconds, then releases it. */
    public void tap(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
    }

    /** Waits the given number of milliseconds. */
    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails after timeoutMs milliseconds. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    /** Returns the Displayable currently shown. */
    public Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Tells whether the Displayable shown is of the MIDlet's class className. */
    public boolean showing(String className) {
        Displayable d = current();
        return d != null && d.getClass().getName().equals(className);
    }

    /** Returns the last painted screen (240x320; a copy). */
    public BufferedImage screen() {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    /** Returns the last painted screen as 0xAARRGGBB pixels (alpha 0xFF), row by row. */
    public int[] pixels() {
        BufferedImage img = screen();
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Returns the class of the given name as the running MIDlet sees it. */
    public Class<?> type(String className) {
        try {
            return Class.forName(className, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the static method of the MIDlet's class className that takes args. */
    public Object call(String className, String method, Object... args) {
        return invoke(type(className), method, args);
    }

    /** Calls the method of target (static if target is a Class) that takes args. */
    public Object invoke(Object target, String method, Object... args) {
        boolean isClass = target instanceof Class;
        try {
            for (Method m : (isClass ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(isClass ? null : target, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns a field of target, or a static field if target is a Class (e.g. from type). */
    public Object field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            for (; ; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(target instanceof Class ? null : target);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
