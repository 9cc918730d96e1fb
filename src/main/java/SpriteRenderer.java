/**
 * The sprite bank: image sizes, animations with their frames, hit rectangles and anchors, the
 * objects of the three floors with their actions, and each floor's cell map. All of it is built
 * in code. The art is placeholder: an animation frame is drawn as a flat box in the animation's
 * colour, with a dark band whose height shows the frame number.
 */
public final class SpriteRenderer {

    /** Width of each Graphics2 image, by image id 0..104. Graphics2 sizes its images from it. */
    public static int[] imageWidths = new int[105];
    /** Height of each Graphics2 image, by image id. */
    public static int[] imageHeights = new int[105];

    /** Bounding box width of each animation. */
    public static short[] spriteWidths;
    /** Bounding box height of each animation. */
    public static short[] spriteHeights;
    /** Hot spot of each animation, from the top-left of its box; draw and object positions are the hot spot's. */
    public static short[] anchorX;
    public static short[] anchorY;
    /** Frames of each animation. */
    public static short[] animFrameCounts;
    /** First global frame of each animation; one extra entry ends the last one. */
    public static short[] animFrameStart;
    /** First rectangle of each global frame; one extra entry ends the last one. */
    public static short[] frameRect;
    /**
     * Rectangles, from the top-left of the animation's box. Every frame has two: the body, which
     * blocks the player, and the larger box in which the player can use the object.
     */
    public static short[] rectX;
    public static short[] rectY;
    public static short[] rectWidth;
    public static short[] rectHeight;
    /** Current frame of each animation. */
    public static int[] currentFrame;
    /** Set by animate when an animation wraps round; cleared by resetAnimation. */
    public static boolean[] animationDone;
    /** Clip {x, y, w, h} of the draw calls made with clip set, and of drawMasked. */
    public static int[] clipRect = new int[4];

    /** Ship puzzle picture (as wide as animation 0): its parts are spritePartStarts[0] up to spritePartStarts[1]. */
    public static byte[] spritePartStarts;
    /** Image of each part and its offset in the picture. */
    public static byte[] partImages;
    public static byte[] partOffsetsX;
    public static byte[] partOffsetsY;

    /** Characters of the room title ("房间" and digits) and their widths, for layoutText. */
    public static char[] font;
    public static byte[] fontMetrics;

    /** Per floor: cell size in pixels, rows, and the map's row length in cells. */
    public static short[] tileWidths = {40, 40, 40};
    public static short[] tileHeights = {240, 240, 240};
    public static short[] rowCounts = {1, 1, 1};
    public static short[] columnCounts = {180, 180, 180};
    /**
     * Cell maps by floor * 2 (the odd layers are unused): the cell index of each map position,
     * -1 for none. Room n of a floor takes the 12 columns from 12 * n.
     */
    public static byte[][] tileMaps;
    /** Type of each cell (9: an object) and its object id, by floor * 2. */
    public static byte[][] tileTypes;
    public static short[][] floorObjects;

    /** Per object: offset in its cell, y, kind (3: an animation, 1: an image), animation (or image) id. */
    public static short[] objectX;
    public static short[] objectY;
    public static byte[] objectKinds;
    public static byte[] objectAnims;
    /** False for objects that vanish while the lights blink. */
    public static boolean[] objectVisible;
    /** First action of each object; one extra entry ends the last one. */
    public static short[] actionStart;
    /**
     * Action types: 1 door (args: lock flag, door id), 4 pickup (item id), 6 description (index of
     * LevelData.descriptions), 7 mirror, 8 puzzle (puzzle id).
     */
    public static byte[] actionTypes;
    public static byte[] actionArgs;

    /** Object count: the largest id the code names is 142. */
    private static final int OBJECTS = 143;

