import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Tickable, Runnable {
public int[] frames;
private RandomSource context;
/**
 * Static, so every GameCanvas instance shares these renderers; replacing one affects all of them.
 */
public static TextRenderer displayManager;
public static TextRenderer textFont;
/**
 * Declared final with no initializer, so it must be assigned exactly once in a static initializer,
 * or the class does not compile.
 */
private static final int bufferSize;
private static int frameCounter2;
private static int shakeY;
private static boolean flipFlag;
private boolean needsRedraw;
private boolean cancelHeld;
private boolean upHeld;
private boolean downHeld;
private boolean leftHeld;
private boolean rightHeld;
private boolean actionPending2;
private boolean blocked;
private boolean backHeld;
private boolean itemEquipped;
public static boolean debugMode;
private int messageTimer;
private int blinkCounter;
private int frameCount;
private int idleFrames;
/**
 * Bytes, so phase values are limited to -128 through 127.
 */
public static byte phase;
public static byte lastPhase;
private int jumpTicks;
private int animStep;
private byte lastChoice;
private byte[] eventCooldowns;
private int animStart;
private int endFrame;
private int cursorX;
private String hintText;
private int barColor;
private int pendingAction;
/**
 * Same rule as bufferSize: a blank static final, set once during class initialization and never
 * reassigned.
 */
private static final int TARGET_FPS;
private boolean battleWon;
private String[] menuLabels;
private String[] dialogLines;
private String[] menuItems;
private int choiceCount;
private String diaryTitle;
private int health;
private int coins;
private int bonus;
private int fuel;
private int angle;
private int charIndex;
private int hits;
private int dialogTag;
private boolean dialogOpen2;
private int cannonTimer;
int counter;
private static int lampSwayX;
private static int lampSwayY;
private boolean drawHud;
private int bombCount;
private boolean fadeIn;
private int cargoTarget;
private int cameraY;
private static String messageText;
private static int frameDelay;
private static byte[] levelData;
private static int[] mapWidths;
private static boolean[] collected;
private static int[] enemyCooldown;
private static byte[] enemyState;
private static boolean hasSave;
private static boolean roomChanged;
private static int itemCount;
private static int[] enemyX;
private static int[] enemyY;
private static boolean[] enemyAlive;
private static int[] bulletX;
private static int bulletCount;
private static int lastWaveForce;
private int frameCounter;
private boolean facingLeft;
private byte bombTimer;
private byte animFrame;
private int camX;
private int playerX;
private int cameraY2;
private int mapHeight;
private int prevY;
private int floorIndexCache;
private int cameraOffset;
private byte levelIndex;
private byte floorIndex;
private byte levelIndex2;
private int dropCooldown;
private int cursorY;
private int cameraX;
private int cameraOffset2;
private int endY;
private static int[] hotspots;
private static int cursorSave;
private static int exitY;
private static int bgOffset;
private static int bossHealth;
private static boolean bossActive;
private static byte keyCount;
private static boolean gameEnded;
private static int clipHeight;
private byte[] activeIds;
private int activeCount;
private int activeIndex;
private int edgeCount;
private int fontSize;
private byte alignment;
private int blinkTimer;
private int dropY;
private byte dropItem;
private int dropSprite;
private int hitX;
private int hitY;
private int bonusValue;
private boolean eventFlag;
private int eventTicks;
private int blinkTick;
private boolean animating;
private int lastScore;
private int triggerFrame;
private boolean canAct;
private int listIndex;
private int menuRows;
private int packetSize;
private int exitX;
private int recvCount;
private int retries;
private int exitMinX;
private int exitMaxX;
private int[] drawOrder;
private int pathLength;
public static int[] barX;
public static int[] barY;
public static int[] shotSpeed;
public static int[] shotPhase;
public static boolean barsDone;
public static boolean fullscreen;
public static boolean keyboardLocked;
private boolean dialogOpen;
private boolean actionPending;
private boolean autoSave;
public static boolean exitOpen;
private int[] curveTable;
private static String[] stringTable;
private static byte[] cipherKey;
private int paintStep = 0;
private int frameDelayMs;
private long startMillis;
private static long checksumSeed;
private static MIDlet midlet;
private Image backBuffer;
/**
 * Each new canvas starts at difficulty 2 rather than the byte default of 0.
 */
private byte difficultyLevel = 2;
/**
 * The reference is final but the 256 entries stay writable. Its 256 slots cover every index from 0
 * to 255, such as a byte masked with 0xFF.
 */
private final byte[] keyMap = new byte[256];
private int rc4IndexI;
private int hashWord1;
private int colCount;
private int frameIndex;
private int frameTotal;
private int hashWord2;
private int hashWord3;
private long bitCount;
private int bufferFill;
private byte[] hashBuffer;
private int[] historyScores;
private static int messageCount;
/**
 * Some literals repeat across these fields, for example seedInt1 and seedLong6, or seedInt2 and
 * seedInt9. Each field is separate, so editing one leaves its twin unchanged.
 */
private static int seedInt1 = 333655046;
/**
 * The long seeds are written as int literals and widened, so each holds a value in int range; a
 * larger value would need an L suffix.
 */
private static long seedLong1 = -126577053;
private static int seedInt2 = -1256792633;
private static long seedLong2 = 2080603819;
private static int seedInt3 = 408513641;
private static long seedLong3 = -133191478;
private static int seedInt4 = 1181748058;
private static long seedLong4 = -1952729610;
private static int seedInt5 = -93731927;
private static long seedLong5 = 456141970;
private static int seedInt6 = -1671684058;
private static long seedLong6 = 333655046;
private static int seedInt7 = 1610905478;
private static long seedLong7 = -126577053;
private static int seedInt8 = 1249314696;
private static long seedLong8 = -136150828;
private static int seedInt9 = -1256792633;
private static long seedLong9 = -118880052;
private static int seedInt10 = 466737406;
private static long seedLong10 = -1757983097;
}
