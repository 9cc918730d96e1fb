/**
 * The world: items, flags, puzzles, doors, rooms, enemies and the map of the three floors
 * (rooms 101-113, 201-215 and 301-306). Every table is built in code by init().
 * <p>
 * A room index is local to its floor (room label = (floor + 1) * 100 + index + 1). Room tables
 * (roomWidths, roomOffsets) are the same on every floor. The enemy tables (roomEnemyStart,
 * enemyStates, enemyPosX/Y, enemyStartX/Y) are per floor: selectFloor points them at the tables
 * of one floor. Visit frames and map nodes use the global room index floorRoomBase[floor] + room,
 * alive flags the global enemy index floorEnemyBase[floor] + enemy.
 */
public class LevelData {
    /** Item type by item id (0 none, 1-3 key, 4 diary, 5-7 trap, 12 save book, 13 potion, ...); negated while held. */
    public static byte[] itemTypes;
    public static String[] itemNames;
    /** Lock flag a key item opens. */
    public static byte[] itemKeyIds;
    /** Trap timing: frames from set-up to firing * 1000 + set-up frames. */
    public static short[] itemTimings;
    /** Line shown in the top notice when the item is selected in the inventory; 31 is the code note's. */
    public static String[] itemInfo;

    /** Door locks and story flags 0-67. */
    public static boolean[] flags;
    /** Flag set and cleared together with each flag (itself by default). */
    public static byte[] linkedFlag;

    /** Puzzles 0-15. */
    public static boolean[] puzzleSolved;
    public static byte[] puzzleCounts;

    /** Examine texts, by the argument of an examine action. */
    public static String[] descriptions;

    /** Target room and arrival point, by door id. */
    public static byte[] doorTargetRoom;
    public static short[] entryX;
    public static short[] entryY;

    /** Room width in pixels and first column in the floor map, by local room. */
    public static short[] roomWidths;
    public static short[] roomOffsets;

    /** First enemy of each local room of the current floor; one more entry than rooms. */
    public static byte[] roomEnemyStart;
    /** Enemy state of the current floor: 0 idle, 1 chase, 2 grab, 3 recoil, 4 hit, 5 dead. */
    public static byte[] enemyStates;
    public static short[] enemyPosX;
    public static short[] enemyPosY;
    public static short[] enemyStartX;
    public static short[] enemyStartY;
    /** Alive flag by global enemy. */
    public static boolean[] enemyActive;
    /** First global enemy of each floor, and the end of the last floor. */
    public static byte[] floorEnemyBase;
    public static byte[] floorEnemyCounts;

    /** Global room index of the first room of each floor, and the rooms of each floor. */
    public static byte[] floorRoomBase;
    public static byte[] floorRoomCounts;
    /** Frame of the last visit by global room; 0 never visited. */
    public static int[] roomVisitFrame;
    /** Map position by global room (x in pixels, drawn / 20). */
    public static short[] roomMapX;
    public static short[] roomMapY;
    /** Local rooms at the map edges of the current floor. */
    public static int leftNode;
    public static int rightNode;
    public static int topNode;
    public static int bottomNode;
    /** Door markers on the map: the doors of each local room, and marker x by lock flag. */
    public static byte[] roomDoorStarts;
    public static short[] roomDoors;
    public static short[] doorPositions;

    private static byte[][] floorRoomEnemyStarts;
    private static byte[][] floorEnemyStates;
    private static short[][] floorEnemyPosX;
    private static short[][] floorEnemyPosY;
    private static short[][] floorEnemyStartX;
    private static short[][] floorEnemyStartY;