    /** Per animation: width, height, anchor x, anchor y, frames, rectangle style (see rects). */
    private static final short[] ANIMS = {
        60, 70, 30, 70, 6, 0,     // 0 floor-1 enemy rising (its width also centres the ship picture)
        40, 70, 20, 70, 4, 0,     // 1 enemy grab
        40, 70, 20, 70, 4, 0,     // 2 enemy recoil
        40, 70, 20, 70, 6, 0,     // 3 enemy walk
        24, 60, 12, 60, 8, 0,     // 4 Anna walking, frame 3 standing
        24, 60, 12, 60, 4, 0,     // 5 Anna struggling
        40, 60, 20, 60, 8, 0,     // 6 Anna collapsing
        40, 60, 20, 60, 10, 0,    // 7 ring trap
        60, 80, 30, 80, 8, 0,     // 8 axe trap
        60, 100, 30, 100, 8, 0,   // 9 death trap
        20, 40, 10, 40, 4, 0,     // 10 companion
        20, 40, 10, 40, 5, 0,     // 11 companion, idle frames 3 and 4
        20, 30, 10, 30, 5, 0,     // 12 lamp, idle frames 3 and 4
        50, 90, 25, 90, 4, 0,     // 13 bookshelf, frames 1..3 once tidied
        60, 20, 30, 20, 1, 5,     // 14 menu frame ornament
        30, 100, 0, 100, 2, 2,    // 15 door in the left wall
        30, 100, 30, 100, 2, 3,   // 16 door in the right wall
        40, 70, 20, 70, 3, 1,     // 17 door in the back wall, frames closed, ajar, open
        100, 16, 50, 0, 1, 5,     // 18 title ornament, hung below the title
        50, 40, 25, 40, 1, 0,     // 19 desk
        60, 90, 30, 90, 4, 0,     // 20 wardrobe, pushed aside from frame 2
        40, 60, 20, 60, 1, 0,     // 21 cabinet
        40, 80, 20, 80, 1, 1,     // 22 painting
        40, 60, 20, 60, 1, 1,     // 23 spider web
        20, 40, 10, 40, 2, 1,     // 24 hanging puppet without its rope
        30, 50, 15, 50, 2, 0,     // 25 statue
        40, 30, 20, 30, 1, 0,     // 26 chest
        20, 60, 10, 60, 2, 1,     // 27 rope hook
        16, 16, 8, 16, 1, 5,      // 28 unused
        16, 16, 8, 16, 1, 5,      // 29 unused
        16, 16, 8, 16, 1, 5,      // 30 unused
        20, 30, 10, 0, 4, 5,      // 31 puppet on a string, hanging from its top
        40, 20, 0, 20, 1, 5,      // 32 stair step
        20, 30, 10, 30, 4, 5,     // 33 landed puppet
        40, 80, 20, 80, 4, 0,     // 34 clock
        20, 40, 10, 40, 6, 0,     // 35 little girl walking
        20, 40, 10, 40, 2, 0,     // 36 little girl standing
        60, 16, 30, 0, 4, 4,      // 37 door in the floor
    };

    /** Image sizes other than the 16x16 default: id, width, height. */
    private static final short[] IMAGES = {
        0, 120, 60,   1, 240, 320,  2, 128, 16,  3, 128, 16,  4, 12, 8,    5, 12, 8,
        6, 10, 8,     7, 8, 10,     8, 160, 40,  9, 160, 40,  10, 16, 6,   11, 10, 50,
        12, 30, 30,   13, 30, 30,   14, 20, 4,   16, 40, 120, 17, 40, 120, 29, 40, 44,
        30, 40, 44,   31, 40, 44,   32, 10, 50,  33, 10, 50,  39, 44, 44,  45, 40, 44,
        46, 40, 44,   53, 20, 20,   58, 40, 44,  98, 60, 100, 101, 30, 30, 102, 60, 30,
        104, 40, 44,
    };

