package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Palette extends Canvas {

    // color palettes
    private static int[] colorsDefault = {12900327, 1678302, 156346, 415668, 286105, 12900327, 13751252, 3312604, 1678302, 156346, 12900327, 10411775, 3191798, 227039, 12776189, 3984362, 608380, 25017, 263172, 16777215, 16777215, 0, 16777215, 4868425, 11184810, 165079, 86930, 9027316, 25508, 3191798, 227039, 1676522, 2388391, 25017, 421056, 8504556, 481430};
    private static int[] colorsBlue = {1261673, 88756, 74562, 6706, 154520, 165078, 2392284, 87981, 165079, 86930, 1261673, 809377, 1733323, 148349, 12776189, 1261673, 16741122, 812986, 5555185, 16777215, 10930141, 131586, 16777215, 3177383, 5555185, 88756, 74562, 10930141, 25508, 165079, 86930, 808348, 158386, 1261673, 16777215, 3774197, 85660};
    private static int[] colorsGreen = {3289650, 4803662, 1029, 1184532, 6579043, 9605521, 10789281, 4013373, 6198760, 4747696, 3289650, 5407434, 7960954, 3487029, 16316664, 2039583, 16741122, 5658204, 14474717, 14474717, 13618894, 131586, 14474717, 6842215, 5000268, 4803662, 1842204, 13618894, 7763831, 7960954, 3487029, 6119006, 8629740, 3289650, 10808062, 11513775, 5131854};
    private static int[] colorsOrange = {14479048, 9094225, 3049759, 3040792, 11195007, 14211288, 14609617, 8765266, 9094225, 5217283, 14479048, 10938729, 9094225, 4367665, 10743655, 3909147, 16754946, 4031516, 1262343, 16777215, 16777215, 131586, 16777215, 6128724, 4539717, 9094225, 5217283, 11788672, 6337087, 9094225, 4367665, 8571973, 7121710, 4031516, 10446635, 6797087, 421387};
    private static int[] colorsPink = {16505321, 15370412, 15357335, 14435960, 14658494, 14277081, 16505321, 14770052, 15370412, 15357335, 16505321, 16232657, 15509697, 15033758, 15572669, 13974143, 16712300, 13775454, 6688308, 16777215, 16777215, 131586, 16777215, 9395570, 4473924, 15370412, 15357335, 16037587, 15363489, 15509697, 15033758, 15046075, 16574192, 13775454, 11667809, 14891900, 11927633};
    private static int[] colorsPurple = {16505267, 15447124, 14578435, 13986840, 13750222, 14277081, 16115160, 15307868, 15437908, 14578435, 16505267, 16302983, 15579746, 15435291, 16629386, 15755291, 16728326, 15179605, 6764291, 16777215, 16777215, 131586, 16777215, 7888707, 6764291, 15437908, 14578435, 16106379, 15504944, 15579746, 15435291, 15115597, 16377818, 15179605, 12798208, 16628578, 15892228};
    private static int[] colorsGray = {14737632, 12303292, 7105644, 3092271, 10658724, 14211288, 12303292, 8487298, 10329501, 7105644, 16777215, 14474460, 13356491, 12698049, 14869218, 11776947, 16758298, 10855845, 131586, 16777215, 16777215, 131586, 16777215, 6842215, 3552822, 12303292, 7105644, 14474717, 10132123, 13488077, 10000536, 10855846, 15265000, 10855845, 2463175, 7565938, 2829099};

    private static int[] currentPalette;
    private long lastPressTime;
    private long dragDuration;
    private boolean dragging;
    private Image splashImage;
    private boolean active;
    private MainDisplay mainDisplay;
    private long imageShownAt;
    private CompositeComponent screen;
    private HeartbeatThread ticker = new HeartbeatThread(this);
    private long lastInputTime = 0L; // timestamp of last user input
    private boolean inputLocked = false; // set through setInputLocked
    private boolean keyLogEnabled = false; // when true, each key or pointer press queues request 303
    // Registry of all available palettes. Index into this vector with a palette id to switch.
    private static Vector palettes;

    // Records the time of the latest key or pointer press and wakes the ticker thread.
    private void touch() {
        lastInputTime = System.currentTimeMillis();
        if (ticker != null) {
            // notify must be called while holding the ticker's monitor; otherwise Java throws
            // IllegalMonitorStateException.
            synchronized (this.ticker) {
                ticker.notify();
            }
        }
        // With key logging on, every press queues request 303 with the value "1".
        if (keyLogEnabled) {
            sendKeyEvent("1");
        }
    }

    // Queues request 303 carrying the given object value.
    private static void sendKeyEvent(String key) {
        Request req = new Request(303, null);
        req.setParam("object", key);
        req.setParam("attributes", "true");
        PrinofenContext.getPrinofenAgent().enqueue(req);
    }

    static {
        // Registration order fixes the ids passed to setPalette: 0 default, 1 green, 2 blue, 3
        // orange, 4 pink, 5 purple, 6 gray.
        palettes = new Vector(7);
        palettes.addElement(colorsDefault);
        palettes.addElement(colorsGreen);
        palettes.addElement(colorsBlue);
        palettes.addElement(colorsOrange);
        palettes.addElement(colorsPink);
        palettes.addElement(colorsPurple);
        palettes.addElement(colorsGray);
        currentPalette = (int[]) palettes.elementAt(0);
    }

    // Constructs a new Palette bound to the given MainDisplay, activating full-screen mode immediately.
    public Palette(MainDisplay owner) {
        setFullScreenMode(true);
        mainDisplay = owner;
        lastInputTime = System.currentTimeMillis();
        ticker = new HeartbeatThread(this);
    }

    // Assigns the root screen component to render and starts the ticker thread.
    public final void showScreen(CompositeComponent screen) {
        this.screen = screen;
        ticker.start();
    }

    // Sets the splash image shown during startup. Null means no splash is configured -- activate immediately.
    public final void setSplashImage(Image image) {
        splashImage = image;
        // With a splash image, active stays false; paint keeps drawing the splash and the input
        // handlers ignore everything.
        if (splashImage == null) {
            active = true;
        }
    }

    public final void setInputLocked(boolean flag) {
        inputLocked = flag;
    }

    // Dispatches a key-press to the active screen, repainting only if the key requested it.
    protected final void keyPressed(int rawCode) {
        // touch runs before the active check, so presses during the splash still update the input
        // time and wake the ticker.
        touch();
        if (active) {
            // Direct codes win: key 2 gives 16 without consulting the game action, which is used
            // only for codes with no mapping.
            int gameAction = keyCodeToGameAction(rawCode);
            // if the keyCode didn't map directly, fall back to its game action
            if (gameAction == -255) {
                gameAction = gameActionToKey(getGameAction(rawCode));
            }
            // forward to the screen and repaint if it asks for it
            if (gameAction != -255 && (screen.handleKey(gameAction) & 2) == 2) {
                mainDisplay.repaint();
            }
        }
    }

    // Continues dispatching an already-pressed key during an autorepeat event (up/down/left/right arrows only).
    protected final void keyRepeated(int rawCode) {
        // Repeats skip touch, so holding a key does not refresh lastInputTime.
        if (active) {
            int gameAction = keyCodeToGameAction(rawCode);
            // if the keyCode didn't map directly, fall back to its game action
            if (gameAction == -255) {
                gameAction = gameActionToKey(getGameAction(rawCode));
            }
            // only the direction keys are repeated
            if ((gameAction == 17 || gameAction == 16 || gameAction == 15 || gameAction == 14) && (screen.handleKey(gameAction) & 2) == 2) {
                mainDisplay.repaint();
            }
        }
    }

    // Repaints the canvas, drawing the loading screen while inactive or the live screen once active.
    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        if (active) {
            g.setFont(UiComponent.currentFont);
            g.setColor(currentPalette[0]);
            g.fillRect(0, 0, width, height);
            // stop the worker unless the screen's paint returned true while this canvas is shown
            if (!this.screen.paint(g, 0, true) || this.mainDisplay.display.getCurrent() != this) {
                RepaintThread.setRunning(this.mainDisplay.repaintThread, false);
            }
            return;
        }
        g.setFont(UiComponent.DEFAULT_FONT);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (splashImage == null) {
            g.setColor(16777215);
            // Anchor 17 is HCENTER | TOP.
            g.drawString("加载中...", width >> 1, height >> 1, 17);
            return;
        }
        // imageShownAt is recorded only on the first splash paint.
        if (imageShownAt == 0L) {
            imageShownAt = System.currentTimeMillis();
        }
        // Anchor 20 is TOP | LEFT, so centring uses half the spare space: a 240-wide screen with a
        // 200-wide image starts at x 20.
        g.drawImage(splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, 20);
    }

    // Handles a stylus drag; once more than 200 ms have passed since the press, the drag is
    // forwarded to the screen and the following release is suppressed.
    protected final void pointerDragged(int x, int y) {
        if (active) {
            dragDuration = System.currentTimeMillis() - lastPressTime;
            // Drags in the first 200 ms after the press are dropped: pressed at 1000, a drag at
            // 1150 is ignored and one at 1250 is forwarded.
            if (dragDuration > 200) {
                dragging = true;
                if ((screen.handlePointerDrag(x, y) & 2) == 2) {
                    mainDisplay.repaint();
                }
            }
        }
    }

    // Handles a stylus press, recording the touch-down time for drag detection.
    protected final void pointerPressed(int x, int y) {
        touch();
        if (active) {
            lastPressTime = System.currentTimeMillis();
            if ((screen.handlePointerPress(x, y) & 2) == 2) {
                mainDisplay.repaint();
            }
        }
    }

    // Handles a stylus release, forwarding it to the screen unless a drag was forwarded.
    protected final void pointerReleased(int x, int y) {
        if (active) {
            if (!dragging && (screen.handlePointerRelease(x, y) & 2) == 2) {
                mainDisplay.repaint();
            }
            // Cleared on every release so the next tap is delivered again.
            dragging = false;
        }
    }

    // Maps a Canvas game-action constant to the screen's key code.
    private static int gameActionToKey(int ga) {
        switch (ga) {
            case 1: // up
                return 16;
            case 2: // left
                return 14;
            case 5: // right
                return 15;
            case 6: // down
                return 17;
            case 8: // fire
                return 11;
            default:
                return -255;
        }
    }

    // Maps a raw key code to the screen's key code, or -255 if it has none.
    private static int keyCodeToGameAction(int keyCode) {
        // Keys 2, 4, 6 and 8 share codes with the directions, and the soft keys share 12 and 13
        // with keys 1 and 3.
        switch (keyCode) {
            case 48: // 0
                return 0;
            case 49: // 1
                return 12;
            case 50: // 2
                return 16;
            case 51: // 3
                return 13;
            case 52: // 4
                return 14;
            case 53: // 5
                return 5;
            case 54: // 6
                return 15;
            case 55: // 7
                return 7;
            case 56: // 8
                return 17;
            case 57: // 9
                return 9;
            case 35: // #
                return 18;
            case 42: // *
                return 10;
            case -6: // left soft key
                return 12;
            case -7: // right soft key
                return 13;
            default:
                return -255;
        }
    }

    // Selects the active color palette by index. Use getColor(int) to read colors from the new palette.
    public static void setPalette(int index) {
        // An index outside 0 to 6 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        currentPalette = (int[]) palettes.elementAt(index);
    }

    // Returns the color at the given slot in the currently active palette.
    public static int getColor(int slot) {
        return currentPalette[slot];
    }

    static boolean isInputLocked(Palette p) {
        return p.inputLocked;
    }

    static CompositeComponent getScreen(Palette p) {
        return p.screen;
    }

    /**
     * Returns the stored value so callers can use the assignment inside an expression.
     */
    static long setLastInputTime(Palette p, long t) {
        p.lastInputTime = t;
        return t;
    }

    static long getLastInputTime(Palette p) {
        return p.lastInputTime;
    }

    static boolean setKeyLogEnabled(Palette p, boolean v) {
        p.keyLogEnabled = v;
        return v;
    }

    static void sendKeyEventFor(Palette p, String key) {
        sendKeyEvent(key);
    }
}