    public static void init() {
        itemTypes = new byte[61];
        itemNames = new String[61];
        itemKeyIds = new byte[61];
        itemTimings = new short[61];
        item(0, 8, "\u94F6\u5E01");
        item(1, 8, "\u94DC\u5E01");
        item(2, 20, "\u64AC\u68CD");
        item(3, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(4, 1, "\u94A5\u5319106");
        item(5, 1, "\u94A5\u5319107");
        item(6, 1, "\u94A5\u5319108");
        item(7, 1, "\u94A5\u5319113");
        item(8, 8, "\u91D1\u5E01");
        item(9, 9, "\u5BC6\u7801\u7EB8\u6761");
        item(10, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(11, 2, "\u94A5\u5319204");
        item(12, 2, "\u94A5\u5319205");
        item(13, 11, "\u526A\u5200");
        item(14, 22, "\u9F7F\u8F6E");
        item(15, 15, "\u53D1\u6761\u94A5\u5319");
        item(16, 23, "\u7EF3\u5B50");
        item(17, 26, "\u5341\u5B57\u67B6");
        item(18, 12, "\u4FDD\u5B58\u4E4B\u4E66");
        item(19, 10, "\u5730\u56FE");
        item(20, 4, "\u5BB6\u8C31");
        item(21, 16, "\u706B\u67F4");
        item(22, 18, "\u84DD\u76AE\u4E66");
        item(23, 5, "\u540A\u73AF");
        item(24, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(25, 5, "\u540A\u73AF");
        item(26, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(27, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(28, 19, "\u7EFF\u76AE\u4E66");
        item(29, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(30, 6, "\u5200");
        item(32, 8, "\u53E4\u5E01");
        item(33, 6, "\u6447\u6446\u4E4B\u65A7");
        item(34, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(35, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(36, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(37, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(40, 17, "\u7EA2\u76AE\u4E66");
        item(41, 21, "\u62A5\u7EB8");
        item(43, 24, "\u65E5\u5FD7");
        item(45, 7, "\u6B7B\u4EA1\u9677\u9631");
        item(46, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(47, 3, "\u672A\u6765\u4E4B\u94A5");
        item(48, 25, "\u65E5\u5FD7");
        item(51, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(55, 13, "\u4E2D\u836F\u8BD5\u5242");
        item(56, 27, "\u7B2C1\u90E8\u5206");
        item(57, 27, "\u7B2C2\u90E8\u5206");
        item(58, 27, "\u7B2C3\u90E8\u5206");
        item(59, 27, "\u7B2C4\u90E8\u5206");
        item(60, 27, "\u7B2C5\u90E8\u5206");
        itemKeyIds[4] = 21;
        itemKeyIds[5] = 22;
        itemKeyIds[6] = 23;
        itemKeyIds[7] = 26;
        itemKeyIds[11] = 28;
        itemKeyIds[12] = 34;
        itemKeyIds[47] = 65;
        itemTimings[23] = 2008;
        itemTimings[25] = 2008;
        itemTimings[30] = 2015;
        itemTimings[33] = 2015;
        itemTimings[45] = 2015;
        itemInfo = new String[61];
        System.arraycopy(itemNames, 0, itemInfo, 0, 61);
        itemInfo[31] = "408-562";

        flags = new boolean[68];
        linkedFlag = new byte[68];
        for (int i = 0; i < 68; i++) {
            linkedFlag[i] = (byte) i;
        }
        // Room 209 locks both of its lock flags together; clearing room 204 (flag 32) also sets 30.
        linkedFlag[42] = 43;
        linkedFlag[43] = 42;
        linkedFlag[32] = 30;

        puzzleSolved = new boolean[16];
        puzzleCounts = new byte[16];

        descriptions = new String[] {
            "\u4E00\u6247\u65E7\u7A97\u6237. \u5916\u9762\u5F88\u9ED1.",
            "\u4E00\u5E45\u5E03\u6717\u5BB6\u7684\u753B\u50CF.",
            "\u4E00\u4E2A\u7A7A\u7684\u82B1\u74F6.",
            "\u5899\u4E0A\u6709\u4E00\u4E9B\u5947\u602A\u7684\u5212\u75D5.",
            "\u4E00\u5F20\u79EF\u6EE1\u7070\u5C18\u7684\u684C\u5B50.",
            "\u4E00\u5F20\u5E8A. \u5E8A\u5355\u5F88\u51B7.",
            "\u4E00\u4E2A\u58C1\u7089. \u706B\u65E9\u5C31\u7184\u706D\u4E86.",
            "\u4E00\u5EA7\u949F. \u6307\u9488\u505C\u4F4F\u4E86."
        };

        doorTargetRoom = new byte[68];
        entryX = new short[68];
        entryY = new short[68];
        // Door id, target room, arrival x (arrival y is 212). A door in a room's right wall
        // leads to the left side of the next room, one in the left wall to the right side of the
        // room before; back-wall and floor doors lead to the middle. Matches SpriteRenderer's doors.
        short[] doors = {
            // rooms 101-113; 6 to 105 lands right of its enemy
            0, 1, 80,    1, 0, 400,   2, 2, 80,    3, 1, 400,   4, 3, 80,    5, 2, 400,
            6, 4, 330,   7, 3, 400,   20, 5, 160,  21, 4, 160,  8, 6, 80,    9, 4, 400,
            13, 7, 160,  10, 6, 160,  11, 8, 80,   12, 6, 400,  14, 9, 80,   15, 8, 400,
            16, 10, 80,  17, 9, 400,  22, 11, 160, 23, 10, 160, 18, 12, 80,  19, 10, 400,
            // rooms 201-215
            26, 0, 400,  27, 1, 80,   28, 2, 80,   29, 1, 400,  30, 3, 80,   31, 2, 400,
            32, 4, 160,  33, 2, 160,  34, 5, 160,  35, 3, 160,  36, 5, 80,   37, 4, 400,
            38, 6, 80,   39, 5, 400,  40, 7, 80,   41, 6, 400,  43, 8, 80,   42, 7, 400,
            44, 9, 80,   45, 8, 400,  46, 10, 80,  47, 9, 400,  48, 11, 80,  49, 10, 400,
            50, 12, 80,  51, 11, 400, 52, 13, 80,  53, 12, 400, 63, 14, 80,  64, 13, 400,
            // rooms 301-306; 54 lands clear of 302's left door, which scene 6 walks Anna towards
            54, 1, 160,   55, 0, 400,  58, 2, 80,   59, 1, 400,  65, 3, 80,   60, 2, 400,
            66, 4, 80,   61, 3, 400,  67, 5, 80,   62, 4, 400,
            // stairs: 25 (113 up to 202), 24 (202 down to 113), 57 (215 up to 301), 56 (301 down to 215)
            25, 1, 320,  24, 12, 300, 57, 0, 320,  56, 14, 300
        };
        for (int i = 0; i < doors.length; i += 3) {
            doorTargetRoom[doors[i]] = (byte) doors[i + 1];
            entryX[doors[i]] = doors[i + 2];
            entryY[doors[i]] = 212;
        }

        roomWidths = new short[15];
        roomOffsets = new short[15];
        for (int r = 0; r < 15; r++) {
            roomWidths[r] = 480;
            roomOffsets[r] = (short) (r * 12);
        }

        // Enemies: 103, 105, 108 (the ghost); 204, 209 (two), 214; 301, 303, 304 (two), 306.
        // Two dead entries follow each floor's enemies, so the first enemy of a room without
        // enemies (scene 9 reads it) is always in range.
        floorRoomEnemyStarts = new byte[][] {
            {0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
            {0, 0, 0, 0, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 4, 4},
            {0, 1, 1, 2, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}
        };
        floorEnemyStartX = new short[][] {
            {300, 200, 240, 0, 0},
            {300, 220, 340, 300, 0, 0},
            {150, 300, 220, 340, 360, 0, 0}
        };
        floorEnemyStartY = new short[][] {
            {212, 212, 212, 0, 0},
            {212, 212, 212, 212, 0, 0},
            {212, 212, 212, 212, 212, 0, 0}
        };
        floorEnemyCounts = new byte[] {3, 4, 5};
        floorEnemyBase = new byte[] {0, 3, 7, 12};
        enemyActive = new boolean[12];
        floorEnemyStates = new byte[3][];
        floorEnemyPosX = new short[3][];
        floorEnemyPosY = new short[3][];
        for (int f = 0; f < 3; f++) {
            int n = floorEnemyStartX[f].length;
            floorEnemyStates[f] = new byte[n];
            floorEnemyPosX[f] = new short[n];
            floorEnemyPosY[f] = new short[n];
            System.arraycopy(floorEnemyStartX[f], 0, floorEnemyPosX[f], 0, n);
            System.arraycopy(floorEnemyStartY[f], 0, floorEnemyPosY[f], 0, n);
            for (int i = floorEnemyCounts[f]; i < n; i++) {
                floorEnemyStates[f][i] = 5;
            }
        }

        floorRoomBase = new byte[] {0, 13, 28};
        floorRoomCounts = new byte[] {13, 15, 6};
        roomVisitFrame = new int[34];
        // Map position by global room. A back-wall door leads to the room above on the map, a
        // floor door to the room below.
        roomMapX = new short[] {
            0, 520, 1040, 1560, 2080, 2080, 2600, 2600, 3120, 3640, 4160, 4160, 4680,
            0, 520, 1040, 1560, 1040, 1560, 2080, 2600, 3120, 3640, 4160, 4680, 5200, 5720, 6240,
            0, 520, 1040, 1560, 2080, 2600
        };
        roomMapY = new short[] {
            40, 40, 40, 40, 40, 30, 40, 30, 40, 40, 40, 30, 40,
            30, 30, 30, 30, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
            35, 35, 35, 35, 35, 35
        };
        // SpriteRenderer.loadFloor builds roomDoorStarts and roomDoors for the floor it loads.
        roomDoorStarts = new byte[16];
        roomDoors = new short[0];
        doorPositions = new short[68];

        selectFloor(0);
    }

    /**
     * Points the enemy tables and the map edges at those of the given floor. Called when a floor
     * is loaded (SpriteRenderer.loadFloor / loadMap).
     */
    public static void selectFloor(int floor) {
        roomEnemyStart = floorRoomEnemyStarts[floor];
        enemyStates = floorEnemyStates[floor];
        enemyPosX = floorEnemyPosX[floor];
        enemyPosY = floorEnemyPosY[floor];
        enemyStartX = floorEnemyStartX[floor];
        enemyStartY = floorEnemyStartY[floor];
        leftNode = 0;
        rightNode = floorRoomCounts[floor] - 1;
        topNode = floor == 0 ? 5 : 0;
        bottomNode = floor == 1 ? 4 : 0;
    }

    private static void item(int id, int type, String name) {
        itemTypes[id] = (byte) type;
        itemNames[id] = name;
    }
}