    /**
     * Doors: floor, room, animation (15 left wall, 16 right wall, 17 back wall, 37 floor), lock
     * flag, door id (LevelData.doorTargetRoom, entryX and entryY are indexed by it), object id
     * (-1: the next free one). Flag 39 starts set, so those doors are open; a passage carries the
     * same flag on both sides. Keys open the doors into 106, 107, 108, 113, 204, 205 and 304
     * (LevelData.itemKeyIds 21, 22, 23, 26, 28, 34, 65), the code note object 105 (flag 20). The
     * code sets the others: 5 (103 cleared), 18 (the wardrobe), 24 (the axe's scene), 27 (the
     * clock), 30 (204's demon alive clears it), 36 (204 cleared), 43 and 44 (209, the gear), 54
     * (214 cleared), 56 (the death trap's scene), 58, 60, 62, 63 (floor 3), 65 and 67 (cleared on
     * entering 304 and 306). 205's door from 203 (flag 31) never opens.
     */
    private static final short[] DOORS = {
        0, 0, 16, 39, 0, -1,    0, 1, 15, 39, 1, -1,    0, 1, 16, 39, 2, -1,    0, 2, 15, 39, 3, -1,
        0, 2, 16, 5, 4, -1,     0, 3, 15, 5, 5, -1,     0, 3, 16, 39, 6, -1,    0, 4, 15, 39, 7, -1,
        0, 4, 17, 21, 20, -1,   0, 5, 37, 21, 21, -1,   0, 4, 16, 22, 8, -1,    0, 6, 15, 22, 9, -1,
        0, 6, 17, 23, 13, -1,   0, 7, 37, 23, 10, -1,   0, 6, 16, 20, 11, 105,  0, 8, 15, 20, 12, -1,
        0, 8, 16, 39, 14, -1,   0, 9, 15, 39, 15, -1,   0, 9, 16, 39, 16, -1,   0, 10, 15, 39, 17, -1,
        0, 10, 17, 18, 22, -1,  0, 11, 37, 18, 23, -1,  0, 10, 16, 26, 18, -1,  0, 12, 15, 26, 19, -1,
        0, 12, 17, 24, 25, 109,
        1, 1, 15, 27, 26, -1,   1, 0, 16, 27, 27, -1,   1, 1, 16, 39, 28, -1,   1, 2, 15, 39, 29, -1,
        1, 2, 16, 28, 30, -1,   1, 3, 15, 30, 31, -1,   1, 2, 37, 31, 32, -1,   1, 4, 17, 31, 33, -1,
        1, 3, 37, 36, 34, -1,   1, 5, 17, 36, 35, -1,   1, 4, 16, 34, 36, -1,   1, 5, 15, 34, 37, -1,
        1, 5, 16, 39, 38, -1,   1, 6, 15, 39, 39, -1,   1, 6, 16, 39, 40, -1,   1, 7, 15, 39, 41, -1,
        1, 7, 16, 39, 43, -1,   1, 8, 15, 43, 42, -1,   1, 8, 16, 44, 44, -1,   1, 9, 15, 44, 45, -1,
        1, 9, 16, 39, 46, -1,   1, 10, 15, 39, 47, -1,  1, 10, 16, 39, 48, -1,  1, 11, 15, 39, 49, -1,
        1, 11, 16, 39, 50, -1,  1, 12, 15, 39, 51, -1,  1, 12, 16, 39, 52, -1,  1, 13, 15, 39, 53, -1,
        1, 13, 16, 54, 63, -1,  1, 14, 15, 54, 64, -1,  1, 1, 37, 39, 24, 110,  1, 14, 17, 56, 57, 141,
        2, 0, 37, 39, 56, 142,  2, 0, 16, 58, 54, -1,   2, 1, 15, 58, 55, -1,   2, 1, 16, 60, 58, -1,
        2, 2, 15, 60, 59, -1,   2, 2, 16, 65, 65, -1,   2, 3, 15, 65, 60, -1,   2, 3, 16, 62, 66, -1,
        2, 4, 15, 63, 61, -1,   2, 4, 16, 39, 67, -1,   2, 5, 15, 67, 62, -1,
    };

    /**
     * Other objects: object id (-1: the next free one), floor, room, column, x in the cell, y,
     * kind, animation (image for kind 1), then action type and argument pairs. Object 84 starts a
     * scene and is placed in four rooms.
     */
    private static final short[][] THINGS = {
        {-1, 0, 0, 3, 20, 196, 3, 21, 4, 23},
        {-1, 0, 1, 3, 20, 196, 3, 19, 4, 20},
        {-1, 0, 1, 8, 0, 80, 1, 98, 7, 0},
        {-1, 0, 2, 3, 20, 196, 3, 34, 8, 0},
        {8, 0, 3, 3, 20, 196, 3, 13, 8, 1, 6, 0},
        {-1, 0, 3, 8, 20, 196, 3, 19, 4, 0},
        {-1, 0, 4, 8, 20, 188, 3, 22, 6, 1},
        {-1, 0, 5, 3, 20, 196, 3, 25, 8, 11},
        {-1, 0, 5, 8, 20, 196, 3, 19, 4, 13},
        {16, 0, 6, 3, 20, 196, 3, 13, 8, 2, 6, 0},
        {32, 0, 6, 8, 20, 188, 3, 23, 8, 5},
        {-1, 0, 7, 8, 20, 196, 3, 26, 4, 56},
        {-1, 0, 8, 3, 20, 196, 3, 25, 8, 12},
        {-1, 0, 8, 8, 20, 196, 3, 19, 4, 17},
        {18, 0, 9, 3, 20, 196, 3, 13, 8, 3, 6, 0},
        {-1, 0, 9, 8, 20, 196, 3, 21, 4, 1},
        {-1, 0, 10, 2, 20, 196, 3, 20, 8, 4},
        {-1, 0, 10, 8, 20, 196, 3, 21, 4, 10},
        {84, 0, 11, 3, 20, 206, 0, 35},
        {-1, 0, 11, 8, 20, 196, 3, 21, 4, 3},
        {-1, 0, 12, 2, 20, 196, 3, 26, 4, 33},
        {-1, 0, 12, 8, 20, 196, 3, 19, 4, 26},
        {84, 1, 0, 3, 20, 206, 0, 35},
        {-1, 1, 0, 8, 20, 196, 3, 21, 4, 57},
        {37, 1, 1, 2, 20, 196, 3, 34, 8, 7},
        {-1, 1, 1, 8, 20, 196, 3, 19, 4, 21},
        {29, 1, 2, 3, 20, 188, 3, 24, 8, 8},
        {20, 1, 2, 8, 20, 196, 3, 26, 8, 6},
        {-1, 1, 3, 8, 20, 196, 3, 21, 4, 24},
        {-1, 1, 4, 2, 20, 196, 3, 19, 4, 27},
        {-1, 1, 4, 8, 20, 196, 3, 21, 4, 45},
        {-1, 1, 5, 3, 20, 196, 3, 25, 8, 14},
        {-1, 1, 5, 8, 20, 196, 3, 21, 4, 29},
        {-1, 1, 6, 3, 20, 196, 3, 25, 8, 15},
        {-1, 1, 6, 8, 20, 196, 3, 21, 4, 35},
        {-1, 1, 7, 3, 20, 196, 3, 19, 4, 43},
        {-1, 1, 7, 8, 20, 188, 3, 22, 6, 1},
        {40, 1, 8, 3, 20, 196, 3, 25, 8, 9},
        {44, 1, 9, 3, 20, 196, 3, 26, 8, 10},
        {-1, 1, 9, 8, 20, 188, 3, 22, 6, 1},
        {-1, 1, 10, 3, 20, 196, 3, 21, 4, 48},
        {-1, 1, 10, 8, 20, 196, 3, 19, 4, 36},
        {-1, 1, 11, 3, 20, 196, 3, 21, 4, 37},
        {-1, 1, 12, 3, 20, 196, 3, 26, 4, 58},
        {-1, 1, 12, 8, 20, 188, 3, 22, 6, 1},
        {84, 1, 13, 3, 20, 206, 0, 35},
        {-1, 1, 14, 2, 20, 196, 3, 21, 4, 59},
        {84, 2, 1, 3, 20, 206, 0, 35},
        {-1, 2, 2, 3, 20, 196, 3, 26, 4, 60},
        {-1, 2, 3, 3, 20, 188, 3, 22, 6, 1},
        {58, 2, 4, 3, 20, 100, 3, 31},
        {59, 2, 4, 8, 20, 100, 3, 31},
        {53, 2, 4, 5, 20, 188, 3, 27, 8, 13},
    };

    /** Map cells of all floors, as placed by loadCommon: floor, column, object id. */
    private static byte[] cellFloors;
    private static short[] cellColumns;
    private static short[] cellObjects;
    private static int cellCount;

    static {
        for (int i = 0; i < 105; i++) {
            // item icons are 34..54
            imageWidths[i] = imageHeights[i] = i >= 34 && i <= 54 ? 24 : 16;
        }
        for (int i = 0; i < IMAGES.length; i += 3) {
            imageWidths[IMAGES[i]] = IMAGES[i + 1];
            imageHeights[IMAGES[i]] = IMAGES[i + 2];
        }
    }

    /** Builds the animations, their frames and rectangles, and the ship puzzle parts. */
    public static void init() {
        int n = ANIMS.length / 6;
        spriteWidths = new short[n];
        spriteHeights = new short[n];
        anchorX = new short[n];
        anchorY = new short[n];
        animFrameCounts = new short[n];
        animFrameStart = new short[n + 1];
        currentFrame = new int[n];
        animationDone = new boolean[n];
        for (int a = 0; a < n; a++) {
            spriteWidths[a] = ANIMS[a * 6];
            spriteHeights[a] = ANIMS[a * 6 + 1];
            anchorX[a] = ANIMS[a * 6 + 2];
            anchorY[a] = ANIMS[a * 6 + 3];
            animFrameCounts[a] = ANIMS[a * 6 + 4];
            animFrameStart[a + 1] = (short) (animFrameStart[a] + animFrameCounts[a]);
        }
        int frames = animFrameStart[n];
        frameRect = new short[frames + 1];
        rectX = new short[frames * 2];
        rectY = new short[frames * 2];
        rectWidth = new short[frames * 2];
        rectHeight = new short[frames * 2];
        for (int a = 0; a < n; a++) {
            for (int f = animFrameStart[a]; f < animFrameStart[a + 1]; f++) {
                frameRect[f] = (short) (f * 2);
                // the wardrobe stands 40 pixels further right once pushed aside
                rects(f * 2, ANIMS[a * 6 + 5], spriteWidths[a], spriteHeights[a],
                        a == 20 && f - animFrameStart[a] >= 2 ? 40 : 0);
            }
        }
        frameRect[frames] = (short) (frames * 2);
        spritePartStarts = new byte[] {0, 5};
        partImages = new byte[] {90, 91, 92, 93, 94};
        partOffsetsX = new byte[] {0, 20, 40, 10, 30};
        partOffsetsY = new byte[] {0, 0, 0, 16, 16};
    }

    /**
     * Sets the body rectangle r and the use box r + 1 of a w x h frame, moved dx to the right.
     * Styles: 0 stands on the floor (the body is its bottom 10 pixels), 1 hangs on the back wall
     * (the body is out of reach, the use box at the wall's foot), 2 and 3 doors in the left and
     * right walls, 4 door in the floor, 5 the whole box.
     */
    private static void rects(int r, int style, int w, int h, int dx) {
        switch (style) {
            case 0:
                rect(r, dx, h - 10, w, 10);
                rect(r + 1, dx - 8, h - 18, w + 16, 26);
                break;
            case 1:
                rect(r, 0, 0, w, h - 30);
                rect(r + 1, 0, h - 10, w, 20);
                break;
            case 2:
                rect(r, 0, 0, w, 20);
                rect(r + 1, 0, 0, w + 10, h);
                break;
            case 3:
                rect(r, 0, 0, w, 20);
                rect(r + 1, -10, 0, w + 10, h);
                break;
            case 4:
                rect(r, 0, h + 4, w, 4);
                rect(r + 1, 0, 0, w, h);
                break;
            default:
                rect(r, 0, 0, w, h);
                rect(r + 1, 0, 0, w, h);
        }
    }

    private static void rect(int r, int x, int y, int w, int h) {
        rectX[r] = (short) x;
        rectY[r] = (short) y;
        rectWidth[r] = (short) w;
        rectHeight[r] = (short) h;
    }

    /** Drops the loaded floor maps and loads floor (-1: none); with restart every animation starts again. */
    public static void prepare(int floor, boolean restart) {
        tileMaps = new byte[5][];
        tileTypes = new byte[5][];
        floorObjects = new short[5][];
        if (floor >= 0) {
            loadFloor(floor);
        }
        if (restart) {
            for (int a = 0; a < currentFrame.length; a++) {
                resetAnimation(a);
            }
        }
    }

    /** Builds the objects and their actions, places them in the map cells, and sets up the title font. */
    public static void loadCommon() {
        objectX = new short[OBJECTS];
        objectY = new short[OBJECTS];
        objectKinds = new byte[OBJECTS];
        objectAnims = new byte[OBJECTS];
        objectVisible = new boolean[OBJECTS];
        short[][] actions = new short[OBJECTS][];
        boolean[] used = new boolean[OBJECTS];
        for (int i = 5; i < DOORS.length; i += 6) {
            if (DOORS[i] >= 0) {
                used[DOORS[i]] = true;
            }
        }
        for (int i = 0; i < THINGS.length; i++) {
            if (THINGS[i][0] >= 0) {
                used[THINGS[i][0]] = true;
            }
        }
        int count = DOORS.length / 6 + THINGS.length;
        cellFloors = new byte[count];
        cellColumns = new short[count];
        cellObjects = new short[count];
        cellCount = 0;
        int next = 0;
        for (int i = 0; i < DOORS.length; i += 6) {
            int id = DOORS[i + 5];
            if (id < 0) {
                while (used[next]) {
                    next++;
                }
                id = next++;
            }
            int anim = DOORS[i + 2];
            // left wall: column 0; right wall: column 11; back wall and floor: column 5, so that
            // the map marks both ends of a passage at one place
            int column = anim == 15 ? 0 : anim == 16 ? 11 : 5;
            int x = anim == 15 ? 0 : anim == 16 ? 40 : 20;
            int y = anim == 17 ? 188 : anim == 37 ? 228 : 236;
            place(id, DOORS[i], DOORS[i + 1] * 12 + column, x, y, 3, anim);
            actions[id] = new short[] {1, DOORS[i + 3], 1, DOORS[i + 4]};
        }
        for (int i = 0; i < THINGS.length; i++) {
            short[] t = THINGS[i];
            int id = t[0];
            if (id < 0) {
                while (used[next]) {
                    next++;
                }
                id = next++;
            }
            place(id, t[1], t[2] * 12 + t[3], t[4], t[5], t[6], t[7]);
            actions[id] = new short[t.length - 8];
            System.arraycopy(t, 8, actions[id], 0, t.length - 8);
        }
        actionStart = new short[OBJECTS + 1];
        for (int i = 0; i < OBJECTS; i++) {
            actionStart[i + 1] = (short) (actionStart[i] + (actions[i] == null ? 0 : actions[i].length / 2));
        }
        actionTypes = new byte[actionStart[OBJECTS]];
        actionArgs = new byte[actionStart[OBJECTS]];
        for (int i = 0; i < OBJECTS; i++) {
            for (int k = 0; actions[i] != null && k < actions[i].length; k += 2) {
                actionTypes[actionStart[i] + k / 2] = (byte) actions[i][k];
                actionArgs[actionStart[i] + k / 2] = (byte) actions[i][k + 1];
            }
        }
        font = "\u623f\u95f40123456789".toCharArray();
        fontMetrics = new byte[font.length];
        for (int i = 0; i < font.length; i++) {
            fontMetrics[i] = (byte) GameCanvas.largeFont.charWidth(font[i]);
        }
    }

    /** Sets object id's data and adds a map cell for it on floor at column. */
    private static void place(int id, int floor, int column, int x, int y, int kind, int anim) {
        objectX[id] = (short) x;
        objectY[id] = (short) y;
        objectKinds[id] = (byte) kind;
        objectAnims[id] = (byte) anim;
        // paintings and mirrors vanish while the lights blink
        objectVisible[id] = anim != 22 && kind != 1;
        cellFloors[cellCount] = (byte) floor;
        cellColumns[cellCount] = (short) column;
        cellObjects[cellCount] = (short) id;
        cellCount++;
    }

    /** Builds the cell map and the map's door marks of floor from the objects placed on it, and selects the floor's LevelData tables. */
    public static void loadFloor(int floor) {
        LevelData.selectFloor(floor);
        byte[] map = new byte[rowCounts[floor] * columnCounts[floor]];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }
        int n = 0;
        for (int i = 0; i < cellCount; i++) {
            if (cellFloors[i] == floor) {
                n++;
            }
        }
        byte[] types = new byte[n];
        short[] objects = new short[n];
        n = 0;
        for (int i = 0; i < cellCount; i++) {
            if (cellFloors[i] == floor) {
                map[cellColumns[i]] = (byte) n;
                types[n] = 9;
                objects[n] = cellObjects[i];
                n++;
            }
        }
        tileMaps[floor * 2] = map;
        tileTypes[floor * 2] = types;
        floorObjects[floor * 2] = objects;
        // the map's door marks: the doors of each room, and the x of a back-wall or floor door
        // by its lock flag
        int rooms = LevelData.floorRoomCounts[floor];
        LevelData.roomDoorStarts = new byte[rooms + 1];
        LevelData.roomDoors = new short[n];
        n = 0;
        for (int r = 0; r < rooms; r++) {
            LevelData.roomDoorStarts[r] = (byte) n;
            for (int i = 0; i < cellCount; i++) {
                int id = cellObjects[i];
                if (cellFloors[i] == floor && cellColumns[i] / 12 == r && actionStart[id] < actionStart[id + 1]
                        && actionTypes[actionStart[id]] == 1) {
                    LevelData.roomDoors[n++] = (short) id;
                    LevelData.doorPositions[actionArgs[actionStart[id]]] = (short) (cellColumns[i] % 12 * 40 + objectX[id]);
                }
            }
        }
        LevelData.roomDoorStarts[rooms] = (byte) n;
    }

    /** Moves anim one frame on (back when reverse is set), wrapping round; a wrap sets animationDone. */
    public static void animate(int anim, boolean reverse) {
        int frame = currentFrame[anim] + (reverse ? -1 : 1);
        if (frame < 0 || frame >= animFrameCounts[anim]) {
            frame = reverse ? animFrameCounts[anim] - 1 : 0;
            animationDone[anim] = true;
        }
        currentFrame[anim] = frame;
    }

    /** Puts anim back on frame 0, not done. */
    public static void resetAnimation(int anim) {
        currentFrame[anim] = 0;
        animationDone[anim] = false;
    }

    /** Draws the current frame of anim; see drawSpriteFrame. */
    public static void drawSprite(Graphics2 g, int anim, int x, int y, int flip, boolean clip) {
        drawSpriteFrame(g, anim, currentFrame[anim], x, y, flip, clip);
    }

    /**
     * Draws frame of anim with its hot spot at (x, y). Flip 1 mirrors it about the hot spot; with
     * clip set it is clipped to clipRect, and the caller resets the clip.
     */
    public static void drawSpriteFrame(Graphics2 g, int anim, int frame, int x, int y, int flip, boolean clip) {
        int w = spriteWidths[anim];
        int h = spriteHeights[anim];
        int left = flip == 1 ? x - (w - anchorX[anim]) : x - anchorX[anim];
        int top = y - anchorY[anim];
        if (clip) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        g.setColor((anim * 0x2f4f6f + 0x605040) & 0xffffff);
        g.fillRect(left, top, w, h);
        g.setColor(0x202020);
        g.fillRect(left, top + frame % animFrameCounts[anim] * h / animFrameCounts[anim], w, 2);
    }

    /** Draws a map element by kind: 3 is frame 0 of animation id, any other kind image id. */
    public static void drawObject(Graphics2 g, int kind, int id, int x, int y) {
        if (kind == 3) {
            drawSpriteFrame(g, id, 0, x, y, 0, false);
        } else {
            g.drawImage(id, x, y);
        }
    }

    /**
     * Lays text out in font: puts each character's glyph index in glyphs and its x offset in xs,
     * and returns the width of the whole text.
     */
    public static int layoutText(char[] font, byte[] metrics, String text, byte[] glyphs, int[] xs) {
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            int k = 0;
            while (font[k] != text.charAt(i)) {
                k++;
            }
            glyphs[i] = (byte) k;
            xs[i] = x;
            x += metrics[k];
        }
        return x;
    }

    /**
     * Draws text laid out by layoutText, width wide, inside clip. Anchor 0 puts its left edge at x,
     * 1 its centre, 2 its right edge. The glyphs are drawn with the large font
     * (GameCanvas.largeFont), whose strip is image fontImage.
     */
    public static void drawMasked(Graphics2 g, int fontImage, int x, int y, byte anchor, int[] clip, int width, int[] xs, byte[] glyphs) {
        int left = anchor == 1 ? x - width / 2 : anchor == 2 ? x - width : x;
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        for (int i = 0; i < glyphs.length; i++) {
            GameCanvas.largeFont.drawString(g, left + xs[i], y, String.valueOf(font[glyphs[i]]));
        }
        g.resetClip();
    }
}
