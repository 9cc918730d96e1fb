import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Tickable, Runnable {
public int[] frames = new int[3];
private RandomSource context;
/**
 * Static, so every GameCanvas instance shares these renderers; replacing one affects all of them.
 */
public static TextRenderer largeFont = new TextRenderer((short) 3, FontData.largeGlyphs, (byte) 35, FontData.largeWidths);
public static TextRenderer textFont = new TextRenderer((short) 2, FontData.smallGlyphs, (byte) 17, FontData.smallWidths);
/**
 * The text font's line height, fixed when the class initializes.
 */
private static final int lineHeight = textFont.getHeight();
private static int wallTileX;
private static int edgeTileX;
private static boolean edgeTileParity;
private boolean leftSoftPressed;
private boolean rightSoftPressed;
private boolean upHeld = false;
private boolean downHeld;
private boolean leftHeld;
private boolean rightHeld;
private boolean firePressed;
private boolean starPressed;
private boolean hashPressed;
private boolean zeroPressed;
public static boolean debugMode = false;
private int messageTimer;
private int dialogWaitFrames;
private int frameCount;
private int introFrames;
/**
 * Bytes, so phase values are limited to -128 through 127.
 */
public static byte phase = 1;
public static byte lastPhase = 0;
private int sceneStartFrame;
private int animStep;
private byte lastChoice;
private byte[] sceneSteps = new byte[15];
private int wardrobeMoveFrame;
private int doorOpenFrame;
private int noticeEndFrame;
private String hintText;
private int barColor;
private int barWidth;
/**
 * The number of text rows that fit 130 pixels, fixed when the class initializes.
 */
private static final int VISIBLE_ROWS = 130 / lineHeight;
private boolean repaintUnderMenu;
private String[] menuLabels;
private String[] dialogLines;
private String[] menuItems;
private int documentPage;
private String documentTitle;
private int noticeLineCount;
private int dialogLineCount;
private int textLineCount;
private int noticeTopLine;
private int dialogTopLine;
private int textTopLine;
private int menuCursor;
private int portraitImage;
private boolean dialogOpen2;
private int lineScroll;
int panelHalfHeight = 0;
private static int mapScrollX;
private static int mapScrollY;
private boolean saveTipPending;
private int flashColor;
private boolean flashPending;
private int titleStyle;
private int titleEndFrame;
private static String roomTitle;
private static int titleWidth;
private static byte[] titleGlyphs = null;
private static int[] titleGlyphX = null;
private static boolean[] enemyRisen = new boolean[3];
private static int[] riseFrame = new int[3];
private static byte[] riseMode = new byte[3];
private static boolean weaponTipPending;
private static boolean enemyApproached;
private static int enemyCount;
private static int[] enemyTargetX = new int[3];
private static int[] enemyTargetY = new int[3];
private static boolean[] enemyFacingLeft = new boolean[3];
private static int[] enemyAnimFrame = new int[3];
private static int hitEndFrame;
private static int walkSpeed = 5;
private int frameCounter;
private boolean facingLeft;
private byte bombTimer;
private byte struggleMeter;
private int graceEndFrame;
private int playerX;
private int cameraY2;
private int prevX;
private int prevY;
private int introX;
private int introY;
private byte levelIndex;
private byte floorIndex;
private byte previousFloor;
private int companionX;
private int companionY;
private int companionStep;
private int cameraScrollX;
private int touchedTile;
private static int[] playerBox = new int[4];
private static int cursorSave = -1;
private static int exitY = -1;
private static int girlTargetX;
private static int girlTargetY;
private static boolean girlFacingLeft = false;
private static byte keyCount;
private static boolean girlHitBlink;
private static int girlBlinkEndFrame;
private byte[] activeIds;
private int activeCount = 0;
private int activeIndex = 0;
private int inventoryScrollTarget;
private int inventoryScroll;
private byte potionCount;
private int dropX;
private int dropY;
private byte dropItem;
private int dropSprite;
private int hitX;
private int hitY;
private int ambientAnimStart;
private boolean ambientAnimReverse;
private int ambientTicks;
private int blinkTick;
private boolean lightning;
private int trapType;
private int triggerFrame;
private boolean trapArmed;
private int trapSetupEnd;
private int trapSetupFrames;
private int trapX;
private int trapY;
private int trapWidth;
private int trapHeight;
private int trapHitMinX;
private int trapHitMaxX;
private int[] drawOrder = new int[6];
private int puppetSlot;
public static int[] puppetX = new int[5];
public static int[] puppetY = new int[5];
public static int[] puppetDriftX = new int[5];
public static int[] puppetDriftY = new int[5];
public static boolean puppetsLanded;
public static boolean puppetOverlay;
public static boolean puppetRemarkPending = true;
private boolean resumeOnlyMenu;
private boolean roomTitlePending;
private boolean door210WasOpen;
public static boolean shipHintPending = true;
private int[] curveTable;
private static String[] stringTable = new String[20];
private static byte[] cipherKey = new byte[519];
private int paintStep = 0;
private int frameDelayMs = 64;
private long startMillis = 2048;
private static long checksumSeed = 0;
private static MIDlet midlet = null;
private Image backBuffer = null;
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
private static int messageCount = 0;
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



    static {
        // This block runs once when the class initializes, after every field initializer above, so
        // cipherKey already holds its 519-slot array here. The assignments cover indices 0 to 518
        // exactly. Any index left out stays 0 because Java zero-fills new arrays, and an index
        // past 518 would throw during class loading.
        cipherKey[0] = 2;
        cipherKey[1] = 103;
        cipherKey[2] = 98;
        cipherKey[3] = -69;
        cipherKey[4] = -120;
        cipherKey[5] = 41;
        cipherKey[6] = -70;
        cipherKey[7] = 97;
        cipherKey[8] = 32;
        cipherKey[9] = -118;
        cipherKey[10] = 121;
        cipherKey[11] = -103;
        cipherKey[12] = -55;
        cipherKey[13] = 27;
        cipherKey[14] = -117;
        cipherKey[15] = -113;
        cipherKey[16] = -127;
        cipherKey[17] = -13;
        cipherKey[18] = 108;
        cipherKey[19] = -55;
        cipherKey[20] = -127;
        cipherKey[21] = 126;
        cipherKey[22] = 110;
        cipherKey[23] = 4;
        cipherKey[24] = 17;
        cipherKey[25] = 47;
        cipherKey[26] = -104;
        cipherKey[27] = -50;
        cipherKey[28] = 46;
        cipherKey[29] = 8;
        cipherKey[30] = 105;
        cipherKey[31] = 116;
        cipherKey[32] = 4;
        cipherKey[33] = -60;
        cipherKey[34] = -8;
        cipherKey[35] = 3;
        cipherKey[36] = -122;
        cipherKey[37] = 112;
        cipherKey[38] = -102;
        cipherKey[39] = -42;
        cipherKey[40] = 11;
        cipherKey[41] = -23;
        cipherKey[42] = 40;
        cipherKey[43] = 86;
        cipherKey[44] = -26;
        cipherKey[45] = 12;
        cipherKey[46] = 82;
        cipherKey[47] = -20;
        cipherKey[48] = -48;
        cipherKey[49] = -91;
        cipherKey[50] = -106;
        cipherKey[51] = 63;
        cipherKey[52] = 0;
        cipherKey[53] = -10;
        cipherKey[54] = -68;
        cipherKey[55] = -31;
        cipherKey[56] = -67;
        cipherKey[57] = -88;
        cipherKey[58] = 81;
        cipherKey[59] = -69;
        cipherKey[60] = -86;
        cipherKey[61] = -92;
        cipherKey[62] = -28;
        cipherKey[63] = 31;
        cipherKey[64] = 88;
        cipherKey[65] = -67;
        cipherKey[66] = -72;
        cipherKey[67] = -66;
        cipherKey[68] = -121;
        cipherKey[69] = -53;
        cipherKey[70] = -3;
        cipherKey[71] = 81;
        cipherKey[72] = -1;
        cipherKey[73] = -60;
        cipherKey[74] = -47;
        cipherKey[75] = -36;
        cipherKey[76] = 48;
        cipherKey[77] = -94;
        cipherKey[78] = 28;
        cipherKey[79] = 108;
        cipherKey[80] = -47;
        cipherKey[81] = 29;
        cipherKey[82] = -75;
        cipherKey[83] = -127;
        cipherKey[84] = -100;
        cipherKey[85] = -112;
        cipherKey[86] = 97;
        cipherKey[87] = 52;
        cipherKey[88] = 73;
        cipherKey[89] = 57;
        cipherKey[90] = -22;
        cipherKey[91] = 68;
        cipherKey[92] = 81;
        cipherKey[93] = -123;
        cipherKey[94] = 82;
        cipherKey[95] = -49;
        cipherKey[96] = -33;
        cipherKey[97] = 45;
        cipherKey[98] = 110;
        cipherKey[99] = 63;
        cipherKey[100] = -111;
        cipherKey[101] = 11;
        cipherKey[102] = -114;
        cipherKey[103] = -13;
        cipherKey[104] = -36;
        cipherKey[105] = -92;
        cipherKey[106] = 58;
        cipherKey[107] = -78;
        cipherKey[108] = 37;
        cipherKey[109] = -101;
        cipherKey[110] = -42;
        cipherKey[111] = 13;
        cipherKey[112] = -90;
        cipherKey[113] = 85;
        cipherKey[114] = 101;
        cipherKey[115] = -50;
        cipherKey[116] = 80;
        cipherKey[117] = -16;
        cipherKey[118] = 75;
        cipherKey[119] = -27;
        cipherKey[120] = 26;
        cipherKey[121] = 94;
        cipherKey[122] = 0;
        cipherKey[123] = 42;
        cipherKey[124] = 112;
        cipherKey[125] = -90;
        cipherKey[126] = -107;
        cipherKey[127] = 38;
        cipherKey[128] = -63;
        cipherKey[129] = -117;
        cipherKey[130] = 121;
        cipherKey[131] = -66;
        cipherKey[132] = -119;
        cipherKey[133] = 64;
        cipherKey[134] = -34;
        cipherKey[135] = -83;
        cipherKey[136] = 59;
        cipherKey[137] = -19;
        cipherKey[138] = 84;
        cipherKey[139] = 22;
        cipherKey[140] = 22;
        cipherKey[141] = -86;
        cipherKey[142] = 49;
        cipherKey[143] = 26;
        cipherKey[144] = -3;
        cipherKey[145] = 38;
        cipherKey[146] = -107;
        cipherKey[147] = 13;
        cipherKey[148] = 107;
        cipherKey[149] = 42;
        cipherKey[150] = -58;
        cipherKey[151] = 24;
        cipherKey[152] = -96;
        cipherKey[153] = -80;
        cipherKey[154] = 63;
        cipherKey[155] = 86;
        cipherKey[156] = -27;
        cipherKey[157] = 127;
        cipherKey[158] = -87;
        cipherKey[159] = 42;
        cipherKey[160] = 8;
        cipherKey[161] = -58;
        cipherKey[162] = -125;
        cipherKey[163] = 71;
        cipherKey[164] = -13;
        cipherKey[165] = -45;
        cipherKey[166] = 30;
        cipherKey[167] = 115;
        cipherKey[168] = -12;
        cipherKey[169] = 69;
        cipherKey[170] = -96;
        cipherKey[171] = -75;
        cipherKey[172] = -59;
        cipherKey[173] = -31;
        cipherKey[174] = -9;
        cipherKey[175] = -51;
        cipherKey[176] = 20;
        cipherKey[177] = 2;
        cipherKey[178] = 70;
        cipherKey[179] = 17;
        cipherKey[180] = 117;
        cipherKey[181] = -36;
        cipherKey[182] = 75;
        cipherKey[183] = 85;
        cipherKey[184] = -12;
        cipherKey[185] = -66;
        cipherKey[186] = 3;
        cipherKey[187] = 88;
        cipherKey[188] = -25;
        cipherKey[189] = 25;
        cipherKey[190] = 116;
        cipherKey[191] = -55;
        cipherKey[192] = -24;
        cipherKey[193] = -41;
        cipherKey[194] = 57;
        cipherKey[195] = -126;
        cipherKey[196] = 89;
        cipherKey[197] = 74;
        cipherKey[198] = 105;
        cipherKey[199] = -5;
        cipherKey[200] = 96;
        cipherKey[201] = -56;
        cipherKey[202] = 66;
        cipherKey[203] = 29;
        cipherKey[204] = -47;
        cipherKey[205] = -1;
        cipherKey[206] = 120;
        cipherKey[207] = 11;
        cipherKey[208] = 83;
        cipherKey[209] = 111;
        cipherKey[210] = 19;
        cipherKey[211] = -7;
        cipherKey[212] = 65;
        cipherKey[213] = 9;
        cipherKey[214] = -72;
        cipherKey[215] = -125;
        cipherKey[216] = 38;
        cipherKey[217] = -102;
        cipherKey[218] = -74;
        cipherKey[219] = 108;
        cipherKey[220] = 23;
        cipherKey[221] = 23;
        cipherKey[222] = -46;
        cipherKey[223] = -77;
        cipherKey[224] = 124;
        cipherKey[225] = -107;
        cipherKey[226] = 1;
        cipherKey[227] = 75;
        cipherKey[228] = 100;
        cipherKey[229] = 85;
        cipherKey[230] = -26;
        cipherKey[231] = -69;
        cipherKey[232] = 54;
        cipherKey[233] = 39;
        cipherKey[234] = -54;
        cipherKey[235] = -114;
        cipherKey[236] = -64;
        cipherKey[237] = 69;
        cipherKey[238] = 108;
        cipherKey[239] = -81;
        cipherKey[240] = 0;
        cipherKey[241] = -100;
        cipherKey[242] = 89;
        cipherKey[243] = 82;
        cipherKey[244] = 23;
        cipherKey[245] = -111;
        cipherKey[246] = 121;
        cipherKey[247] = 100;
        cipherKey[248] = 87;
        cipherKey[249] = -125;
        cipherKey[250] = 68;
        cipherKey[251] = -71;
        cipherKey[252] = -85;
        cipherKey[253] = 82;
        cipherKey[254] = -107;
        cipherKey[255] = -29;
        cipherKey[256] = -3;
        cipherKey[257] = 26;
        cipherKey[258] = 11;
        cipherKey[259] = 24;
        cipherKey[260] = 62;
        cipherKey[261] = -118;
        cipherKey[262] = -82;
        cipherKey[263] = -7;
        cipherKey[264] = -120;
        cipherKey[265] = 16;
        cipherKey[266] = 15;
        cipherKey[267] = -71;
        cipherKey[268] = 106;
        cipherKey[269] = 72;
        cipherKey[270] = -112;
        cipherKey[271] = -78;
        cipherKey[272] = 27;
        cipherKey[273] = 105;
        cipherKey[274] = 19;
        cipherKey[275] = -18;
        cipherKey[276] = -92;
        cipherKey[277] = -13;
        cipherKey[278] = 94;
        cipherKey[279] = -100;
        cipherKey[280] = 115;
        cipherKey[281] = -38;
        cipherKey[282] = -37;
        cipherKey[283] = -86;
        cipherKey[284] = -55;
        cipherKey[285] = -110;
        cipherKey[286] = 68;
        cipherKey[287] = -69;
        cipherKey[288] = 62;
        cipherKey[289] = 73;
        cipherKey[290] = -19;
        cipherKey[291] = 125;
        cipherKey[292] = 47;
        cipherKey[293] = 42;
        cipherKey[294] = -76;
        cipherKey[295] = -6;
        cipherKey[296] = -107;
        cipherKey[297] = -41;
        cipherKey[298] = 48;
        cipherKey[299] = -28;
        cipherKey[300] = -95;
        cipherKey[301] = -54;
        cipherKey[302] = -95;
        cipherKey[303] = -82;
        cipherKey[304] = -15;
        cipherKey[305] = -37;
        cipherKey[306] = 17;
        cipherKey[307] = 121;
        cipherKey[308] = 17;
        cipherKey[309] = -110;
        cipherKey[310] = 15;
        cipherKey[311] = -59;
        cipherKey[312] = 79;
        cipherKey[313] = -15;
        cipherKey[314] = -67;
        cipherKey[315] = -68;
        cipherKey[316] = -93;
        cipherKey[317] = 72;
        cipherKey[318] = -43;
        cipherKey[319] = 77;
        cipherKey[320] = 122;
        cipherKey[321] = 81;
        cipherKey[322] = 113;
        cipherKey[323] = 47;
        cipherKey[324] = -124;
        cipherKey[325] = -66;
        cipherKey[326] = 122;
        cipherKey[327] = 107;
        cipherKey[328] = -121;
        cipherKey[329] = 106;
        cipherKey[330] = -52;
        cipherKey[331] = -95;
        cipherKey[332] = 75;
        cipherKey[333] = -76;
        cipherKey[334] = -94;
        cipherKey[335] = -45;
        cipherKey[336] = 127;
        cipherKey[337] = 77;
        cipherKey[338] = -72;
        cipherKey[339] = -10;
        cipherKey[340] = 98;
        cipherKey[341] = -73;
        cipherKey[342] = -56;
        cipherKey[343] = 2;
        cipherKey[344] = 47;
        cipherKey[345] = 84;
        cipherKey[346] = -47;
        cipherKey[347] = -40;
        cipherKey[348] = -29;
        cipherKey[349] = -8;
        cipherKey[350] = -97;
        cipherKey[351] = 92;
        cipherKey[352] = -38;
        cipherKey[353] = -49;
        cipherKey[354] = -94;
        cipherKey[355] = -8;
        cipherKey[356] = 44;
        cipherKey[357] = -64;
        cipherKey[358] = 39;
        cipherKey[359] = -59;
        cipherKey[360] = -89;
        cipherKey[361] = -122;
        cipherKey[362] = -61;
        cipherKey[363] = 66;
        cipherKey[364] = 127;
        cipherKey[365] = 127;
        cipherKey[366] = -54;
        cipherKey[367] = 74;
        cipherKey[368] = 101;
        cipherKey[369] = -119;
        cipherKey[370] = -123;
        cipherKey[371] = 27;
        cipherKey[372] = -67;
        cipherKey[373] = 69;
        cipherKey[374] = 107;
        cipherKey[375] = 5;
        cipherKey[376] = -15;
        cipherKey[377] = 55;
        cipherKey[378] = -56;
        cipherKey[379] = -45;
        cipherKey[380] = 91;
        cipherKey[381] = 2;
        cipherKey[382] = 84;
        cipherKey[383] = -68;
        cipherKey[384] = 23;
        cipherKey[385] = 11;
        cipherKey[386] = 55;
        cipherKey[387] = 82;
        cipherKey[388] = -128;
        cipherKey[389] = 28;
        cipherKey[390] = -72;
        cipherKey[391] = -27;
        cipherKey[392] = 66;
        cipherKey[393] = 75;
        cipherKey[394] = -62;
        cipherKey[395] = 24;
        cipherKey[396] = -108;
        cipherKey[397] = 106;
        cipherKey[398] = 120;
        cipherKey[399] = -57;
        cipherKey[400] = -24;
        cipherKey[401] = -86;
        cipherKey[402] = 25;
        cipherKey[403] = -127;
        cipherKey[404] = -35;
        cipherKey[405] = 124;
        cipherKey[406] = 15;
        cipherKey[407] = 14;
        cipherKey[408] = 108;
        cipherKey[409] = 68;
        cipherKey[410] = 65;
        cipherKey[411] = -104;
        cipherKey[412] = 7;
        cipherKey[413] = -12;
        cipherKey[414] = -83;
        cipherKey[415] = -126;
        cipherKey[416] = -75;
        cipherKey[417] = -96;
        cipherKey[418] = 5;
        cipherKey[419] = 20;
        cipherKey[420] = -4;
        cipherKey[421] = 31;
        cipherKey[422] = 65;
        cipherKey[423] = -36;
        cipherKey[424] = -34;
        cipherKey[425] = -88;
        cipherKey[426] = 55;
        cipherKey[427] = 58;
        cipherKey[428] = -39;
        cipherKey[429] = 112;
        cipherKey[430] = -13;
        cipherKey[431] = 43;
        cipherKey[432] = -126;
        cipherKey[433] = 59;
        cipherKey[434] = 28;
        cipherKey[435] = -14;
        cipherKey[436] = -6;
        cipherKey[437] = 39;
        cipherKey[438] = -28;
        cipherKey[439] = 79;
        cipherKey[440] = -79;
        cipherKey[441] = -73;
        cipherKey[442] = 22;
        cipherKey[443] = -33;
        cipherKey[444] = 92;
        cipherKey[445] = -74;
        cipherKey[446] = 110;
        cipherKey[447] = 48;
        cipherKey[448] = 76;
        cipherKey[449] = 23;
        cipherKey[450] = 48;
        cipherKey[451] = -57;
        cipherKey[452] = -18;
        cipherKey[453] = -104;
        cipherKey[454] = -33;
        cipherKey[455] = 11;
        cipherKey[456] = -49;
        cipherKey[457] = 12;
        cipherKey[458] = 6;
        cipherKey[459] = -55;
        cipherKey[460] = 77;
        cipherKey[461] = -82;
        cipherKey[462] = 121;
        cipherKey[463] = -62;
        cipherKey[464] = 56;
        cipherKey[465] = -87;
        cipherKey[466] = -58;
        cipherKey[467] = 33;
        cipherKey[468] = -24;
        cipherKey[469] = 79;
        cipherKey[470] = -6;
        cipherKey[471] = -21;
        cipherKey[472] = 87;
        cipherKey[473] = -78;
        cipherKey[474] = 109;
        cipherKey[475] = 72;
        cipherKey[476] = -34;
        cipherKey[477] = -51;
        cipherKey[478] = 6;
        cipherKey[479] = -52;
        cipherKey[480] = -3;
        cipherKey[481] = 13;
        cipherKey[482] = -91;
        cipherKey[483] = -106;
        cipherKey[484] = 98;
        cipherKey[485] = -6;
        cipherKey[486] = 95;
        cipherKey[487] = -88;
        cipherKey[488] = 68;
        cipherKey[489] = 104;
        cipherKey[490] = 75;
        cipherKey[491] = -97;
        cipherKey[492] = 112;
        cipherKey[493] = -101;
        cipherKey[494] = 118;
        cipherKey[495] = -14;
        cipherKey[496] = 35;
        cipherKey[497] = -14;
        cipherKey[498] = 17;
        cipherKey[499] = 11;
        cipherKey[500] = -20;
        cipherKey[501] = -80;
        cipherKey[502] = 9;
        cipherKey[503] = -1;
        cipherKey[504] = -11;
        cipherKey[505] = 98;
        cipherKey[506] = 13;
        cipherKey[507] = -117;
        cipherKey[508] = -102;
        cipherKey[509] = 59;
        cipherKey[510] = 30;
        cipherKey[511] = -37;
        cipherKey[512] = -7;
        cipherKey[513] = -118;
        cipherKey[514] = -70;
        cipherKey[515] = -41;
        cipherKey[516] = -3;
        cipherKey[517] = -96;
        cipherKey[518] = -81;
    }

   /**
    * Constructor
    * 
    * @param context
    *           The game host
    */
   public GameCanvas(RandomSource context) {
      lastChoice = -1;
      noticeEndFrame = -42;
      barWidth = -1;
      portraitImage = -1;
      panelHalfHeight = 0;
      titleEndFrame = -42;
      // activeIds holds up to 30 item ids; -1 marks an empty slot.
      activeIds = new byte[30];
      dropItem = -1;
      triggerFrame = -1;
      trapArmed = true;
      resumeOnlyMenu = false;
      roomTitlePending = false;
      door210WasOpen = false;
      // The table swings around zero with shrinking amplitude, from 100 down to single digits,
      // over 25 entries.
      curveTable = new int[]{
            100, 94, 77, 51, 22, -5, -26, -38, -40, -32, -18, -1, 15, 26, 30, 27, 17, 4,
            -9, -19, -25, -24, -17, -7, 5
      };
      this.context = context;
      LevelData.init();
      SpriteRenderer.prepare(-1, true);
      SpriteRenderer.loadCommon();
   }

   public static int minOf(int a, int b) {
      // This returns the smaller of a and b, but returns 0 whenever seedLong8 does not match
      // checksum(stringTable[15]) minus checksumSeed.
      if (seedLong8 != checksum(stringTable[15])
            - checksumSeed)
         return 0;
      else if (a > b)
         return b;
      return a;
   }

   private static int maxOf(int a, int b) {
      if (a < b)
         return b;
      return a;
   }

   /**
    * magnitude function
    */
   private static int absValue(int value) {
      return value >= 0 ? value : -value;
   }

   public final void startNewGame() {
      frameCount = 0;
      floorIndex = 0;
      levelIndex = 0;
      playerX = 60;
      cameraY2 = 212;
      exitY = 206;
      facingLeft = false;
      frameCounter = 0;
      graceEndFrame = -1;
      bombTimer = 100;
      activeCount = 0;
      documentPage = 1;
      documentTitle = "家谱";
      SpriteRenderer.loadFloor(floorIndex);
      enemyCount = LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex];
      for (int i = 0; i < 6; i++) {
         // Slots 0 to enemyCount + 2 are used and the rest hold -1. For example, enemyCount 2 fills
         // slots 0 to 4 and leaves slot 5 at -1.
         drawOrder[i] = i < enemyCount + 2 + 1 ? i : -1;
      }

      updateCamera(true);
      updatePlayerBox();
      updateCompanionPosition();
      companionStep = 2;
      barWidth = -1;
      triggerFrame = -1;
      noticeEndFrame = -42;
      titleEndFrame = -42;
      activeIndex = 0;
      inventoryScroll = 0;
      inventoryScrollTarget = 0;
      ambientAnimStart = -1;
      blinkTick = -1;
      lightning = false;
      enemyApproached = false;
      weaponTipPending = true;
      potionCount = 0;
      keyCount = 3;
      saveTipPending = true;
      puppetRemarkPending = true;
      for (int i = 0; i < sceneSteps.length; i++) {
         sceneSteps[i] = -1;
      }

      for (int i = 0; i < LevelData.puzzleSolved.length; i++) {
         LevelData.puzzleSolved[i] = false;
         LevelData.puzzleCounts[i] = 0;
      }

      for (int i = 0; i < 30; i++) {
         activeIds[i] = -1;
      }

      int len = LevelData.itemTypes.length;
      for (int i = 0; i < len; i++) {
         // A negative count marks an item that is in the active list, so taking absolute values
         // clears every mark before items 18 and 19 are added again below.
         LevelData.itemTypes[i] = (byte) absValue(LevelData.itemTypes[i]);
      }

      // items 18 and 19 start in the active list, marked by a negative count
      for (byte i = 0; i < 2; i++) {
         int idx = i == 0 ? 18 : 19;
         activeIds[activeCount] = (byte) idx;
         ++activeCount;
         LevelData.itemTypes[idx] = (byte) -LevelData.itemTypes[idx];
      }

      for (int i = 0; i < LevelData.flags.length; i++) {
         // Only flags 39 to 43 and 46 to 49 start as true; every other room flag starts false.
         if ((i < 39 || i > 43) && (i < 46 || i > 49)) {
            LevelData.flags[i] = false;
         } else {
            LevelData.flags[i] = true;
         }
      }

      for (int i = 0; i < LevelData.roomVisitFrame.length; ++i) {
         LevelData.roomVisitFrame[i] = 0;
      }

      // Only objects of the current floor are reset, using the per-floor count as the bound.
      for (int i = 0; i < LevelData.floorEnemyCounts[floorIndex]; ++i) {
         LevelData.enemyStates[i] = 0;
         LevelData.enemyPosX[i] = LevelData.enemyStartX[i];
         LevelData.enemyPosY[i] = LevelData.enemyStartY[i];
      }

      for (int i = 0; i < enemyRisen.length; ++i) {
         enemyRisen[i] = false;
      }

      for (int i = 0; i < riseMode.length; ++i) {
         riseMode[i] = 0;
      }

      for (int i = 0; i < LevelData.enemyActive.length; ++i) {
         LevelData.enemyActive[i] = true;
      }

      for (int i = 0; i < puppetX.length; ++i) {
         puppetX[i] = -1;
      }

      for (int i = 0; i < puppetY.length; ++i) {
         puppetY[i] = -1;
      }

      for (int i = 0; i < puppetDriftX.length; ++i) {
         puppetDriftX[i] = -1;
      }

      for (int i = 0; i < puppetDriftY.length; ++i) {
         puppetDriftY[i] = -1;
      }

      puppetsLanded = false;
      puppetOverlay = false;
      phase = 0;
      titleStyle = 1;

      // The room label is (floorIndex + 1) * 100 + levelIndex + 1, so floor 0, level 0 gives 101
      // and floor 1, level 2 gives 203.
      roomTitle = "房间" + ((floorIndex + 1) * 100 + levelIndex + 1);
      titleEndFrame = frameCount + 60;
      int titleLength = roomTitle.length();
      // The layout buffers are reallocated only when the label length changes, and are reused
      // otherwise.
      if (titleGlyphs == null || titleGlyphs.length != titleLength) {
         titleGlyphs = new byte[titleLength];
         titleGlyphX = new int[titleLength];
      }

      titleWidth = SpriteRenderer.layoutText(SpriteRenderer.font, SpriteRenderer.fontMetrics,
            roomTitle, titleGlyphs, titleGlyphX);
      firePressed = false;
      // The leading blank lines are part of the wrapped text. The wrap width is 176 minus
      // layoutSizes[6].
      menuItems = textFont.wrapText(
            ((
                  "\n\n\n\n\n" +
                        "人的想象是无边无际的. " +
                        "但是唤醒遗失的记忆总是困难的, " +
                        "因为过去那一刻的记忆总是悲惨的, " +
                        "它总是会阻碍着你. " +
                        "所有从过去的记忆全部是今天你要做什么, " +
                        "但是你却很少注意到它. " +

                        "这是1910年, 英格兰" +
                        ".....恶梦在此时此刻发生. " +

                        "沮丧的安娜一天晚上醒来, " +
                        "却突然发现自己被困在一个豪宅里, " +

                        "周围都是饥渴的令人恐惧的鬼魂和恶魔. " +
                        "")).toCharArray(),
            176 - SpriteRenderer.imageWidths[6]);
      // textLineCount holds the number of wrapped lines; textTopLine counts up towards it in the scrolling
      // phases.
      textLineCount = menuItems.length;
      textTopLine = 0;
      // lineScroll counts frames down from lineHeight before each scroll step.
      lineScroll = lineHeight;
      touchedTile = -1;
      SpriteRenderer.currentFrame[36] = 0;
      shipHintPending = true;
      doorOpenFrame = frameCount - 2;
      resumeOnlyMenu = false;
      roomTitlePending = false;
      introFrames = 0;
      dialogWaitFrames = 0;
      door210WasOpen = false;
   }

   /**
    * Save rms
    */
   private void saveGame() {

      // Saving is skipped entirely, with nothing written, when seedLong3 does not match
      // checksum(stringTable[5]) minus checksumSeed.
      if (seedLong3 != checksum(stringTable[5])
            - checksumSeed)
         return;

      if (!SaveData.exists("DT2_"))
         SaveData.create("DT2_");

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      try {
         // The write order here is the record format: loadGame reads the same fields in the same
         // order and types, so any change must be made in both methods, and any change to an array
         // length makes existing records unreadable.
         out.writeInt(playerX);
         out.writeInt(cameraY2);
         out.writeByte(bombTimer);
         out.writeByte(levelIndex);
         out.writeByte(floorIndex);
         out.writeBoolean(facingLeft);
         out.writeInt(frameCount);
         out.writeInt(touchedTile);
         out.writeBoolean(weaponTipPending);
         out.writeByte(potionCount);
         out.writeBoolean(door210WasOpen);
         for (int i = 0; i < LevelData.itemTypes.length; i++) {
            out.writeByte(LevelData.itemTypes[i]);
         }

         // All 30 slots are written, including empty ones holding -1, so loadGame can rebuild
         // activeCount by counting the non-empty slots.
         for (int i = 0; i < activeIds.length; i++) {
            out.writeByte(activeIds[i]);
         }

         for (int i = 0; i < LevelData.flags.length; i++) {
            out.writeBoolean(LevelData.flags[i]);
         }

         for (byte i = 0; i < sceneSteps.length; ++i) {
            out.writeByte(sceneSteps[i]);
         }

         for (int i = 0; i < LevelData.roomVisitFrame.length; ++i) {
            out.writeInt(LevelData.roomVisitFrame[i]);
         }

         for (int i = 0; i < LevelData.puzzleSolved.length; ++i) {
            out.writeBoolean(LevelData.puzzleSolved[i]);
         }

         for (int i = 0; i < LevelData.puzzleCounts.length; ++i) {
            out.writeByte(LevelData.puzzleCounts[i]);
         }

         for (int i = 0; i < LevelData.enemyActive.length; ++i) {
            out.writeBoolean(LevelData.enemyActive[i]);
         }

         for (int i = 0; i < puppetX.length; ++i) {
            out.writeInt(puppetX[i]);
         }

         for (int i = 0; i < puppetY.length; ++i) {
            out.writeInt(puppetY[i]);
         }

         for (int i = 0; i < puppetDriftX.length; ++i) {
            out.writeInt(puppetDriftX[i]);
         }

         for (int i = 0; i < puppetDriftY.length; ++i) {
            out.writeInt(puppetDriftY[i]);
         }

         out.writeBoolean(puppetsLanded);

         out.writeBoolean(puppetOverlay);

         // The store keeps one record. The first save adds it; later saves overwrite record 1,
         // which loadGame reads.
         if (SaveData.getRecordCount("DT2_") == 0) {
            SaveData.addRecord("DT2_", buffer.toByteArray());
         } else {
            SaveData.setRecord("DT2_", 1, buffer.toByteArray());
         }
         return;
      } catch (IOException e) {
         e.printStackTrace();
         return;
      }

   }

   /**
    * Load rms
    */
   public final void loadGame() {
      // activeCount is rebuilt below from the saved slots, so it must start at zero.
      activeCount = 0;

      ByteArrayInputStream buffer =
            new ByteArrayInputStream(SaveData.getRecord("DT2_", 1));
      DataInputStream in = new DataInputStream(buffer);
      try {
         playerX = in.readInt();
         cameraY2 = in.readInt();
         bombTimer = in.readByte();
         levelIndex = in.readByte();
         floorIndex = in.readByte();
         facingLeft = in.readBoolean();
         frameCount = in.readInt();
         touchedTile = in.readInt();
         weaponTipPending = in.readBoolean();
         potionCount = in.readByte();
         door210WasOpen = in.readBoolean();
         // keyCount is not part of the record and is always reset to 3 on load.
         keyCount = 3;

         for (int i = 0; i < LevelData.itemTypes.length; i++) {
            LevelData.itemTypes[i] = in.readByte();
         }

         for (int i = 0; i < activeIds.length; i++) {
            activeIds[i] = in.readByte();
            if (activeIds[i] != -1)
               ++activeCount;
         }

         for (int i = 0; i < LevelData.flags.length; i++) {
            LevelData.flags[i] = in.readBoolean();
         }

         for (byte i = 0; i < sceneSteps.length; ++i) {
            sceneSteps[i] = in.readByte();
         }

         for (int i = 0; i < LevelData.roomVisitFrame.length; ++i) {
            LevelData.roomVisitFrame[i] = in.readInt();
         }

         for (int i = 0; i < LevelData.puzzleSolved.length; ++i) {
            LevelData.puzzleSolved[i] = in.readBoolean();
         }

         for (int i = 0; i < LevelData.puzzleCounts.length; ++i) {
            LevelData.puzzleCounts[i] = in.readByte();
         }

         for (int i = 0; i < LevelData.enemyActive.length; ++i) {
            LevelData.enemyActive[i] = in.readBoolean();
         }

         for (int i = 0; i < puppetX.length; ++i) {
            puppetX[i] = in.readInt();
         }

         for (int i = 0; i < puppetY.length; ++i) {
            puppetY[i] = in.readInt();
         }

         for (int i = 0; i < puppetDriftX.length; ++i) {
            puppetDriftX[i] = in.readInt();
         }

         for (int i = 0; i < puppetDriftY.length; ++i) {
            puppetDriftY[i] = in.readInt();
         }

         puppetsLanded = in.readBoolean();

         puppetOverlay = in.readBoolean();

         puppetRemarkPending = true;
         // This only runs if every field was read; after an IOException the phase stays unchanged,
         // but the room setup below still runs on whatever was read.
         changeState((byte) 1);
      } catch (IOException e) {
         System.err.println("Load Game Exception");
         e.printStackTrace();
      }

      SpriteRenderer.loadFloor(floorIndex);

      int j = 0;
      for (int i = LevelData.floorEnemyBase[floorIndex]; i < LevelData.floorEnemyBase[floorIndex + 1]; i++) {
         // j is relative to the floor's first object, so objectStates is indexed per floor while
         // objectEnabled is indexed across all floors. Disabled objects get state 5.
         if (LevelData.enemyActive[LevelData.floorEnemyBase[floorIndex] + j]) {
            LevelData.enemyStates[j] = 0;
         } else {
            LevelData.enemyStates[j] = 5;
         }
         j++;
      }

      // Only the first three entries of enemyRisen and riseMode are cleared here, unlike
      // startNewGame, which clears them all.
      for (int i = 0; i < 3; ++i) {
         enemyRisen[i] = false;
      }

      for (int i = 0; i < 3; ++i) {
         riseMode[i] = 0;
      }

      if (floorIndex == 1) {
         initEnemies();
      }

      if (LevelData.puzzleCounts[4] == 1) {
         wardrobeMoveFrame = -(SpriteRenderer.animFrameCounts[20] - 1);
      }

      enemyCount = LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex];
      for (int i = 0; i < 6; i++) {
         drawOrder[i] = i < enemyCount + 2 + 1 ? i : -1;
      }

      updateCamera(true);
      updatePlayerBox();
      updateCompanionPosition();

      roomTitle = "房间" + ((floorIndex + 1) * 100 + levelIndex + 1);
      titleStyle = 2;
      titleEndFrame = frameCount + 60;
      noticeEndFrame = frameCount - 1;

      dialogOpen2 = false;
      frameCounter = 0;
      graceEndFrame = -1;
      struggleMeter = 100;
      barWidth = -1;
      activeIndex = 0;
      inventoryScroll = 0;
      inventoryScrollTarget = 0;
      trapSetupEnd = -1;
      triggerFrame = -1;
      enemyApproached = false;
      exitY = 206;
      saveTipPending = false;

      for (int i = 0; i < enemyAnimFrame.length; ++i) {
         enemyAnimFrame[i] = 0;
      }

      for (int i = 0; i < frames.length; i++) {
         frames[i] = -1;
      }

      documentPage = 1;
      documentTitle = "家谱";
      SpriteRenderer.currentFrame[36] = 0;
      // The exit opens only when items 56 to 60 all have positive counts.
      if (LevelData.itemTypes[56] > 0 && LevelData.itemTypes[57] > 0 && LevelData.itemTypes[58] > 0 &&
            LevelData.itemTypes[59] > 0 && LevelData.itemTypes[60] > 0) {
         shipHintPending = true;
      } else {
         shipHintPending = false;
      }
      doorOpenFrame = frameCount - 2;
      resumeOnlyMenu = false;
      roomTitlePending = false;
      dialogWaitFrames = 0;
   }

   public final void buildMenu() {
      // Mode 2 is turned into mode 0; any other mode is left unchanged.
      switch (context.getMode()) {
         case 2:
            context.setMode((byte) 0);
            break;
      }

   }

   public final void enter() {
   }

   /**
    * Stop the sound and open the in-game menu
    */
   public final void stopSound() {
      SoundPlayer.stop();
      resumeOnlyMenu = true;
      changeState((byte) 7);
   }

   /**
    * Update frame
    */
   public final void tick() {

      // In debug mode the input flags are cleared before the phase runs, so no phase sees a key
      // press.
      if (debugMode) {
         hashPressed = false;
         starPressed = false;
         zeroPressed = false;
         firePressed = false;
         rightSoftPressed = false;
         leftSoftPressed = false;
      }

      switch (phase) {
         case 0:
            introFrames++;
            if (introFrames == 10) {
               SoundPlayer.play(1, true);
            }
            updateIntroStory();
            break;
         case 1:
            frameCount++;
            updateCamera(false);
            updateGame();

            if (frameCount >= messageTimer) {
               dialogOpen2 = false;
            }
            break;
         case 3:
            frameCount++;
            updateTransition();
            break;
         case 4:
            animStep++;
            updateCamera(false);
            updateDocumentView();

            break;
         case 5:
            updateCamera(false);
            updateMapScroll();

            break;
         case 6:
            frameCount++;
            dispatchScene();
            updateGame();

            break;
         case 7:
            handleMenuInput();

            break;
         case 9:
            updateGameOverMenu();

            break;
         case 10:
            updateEndingScroll();

            break;
         case 11:
            updateCredits();

            break;
         case 12:
            // A message ends when its timer reaches zero, or earlier once fewer than 60 frames
            // remain and action is pressed. Returning to phase 7 is redirected to phase 6.
            messageTimer--;
            if (messageTimer == 0 || (messageTimer < 60 && firePressed)) {
               messageTimer = 0;
               dialogOpen2 = false;
               if (lastPhase == 7)
                  lastPhase = 6;
               changeState(lastPhase);
            }
            break;
         case 13:
            dialogWaitFrames++;

            // Action is ignored for the first 10 frames of this phase, which keeps the press that
            // opened it from also closing it.
            if (firePressed && dialogWaitFrames > 10) {
               dialogWaitFrames = 0;
               changeState((byte) 1);
               dialogOpen2 = false;

               if (roomTitlePending) {
                  titleEndFrame = frameCount + 60;
                  roomTitlePending = false;
               }

            }

            if (leftSoftPressed) {
               SoundPlayer.stop();
               context.setMode((byte) 1);
               exitToMainMenu();

            }

            if (rightSoftPressed) {
               SoundPlayer.stop();
               changeState((byte) 7);

            }
            break;
         }

      // The flags are cleared after every frame, so each press is seen for exactly one frame.
      hashPressed = false;
      starPressed = false;
      zeroPressed = false;
      firePressed = false;
      rightSoftPressed = false;
      leftSoftPressed = false;

   }

   /**
    * On menu selection update
    */
   private void updateGameOverMenu() {
      // menuCursor is held between 0 and 1 here: 0 resumes play and 1 restarts.
      if (upHeld && menuCursor > 0) {
         --menuCursor;
      } else if (downHeld && menuCursor < 1) {
         ++menuCursor;
      }

      switch (menuCursor) {
         case 0:
            if (leftSoftPressed || firePressed) {
               frameCounter = 0;

               graceEndFrame = frameCount + 30;

               bombTimer = 100;

               changeState((byte) 1);
            }
            break;
         case 1:
            if (leftSoftPressed || firePressed) {
               resetAndExitToMenu();
            }
            break;
      }

      if (rightSoftPressed) {
         exitToMainMenu();

      }

   }

   /**
    * Scroll the intro text line by line
    */
   private void updateEndingScroll() {

      // The music starts exactly 15 frames after animStep. Track 1 plays when items 56 to 60 are
      // all marked negative; otherwise track 4 plays.
      if (frameCount - animStep
            == 15) {
         if (LevelData.itemTypes[56] < 0 && LevelData.itemTypes[57] < 0 && LevelData.itemTypes[58] < 0 &&
               LevelData.itemTypes[59] < 0 && LevelData.itemTypes[60] < 0) {
            SoundPlayer.play(1, true);
         } else {
            SoundPlayer.play(4, true);
         }
      }

      frameCount++;

      if (textTopLine < textLineCount - 1) {
         // This is true on even frames only, so lineScroll falls every other frame and each line
         // takes 2 * lineHeight frames.
         if (frameCount % 2 == 0) {
            --lineScroll;
         }

         if (lineScroll <= 0) {
            lineScroll = lineHeight;
            ++textTopLine;
         }

      }

      // Scrolling stops one line short of the end and hands over to phase 11.
      if (textTopLine == textLineCount - 1) {
         changeState((byte) 11);
      }

   }

   private void updateCredits() {
      // The whole phase, including the action-key exit, is skipped when seedInt7 does not match
      // checksum(stringTable[12]) minus checksumSeed.
      if (seedInt7 != checksum(stringTable[12])
            - checksumSeed)
         return;

      frameCount++;

      // Here the timer falls every frame, twice the rate of updateEndingScroll.
      if (textTopLine < textLineCount - 2) {
         --lineScroll;

         if (lineScroll <= 0) {
            lineScroll = lineHeight;
            ++textTopLine;
         }

      }

      if (firePressed) {
         SoundPlayer.stop();
         context.setMode((byte) 0);
         context.setState((byte) 3);

      }

   }

   /**
    * On menu handle input update
    */
   private void handleMenuInput() {
      // The held flags are cleared on use, so holding a key moves the cursor one step only.
      // menuCursor is kept between 0 and 2, and the cursor does not move while only resume is
      // offered.
      if (!resumeOnlyMenu) {
         if (upHeld) {
            upHeld = false;
            if (menuCursor > 0)
               --menuCursor;
         } else if (downHeld) {
            downHeld = false;
            if (menuCursor < 2)
               ++menuCursor;
         }
      }

      if (firePressed || leftSoftPressed) {
         if (resumeOnlyMenu)
            resumeOnlyMenu = false;

         leftSoftPressed = false;
         firePressed = false;
         rightSoftPressed = false;

         switch (menuCursor) {
            case 0:
               // Resuming from phase 7 would reopen this menu, so phase 1 is used instead.
               if (lastPhase == 7)
                  lastPhase = 1;
               // The menu stopped the music, and changeState(10) from the menu backdates animStep
               // past updateEndingScroll's start frame, so the music is restarted here.
               if (lastPhase == 10 && animStep > 15) {
                  if (LevelData.itemTypes[56] < 0 && LevelData.itemTypes[57] < 0 && LevelData.itemTypes[58] < 0 &&
                        LevelData.itemTypes[59] < 0 && LevelData.itemTypes[60] < 0) {
                     SoundPlayer.play(1, true);
                  } else {
                     SoundPlayer.play(4, true);
                  }
               }
               changeState(lastPhase);
               return;
            case 1:
               repaintUnderMenu = true;
               SoundPlayer.stop();
               context.setMode((byte) 1);
               context.setState((byte) 5);
               return;
            case 2:
               SoundPlayer.stop();
               if (SoundPlayer.isEnabled())
                  SoundPlayer.play(0, false);
               context.setMode((byte) 1);
               exitToMainMenu();
               break;
         }

      }
   }

    private void updateDocumentView() {
        if (upHeld) {
            if (textTopLine > 0) textTopLine--;
        } else if (downHeld && textTopLine < textLineCount - VISIBLE_ROWS) textTopLine++;
        if ((firePressed || zeroPressed) && panelHalfHeight > 65) {
            noticeEndFrame = -1;
            // Takes the normal exit when shipHintPending is clear or when none of flags 56 to 60 is
            // negative. Otherwise it shows the ship-puzzle dialog, clears shipHintPending and enters
            // state 13.
            if (!shipHintPending || LevelData.itemTypes[56] >= 0 && LevelData.itemTypes[57] >= 0 && LevelData.itemTypes[58] >= 0 && LevelData.itemTypes[59] >= 0 && LevelData.itemTypes[60] >= 0) {
                changeState((byte) 1);
            } else {
                showDialog("搜集谜题的5部分来解开船的谜题. 查看日志来了解搜集的状态.", -1);
                shipHintPending = false;
                changeState((byte) 13);
            }
        }
        // Page through the collected documents
        if (activeIds[activeIndex] == 20) {
            // A negative itemFlags entry means that document is held. Pages run 1 to 4: family
            // tree (flag 20), first diary entry (43), second diary entry (48), then the puzzle
            // page (56 to 60). Paging right skips any page whose flag is not negative.
            if (rightHeld && documentPage < 4) {
                ++documentPage;
                switch (documentPage) {
                    case 2:
                        if (LevelData.itemTypes[43] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemTypes[48] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            ++documentPage;
                            break;
                        }
                        // When none of the five puzzle pieces is held, documentPage is stepped back
                        // and the current page stays. The puzzle page changes only the title, so
                        // menuItems keeps the earlier text.
                        if (LevelData.itemTypes[56] >= 0 && LevelData.itemTypes[57] >= 0 && LevelData.itemTypes[58] >= 0 && LevelData.itemTypes[59] >= 0 && LevelData.itemTypes[60] >= 0) {
                            --documentPage;
                            break;
                        }
                        documentTitle = "船只谜题";
                        showNotice("搜集谜题的5部分来解开船的谜题.");
                        // Jumps two pages at once, from 2 to 4, because the second diary entry was
                        // skipped.
                        documentPage += 2;
                        break;
                    case 3:
                        if (LevelData.itemTypes[48] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemTypes[56] >= 0 && LevelData.itemTypes[57] >= 0 && LevelData.itemTypes[58] >= 0 && LevelData.itemTypes[59] >= 0 && LevelData.itemTypes[60] >= 0) {
                            --documentPage;
                            break;
                        }
                        documentTitle = "船只谜题";
                        showNotice("搜集谜题的5部分来解开船的谜题.");
                        ++documentPage;
                        break;
                    case 4:
                        if (LevelData.itemTypes[56] >= 0 && LevelData.itemTypes[57] >= 0 && LevelData.itemTypes[58] >= 0 && LevelData.itemTypes[59] >= 0 && LevelData.itemTypes[60] >= 0) {
                            --documentPage;
                            break;
                        }
                        documentTitle = "船只谜题";
                        showNotice("搜集谜题的5部分来解开船的谜题.");
                }
                // Runs after every page change, including a step back, so the scroll always
                // restarts at the top of whatever menuItems now holds.
                textLineCount = menuItems.length;
                textTopLine = 0;
                return;
            }
            if (leftHeld && documentPage > 1) {
                --documentPage;
                switch (documentPage) {
                    case 1:
                        if (LevelData.itemTypes[20] < 0) {
                            documentTitle = "家谱";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            break;
                        }
                        ++documentPage;
                        break;
                    case 2:
                        if (LevelData.itemTypes[43] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            break;
                        }
                        // The first diary entry is not held here, so this branch shows the
                        // family-tree text and moves documentPage down to 1.
                        documentTitle = "家谱";
                        noticeEndFrame = -1;
                        menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                        --documentPage;
                        break;
                    case 3:
                        if (LevelData.itemTypes[48] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            break;
                        }
                        if (LevelData.itemTypes[43] < 0) {
                            documentTitle = "日志";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            --documentPage;
                            break;
                        }
                        if (LevelData.itemTypes[20] < 0) {
                            documentTitle = "家谱";
                            noticeEndFrame = -1;
                            menuItems = textFont.wrapText("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.".toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
                            // Drops from 3 to 1 because both diary entries were skipped.
                            documentPage -= 2;
                            break;
                        }
                        ++documentPage;
                }
                textLineCount = menuItems.length;
                textTopLine = 0;
            }
        }
    }

    private void updateMapScroll() {
        if (rightHeld) {
            // Map positions are node coordinates divided by 20, so a nodeX of 1000 draws at 50.
            // Each tick moves 3 and stops while the left edge is at 3 or less.
            if (mapScrollX + LevelData.roomMapX[LevelData.floorRoomBase[floorIndex] + LevelData.leftNode] / 20 > 3) mapScrollX -= 3;
        } else if (leftHeld
                && mapScrollX
                        + (LevelData.roomMapX[LevelData.floorRoomBase[floorIndex] + LevelData.rightNode] + LevelData.roomWidths[LevelData.rightNode])
                                / 20
                < 123) mapScrollX += 3;
        // Vertical panning is kept inside 3..73, with 5 extra counted below the bottom node.
        if (downHeld) {
            if (mapScrollY + LevelData.roomMapY[LevelData.floorRoomBase[floorIndex] + LevelData.topNode] > 3) mapScrollY -= 3;
        } else if (upHeld && mapScrollY + LevelData.roomMapY[LevelData.floorRoomBase[floorIndex] + LevelData.bottomNode] + 5 < 73) mapScrollY += 3;
        if (firePressed) centerMapOnPlayer();
        if (zeroPressed) changeState((byte) 1);
    }

    private void centerMapOnPlayer() {
        // Only recenters when the string table passes its integrity check
        if (seedInt2 != checksum(stringTable[2]) - checksumSeed) return;
        // Centres the map on the player at (63, 38). With nodeX + playerX = 1200 the column is 60,
        // so mapScrollX becomes 3.
        mapScrollX = 63 - (LevelData.roomMapX[LevelData.floorRoomBase[floorIndex] + levelIndex] + playerX) / 20;
        mapScrollY = 38 - LevelData.roomMapY[LevelData.floorRoomBase[floorIndex] + levelIndex];
    }

    // Runs the scripted sequence of the current stage
    private void dispatchScene() {
        switch (lastChoice) {
            case 0:
                stepGrabTutorialScene();
                return;
            case 1:
                stepGirlFirstMeetScene();
                return;
            case 2:
                stepAxeTutorialScene();
                return;
            case 3:
                stepHangingPuppetsScene();
                return;
            case 4:
                stepWhyAliveDialog();
                return;
            case 5:
                stepWeaponDialog();
                return;
            case 6:
                stepBoatFlashback();
                return;
            case 7:
                stepKeyDialog();
                return;
            case 8:
                stepDemonsReviveScene();
                return;
            case 9:
                stepSpiritScene();
                return;
            case 10:
            case 11:
                stepLockedDoorScene();
                return;
            case 12:
                stepPuppetScene();
                return;
            case 13:
                stepAnnieScene();
                return;
            case 14:
                stepEndingDialog();
        }
    }

    private void panSceneCamera(int target) {
        // Each call closes a third of the gap, and integer division stops the motion once the gap
        // is under 3. For target 90 from 0 the offsets run 30, 50, 63, 72, ...
        cameraScrollX += (target - cameraScrollX) / 3;
        // For a non-negative offset, Java's remainder lies in (-w, 0], so the tile start falls in
        // (-2w, -w]. With w = 64 and offset 100 it is -36 - 64 = -100. Floor 2 uses a different
        // background image.
        wallTileX =
                -cameraScrollX % (floorIndex == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16])
                        - (floorIndex == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16]);
        edgeTileX = -cameraScrollX % SpriteRenderer.imageWidths[14] - SpriteRenderer.imageWidths[14];
        // Flips every w pixels of scroll, so each tile keeps its 1-pixel rise or drop as it scrolls.
        edgeTileParity = cameraScrollX / SpriteRenderer.imageWidths[14] % 2 == 0;
    }

    private void stepGrabTutorialScene() {
        releaseDirectionKeys();
        // sceneSteps[lastChoice] is the current script step of this stage. Each step either
        // waits and returns, or calls advanceScriptStep to move on.
        switch (sceneSteps[lastChoice]) {
            case 0:
                // Feeds scripted input in place of the player: up and left for the first 5 frames,
                // then left alone until frame 12.
                if (frameCount - sceneStartFrame < 5) {
                    upHeld = true;
                    leftHeld = true;
                    return;
                }
                if (frameCount - sceneStartFrame < 12) {
                    leftHeld = true;
                    return;
                }
                LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] = 1;
                advanceScriptStep();
                return;
            case 1:
                // The camera follows the actor from 50 to its left. The value is passed through
                // maxOf with 0.
                panSceneCamera(maxOf(LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex]] - 50, 0));
                if (LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] == 2) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜, \" 哎哟!\"", 29);
                advanceScriptStep();
                return;
            case 3:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("从恶魔手中逃离, 现在使用武器, 否则你会死去!", 29);
                advanceScriptStep();
                return;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("按5号键从恶魔手里逃脱.", 29);
                advanceScriptStep();
                return;
            case 5:
                // Sets firePressed only on even frames while frameCounter is 3. This gives
                // repeated presses rather than one held press.
                if (frameCounter == 3) {
                    if (frameCount % 2 == 0) {
                        firePressed = true;
                        return;
                    }
                    break;
                }
                advanceScriptStep();
                return;
            case 6:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("按 *号键 和 #号键在物品栏中移动.", -1);
                advanceScriptStep();
                return;
            case 7:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("按0号键选择一种武器来对付恶魔l.", -1);
                // The extra frameCount increment shifts the even/odd frame parity used by later
                // steps.
                ++frameCount;
                advanceScriptStep();
                return;
            case 8:
                for (int index = 0; index < activeCount; index++) {
                    if (activeIds[index] != 23) continue;
                    // Flips the sign of flag 25 as item 23 is replaced by 25 in the same slot.
                    // Slots are 50 apart, so slot 2 puts inventoryScrollTarget at 100.
                    LevelData.itemTypes[25] = (byte) -LevelData.itemTypes[25];
                    activeIds[index] = 25;
                    activeIndex = index;
                    inventoryScrollTarget = activeIndex * 50;
                    break;
                }
                advanceScriptStep();
                return;
            case 9:
                if (frameCount - animStep > 10) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("武器, 吊环, 将会在一定的时间后从天花板上掉下.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 10:
                if (frameCount - animStep < 4) {
                    rightHeld = true;
                    return;
                }
                leftHeld = true;
                zeroPressed = true;
                advanceScriptStep();
                return;
            case 11:
                if (frameCount - animStep < 2) rightHeld = true;
                if (LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] == 5) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 12:
                // Scene-specific camera update for the last tutorial step.
                updateCamera(false);
                if (frameCount - animStep > 6) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("在一个地点只能使用一种武器.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 13:
                dialogOpen2 = false;
                changeState((byte) 1);
        }
    }

    private void stepGirlFirstMeetScene() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0:
                if (frameCount - sceneStartFrame < 5) {
                    rightHeld = true;
                    return;
                }
                advanceScriptStep();
                return;
            case 1:
                int target;
                // The step advances once the camera is within 3 of playerX - 50, but this frame
                // still moves it.
                if (absValue((target = playerX - 50) - cameraScrollX) < 3) advanceScriptStep();
                // Moves cursorSave by the same amount the camera moves, but the other way, so the
                // sprite stays fixed in the world while the view scrolls.
                cursorSave -= (target - cameraScrollX) / 3;
                panSceneCamera(target);
                return;
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜, \"嘿, 女孩! 你能告诉我怎么离开这里吗?\"", 29);
                advanceScriptStep();
                return;
            case 3:
                advanceScriptStep();
                return;
            case 4:
                SpriteRenderer.animate(35, false);
                // The sprite moves 6 on even animation frames and 3 on odd ones. The step ends
                // once it is more than 240 past spriteX[35].
                cursorSave += SpriteRenderer.currentFrame[35] % 2 == 0 ? 6 : 3;
                if (cursorSave - SpriteRenderer.anchorX[35] > 240) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                dialogOpen2 = false;
                if (frameCount - animStep > 20) {
                    // -1 in cursorSave is the value every stage stores on exit. Stages 1 to 3 all
                    // set it before returning to state 1.
                    cursorSave = -1;
                    changeState((byte) 1);
                    return;
                }
                break;
            default:
                changeState((byte) 1);
        }
    }

    private void stepAxeTutorialScene() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0:
                if (frameCount - sceneStartFrame > 5) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("按 *号键 和 #号键在物品栏中移动.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 1:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("按0号键选择一种武器来对付恶魔l.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("武器, 摇摆之斧, 将会在一定的时间后摆动.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 3:
                dialogOpen2 = false;
                for (int index = 0; index < activeCount; index++) {
                    if (activeIds[index] == 33) {
                        activeIndex = index;
                        inventoryScrollTarget = activeIndex * 50;
                        break;
                    }
                }
                zeroPressed = true;
                advanceScriptStep();
                return;
            case 4:
                if (frameCount - animStep > 20) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("在一个地点只能使用一种武器.", -1);
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                // Setting flag 24 comes before the exit so it still holds when stage 2 ends.
                setFlag(24);
                dialogOpen2 = false;
                cursorSave = -1;
                changeState((byte) 1);
                return;
            default:
                changeState((byte) 1);
        }
    }

    private void stepHangingPuppetsScene() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0:
                showDialog("安娜, \"哦, 上帝! 这里悬挂着这么多木偶! \"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                return;
            case 1:
                dialogOpen2 = false;
                // Aims the camera so the player sits 30 in from the left of a 240-wide view.
                int target = playerX - 240 + 30;
                cursorSave -= (target - cameraScrollX) / 3;
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 2:
                // Scrolls by walkSpeed each frame and recomputes the tile offsets inline,
                // always with image 16, rather than through panSceneCamera.
                cameraScrollX -= walkSpeed;
                cameraScrollX = maxOf(cameraScrollX, 0);
                wallTileX =
                        -cameraScrollX
                                        % SpriteRenderer.imageWidths[16]
                                - SpriteRenderer.imageWidths[16];
                edgeTileX = -cameraScrollX % SpriteRenderer.imageWidths[14] - SpriteRenderer.imageWidths[14];
                edgeTileParity = cameraScrollX / SpriteRenderer.imageWidths[14] % 2 == 0;
                SpriteRenderer.animate(35, false);
                // Moves 6 to the left in the world; adding walkSpeed cancels the camera shift
                // on screen.
                cursorSave = cursorSave - 6 + walkSpeed;
                leftHeld = true;
                if (frameCount - animStep > 20) {
                    advanceScriptStep();
                    lightning = true;
                    return;
                }
                break;
            case 3:
                if (frameCount - animStep > 2) {
                    advanceScriptStep();
                    blinkTick = frameCount;
                    return;
                }
                break;
            case 4:
                // At exactly 4 frames into this step it restarts the blink from the current frame.
                if (frameCount - animStep == 4) {
                    blinkTick = frameCount;
                    lightning = true;
                }
                if (frameCount - animStep > 10) {
                    advanceScriptStep();
                    return;
                }
                break;
            case 5:
                leftHeld = true;
                if (frameCount - animStep > 15) {
                    // Converts the sprite's screen position back to world coordinates, so the
                    // dropped item lands where the sprite was.
                    hitX = cursorSave + cameraScrollX;
                    hitY = exitY;
                    cursorSave = -1;
                    changeState((byte) 1);
                    // Called after changeState so the pickup happens in state 1.
                    pickupItem((byte) 14);
                    return;
                }
                break;
            default:
                changeState((byte) 1);
        }
    }

    private void stepWhyAliveDialog() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0:
                // 向左走
                if (frameCount - sceneStartFrame < 5) {
                    leftHeld = true;
                } else {
                    advanceScriptStep();
                }
                break;
            case 1: {
                // 缓慢的移动到玩家处
                int x2 = playerX - 30;
                if (absValue(x2 - cameraScrollX) < 3) {
                    advanceScriptStep();
                }
                // cursorSave is a screen-space x (world x = cursorSave + cameraScrollX, as used below), so it
                // is shifted against the camera's step. Integer division makes the shift 0 once
                // the gap is under 3, which matches the stop test. Example: target 130 and
                // cameraScrollX 100 give cursorSave -= 10.
                cursorSave -= (x2 - cameraScrollX) / 3;
                panSceneCamera(x2);
                break;
            }
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \"为什么你还活着?\"", 58);
                advanceScriptStep();
                break;
            case 3:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜, \"你是谁? \"", 29);
                advanceScriptStep();
                break;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \"他们都悲惨溺水身亡了, 他们的尸体带着巨大的悲痛缓缓下沉.", 58);
                advanceScriptStep();
                break;
            case 5:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("为什么你仍然活着?", 58);
                advanceScriptStep();
                break;
            case 6:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("这是不公平的! \"", 58);
                advanceScriptStep();
                break;
            case 7:
                advanceScriptStep();
                break;
            case 8: {
                dialogOpen2 = false;
                cursorSave += 6;

                if (phase != 12) {
                    SpriteRenderer.animate(35, false);
                }
                if (frameCount - animStep > 20) {
                    cursorSave = -1;
                    advanceScriptStep();
                    flashScreen(0xffffff);
                }
                break;
            }
			case 9: {
				// 等待片刻
				if ((frameCount - animStep) > 1) {
					cursorSave = -1;

					animStep = frameCount;
					changeState((byte) 1);
				}
				break;
			}
            default:
                changeState((byte) 1);
        }
    }

    private void stepWeaponDialog() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0:
                if (frameCount - sceneStartFrame > 10) {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("在物品栏中移动选择一个武器按 0号键使用来对付恶魔.", -1);
                    advanceScriptStep();
                }
                break;
            case 1:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("死亡陷阱, 陷阱将会在敌人走在上面后触发.", -1);
                advanceScriptStep();
                break;
            case 2:
                dialogOpen2 = false;

                for (int i = 0; i < activeCount; i++) {
                    if (activeIds[i] == 45) {
                        activeIndex = i;
                        // Only the first slot holding item 45 is used, and the value is 50 per
                        // slot index, e.g. slot 3 gives 150. If no slot holds 45, activeIndex and
                        // inventoryScrollTarget keep their old values.
                        inventoryScrollTarget = activeIndex * 50;
                        break;
                    }
                }

                animStep = frameCount;
                zeroPressed = true;

                advanceScriptStep();
                break;
            case 3:
                if (frameCount - animStep > 20) {
                    advanceScriptStep();
                }
                break;
            case 4:
                if (frameCount - animStep > 20) {
                    advanceScriptStep();

                    triggerFrame = frameCount;
                    trapArmed = true;
                }
                break;
            case 5:
                // animStep was reset when step 4 advanced, so the weapon prompt shows for the
                // first 20 frames of this step.
                if (frameCount - animStep < 20) {
                    showWeaponPrompt();
                } else {
                    messageTimer = 60;
                    changeState((byte) 12);
                    showDialog("你一次只能使用一种武器.", -1);
                    setFlag(56);

                    advanceScriptStep();
                }

                break;
            case 6:
                advanceScriptStep();
                break;
            case 7:
                dialogOpen2 = false;
                changeState((byte) 1);
                break;
            default:
                changeState((byte) 1);
        }
    }

    private void stepBoatFlashback() {
        releaseDirectionKeys();

        switch (sceneSteps[lastChoice]) {
            case 0:
                if (frameCount - sceneStartFrame < 10) {
                    leftHeld = true;
                } else {
                    advanceScriptStep();
                }
                break;
            case 1: {
                int x3 = maxOf(0, playerX - 60);
                if (absValue(x3 - cameraScrollX) < 3) {
                    messageTimer = 10;
                    changeState((byte) 12);
                    advanceScriptStep();
                }
                cursorSave -= (x3 - cameraScrollX) / 3;
                panSceneCamera(x3);
                break;
            }
            case 2:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜, \" 15年前, 我是船上的一名乘客, 那艘船叫做希望号.", 29);
                advanceScriptStep();
                break;
            case 3:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("船难所有人都死了...除了我. 我是唯一的幸存者.", 29);
                advanceScriptStep();
                break;
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("对此我是有罪的.", 29);
                advanceScriptStep();
                break;
            case 5:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("它让我变得消沉, 有时候我甚至不相信我还活在这世上.\"", 29);
                advanceScriptStep();
                break;
            case 6:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \" 我感到惊吓, 孤独和歇斯底里。我在结冰的海水里寻找希望.\"", 58);
                advanceScriptStep();
                break;
            case 7:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜, \" 是...我恢复了在冷水里的记忆.... 突然, 一阵微弱的声音在我附近耳语...\"", 29);
                advanceScriptStep();
                break;
            case 8:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("安娜,\"你活下来了! 我的女孩! 不要失去希望,你仍然活着!\"", 29);
                advanceScriptStep();
                break;
            case 9:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \" 你最后记住我妈妈的话了吗? 乐观点, 珍惜你无价的生活. \"", 58);
                advanceScriptStep();
                break;
            case 10:
                advanceScriptStep();
                break;
            case 11: {
                SpriteRenderer.animate(35, false);

                // Alternating 6 and 3 pixels by animation frame averages 4.5 pixels per frame,
                // which keeps her stride in step with the sprite.
                if (SpriteRenderer.currentFrame[35] % 2 == 0) {
                    cursorSave += 6;
                } else {
                    cursorSave += 3;
                }

                if (frameCount - animStep > 15) {
                    dialogOpen2 = false;
                    advanceScriptStep();
                }
                break;
            }
            case 12:
                // Steps 12 and 13 each wait more than 15 frames after the previous advance, so the
                // notices appear about 16 frames apart.
                if (frameCount - animStep > 15) {
                    pickupItem((byte) 46);
                    pickupItem((byte) 51);
                    showNotice("你得到了2瓶中药试剂.");
                    advanceScriptStep();
                }
                break;
            case 13:
                if (frameCount - animStep > 15) {
                    setFlag(60);
                    showNotice("房间303已打开.");
                    cursorSave = -1;

                    // The last step ends the scene without advancing the step number, so
                    // sceneSteps[lastChoice] stays at 13.
                    changeState((byte) 1);
                }
                break;
            default:
                changeState((byte) 1);
        }
    }

    private void stepKeyDialog() {
        releaseDirectionKeys();
        switch (sceneSteps[lastChoice]) {
            case 0: {
                int mapWidth = LevelData.roomWidths[levelIndex];
                // The quarter points are computed as mapWidth / 4 before multiplying, e.g. width
                // 1002 gives 250 and 750. When the monster is between them, no direction is
                // pressed, but the step still ends after 2 frames.
                if (playerX < mapWidth / 4) {
                    leftHeld = true;
                    facingLeft = false;
                } else if (playerX > (mapWidth / 4 * 3)) {
                    rightHeld = true;
                    facingLeft = true;
                }
                if (frameCount - sceneStartFrame > 2) {
                    advanceScriptStep();
                }
                break;
            }
            case 1: {
                // 240 is the view width used throughout these scenes, so the girl starts one
                // sprite width outside the left or right edge.
                cursorSave = (facingLeft ? -SpriteRenderer.spriteWidths[35] : 240 + SpriteRenderer.spriteWidths[35]);
                advanceScriptStep();
                break;
            }
            case 2: {
                SpriteRenderer.animate(35, false);
                cursorSave += (facingLeft ? 6 : -6);
                // The distance is measured in world coordinates, so camera movement during the
                // walk does not affect when she stops.
                if (absValue(playerX - (cursorSave + cameraScrollX)) < 100) {
                    advanceScriptStep();
                }
                break;
            }
            case 3: {
                int target = (facingLeft ? maxOf(playerX - 240 + 60, 0)
                        : minOf(playerX - 60, LevelData.roomWidths[levelIndex] - 240));
                if (absValue(target - cameraScrollX) < 3) {
                    messageTimer = 30;
                    changeState((byte) 12);

                    advanceScriptStep();
                }

                cursorSave -= (target - cameraScrollX) / 3;
                panSceneCamera(target);
                break;
            }
            case 4:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \"这是你通往将来的钥匙. 好运!\"", 58);
                advanceScriptStep();
                break;
            case 5:
                dialogOpen2 = false;

                if (frameCount - animStep > 2) {
                    lightning = true;

                    blinkTick = frameCount;

                    advanceScriptStep();
                }
                break;
            case 6:
                if (facingLeft) {
                    rightHeld = true;
                } else {
                    leftHeld = true;
                }

                if (frameCount - animStep > 4) {
                    flashScreen(0xffffff);
                    advanceScriptStep();
                    blinkTick = frameCount;
                }
                break;
            case 7:
                // An exact match means this second blink starts only on the fourth frame of the
                // step. It is skipped if frameCount ever jumps past that value.
                if (frameCount - animStep == 4) {
                    blinkTick = frameCount;
                    lightning = true;
                }

                if (frameCount - animStep > 20) {
                    flashScreen(0xffffff);
                    // Her world position is saved into hitX/hitY before cursorSave is cleared.
                    hitX = cursorSave + cameraScrollX;
                    hitY = 212;
                    cursorSave = -1;
                    pickupItem((byte) 47);
                    changeState((byte) 1);

                    // animStep is reset here by hand because the step number is not advanced
                    // when the scene ends.
                    animStep = frameCount;
                }

                break;
            default:
                break;
        }
    }

    private void stepDemonsReviveScene() {
        switch (sceneSteps[lastChoice]) {
            case 0: {
                int target = cursorSave - 120;
                if (absValue(target - cameraScrollX) < 3) {
                    advanceScriptStep();
                }
                panSceneCamera(target);
                break;
            }
            case 1:
                showDialog("安娜, \" 恶魔复活了!\"", 58);
                // Unlike the other scenes, this stores an absolute frame, not a count. The dialog
                // is also re-wrapped on every call for the 20 frames of this step.
                messageTimer = frameCount + 20;
                SpriteRenderer.animate(36, false);

                if (frameCount - animStep > 20) {
                    dialogOpen2 = false;
                    advanceScriptStep();
                }
                break;
            case 2:
                // 重置本关所有实体的状态和位置
                for (byte slot = 0; slot < LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]; slot++) {
                    LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + slot] = 1;
                    LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex] + slot] = LevelData.enemyStartX[LevelData.roomEnemyStart[levelIndex] + slot];
                }
                for (int slot = 0; slot < enemyAnimFrame.length; slot++) {
                    enemyAnimFrame[slot] = 0;
                }
                changeState((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepSpiritScene() {
        switch (sceneSteps[lastChoice]) {
            case 0:
                showDialog("安娜, \"哦! 这里有鬼魂! 它不攻击我!\"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                // The target is the first entity of the level minus 120, half the 240 view width.
                // Unlike the other scenes, this one stops within 3 pixels inclusive.
                int target = maxOf(0, LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex]] - 120);
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
					advanceScriptStep();
				}
                break;
            }
            case 2:
                showDialog("鬼魂, \"嗨! 我的名字叫丹尼尔. 我在这里等着布朗小姐.\"", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 3:
                changeState((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepLockedDoorScene() {
        switch (sceneSteps[lastChoice]) {
            case 0:
                showDialog("安娜, \"似乎所有的门都关着了.\"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                int target = maxOf(0, LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex]] - 120);
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
					advanceScriptStep();
				}
                break;
            }
			case 2:
                showDialog("打败所有的恶魔来打开门.", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
			case 3:
				changeState((byte) 1);
				break;
            default:
                break;
        }
    }

    /**
     * 玩偶场景
     */
    private void stepPuppetScene() {
        switch (sceneSteps[lastChoice]) {
            case 0:
                showDialog("所有的木偶向安娜这边移动! 躲避它们的攻击!", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 1:
                showDialog("一个木偶静静的坐在沙发上.", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 2:
                // Resetting the counter lets this scene replay from its first line next time. The
                // other scenes leave their counter at the last step.
                sceneSteps[lastChoice] = 0;
                changeState((byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * 安娜场景
     */
    private void stepAnnieScene() {
        switch (sceneSteps[lastChoice]) {
            case 0:
                facingLeft = false;
                showDialog("安娜, \"你是谁? \"", 29);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 1: {
                dialogOpen2 = false;
                int target = maxOf(0, cursorSave - 120);
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
					advanceScriptStep();
				}
                break;
            }
			case 2:
                showDialog("女孩, \" 我是小安娜. 我是你童年的缩影.\"", 58);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
			case 3: {
				dialogOpen2 = false;
				int target = maxOf(0, playerX - 120);
				panSceneCamera(target);
				if (absValue(target - cameraScrollX) <= 3) {
					advanceScriptStep();
				}
				break;
			}
            case 4:
				showDialog("安娜, \"......\"", 29);
				messageTimer = 60;
				changeState((byte) 12);
				advanceScriptStep();
				break;
            case 5: {
                int target = maxOf(0, cursorSave - 120);
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
                    advanceScriptStep();
                }
                break;
            }
            case 6:
                showDialog("女孩, \" 我居住在你给我的悲伤中. \"", 58);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 7: {
                dialogOpen2 = false;
                int target = maxOf(0, playerX - 120);
                panSceneCamera(target);
                if (absValue(target - cameraScrollX) <= 3) {
                    advanceScriptStep();
                }
                break;
            }
            case 8:
                showDialog("打败小安娜和恶魔.", -1);
                messageTimer = 60;
                changeState((byte) 12);
                advanceScriptStep();
                break;
            case 9:
                changeState((byte) 1);
                break;
            default:
                break;
        }
    }

    private void stepEndingDialog() {
        switch (sceneSteps[lastChoice]) {
            case 0:
                if (frameCount - sceneStartFrame > 12) {
                    advanceScriptStep();
                    // running is cleared before the final line is shown, once more than 12 frames
                    // have passed since the scene started.
                    girlHitBlink = false;
                }
                break;
            case 1:
                messageTimer = 60;
                changeState((byte) 12);
                showDialog("女孩, \" 乐观点, 珍惜你无价的生活. \"", 58);
                advanceScriptStep();
                break;
            case 2:
                advanceScriptStep();
                changeState((byte) 1);
                break;
            default:
                break;
        }

    }

    /**
     * Every step timer below ("frameCount - animStep > N") counts from here, because
     * animStep is reset as the step number goes up. When the check fails, both stay unchanged,
     * so the calling scene repeats its current step on each call.
     */
    private void advanceScriptStep() {
        // 字符串表校验不通过时不推进脚本
        if (seedLong7 != checksum(stringTable[13]) - checksumSeed) {
            return;
        }

        animStep = frameCount;
        sceneSteps[lastChoice]++;
    }

    private void showDialog(String s, int portraitId) {
        dialogOpen2 = true;
        this.portraitImage = portraitId;

        // 有头像时文字宽度要让出头像的宽度
        if (portraitId != -1) {
            // A portrait takes room from the 236-pixel text width, e.g. a 40-pixel image leaves
            // 196. Without one (-1), the width is a fixed 220.
            dialogLines = textFont.wrapText(s.toCharArray(), 236 - SpriteRenderer.imageWidths[this.portraitImage]);
        } else {
            dialogLines = textFont.wrapText(s.toCharArray(), 220);
        }

        this.dialogLineCount = dialogLines.length;
        // dialogTopLine goes back to 0 for each new dialog, so nothing carries over from the previous one.
        dialogTopLine = 0;
    }

    private void updateIntroStory() {
        // 字符串表校验不通过时不更新
        if (seedLong6 != checksum(stringTable[11]) - checksumSeed) {
            return;
        }

        // Holding up or down moves lineScroll 4 per frame, while idle moves it 1 per frame. A held
        // key therefore changes lines in a quarter of the idle time. Up is blocked at the first
        // line and down at the last, and idle scrolling stops on the last line.
        frameCount++;
        if (upHeld) {
            if (textTopLine > 0) {
                lineScroll += 4;
            }
            if (lineScroll >= lineHeight) {
                lineScroll = 0;
                textTopLine--;
            }
        } else if (downHeld) {
            if (textTopLine < textLineCount - 1) {
                lineScroll -= 4;
            }
            if (lineScroll <= 0) {
                lineScroll = lineHeight;
                textTopLine++;
            }
        } else {
            if (textTopLine < textLineCount - 1) {
                lineScroll--;
                if (lineScroll <= 0) {
                    lineScroll = lineHeight;
                    textTopLine++;
                }
            }
        }
        // This fires on every call while the last line is current, not only on the frame it is
        // reached. messageTimer and titleEndFrame are absolute frame numbers here, 50 and 110 frames
        // ahead.
        if (firePressed || textTopLine == textLineCount - 1) {
            showDialog("安娜, \"我在哪里?\n "
                    + "先寻找一些物品和线索吧.\"", 29);

            messageTimer = frameCount + 50;
            titleEndFrame = messageTimer + 60;

            changeState((byte) 13);

            roomTitlePending = true;
        }
    }

	private void updateGame() {
		updateBlinks();
		// Saves the start-of-frame position. updatePlayerMovement restores X from prevX and Y
		// from prevY when the moved box hits a solid object.
		prevX = playerX;
		prevY = cameraY2;
		switch (frameCounter) {
		case 0:
			if (!hasInput()) break;
			setPlayerState(1);
			break;
		case 1:
			if (hasInput()) {
				updatePlayerMovement();
				break;
			}
			setPlayerState(0);
			break;
		case 2:
			if (frameCount > trapSetupEnd) {
				setPlayerState(0);
				break;
			}
			// Walking off during setup leaves the trap set: scene 0 steps aside right after
			// setting its trap.
			if (!hasInput()) break;
			barWidth = 0;
			setPlayerState(1);
			break;
		case 3:
			updateStruggle();
			break;
		case 5:
			if (SpriteRenderer.currentFrame[6] == 0) {
				flashScreen(1);
			}
			if (SpriteRenderer.animationDone[6]) {
				setPlayerState(6);
				SpriteRenderer.animationDone[6] = false;
			}
			SpriteRenderer.animate(6, false);
			break;
		}
		// Runs after the per-phase switch, so once bombTimer reaches zero the switch to phase 5
		// wins over whatever the switch chose this frame.
		if (bombTimer <= 0) {
			setPlayerState(5);
			barWidth = 0;
		}
		if (firePressed && (floorIndex != 2 || levelIndex != 5)) {
			firePressed = false;
			handleInteraction();
		}
		if (dropItem != -1) {
			// The +2 rounds the step up. Both values close a quarter of the remaining gap per
			// frame. dropY 200 moves to 221. The animation ends within 4 pixels of 284, or as soon
			// as * or # is pressed.
			int step = (150 - dropX + 2) / 4;
			dropX = dropX + step;
			dropY = dropY + (284 - dropY) / 4;
			if (284 - dropY < 4 || starPressed || hashPressed) {
				dropItem = -1;
			}
		}
		if (leftSoftPressed) {
			SoundPlayer.stop();
			context.setMode((byte)1);
			exitToMainMenu();
		}
		if (rightSoftPressed) {
			SoundPlayer.stop();
			changeState((byte)7);
		}
		companionStep = companionStep + 1;
		updateTrapState();
		handleInventoryInput();
		int span = SpriteRenderer.animFrameStart[1] - SpriteRenderer.animFrameStart[0];
		if (floorIndex == 1) {
			if (phase != 6 && phase != 12) {
				// Actors of a level are the range actorStart[levelIndex] up to
				// actorStart[levelIndex + 1]. actorStart therefore needs one more entry than there
				// are levels. Enemy arrays are indexed relative to that start.
				for (int i = 0; i < LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]; ++i) {
					// The trigger box is ±20 in Y. In X it reaches 42 on one side and 65 on the
					// other, and enemyFacingLeft mirrors which side is which. Once set, enemyRisen stays
					// true for the rest of this loop.
					if (LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + i] != 5 && riseMode[i] == 2 && playerX < LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex] + i] + (enemyFacingLeft[i] ? 42 : 65) && playerX > LevelData.enemyPosX[LevelData.roomEnemyStart[levelIndex] + i] - (enemyFacingLeft[i] ? 65 : 42) && cameraY2 < LevelData.enemyPosY[LevelData.roomEnemyStart[levelIndex] + i] + 20 && cameraY2 > LevelData.enemyPosY[LevelData.roomEnemyStart[levelIndex] + i] - 20) {
						enemyRisen[i] = true;
					}
					if (!enemyRisen[i] || LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + i] == 5) continue;
					// While counting up to span - 1, the actor is held in state 1 and
					// barWidth is -1. Once the count reaches span - 1, updateEnemies runs on
					// every frame it stays there.
					if (riseFrame[i] < span - 1) {
						barWidth = -1;
						riseFrame[i] = riseFrame[i] + 1;
						LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + i] = 1;
					}
					if (riseFrame[i] != span - 1) continue;
					updateEnemies();
				}
			}
		} else {
			updateEnemies();
		}
		sortSprites();
		if (floorIndex == 0 && levelIndex == 2 && LevelData.flags[5] && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] != 5) {
			clearFlag(5);
			return;
		}
		if (floorIndex == 1 && levelIndex == 3 && LevelData.flags[30] && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] != 5) {
			clearFlag(30);
			return;
		}
		if (floorIndex == 1 && levelIndex == 8 && LevelData.flags[42] && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] != 5 && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + 1] != 5) {
			clearFlag(43);
			door210WasOpen = LevelData.flags[44];
			clearFlag(44);
			return;
		}
		if (floorIndex == 2 && levelIndex == 3 && LevelData.flags[62] && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex]] != 5 && LevelData.enemyStates[LevelData.roomEnemyStart[levelIndex] + 1] != 5) {
			return;
		}
		if (floorIndex == 2 && levelIndex == 5 && phase != 6 && phase != 12) {
			updateLittleAnna();
		}
	}

	/**
	 * Only the four directions count. Cancel and back are not input here.
	 */
	private boolean hasInput() {
		return leftHeld || rightHeld || upHeld || downHeld;
	}

	private void updateCamera(boolean snap) {
		int target = minOf((LevelData.roomWidths[levelIndex] - 240), maxOf((playerX - 120), 0));
		if (snap) {
			cameraScrollX = target;
		} else {
			// Eases a third of the gap per call. A target of 90 from 0 gives 30, 50, 63, and so
			// on. Integer division stops the motion once the gap is under 3.
			cameraScrollX = cameraScrollX + (target - cameraScrollX) / 3;
		}
		// Java % keeps the dividend's sign, so this lands between -2w + 1 and -w, where w is the
		// tile width. With offset 100 and w 64: -36 - 64 = -100. edgeTileParity toggles once per width
		// of image 14 scrolled.
		wallTileX = -cameraScrollX % (floorIndex == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16]) - (floorIndex == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16]);
		edgeTileX = -cameraScrollX % SpriteRenderer.imageWidths[14] - SpriteRenderer.imageWidths[14];
		edgeTileParity = cameraScrollX / SpriteRenderer.imageWidths[14] % 2 == 0;
	}

	/**
	 * Makes one bubble pass per call, so a large reorder takes several frames to settle. Slots
	 * holding -1 are never swapped. The loop reads drawOrder[enemyCount + 2], so the array needs at
	 * least enemyCount + 3 entries.
	 */
	private void sortSprites() {
		for (int i = 0; i < enemyCount + 2; ++i) {
			if (drawOrder[i] == -1 || drawOrder[i + 1] == -1 || depthOf(drawOrder[i]) <= depthOf(drawOrder[i + 1])) continue;
			int tmp = drawOrder[i];
			drawOrder[i] = drawOrder[i + 1];
			drawOrder[i + 1] = tmp;
		}
	}

	/**
	 * Indices below enemyCount are actors of the current level. enemyCount is the player, using
	 * cameraY2. enemyCount + 1 uses trapY, and any higher index uses exitY.
	 */
	private int depthOf(int index) {
		if (index < enemyCount) {
			return LevelData.enemyPosY[LevelData.roomEnemyStart[levelIndex] + index];
		}
		if (index == enemyCount) {
			return cameraY2;
		}
		if (index == enemyCount + 1) {
			return trapY;
		}
		return exitY;
	}

	private void updateStruggle() {
		// The struggle meter falls by 2 each call, and each action adds 10. bombTimer drops only on even
		// frameCount values. Reaching 0 or below pins the meter at 1 and sets barWidth 1.
		// Exceeding 100 returns to phase 0.
		struggleMeter -= 2;
		if (frameCount % 2 == 0) {
			bombTimer--;
		}
		if (firePressed) {
			firePressed = false;
			struggleMeter += 10;
			SpriteRenderer.animate(5, false);
		}
		setHint(struggleMeter, "", 255);
		if (struggleMeter <= 0) {
			struggleMeter = 1;
			barWidth = 1;
			return;
		} else if (struggleMeter > 100) {
			setPlayerState(0);
			barWidth = 0;
		}
	}

	private void updatePlayerMovement() {
		if (leftHeld) {
			playerX = playerX - walkSpeed;
			if (!facingLeft) {
				facingLeft = true;
			}
		} else if (rightHeld) {
			playerX = playerX + walkSpeed;
			if (facingLeft) {
				facingLeft = false;
			}
		}
		updatePlayerBox();
		touchedTile = findHotspot(levelIndex, floorIndex * 2, playerBox, false);
		if (touchedTile != -1) {
			// X and Y are tested separately, so a blocked horizontal move still lets the vertical
			// move apply, and the other way round. This lets the player slide along an obstacle.
			playerX = prevX;
		}
		if (upHeld) {
			cameraY2 = cameraY2 - walkSpeed;
			updatePlayerBox();
		} else if (downHeld) {
			cameraY2 = cameraY2 + walkSpeed;
			updatePlayerBox();
		}
		touchedTile = findHotspot(levelIndex, floorIndex * 2, playerBox, false);
		if (touchedTile != -1) {
			cameraY2 = prevY;
		}
		touchedTile = findHotspot(levelIndex, floorIndex * 2, playerBox, true);
		if (touchedTile != -1) {
			short sprite = SpriteRenderer.floorObjects[floorIndex * 2][touchedTile];
			if (SpriteRenderer.actionStart[sprite] < SpriteRenderer.actionStart[sprite + 1]) {
				switch (SpriteRenderer.actionTypes[SpriteRenderer.actionStart[sprite]]) {
				case 1 :
					if (LevelData.flags[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[sprite]]]) {
						// A door entry needs the held direction to match the object's animation.
						// Merely touching the door does nothing.
						if ((upHeld && SpriteRenderer.objectAnims[sprite] == 17) || (downHeld && SpriteRenderer.objectAnims[sprite] == 37) || (rightHeld && SpriteRenderer.objectAnims[sprite] == 16) || (leftHeld && SpriteRenderer.objectAnims[sprite] == 15)) {
							enterRoom(sprite);
						}
					}
					break;
				}
			}
		}
		// Y is bounded to 188..236 first, because the X margin depends on it. half = (cameraY2 -
		// 188) >> 1, since shift binds looser than minus. At Y 236, half is 24, so X may come as
		// close as 11 to either level edge instead of 35.
		cameraY2 = maxOf(188, minOf(cameraY2, 236));
		int half = cameraY2 - 188 >> 1;
		playerX = maxOf((35 - half), minOf(playerX, (LevelData.roomWidths[levelIndex] - 35 + half)));
		updatePlayerBox();
		SpriteRenderer.animate(4, false);
		updateCompanionPosition();
	}

	// Returns the map cell whose object frame overlaps the given box, or -1.
	private final int findHotspot(int l, int t, int[] box, boolean aux) {
		int minX = maxOf((playerX / SpriteRenderer.tileWidths[floorIndex] - 2), 0);
		int maxX = minOf((playerX / SpriteRenderer.tileWidths[floorIndex] + 2), LevelData.roomWidths[l] / SpriteRenderer.tileWidths[floorIndex]);
		for (int row = 0; row < SpriteRenderer.rowCounts[floorIndex]; ++row) {
			for (int col = minX; col < maxX; ++col) {
				byte tile;
				if ((tile = SpriteRenderer.tileMaps[t][col + LevelData.roomOffsets[l] + row * SpriteRenderer.columnCounts[floorIndex]]) == -1) continue;
				byte tileType = SpriteRenderer.tileTypes[t][tile];
				short sprite = SpriteRenderer.floorObjects[t][tile];
				if (tileType != 9 || SpriteRenderer.objectKinds[sprite] != 3) continue;
				byte itemType = SpriteRenderer.objectAnims[sprite];
				int y = row * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[sprite] - SpriteRenderer.anchorY[itemType];
				int x = col * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[sprite] - SpriteRenderer.anchorX[itemType];
				int idx = SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[itemType]] + (aux ? 1 : 0);
				// Once flag 18 is set, type 20 always uses its third rect, whatever aux is.
				if (itemType == 20 && LevelData.flags[18]) {
					idx = SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[itemType] + 2];
				}
				if (idx >= SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[itemType + 1]]) continue;
				if (((x + SpriteRenderer.rectX[idx] + SpriteRenderer.rectWidth[idx]) < box[0]) || (box[0] + box[2]) < (x + SpriteRenderer.rectX[idx]) || (y + SpriteRenderer.rectY[idx] + SpriteRenderer.rectHeight[idx]) < box[1] || (box[1] + box[3]) < (y + SpriteRenderer.rectY[idx])) {
					continue;
				}
				int prev = idx - 1;
				hitX = x + SpriteRenderer.rectX[prev] + (SpriteRenderer.rectWidth[prev] >> 1);
				hitY = y + SpriteRenderer.rectY[prev];
				return tile;
			}
		}
		return -1;
	}

	private void handleInteraction() {
		boolean handled = false;
		if (touchedTile != -1) {
			short sprite = SpriteRenderer.floorObjects[(floorIndex * 2)][touchedTile];
			// All actions of the object run in order. handled reflects the last action that
			// touched it, so a later default or case 0 can clear an earlier success.
			for (int k = SpriteRenderer.actionStart[sprite]; k < SpriteRenderer.actionStart[sprite + 1]; ++k) {
				switch (SpriteRenderer.actionTypes[k]) {
				case 6 :
					showNotice(LevelData.descriptions[SpriteRenderer.actionArgs[k]]);
					if ((sprite == 8 && LevelData.puzzleSolved[1]) || (sprite == 16 && LevelData.puzzleSolved[2]) || (sprite == 18 && LevelData.puzzleSolved[3])) {
						showNotice("\u5b89\u5a1c, \" \u73b0\u5728\u770b\u8d77\u6765\u6574\u9f50\u4e86. \"");
					}
					handled = true;
					continue;
				case 1 :
					byte roomNo = LevelData.doorTargetRoom[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[sprite] + 1]];
					if (sprite == 105 && !LevelData.flags[20]) {
						showNotice("\u623F\u95F4\u7684\u95E8" + ((floorIndex + 1) * 100 + roomNo + 1) + "\n" + "\u5BC6\u7801\u4E22\u5931\u4E86.");
					} else if (sprite == 109) {
						showNotice("202\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 110) {
						showNotice("113\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 141) {
						showNotice("301\u53F7\u623F\u7684\u95E8");
					} else if (sprite == 142) {
						showNotice("215\u53F7\u623F\u7684\u95E8");
					} else {
						showNotice("\u623F\u95F4\u7684\u95E8" + ((floorIndex + 1) * 100 + roomNo + 1));
					}
					handled = true;
					continue;
				case 4 :
					// Runs only from the first action. It walks every action argument of the
					// object and stops at the first item actually picked up.
					if (k == SpriteRenderer.actionStart[sprite]) {
						int n = 0;
						do {
							byte itemNo;
							if ((itemNo = SpriteRenderer.actionArgs[SpriteRenderer.actionStart[sprite] + n]) != -1 && LevelData.itemTypes[itemNo] == 9) {
								showDialog("\u5B89\u5A1C, \" 408-562?\"",29);
								changeState((byte)13);
								handled = true;
							}
							if (itemNo != -1 && pickupItem(itemNo)) {
								handled = true;
								break;
							}
							++n;
						} while (SpriteRenderer.actionStart[sprite] + n < SpriteRenderer.actionStart[sprite + 1]);
					}
					continue;
				case 8 :
					handled = true;
					// Solved puzzles give no response of their own. Per-puzzle attempt counts
					// decide rewards: puzzle 12 gives item 22 on the third try and 28 on the
					// fourth, then is solved.
					if (LevelData.puzzleSolved[SpriteRenderer.actionArgs[k]]) {
						handled = false;
						continue;
					}
					switch (SpriteRenderer.actionArgs[k]) {
					case 11 :
						pickupItem((byte) 40);
						++LevelData.puzzleCounts[11];
						LevelData.puzzleSolved[11] = true;
						break;
					case 12 :
						++LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]];
						if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] < 3) {
							showNotice("\u5B83\u662F\u9501\u7740\u7684! \u518D\u8BD5\u4E00\u904D!");
						} else if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] == 3) {
							pickupItem((byte) 22);
						} else if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] == 4) {
							pickupItem((byte) 28);
							LevelData.puzzleSolved[12] = true;
						}
						break;
					case 15 :
						++LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]];
						if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] == 1) {
							pickupItem((byte) 34);
						} else if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] == 2) {
							pickupItem((byte) 32);
							LevelData.puzzleSolved[15] = true;
						}
						break;
					case 14 :
						++LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]];
						if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] < 3) {
							showNotice("\u8FD9\u91CC\u4E00\u5B9A\u6709\u4EC0\u4E48\u4E1C\u897F! \u518D\u8BD5\u4E00\u904D!");
						} else if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]] == 3) {
							pickupItem((byte) 15);
						} else {
							LevelData.puzzleSolved[14] = true;
						}
						break;
					case 0 :
						handled = false;
						break;
					case 4 :
						wardrobeMoveFrame = frameCount;
						if (!LevelData.flags[18]) {
							showDialog("\u5B89\u5A1C, \" \u54CE\u5440! \u8863\u6A71\u79FB\u52A8\u4E86!\"\n\u623F\u95F4112\u6253\u5F00\u4E86!",29);
						}
						++LevelData.puzzleCounts[SpriteRenderer.actionArgs[k]];
						changeState((byte)13);
						setFlag(18);
						LevelData.puzzleSolved[4] = true;
						break;
					case 5 :
						showNotice("\u5B89\u5A1C, \" \u6709\u4EC0\u4E48\u4E1C\u897F\u7F20\u5728\u8718\u86DB\u7F51\u4E0A\u4E86...\u8BA9\u6211\u8BD5\u7740\u5207\u65AD\u5B83.\"");
						break;
					case 6 :
						showNotice("\u5b89\u5a1c, \" \u8fd9\u4e2a\u5f88\u96be\u6253\u5f00. \u6211\u9700\u8981\u627e\u5230\u5176\u4ed6\u7684\u4e1c\u897f\u6765\u64ac\u5f00\u5b83. \"");
						break;
					case 7 :
						showNotice("\"\u6C38\u6052\u7684\u65F6\u523B.\n \u7528\u65F6\u95F4\u6765\u6BD4\u62DF.\"");
						break;
					case 8 :
						showNotice("\u5B89\u5A1C, \" \u6CA1\u6709\u8FD9\u6761\u7EF3\u7684\u6728\u5076. \"");
						break;
					case 9 :
						showNotice("\u52C7\u58EB\u7684\u4FE1\u5FF5\u4E4B\u5251\u5728\u6CA1\u6709\u76FE\u4E4B\u540E\u5F00\u59CB\u751F\u9508.");
						break;
					case 10 :
						showNotice("\u5b89\u5a1c, \" \u8fd9\u4e2a\u5f88\u96be\u6253\u5f00. \u6211\u9700\u8981\u627e\u5230\u5176\u4ed6\u7684\u4e1c\u897f\u6765\u64ac\u5f00\u5b83. \"");
						break;
					}
					continue;
				default :
					handled = false;
					continue;
				}
			}
		}
		if (!handled) {
			showNotice("\u6CA1\u6709\u4EC0\u4E48\u7279\u522B\u7684.");
		}
	}

	/**
	 * A positive itemType means available; picking up negates it. A type of zero or below is
	 * refused, as is a full list of 30. Later checks read the negated value, hence the minus
	 * signs.
	 */
	private boolean pickupItem(byte itemIndex) {
		if (LevelData.itemTypes[itemIndex] <= 0 || activeCount >= 30) {
			return false;
		}
		// potionCount rises before the branch. The first type-13 item therefore takes a new slot,
		// and later ones only re-point activeIndex at that slot.
		if (LevelData.itemTypes[itemIndex] == 13) {
			++potionCount;
		}
		if (LevelData.itemTypes[itemIndex] == 4) {
			documentTitle = "\u5BB6\u8C31";
			showDialog("\u5B89\u5A1C, \"\u6709\u51E0\u9875\u7F3A\u5931\u4E86. \"",29);
			changeState((byte)13);
		}
		// Types 24, 25 and 27 take no slot of their own. activeIndex moves to the held type-4
		// entry, and inventoryScrollTarget = activeIndex * 50, so index 3 gives 150.
		if (LevelData.itemTypes[itemIndex] == 25 || LevelData.itemTypes[itemIndex] == 24) {
			documentPage = LevelData.itemTypes[itemIndex] == 25 ? 3 : 2;
			dropItem = itemIndex;
			dropSprite = iconForItemType(26);
			dropX = hitX - cameraScrollX;
			dropY = hitY;
			LevelData.itemTypes[itemIndex] = (byte)-LevelData.itemTypes[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemTypes[activeIds[j]] == 4) {
					activeIndex = j;
				}
			}
			documentTitle = "\u65E5\u5FD7";
			zeroPressed = true;
			inventoryScrollTarget = activeIndex * 50;
		} else if (LevelData.itemTypes[itemIndex] == 27) {
			documentPage = 4;
			dropItem = itemIndex;
			dropSprite = iconForItemType(26);
			dropX = hitX - cameraScrollX;
			dropY = hitY;
			LevelData.itemTypes[itemIndex] = (byte)-LevelData.itemTypes[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemTypes[activeIds[j]] == 4) {
					activeIndex = j;
				}
			}
			documentTitle = "\u8239\u53EA\u8C1C\u9898";
			zeroPressed = true;
			inventoryScrollTarget = activeIndex * 50;
		} else if (LevelData.itemTypes[itemIndex] == 13 && potionCount > 1) {
			dropItem = itemIndex;
			dropSprite = iconForItemType(LevelData.itemTypes[itemIndex]);
			dropX = hitX - cameraScrollX;
			dropY = hitY;
			LevelData.itemTypes[itemIndex] = (byte)-LevelData.itemTypes[itemIndex];
			for (int j = 0; j < activeCount; ++j) {
				if (-LevelData.itemTypes[activeIds[j]] == 13) {
					activeIndex = j;
				}
			}
			inventoryScrollTarget = activeIndex * 50;
		} else {
			dropItem = itemIndex;
			dropSprite = iconForItemType(LevelData.itemTypes[itemIndex]);
			dropX = hitX - cameraScrollX;
			dropY = hitY;
			activeIds[activeCount] = itemIndex;
			activeIndex = activeCount;
			inventoryScrollTarget = activeIndex * 50;
			++activeCount;
			LevelData.itemTypes[itemIndex] = (byte)-LevelData.itemTypes[itemIndex];
		}
		switch (-LevelData.itemTypes[itemIndex]) {
		case 1 :
		case 2 :
		case 3 :
			showNotice("\u4F60\u5F97\u5230\u4E86" + LevelData.itemNames[itemIndex] + "!");
			break;
		case 5 :
		case 6 :
		case 7 :
		case 14 :
			showNotice("\u4F60\u5F97\u5230\u4E86\u4E00\u4EF6\u6B66\u5668, " + LevelData.itemNames[itemIndex] + "!");
			break;
		case 4 :
			showNotice("\u4F60\u5F97\u5230\u4E86\u4E00\u672C\u7834\u788E\u7684" + LevelData.itemNames[itemIndex] + "!");
			break;
		case 21 :
			showNotice("\u4F60\u5F97\u5230\u4E86\u62A5\u7EB8\u7684\u4E00\u90E8\u5206!");
			break;
		case 20 :
			showNotice("\u4F60\u5F97\u5230\u4E86\u91D1\u5C5E\u7EBF\u7684\u4E00\u90E8\u5206!");
			break;
		case 27 :
			switch (itemIndex) {
			case 56 :
				showNotice("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C1\u90E8\u5206");
				break;
			case 57 :
				showNotice("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C2\u90E8\u5206");
				break;
			case 58 :
				showNotice("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C3\u90E8\u5206");
				break;
			case 59 :
				showNotice("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C4\u90E8\u5206!");
				break;
			case 60 :
				showNotice("\u4F60\u5F97\u5230\u4E86\u8239\u53EA\u8C1C\u9898\u7684\u7B2C5\u90E8\u5206!");
				break;
			default :
				showNotice("\u4F60\u5F97\u5230\u4E86" + LevelData.itemNames[itemIndex] + " \u8239\u53EA\u8C1C\u9898!");
				break;
			}
			break;
		case 24 :
		case 25 :
			showNotice("\u4F60\u5F97\u5230\u4E86\u65E5\u5FD7\u7684\u4E00\u9875!");
			break;
		default :
			showNotice("\u4F60\u5F97\u5230\u4E86" + LevelData.itemNames[itemIndex] + "!");
			break;
		}
		if (SoundPlayer.isEnabled()) {
			SoundPlayer.playEffect();
		}
		return true;
	}

	private void updatePlayerBox() {
		// The box is 35 by 18, starting 10 above Y. Facing left it spans playerX - 15 to + 20;
		// facing right it spans - 18 to + 17.
		playerBox[0] = playerX + (facingLeft ? -15 : -18);
		playerBox[1] = cameraY2 - 10;
		playerBox[2] = 35;
		playerBox[3] = 18;
	}

	private void updateCompanionPosition() {
		short sprite = SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[4] + SpriteRenderer.currentFrame[4]];
		// When facing left, the frame offset is mirrored about the anchor.
		companionX = playerX + (facingLeft ? SpriteRenderer.anchorX[4] - SpriteRenderer.rectX[sprite] : SpriteRenderer.rectX[sprite] - SpriteRenderer.anchorX[4]);
		companionY = cameraY2 + SpriteRenderer.rectY[sprite] - SpriteRenderer.anchorY[4];
	}

	/**
	 * Also sets the linked flag, so linkedFlag must hold a valid index for every flag used. A flag
	 * linked to itself is unaffected.
	 */
	private static void setFlag(int index) {
		SoundPlayer.play(2, false);
		LevelData.flags[index] = true;
		LevelData.flags[LevelData.linkedFlag[index]] = true;
	}

	private static void clearFlag(int index) {
		LevelData.flags[index] = false;
		LevelData.flags[LevelData.linkedFlag[index]] = false;
	}

	private void startEvent(byte choice) {
		resetInputs();
		lastChoice = choice;
		sceneSteps[lastChoice] = 0;
		sceneStartFrame = frameCount;
		changeState((byte)6);
	}

    private void enterRoom(int index) {
        touchedTile = -1;
        enemyApproached = false;
        SoundPlayer.stop();

        dialogOpen2 = false;
        short spriteId = SpriteRenderer.actionStart[index];
        byte tileId = SpriteRenderer.actionArgs[spriteId + 1];
        // This stamps the room being left, so it must run before levelIndex and floorIndex are
        // changed below.
        LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] = frameCount;

        if (floorIndex == 0 && tileId == 25) {
            previousFloor = 0;
            floorIndex = 1;
            levelIndex = 1;
            changeFloor(floorIndex);
        } else if (floorIndex == 1 && tileId == 24) {
            previousFloor = 1;
            floorIndex = 0;
            levelIndex = 12;
            changeFloor(floorIndex);
        } else if (floorIndex == 1 && tileId == 57) {
            previousFloor = 1;
            floorIndex = 2;
            levelIndex = 0;
            changeFloor(floorIndex);
        } else if (floorIndex == 2 && tileId == 56) {
            levelIndex = 14;
            previousFloor = 2;
            floorIndex = 1;
            changeFloor(floorIndex);
        }

        // Entering floor 2 flags every enemy of that floor for respawn. The loop runs once per
        // floor-2 enemy.
        if (floorIndex == 2) {
            int start = LevelData.floorEnemyBase[floorIndex];
            int k = 0;
            while (start < LevelData.floorEnemyBase[floorIndex + 1]) {
                LevelData.enemyActive[LevelData.floorEnemyBase[floorIndex] + k] = true;
                LevelData.enemyStates[k] = 0;
                start++;
                k++;
            }
        }

        // Event 9 fires only while the first enemy of room 7 is in some state other than 5.
        if (floorIndex == 0 && tileId == 13 && LevelData.enemyStates[LevelData.roomEnemyStart[7]] != 5) {
            startEvent((byte) 9);
            roomTitlePending = true;
        } else if (floorIndex == 1 && tileId == 43 && sceneSteps[10] == -1) {
            startEvent((byte) 10);
            roomTitlePending = true;
        } else if (floorIndex == 2 && tileId == 65 && sceneSteps[11] == -1) {
            clearFlag(65);
            startEvent((byte) 11);
            roomTitlePending = true;
        } else if (floorIndex == 2 && tileId == 66 && puppetRemarkPending) {
            showDialog("安娜, \"哦, 上帝! 这里悬挂着这么多木偶! \"", 29);
            changeState((byte) 13);
            dialogOpen2 = true;
            puppetRemarkPending = false;
        } else if (floorIndex == 2 && tileId == 67 && sceneSteps[13] == -1) {
            // -1 marks these as unset, so the starting values, half the room width and 206, are
            // applied only once.
            if (cursorSave == -1 || exitY == -1) {
                cursorSave = LevelData.roomWidths[levelIndex] / 2;
                girlTargetX = cursorSave;
                girlTargetY = exitY = 206;
            }
            startEvent((byte) 13);
            roomTitlePending = true;
            clearFlag(67);
        } 
        
        // levelIndex is always reassigned from the door tile here, whichever stair branch ran
        // above.
        levelIndex = LevelData.doorTargetRoom[tileId];
        // Counts the enemies of the target room, from the gap between consecutive roomEnemyStart
        // entries.
        enemyCount = LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex];
        
        int slot = 0;
        while (slot < 6) {
            // The first enemyCount + 3 slots take their own index and the rest get -1. For example,
            // enemyCount 2 gives 0,1,2,3,4,-1. drawOrder must hold at least 6 entries.
            drawOrder[slot] = slot < enemyCount + 2 + 1 ? slot : -1;
            slot++;
        }

        // A stored visit frame of 0 means the room was never entered, so restoreEnemies gets 0.
        // Otherwise it gets the frames elapsed since the last visit, e.g. a frameCount of 900 and
        // a stored frame of 600 give 300.
        restoreEnemies(LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] == 0 ? 0 : frameCount - LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]]);
        int first = LevelData.roomEnemyStart[levelIndex];
        int j = 0;
        while (first < LevelData.roomEnemyStart[levelIndex + 1]) {
            // Only states 0 to 3 are reset to spawn position with a cleared bullet. State 4, which
            // is set when the ghost is helped with item type 26, survives re-entry.
            if (LevelData.enemyStates[first] <= 3) {
                // j counts from 0 for each room, so enemyTargetX, enemyTargetY and enemyAnimFrame hold one slot per
                // enemy of the current room only.
                enemyAnimFrame[j] = LevelData.enemyStates[first] = 0;
                enemyTargetX[j] = LevelData.enemyStartX[first];
                enemyTargetY[j] = LevelData.enemyStartY[first];
            }
            first++;
            j++;
        }
        if (floorIndex == 1) {
            initEnemies();
        }

        playerX = LevelData.entryX[tileId];
        cameraY2 = LevelData.entryY[tileId];
        // The room number is (floor + 1) * 100 + room + 1. For example, floorIndex 1 and
        // levelIndex 4 give 205.
        roomTitle = "\u623f\u95f4" + ((floorIndex + 1) * 100 + levelIndex + 1);
        if (LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] == 0) {
            titleStyle = 1;
            titleEndFrame = frameCount + 60;
            int length = roomTitle.length();
            // The layout buffers are reallocated only when the text length changes, and are reused
            // otherwise.
            if (titleGlyphs == null || titleGlyphs.length != length) {
                titleGlyphs = new byte[length];
                titleGlyphX = new int[length];
            }
            titleWidth = SpriteRenderer.layoutText(SpriteRenderer.font, SpriteRenderer.fontMetrics, roomTitle, titleGlyphs, titleGlyphX);
            // 105 is floor 0, room index 4, so event 0 fires only on the first entry to that room.
            if ((floorIndex + 1) * 100 + levelIndex + 1 == 105) {
                startEvent((byte) 0);
                roomTitlePending = true;
            }
        } else {
            titleStyle = 2;
            titleEndFrame = frameCount + 60;
        }
        LevelData.roomVisitFrame[levelIndex + LevelData.floorRoomBase[floorIndex]] = frameCount;
        refreshView();
        noticeEndFrame = frameCount - 1;
        graceEndFrame = frameCount - 1;
        updateCamera(true);
        if (saveTipPending) {
            saveTipPending = false;
            showDialog("要保存游戏状态, 选择保存之书, 然后按0号键.", 46);
            changeState((byte) 13);
            roomTitlePending = true;
        }
        // In phase 13, the titleEndFrame timer set above is cancelled.
        if (phase == 13) {
            titleEndFrame = -1;
        }
    }

    private void initEnemies() {
        int index = 0;
        while (index < LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]) {
            // Rooms 3, 8 and 13 always start their enemies in state 2. Other rooms pick state 1 or
            // 2 with even odds.
            if ((levelIndex == 3) || (levelIndex == 8) || (levelIndex == 13)) {
                riseMode[index] = 2;
                enemyRisen[index] = false;
            } else if (RandomSource.nextInt(2) == 0) {
                riseMode[index] = 1;
                enemyRisen[index] = false;
            } else {
                riseMode[index] = 2;
                enemyRisen[index] = false;
            }
            riseFrame[index] = 0;
            index++;
        }
    }

    private void handleInventoryInput() {
    	// integrity check
    	if (seedInt3 != checksum(stringTable[4]) - checksumSeed) {
    		return;
    	}

        if (this.zeroPressed) {
            this.zeroPressed = false;
            if (this.activeIds[this.activeIndex] != -1) {
                // Snapping inventoryScroll to inventoryScrollTarget before using the item stops the scroll easing for
                // that frame.
                this.inventoryScroll = this.inventoryScrollTarget;
                useItem(this.activeIndex);
            }
            this.lightning = false;
        }
        // starPressed moves the selection left and hashPressed moves it right, kept within 0 to
        // activeCount - 1. Each slot sits 50 units apart, so inventoryScrollTarget is the scroll target.
        if (this.starPressed) {
            this.starPressed = false;
            if (this.activeIndex > 0) {
                this.activeIndex--;
                this.inventoryScrollTarget = this.activeIndex * 50;
            }
            if (this.activeIds[this.activeIndex] != -1) {
                showNotice(LevelData.itemInfo[this.activeIds[this.activeIndex]]);
            }
        } else if (this.hashPressed) {
            this.hashPressed = false;
            if (this.activeIndex < this.activeCount - 1) {
                this.activeIndex++;
                this.inventoryScrollTarget = this.activeIndex * 50;
            }
            if (this.activeIds[this.activeIndex] != -1) {
                showNotice(LevelData.itemInfo[this.activeIds[this.activeIndex]]);
            }
        }
        // inventoryScroll eases toward inventoryScrollTarget by a third of the gap, with a step of at least 1, so it
        // always arrives. For example, a gap of 100 gives steps of 33, 22, 15 and so on, down to
        // single steps.
        if (this.inventoryScrollTarget > this.inventoryScroll) {
            this.inventoryScroll += maxOf((this.inventoryScrollTarget - this.inventoryScroll) / 3, 1);
        } else if (this.inventoryScrollTarget < this.inventoryScroll) {
            this.inventoryScroll += minOf((this.inventoryScrollTarget - this.inventoryScroll) / 3, -1);
        }
    }

    private void useItem(int index) {
    	// integrity check
    	if (seedLong3 != checksum(stringTable[5]) - checksumSeed) {
    		return;
    	}

        // Items cannot be used once frameCounter reaches 3.
        if (this.frameCounter >= 3) {
            return;
        }
        boolean consumed = false;
        // itemTypes holds negated type codes, so negating gives the case number.
        switch (-LevelData.itemTypes[this.activeIds[index]]) {
            case 1:
            case 2:
            case 3:
                // keys
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    // An object whose parameter range is empty has nothing to unlock.
                    if (SpriteRenderer.actionStart[spriteId + 1] == SpriteRenderer.actionStart[spriteId]) {
                        return;
                    }
                    // Parameter kind 1 is a lockable door. The key's id must equal the door's
                    // parameter to open it.
                    if (SpriteRenderer.actionTypes[tile] == 1) {
                        if (LevelData.itemKeyIds[this.activeIds[index]] == SpriteRenderer.actionArgs[tile]) {
                            if (SpriteRenderer.objectAnims[spriteId] == 17) {
                                this.doorOpenFrame = this.frameCount;
                            }
                            setFlag(SpriteRenderer.actionArgs[tile]);
                            byte roomTile = LevelData.doorTargetRoom[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[spriteId] + 1]];
                            showNotice("\u623f\u95f4" + ((this.floorIndex + 1) * 100 + roomTile + 1) + "\u5df2\u6253\u5f00.");
                            consumed = true;
                        } else if (LevelData.itemKeyIds[this.activeIds[index]] == 34 && SpriteRenderer.actionArgs[tile] == 31) {
                            showDialog("\u5b89\u5a1c, \"\u94a5\u5319\u4e0d\u5bf9! \u96be\u9053205\u53f7\u623f\u95f4\u6709\u53e6\u4e00\u6247\u95e8?\"", 29);
                            changeState((byte) 13);
                        } else if (!LevelData.flags[SpriteRenderer.actionArgs[tile]]) {
                            showNotice("\u9501\u4f4f\u7684.");
                        }
                    }
                }
                break;
            case 4:
                this.noticeEndFrame = -1;
                this.titleEndFrame = -1;
                switch (this.documentPage) {
                    case 1:
                        this.documentTitle = "\u5bb6\u8c31";
                        showDocument("这栋豪宅从1850年开始属于布朗一家.\n布朗拥有一间工厂. 布朗家的女人都在这个工厂里工作.\n布朗一家喜欢在圣诞节期间出去旅行.");
                        break;
                    case 2:
                        this.documentTitle = "日志";
                        showDocument("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.");
                        break;
                    case 3:
                        this.documentTitle = "日志";
                        showDocument("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ");
                        break;
                    case 4:
                        this.documentTitle = "船只谜题";
                        showNotice("搜集谜题的5部分来解开船的谜题.");
                        showDocument("谜题搜集");
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                setupTrap(this.activeIds[index]);
                break;
            case 8:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (SpriteRenderer.actionTypes[tile] == 8) {
                        if (SpriteRenderer.actionArgs[tile] == 0) {
                            LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]]++;
                            consumed = true;
                            if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]] == 2) {
                                pickupItem((byte) 2);
                            }
                        }
                    }
                }
                break;
            case 9:
                showNotice(LevelData.itemInfo[31]);
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 105) {
                        consumed = true;
                        setFlag(SpriteRenderer.actionArgs[tile]);
                        byte roomTile = LevelData.doorTargetRoom[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[spriteId] + 1]];
                        showNotice("\u623f\u95f4" + ((this.floorIndex + 1) * 100 + roomTile + 1) + "\u5df2\u6253\u5f00.");
                    }
                }
                break;
            case 10:
                changeState((byte) 5);
                break;
            case 11:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 32) {
                        consumed = true;
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        pickupItem((byte) 9);
                    }
                }
                break;
            case 12: {
                // save book
                if (floorIndex == 2) {
                    showDialog("在第3层不能保存游戏. 如果你想保存游戏请去第2层.", 46);
                    this.messageTimer = this.frameCount + 40;
                    this.dialogOpen2 = true;
                    return;
                }
                showNotice("游戏已保存");
                int idx = LevelData.roomEnemyStart[levelIndex];
                while (idx < LevelData.roomEnemyStart[levelIndex + 1]) {
                    if (LevelData.enemyStates[idx] < 4) {
                        showNotice("在有恶魔的房间里是不能保存游戏的.");
                        return;
                    }
                    idx++;
                }
                saveGame();
                break;
            }
            case 13:
                // Works only below 100 health. It adds 50, capped at 100, e.g. 70 becomes 100.
                // potionCount counts the remaining uses, and the item is removed when it reaches 0.
                if (this.bombTimer < 100) {
                    this.potionCount--;
                    showNotice("生命值已恢复.");
                    this.bombTimer = (byte) minOf(100, this.bombTimer + 50);
                    if (this.potionCount == 0) {
                        consumed = true;
                    }
                }
                break;
            case 15:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 37) {
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]]++;
                        consumed = true;
                        if (!LevelData.flags[27]) {
                            showDialog("安娜, \" 似乎附近有一扇门打开了的.\"", 29);
                            changeState((byte) 13);
                        }
                        setFlag(27);
                        showNotice("房间201已打开.");
                    }
                }
                break;
            case 16:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 29) {
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]]++;
                        consumed = true;
                        pickupItem((byte) 41);
                        showDialog("恶魔木偶, \" 死亡! 罪孽的愚蠢的解脱. 今天去死吧! \"", 104);
                        changeState((byte) 13);
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 8 || spriteId == 16 || spriteId == 18) {
                        // Item types 17, 18 and 19 match object parameters 1, 2 and 3. For
                        // example, type 18 gives 18 - 17 + 1 = 2.
                        if (SpriteRenderer.actionArgs[tile] == -LevelData.itemTypes[this.activeIds[index]] - 17 + 1) {
                            LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]] = SpriteRenderer.actionArgs[tile];
                            consumed = true;
                            LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                            showNotice("安娜, \" 现在看起来整齐了. \"");
                        } else if (LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]]) {
                            showNotice("安娜, \" 现在看起来整齐了. \"");
                        } else {
                            showNotice("安娜,  \" 这本书不应该在这里. \"");
                        }
                    }
                    // The rewards are granted once puzzles 1, 2 and 3 are all solved.
                    if (LevelData.puzzleSolved[1] && LevelData.puzzleSolved[2] && LevelData.puzzleSolved[3]) {
                        pickupItem((byte) 6);
                        pickupItem((byte) 7);
                        pickupItem((byte) 30);
                        showNotice("所有的书架都已经整齐了.\n你得到了钥匙108, 钥匙113!\n+你得到了一把刀!");
                        this.noticeEndFrame = this.frameCount + 120;
                    }
                }
                break;
            case 20:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 20) {
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        pickupItem((byte) 11);
                        pickupItem((byte) 12);
                        showNotice("你得到了钥匙204, 钥匙205!");
                    } else if (spriteId == 44) {
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        pickupItem((byte) 16);
                    }
                }
                break;
            case 21:
                showDocument("1895年12月26日\n500人在圣诞节船难中死亡.\n\n这艘船, 叫做希望号, 遇难后快速的被水淹没, 货物被转移, 一些漂浮在海面上. ...船长和乘客在一艘小的划艇上避难... 但是它同样也沉没了... 500个人全部死了. 只有一个8岁大的女孩幸存下来. ");
                this.documentTitle = "报纸";
                break;
            case 22:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 40) {
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]]++;
                        consumed = true;
                        setFlag(44);
                        showNotice("房间210已打开.");
                        showDialog("安娜, \" 似乎附近有一扇门是开着的.\"", 29);
                        changeState((byte) 13);
                        setFlag(44);
                    }
                }
                break;
            case 23:
                if (this.touchedTile != -1) {
                    short spriteId = SpriteRenderer.floorObjects[this.floorIndex * 2][this.touchedTile];
                    short tile = SpriteRenderer.actionStart[spriteId];
                    if (spriteId == 53) {
                        flashScreen(16777215);
                        showDialog("木偶的最高处被束缚住了. 木偶危机成功解除.", -1);
                        changeState((byte) 13);
                        LevelData.puzzleSolved[SpriteRenderer.actionArgs[tile]] = true;
                        LevelData.puzzleCounts[SpriteRenderer.actionArgs[tile]]++;
                        consumed = true;
                        pickupItem((byte) 55);
                    }
                }
                break;
            case 24:
                showDocument("1895年12月24日\n天气: 多云\n这是个苍白多云的圣诞节前夕. 船开始减速. 大海仍然在怒号着. 厨师已经为我们乘客准备了一道丰盛的圣诞节晚餐. ");
                break;
            case 25:
                showDocument("1895年12月23日\n天气: 微风\n这片区域夜晚遭受着西南方的暴风. 有必要考虑一个停驻的地点了.");
                break;
            case 26:
                int idx = LevelData.roomEnemyStart[levelIndex];
                while (idx < LevelData.roomEnemyStart[levelIndex + 1]) {
                    // The hit box spans 70 units either side of the enemy's spawn x (player
                    // half-width 20 plus enemy half-width 50) and under 10 units in y.
                    if (this.playerX - 20 < LevelData.enemyStartX[idx] + 50 && this.playerX + 20 > LevelData.enemyStartX[idx] - 50 && this.cameraY2 < LevelData.enemyStartY[idx] + 10 && this.cameraY2 > LevelData.enemyStartY[idx] - 10) {
                        // State 4 keeps this enemy from being reset on re-entry and from blocking
                        // saves.
                        LevelData.enemyStates[idx] = 4;
                        hitEndFrame = this.frameCount + 10;
                        consumed = true;
                        pickupItem((byte) 8);
                        showDialog("鬼魂, \"谢谢! 我希望我能在另一个世界遇到布朗小姐.\"", -1);
                        changeState((byte) 13);
                        this.dialogOpen2 = true;
                    }
                    idx++;
                }
                break;
        }
        if (consumed) {
            // remove the used item from the inventory
            int pos = index;
            // Later items shift down one slot, the vacated last slot becomes -1 and the count
            // drops. The selection steps back one place so it stays within the shorter list.
            while (pos < this.activeCount - 1) {
                this.activeIds[pos] = this.activeIds[pos + 1];
                pos++;
            }
            this.activeIds[pos] = -1;
            this.activeCount--;
            if (this.activeIndex > 0) {
                this.activeIndex--;
                this.inventoryScrollTarget = this.activeIndex * 50;
            }
        }
    }

    /**
     * Arms the trap for item index from LevelData type and timings, then moves the player to
     * sub-state 2.
     */
    private void setupTrap(int index) {
        clearTrap();
        // the trap type is stored negated in the item state
        trapType = -LevelData.itemTypes[index];
        // itemTimings packs two durations. The remainder by 1000 is the setup length in frames,
        // and the quotient is the delay after setup before the trap fires. For 2015, setup lasts
        // 15 frames, so trapSetupEnd = frameCount + 15 and triggerFrame = trapSetupEnd + 2.
        trapSetupFrames = LevelData.itemTimings[index] % 1000;
        trapSetupEnd = frameCount + trapSetupFrames;
        triggerFrame = trapSetupEnd + LevelData.itemTimings[index] / 1000;
        trapArmed = true;
        switch (trapType) {
                case 5:
                        trapWidth = SpriteRenderer.spriteWidths[7];
                        trapHeight = 20;
                        break;
                case 6:
                        trapWidth = SpriteRenderer.spriteWidths[8];
                        trapHeight = 20;
                        break;
                case 7:
                        trapWidth = SpriteRenderer.spriteWidths[9];
                        trapHeight = 20;
                        // Type 7 starts disarmed. updateEnemies arms it, and moves triggerFrame to
                        // the next frame, once an enemy comes within trapWidth/2 horizontally and
                        // trapHeight/2 (10 pixels) vertically of the trap.
                        trapArmed = false;
                default:
        }
        // The trap sits half its animation width in front of the player. Facing left, it is
        // trapWidth/2 left of playerBox[0]; facing right, trapWidth/2 beyond playerBox[0] +
        // playerBox[2]. For a type other than 5, 6 or 7, trapWidth keeps its last value.
        trapX = playerBox[0] + (facingLeft ? -trapWidth / 2 : playerBox[2] + trapWidth / 2);
        // trapY holds the trap's row, the player's y at setup. An enemy must be within trapHeight/2
        // of it to be hit.
        trapY = cameraY2;
        setPlayerState(2);
    }

    private void showDocument(String message) {
        // Wrap width is 178 minus the width of image 5.
        menuItems = textFont.wrapText(message.toCharArray(), 178 - SpriteRenderer.imageWidths[5]);
        textLineCount = menuItems.length;
        textTopLine = 0;
        changeState((byte) 4);
    }

    private void showNotice(String message) {
        menuLabels = textFont.wrapText(message.toCharArray(), 230);
        noticeLineCount = menuLabels.length;
        noticeTopLine = 0;
        // noticeEndFrame marks the frame 40 ticks after the dialog was set.
        noticeEndFrame = this.frameCount + 40;
    }

    private void setHint(int barWidth, String hintText, int barColor) {
        this.barWidth = barWidth;
        this.hintText = hintText;
        this.barColor = barColor;
    }

    private void resetInputs() {
        // Every held key is cleared, so a press from the previous state does not carry into phase
        // 1.
        rightHeld = leftHeld = downHeld = upHeld = rightSoftPressed = hashPressed = leftSoftPressed = false;
        firePressed = starPressed = zeroPressed = false;
    }

    private void flashScreen(int color) {
        flashColor = color;
        flashPending = true;
    }

    public final void changeState(byte newPhase) {

        lastPhase = phase;
        switch (lastPhase) {
                case 0:
                        LevelData.roomVisitFrame[LevelData.floorRoomBase[floorIndex]] = 1;
                        SoundPlayer.stop();
                        break;
                case 4:
                        // Going from 4 to 7 keeps the wrapped text, and returning to 4 then sets
                        // animStep to 20 without clearing panelHalfHeight. Any other exit from 4 drops it.
                        if (newPhase != 7) {
                                menuItems = null;
                        }
                        break;
                default:
        }
        switch (newPhase) {
                case 1:
                        if (roomTitlePending) {
                                titleEndFrame = frameCount + 60;
                                roomTitlePending = false;
                        }
                        resetInputs();
                        break;
                case 3:
                        // Returning from 7 backdates animStep by 10 frames.
                        if (lastPhase == 7) {
                                animStep = frameCount - 10;
                        } else {
                                animStep = frameCount;
                        }
                        // Both offsets are picked by comparing previousFloor with floorIndex.
                        introX = previousFloor < floorIndex ? 0 : 240;
                        introY = previousFloor < floorIndex ? 212 : 135;
                        lightning = false;
                        break;
                case 4:
                        if (lastPhase == 7) {
                                animStep = 20;
                        } else {
                                panelHalfHeight = 0;
                                animStep = 0;
                        }
                        lightning = false;
                        flashPending = false;
                        break;
                case 5:
                        lightning = false;
                        flashPending = false;
                        centerMapOnPlayer();
                        break;

                case 6:
                        // inventoryScroll takes inventoryScrollTarget except after choices 0, 3, 6 and 7.
                        if (lastChoice != 0 && lastChoice != 3 && lastChoice != 6 && lastChoice != 7) {
                                inventoryScroll = inventoryScrollTarget;
                        }
                        titleEndFrame = -1;
                        walkSpeed = 6;
                        break;
                case 7:
                        menuCursor = 0;
                        break;
                case 8:
                        menuItems = textFont.wrapText("\u9003\u51fa\u516c\u5bd3,\u6253\u5012\u6076\u9b54. \u641c\u96c6\u7ebf\u7d22\u548c\u7269\u54c1\u6765\u5c55\u5f00\u5267\u60c5\u548c\u5524\u9192\u5b89\u5a1c\u9057\u5931\u7684\u8bb0\u5fc6.\n\n2/ \u65b9\u5411\u952e\u4e0a : \u5411\u4e0a\u79fb\u52a8\n8/ \u65b9\u5411\u952e\u4e0b: \u5411\u4e0b\u79fb\u52a8n\n4/ \u65b9\u5411\u952e\u5de6: \u5411\u5de6\u79fb\u52a8\n6/ \u65b9\u5411\u952e\u53f3: \u5411\u53f3\u79fb\u52a8\n5/ \u786e\u8ba4\u952e : \u594b\u529b\u6323\u8131\u653b\u51fb/ \u641c\u7d22\n\n*\u53f7\u952e: \u524d\u4e00\u7269\u54c1\n#\u53f7\u952e: \u540e\u4e00\u7269\u54c1\n0\u53f7\u952e: \u4f7f\u7528\u7269\u54c1/ \u8fd0\u7528\u9677\u9631\n\n\u5de6\u8f6f\u952e: \u56de\u5230\u83dc\u5355\n\u53f3\u8f6f\u952e: \u6682\u505c".toCharArray(), 178);
                        textLineCount = menuItems.length;
                        textTopLine = 0;
                        break;

                case 9:
                        menuCursor = 0;
                        break;
                case 10:
                        String endingString;
                        barWidth = -1;

                        // Entered from 1 or 6, the text restarts at index 0. From elsewhere,
                        // animStep is backdated 30 frames and textTopLine kept.
                        if (lastPhase == 1 || lastPhase == 6) {
                                animStep = frameCount;
                                textTopLine = 0;
                        } else {
                                animStep = frameCount - 30;
                        }
                        // The first text is used only when items 56 to 60 all have negative
                        // states.
                        if (LevelData.itemTypes[56] < 0 && LevelData.itemTypes[57] < 0 && LevelData.itemTypes[58] < 0 && LevelData.itemTypes[59] < 0 && LevelData.itemTypes[60] < 0) {
                                endingString = "\n\n\n\u5b89\u5a1c\u5b89\u5168\u7684\u79bb\u5f00\u4e86\u8c6a\u5b85.\n\u5979\u8fc7\u53bb\u7684\u6709\u5173\u8239\u96be\u7684\u8bb0\u5fc6\u88ab\u5524\u9192.\n\u5979\u4e0d\u80fd\u76f8\u4fe1\u5979\u662f\u591a\u4e48\u7684\u5e78\u8fd0\u80fd\u6d3b\u5230\u4eca\u5929. \u5979\u53d8\u5f97\u5f00\u6717\u4eab\u53d7\u7740\u81ea\u5df1\u65e0\u4ef7\u7684\u751f\u547d.\n\u5979\u4ecd\u7136\u4e0d\u80fd\u76f8\u4fe1\u5979\u5728\u8c6a\u5b85\u91cc\u4e0d\u53ef\u601d\u8bae\u7684\u7ecf\u5386...\u8c6a\u5b85\u6d88\u5931\u4e86, \u518d\u4e5f\u627e\u4e0d\u5230\u4e86a!\n\n   \u611f\u8c22\u8d4f\u73a9!";

                        } else {
                                endingString = "\n\n\n\u5b89\u5a1c\u4e00\u76f4\u88ab\u8fc7\u53bb,\u73b0\u5728\u548c\u5c06\u6765\u7684\u60f3\u6cd5\u6240\u7ea0\u7f20.\n\u5979\u65e9\u4e0a\u5931\u53bb\u8bb0\u5fc6, \u665a\u4e0a\u53c8\u5f97\u5230\u8bb0\u5fc6.\n\u5979\u7684\u60b2\u60e8\u547d\u8fd0\u4e00\u5929\u5929\u7684\u6301\u7eed\u7740.\n\u5b89\u5a1c\u4e00\u76f4\u88ab\u56f0\u5728\u8c6a\u5b85\u91cc\u6c38\u8fdc\u4e0d\u80fd\u79bb\u5f00.....\n\n   \u611f\u8c22\u8d4f\u73a9!";

                        }

                        lineScroll = lineHeight;
                        menuItems = textFont.wrapText(endingString.toCharArray(), 178);
                        textLineCount = menuItems.length;
                        break;

                case 11:
                        firePressed = false;
                        lineScroll = lineHeight;
                        menuItems = textFont.wrapText((
                                "\n\n\u6e38\u620f\u4fe1\u606f\n"
                                + "Bluepine\u6c49\u5316\u7ec4\n"
                                + "Kestrel\u6c49\u5316\n"
                                + "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\n"
                                + "forum.bluepine.example\n\n"
                                + "\u51fa\u54c1\u53d1\u884c:\n"
                                + "Brightleaf\n\n"
                                + "\u6e38\u620f\u8bbe\u8ba1:\n"
                                + "Alex Morgan\n\n"
                                + "\u6e38\u620f\u53d1\u5c55:\n"
                                + "Sam Taylor\n"
                                + "Jamie Reed\n"
                                + "Robin Hale\n\n"
                                + "\u56fe\u50cf\u8bbe\u8ba1:\n"
                                + "Alex Morgan\n"
                                + "Casey Brook\n\n"
                                + "\u58f0\u97f3:\n"
                                + "Jordan Price\n\n"
                                + "\u5267\u672c:\n"
                                + "Riley Stone\n\n\n"
                                + "\u611f\u8c22\u8d4f\u73a9.\n"
                                + "Brightleaf ( c ) 2007.").toCharArray(), 178);
                        textLineCount = menuItems.length;
                        // textTopLine restarts only when coming from 1, 6 or 10.
                        if (lastPhase == 1 || lastPhase == 6 || lastPhase == 10) {
                                textTopLine = 0;
                        }
                        break;
                case 12:
                        lightning = false;
                        break;
                case 13:
                        titleEndFrame = -1;

                        break;
                default:
        }
        // phase is written last, so every check above sees the phase being left through lastPhase.
        phase = newPhase;
    }

    private void setPlayerState(int state) {
        switch (state) {
                case 0:
                        if (frameCounter == 3) {
                                barWidth = 0;
                                // Leaving the held state (frameCounter still 3) opens a 30-frame
                                // grace window. Until frameCount passes graceEndFrame, enemies aim 35
                                // pixels off the player and cannot grab.
                                graceEndFrame = frameCount + 30;
                        }
                        SpriteRenderer.currentFrame[4] = 3;

                        updateCompanionPosition();
                        break;
                case 1:
                        SpriteRenderer.currentFrame[4] = 3;

                        updatePlayerMovement();
                        break;
                case 3:
                        struggleMeter = 50;

                        // A grab during trap setup cancels the trap; a trap past setup stays.
                        if (this.frameCount < trapSetupEnd) {
                                clearTrap();
                        }
                        break;
                case 5:
                        clearTrap();
                        break;
                case 6:
                        SpriteRenderer.currentFrame[6] = 0;

                        changeState((byte) 9);

                        break;
                default:

        }
        // Assigned only after the switch because case 0 tests frameCounter == 3 to see whether the
        // player was being held, so the old value must still be there. Values of 2 or below let
        // enemies chase and grab. A value of 3 or more sends them back to idle. A value of 5 makes
        // a holding enemy let go.
        frameCounter = state;
    }

    private void updateBlinks() {
        SpriteRenderer.animate(37, false);
        ambientTicks++;
        if (ambientAnimStart == -1) {
                // While idle, both sprites alternate frames 3 and 4 every 6 ticks.
                SpriteRenderer.currentFrame[11] = 3 + ambientTicks / 6 % 2;
                SpriteRenderer.currentFrame[12] = 3 + ambientTicks / 6 % 2;
                // ambientAnimStart -1 means idle. nextInt(100) < 1 starts the animation, and frameCount
                // parity picks ambientAnimReverse.
                if (RandomSource.nextInt(100) < 1) {
                        ambientAnimStart = frameCount;
                        ambientAnimReverse = frameCount % 2 == 0;
                }
        } else {
                if (SpriteRenderer.animationDone[11]) {
                        ambientAnimStart = -1;
                        SpriteRenderer.resetAnimation(11);
                        SpriteRenderer.currentFrame[11] = 3 + ambientTicks / 6 % 2;
                }
                if (SpriteRenderer.animationDone[12]) {
                        ambientAnimStart = -1;
                        SpriteRenderer.resetAnimation(12);
                        SpriteRenderer.currentFrame[12] = 3 + ambientTicks / 6 % 2;
                }
                SpriteRenderer.animate(11, ambientAnimReverse);
                SpriteRenderer.animate(12, ambientAnimReverse);
        }
        // blinkTick -1 means no blink. A blink starts when nextInt(200) < 1 and ends once more
        // than 2 frames have passed. Meanwhile each tick, nextInt(100) < 30 restamps blinkTick and
        // clears lightning.
        if (blinkTick == -1) {
                if (RandomSource.nextInt(200) < 1) {
                        blinkTick = frameCount;
                        lightning = true;
                }
        } else if (frameCount - blinkTick > 2) {
                blinkTick = -1;
                lightning = false;
        } else if (RandomSource.nextInt(100) < 30) {
                blinkTick = frameCount;
                lightning = false;
        }
    }

    private void updateTrapState() {
        if (triggerFrame != -1) {
                if (frameCount <= trapSetupEnd) {
                        // progress bar while the trap is being set
                        setHint((trapSetupEnd - frameCount) * 100 / trapSetupFrames, "\u8bbe\u7f6e\u9677\u9631", 16776960);
                        return;
                }
                if (frameCount >= triggerFrame && trapArmed) {
                        int anim = -1;
                        switch (trapType) {
                                case 5:
                                        anim = 7;
                                        break;
                                case 6:
                                        anim = 8;
                                        break;
                                case 7:
                                        anim = 9;
                                        break;
                                default:
                        }
                        // The first firing frame restarts the animation. When it finishes, the
                        // trap is cleared and trapArmed dropped, so it fires once.
                        if (frameCount == triggerFrame) {
                                SpriteRenderer.resetAnimation(anim);
                        } else if (SpriteRenderer.animationDone[anim]) {
                                clearTrap();
                                SpriteRenderer.currentFrame[anim] = 0;
                                trapArmed = false;
                        } else {
                                SpriteRenderer.animate(anim, false);
                        }
                        short module;
                        // Only a frame with at least one module (its start index below the next
                        // frame's) updates the hit range. The range spans that first module's x
                        // extent, placed from trapX and the animation anchor.
                        if ((module = SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[anim] + SpriteRenderer.currentFrame[anim]]) < SpriteRenderer.frameRect[SpriteRenderer.animFrameStart[anim] + SpriteRenderer.currentFrame[anim] + 1]) {
                                trapHitMinX = trapX - SpriteRenderer.anchorX[anim] + SpriteRenderer.rectX[module];
                                trapHitMaxX = trapHitMinX + SpriteRenderer.rectWidth[module];
                        }
                        // Frame 8 of animation 7 has no hit range.
                        if (anim == 7 && SpriteRenderer.currentFrame[anim] == 8) {
                                trapHitMinX = trapHitMaxX = -1;
                        }
                }
        }
    }

    private void clearTrap() {
        // triggerFrame == -1 is the no-trap marker tested by updateTrapState and updateEnemies.
        trapHitMinX = trapHitMaxX = trapX = trapY = triggerFrame = -1;
    }

    private void updateEnemies() {
        // In these phase and choice combinations no enemy is updated.
        if (phase == 6 && lastChoice == 0 && (sceneSteps[0] == 0 || sceneSteps[0] == 9 || sceneSteps[0] == 8)
                || (phase == 6 || phase == 12) && (lastChoice == 9 || lastChoice == 1 || lastChoice == 3
                || lastChoice == 10 || lastChoice == 4 || lastChoice == 6 || lastChoice == 7
                || lastChoice == 11 || lastChoice == 12 || lastChoice == 13)) {
                return;
        }
        int dy;

        int enemyIndex = LevelData.roomEnemyStart[levelIndex];
        int enemySlot = 0;
        // enemySlot counts from 0 within the room and indexes the static per-slot arrays, while
        // enemyIndex indexes LevelData. Both advance once per pass, enemyIndex at the end of the
        // body.
        for (; enemyIndex < LevelData.roomEnemyStart[levelIndex + 1]; ++enemySlot) {
                boolean shouldMove;

                int dx;
                // On floor 1 only slots marked in enemyRisen take part; other floors process every
                // enemy.
                if (floorIndex != 1 || enemyRisen[enemySlot]) {
                        // In room 7 of floor 0, enemies are forced back to idle each tick unless
                        // already hit (state 4 or 5). The chase, trap and grab tests also exclude
                        // that room, so enemies there only wander.
                        if (floorIndex == 0 && levelIndex == 7 && LevelData.enemyStates[enemyIndex] != 4 && LevelData.enemyStates[enemyIndex] != 5) {
                                LevelData.enemyStates[enemyIndex] = 0;
                        }
                        int moveSpeed = 0;
                        switch (LevelData.enemyStates[enemyIndex]) {
                                case 0:
                                        // start chasing when the player is within reach in front of the enemy
                                        if (frameCounter <= 2 && (floorIndex != 0 || levelIndex != 7)
                                                && (LevelData.enemyPosX[enemyIndex] > playerX && enemyFacingLeft[enemySlot] && LevelData.enemyPosX[enemyIndex] < playerX + 120
                                                || LevelData.enemyPosX[enemyIndex] < playerX && !enemyFacingLeft[enemySlot] && LevelData.enemyPosX[enemyIndex] > playerX - 120)) {
                                                LevelData.enemyStates[enemyIndex] = 1;
                                                enemyTargetX[enemySlot] = facingLeft ? maxOf(0, playerX) : minOf(LevelData.roomWidths[levelIndex], playerX);

                                                enemyTargetY[enemySlot] = cameraY2;
                                                moveSpeed = 3;
                                                break;
                                        }
                                        if (LevelData.enemyPosX[enemyIndex] == enemyTargetX[enemySlot] && LevelData.enemyPosY[enemyIndex] == enemyTargetY[enemySlot]) {
                                                // A new wander point is picked only once the last
                                                // one is reached. Its x lies within a 42-pixel span
                                                // around the current x, kept inside the room; its y
                                                // is 188 plus nextInt(48).
                                                int dx2 = RandomSource.nextInt(42);
                                                dx = minOf(maxOf(LevelData.enemyPosX[enemyIndex] - 21, 0), LevelData.roomWidths[levelIndex] - 42);

                                                enemyTargetX[enemySlot] = dx2 + dx;
                                                dx = RandomSource.nextInt(48);

                                                enemyTargetY[enemySlot] = 188 + dx;
                                        }
                                        moveSpeed = 1;
                                        break;
                                case 1:
                                        if (frameCounter >= 3) {
                                                LevelData.enemyStates[enemyIndex] = 0;
                                        }
                                        if (LevelData.enemyPosX[enemyIndex] == enemyTargetX[enemySlot] && LevelData.enemyPosY[enemyIndex] == enemyTargetY[enemySlot]) {
                                                enemyTargetX[enemySlot] = facingLeft ? maxOf(0, playerX) : minOf(LevelData.roomWidths[levelIndex] - 50, playerX);
                                                enemyTargetY[enemySlot] = cameraY2;
                                        }
                                        moveSpeed = 3;
                                        break;
                                case 2:

                                        enemyTargetX[enemySlot] = LevelData.enemyPosX[enemyIndex];
                                        enemyTargetY[enemySlot] = LevelData.enemyPosY[enemyIndex];
                                        // A holding enemy lets go into state 3 when the player is
                                        // free again (frameCounter 2 or below) or after
                                        // setPlayerState(5).
                                        if (frameCounter <= 2) {
                                                LevelData.enemyStates[enemyIndex] = 3;
                                                enemyAnimFrame[enemySlot] = 0;
                                        }
                                        if (frameCounter == 5) {
                                                LevelData.enemyStates[enemyIndex] = 3;
                                                enemyAnimFrame[enemySlot] = 0;
                                        }
                                        break;
                                case 3:
                                        // Recoil moves the enemy 4 pixels per tick against the way
                                        // it faces, bounded by the room edges.
                                        LevelData.enemyPosX[enemyIndex] = (short) (enemyFacingLeft[enemySlot] ? minOf(LevelData.roomWidths[levelIndex], LevelData.enemyPosX[enemyIndex] + 4) : maxOf(0, LevelData.enemyPosX[enemyIndex] - 4));
                                        break;
                                case 4:
                                        // hitEndFrame is one static value for all enemies, so a
                                        // later hit also delays this switch for earlier ones. 10
                                        // frames after the last hit, the enemy goes to state 5 and
                                        // its floor-wide active flag is cleared.
                                        if (frameCount > hitEndFrame) {
                                                LevelData.enemyStates[enemyIndex] = 5;
                                                LevelData.enemyActive[enemyIndex + LevelData.floorEnemyBase[floorIndex]] = false;

                                        }
                                default:
                        }
                        if (floorIndex == 2 && levelIndex == 2) {
                                moveSpeed *= 2;
                        }
                        // Trap hits apply only to enemies in states 0 to 3. dx shifts the enemy's
                        // reach according to trap type and facing.
                        if (triggerFrame != -1 && LevelData.enemyStates[enemyIndex] <= 3 && (floorIndex != 0 || levelIndex != 7)) {
                                dx = 0;
                                switch (trapType) {
                                        case 5:
                                                dx = enemyFacingLeft[enemySlot] ? 2 : -2;
                                                break;
                                        case 6:
                                                dx = enemyFacingLeft[enemySlot] ? -5 : 5;
                                                break;
                                        case 7:
                                                dx = enemyFacingLeft[enemySlot] ? 12 : -12;
                                                break;
                                }
                                if (trapType == 7 && frameCount > triggerFrame && !trapArmed) {
                                        if (absValue(LevelData.enemyPosX[enemyIndex] + dx - trapX) < trapWidth / 2 && absValue(LevelData.enemyPosY[enemyIndex] - trapY) < trapHeight / 2) {
                                                trapArmed = true;
                                                triggerFrame = frameCount + 1;
                                        }
                                } else if (frameCount >= triggerFrame && trapArmed && LevelData.enemyPosX[enemyIndex] + dx + (trapType == 6 ? 0 : 25) >= trapHitMinX && LevelData.enemyPosX[enemyIndex] + dx - (trapType == 6 ? 0 : 25) <= trapHitMaxX && absValue(LevelData.enemyPosY[enemyIndex] - trapY) < trapHeight / 2 && (floorIndex != 2 || trapType == 7)) {
                                        SoundPlayer.play(3, false);
                                        // An enemy hit while holding the player releases him
                                        // through setPlayerState(0), which also opens the grace window.
                                        if (LevelData.enemyStates[enemyIndex] == 2) {
                                                setPlayerState(0);
                                        }
                                        LevelData.enemyStates[enemyIndex] = 4;
                                        hitEndFrame = frameCount + 10;
                                }
                        }
                        switch (LevelData.enemyStates[enemyIndex]) {
                                case 0:
                                case 1:
                                        shouldMove = absValue(LevelData.enemyPosX[enemyIndex] - playerX) < 80;
                                        if (shouldMove & !enemyApproached) {
                                                enemyApproached = true;
                                        }
                                        // During the grace window enemies target a point 35 pixels
                                        // ahead of the player instead of the player.
                                        if (frameCount <= graceEndFrame) {
                                                enemyTargetX[enemySlot] = facingLeft ? maxOf(0, playerX - 35) : minOf(LevelData.roomWidths[levelIndex] - 50, playerX + 35);
                                                enemyTargetY[enemySlot] = cameraY2;
                                        }
                                        if (enemyTargetX[enemySlot] > LevelData.enemyPosX[enemyIndex]) {

                                                dx = minOf(enemyTargetX[enemySlot] - LevelData.enemyPosX[enemyIndex], moveSpeed);
                                        } else {

                                                dx = maxOf(enemyTargetX[enemySlot] - LevelData.enemyPosX[enemyIndex], -moveSpeed);
                                        }
                                        if (enemyTargetY[enemySlot] > LevelData.enemyPosY[enemyIndex]) {

                                                dy = minOf(enemyTargetY[enemySlot] - LevelData.enemyPosY[enemyIndex], moveSpeed);
                                        } else {

                                                dy = maxOf(enemyTargetY[enemySlot] - LevelData.enemyPosY[enemyIndex], -moveSpeed);
                                        }
                                        LevelData.enemyPosX[enemyIndex] += dx;
                                        // Keeps y between 188 and 236, then adds a jitter of
                                        // nextInt(2) - 1.
                                        int newY = minOf(dy + LevelData.enemyPosY[enemyIndex], 236);

                                        newY = maxOf(188, newY);
                                        LevelData.enemyPosY[enemyIndex] = (short) (newY + RandomSource.nextInt(2) - 1);
                                        if (dx != 0) {
                                                enemyFacingLeft[enemySlot] = dx < 0;
                                        }

                                        // the enemy grabs the player when close enough
                                        if (frameCounter <= 2 && frameCount > graceEndFrame && (floorIndex != 0 || levelIndex != 7) && playerX < LevelData.enemyPosX[enemyIndex] + 50 && playerX > LevelData.enemyPosX[enemyIndex] - 50 && cameraY2 < LevelData.enemyPosY[enemyIndex] + 10 && cameraY2 > LevelData.enemyPosY[enemyIndex] - 10) {
                                                LevelData.enemyStates[enemyIndex] = 2;
                                                enemyAnimFrame[enemySlot] = 0;
                                                cameraY2 = LevelData.enemyPosY[enemyIndex] + 1;
                                                // The enemy goes 50 pixels left of the player,
                                                // facing right, when it came from the left and there
                                                // are 25 pixels of room, or when it came from the
                                                // right and the player is near the right edge.
                                                // Otherwise it goes 50 pixels right. The player is
                                                // turned to face it.
                                                if (LevelData.enemyPosX[enemyIndex] < playerX && playerX - 25 >= 0 || LevelData.enemyPosX[enemyIndex] >= playerX && playerX + 25 > LevelData.roomWidths[levelIndex]) {
                                                        LevelData.enemyPosX[enemyIndex] = (short) (playerX - 50);
                                                        LevelData.enemyPosY[enemyIndex] = (short) (cameraY2 + 1);
                                                        enemyFacingLeft[enemySlot] = false;
                                                } else {
                                                        LevelData.enemyPosX[enemyIndex] = (short) (50 + playerX);
                                                        LevelData.enemyPosY[enemyIndex] = (short) (cameraY2 + 1);
                                                        enemyFacingLeft[enemySlot] = true;
                                                }

                                                facingLeft = !enemyFacingLeft[enemySlot];

                                                updatePlayerBox();
                                                updateCompanionPosition();

                                                setPlayerState(3);
                                        }
                                        if (dx != 0 || dy != 0) {
                                                enemyAnimFrame[enemySlot]++;
                                                // enemyAnimFrame is the per-enemy animation frame counter.
                                                // It wraps at the walk animation's frame count, the
                                                // difference of consecutive animFrameStart entries.
                                                if (enemyAnimFrame[enemySlot] == SpriteRenderer.animFrameStart[4] - SpriteRenderer.animFrameStart[3]) {
                                                        enemyAnimFrame[enemySlot] = 0;
                                                }
                                        }
                                        break;
                                case 2:
                                        enemyAnimFrame[enemySlot]++;
                                        if (enemyAnimFrame[enemySlot] == SpriteRenderer.animFrameStart[2] - SpriteRenderer.animFrameStart[1]) {
                                                enemyAnimFrame[enemySlot] = 0;
                                        }
                                        break;
                                case 3:
                                        enemyAnimFrame[enemySlot]++;
                                        if (enemyAnimFrame[enemySlot] == SpriteRenderer.animFrameStart[3] - SpriteRenderer.animFrameStart[2]) {
                                                enemyAnimFrame[enemySlot] = 0;
                                                // When the recoil animation wraps, the enemy returns
                                                // to idle.
                                                LevelData.enemyStates[enemyIndex] = 0;
                                        }
                                        break;
                                default:
                        }
                        // These room events are tested once per enemy pass. Each branch is guarded
                        // by an event flag, an item state, weaponTipPending or an event cooldown, so that
                        // its effects do not repeat.
                        if (floorIndex == 0 && levelIndex == 2 && isRoomCleared() && LevelData.itemTypes[4] > 0) {
                                pickupItem((byte) 4);
                                pickupItem((byte) 5);
                                setFlag(5);
                                showNotice("\u4f60\u5f97\u5230\u4e86\u94a5\u5319106, \u94a5\u5319107!");
                        } else if (floorIndex == 1 && levelIndex == 3 && isRoomCleared() && !LevelData.flags[30]) {
                                setFlag(32);
                                setFlag(36);
                        } else if (floorIndex == 1 && levelIndex == 13 && isRoomCleared() && !LevelData.flags[54]) {
                                setFlag(54);
                                showNotice("\u623f\u95f4215\u5df2\u6253\u5f00.");
                        } else if (floorIndex == 1 && levelIndex == 8 && isRoomCleared() && !LevelData.flags[42]) {
                                setFlag(42);
                                if (door210WasOpen) {
                                        setFlag(44);
                                }
                        } else if (floorIndex == 2 && levelIndex == 3 && isRoomCleared() && !LevelData.flags[62]) {

                                setFlag(62);
                                setFlag(63);
                        } else if (floorIndex == 2 && levelIndex == 0) {
                                // Clearing weaponTipPending makes this message and the switch to phase 13
                                // happen once.
                                if (LevelData.enemyStates[enemyIndex] == 2 && weaponTipPending) {
                                        showDialog("\u4f7f\u7528\u6b66\u5668\u6765\u5bf9\u4ed8\u6076\u9b54!", 45);

                                        weaponTipPending = false;
                                        changeState((byte) 13);
                                        dialogOpen2 = true;
                                        if (titleEndFrame > frameCount) {
                                                titleEndFrame = messageTimer + 60;
                                        }
                                } else if (!LevelData.flags[58] && isRoomCleared()) {
                                        setFlag(58);
                                        showNotice("\u623f\u95f4302\u5df2\u6253\u5f00.");

                                }
                        } else if (floorIndex == 2 && levelIndex == 2 && isRoomCleared() && sceneSteps[7] == -1) {
                                startEvent((byte) 7);
                        }
                }
                ++enemyIndex;
        }
    }

    /**
     * A nonzero argument puts the room's enemies back at their start positions; enemy states are
     * untouched.
     */
    private void restoreEnemies(int framesSinceVisit) {
        if (framesSinceVisit != 0) {
                for (int index = LevelData.roomEnemyStart[levelIndex]; index < LevelData.roomEnemyStart[levelIndex + 1]; ++index) {
                        LevelData.enemyPosX[index] = LevelData.enemyStartX[index];
                        LevelData.enemyPosY[index] = LevelData.enemyStartY[index];
                }
        }
    }
    
    // Moves the wandering target around the room and checks whether the player reaches it
    private void updateLittleAnna()
    {
        // A value of -1 in either coordinate means "not placed yet". The target is then put at
        // mid-room x and y 206, with both waypoints equal to that spot.
        if (cursorSave == -1 || exitY == -1)
        {
            cursorSave = LevelData.roomWidths[levelIndex] / 2;
            girlTargetX = cursorSave;
            exitY = 206;
            girlTargetY = exitY;
        }
        // girlFacingLeft means moving left. The 6 px step matches the 6 px arrival tolerance below, so
        // an exact landing is not required.
        cursorSave += girlFacingLeft ? -6 : 6;
        exitY += girlTargetY > exitY ? 1 : -1;
        // Within 1 px of the vertical waypoint, a new one is chosen as 188 plus
        // RandomSource.nextInt(48).
        if (absValue(girlTargetY - exitY) <= 1)
            girlTargetY = 188 + RandomSource.nextInt(48);
        // On reaching the horizontal waypoint the direction flips. The next waypoint is up to
        // RandomSource.nextInt(200) px away in the new direction, passed through minOf/maxOf
        // with 0 and the room width.
        if (absValue(girlTargetX - cursorSave) <= 6)
        {
            girlFacingLeft = !girlFacingLeft;
            girlTargetX = maxOf(0, minOf(cursorSave + RandomSource.nextInt(200) * (girlFacingLeft ? -1 : 1), LevelData.roomWidths[levelIndex]));
        }
        
        // Once every tile of the room is in state 5, the waypoint is pinned to the room centre.
        // Arriving there starts event 8.
        if (!isRoomCleared())
            SpriteRenderer.animate(35, false);
        else
        {
            girlTargetX = LevelData.roomWidths[levelIndex] / 2;
            girlFacingLeft = girlTargetX < cursorSave;
            SpriteRenderer.animate(35, false);
            if (absValue(girlTargetX - cursorSave) <= 6)
                startEvent((byte) 8);
        }
        
        // triggerFrame of -1 turns off the contact check entirely.
        if (triggerFrame != -1)
        {
            // First stage, only after triggerFrame and with trapType 7: the trap is armed when the
            // target is within half of trapWidth / trapHeight of (trapX, trapY). Once armed,
            // this check is not repeated.
            if (trapType == 7 && frameCount > triggerFrame && (!trapArmed))
            {
                if ((absValue(cursorSave - trapX) < trapWidth / 2) && absValue(exitY - trapY) < trapHeight / 2)
                {
                    trapArmed = true;
                    triggerFrame = frameCount + 1;
                }
            }
            else
            {
                // The else branch also runs when trapType is not 7, so an armed trap keeps
                // counting hits regardless.
                if (trapArmed)
                {
                    if (cursorSave >= trapHitMinX && cursorSave <= trapHitMaxX)
                    {
                        if (absValue(exitY - trapY) < trapHeight / 2 && (floorIndex != 2 || trapType == 7))
                        {
                            // girlHitBlink allows one hit per 10-frame window, so keyCount drops by
                            // at most 1 per window. drawLittleAnna clears girlHitBlink after girlBlinkEndFrame.
                            if (!girlHitBlink)
                            {
                                SoundPlayer.play(3, false);
                                keyCount--;
                                girlHitBlink = true;
                                girlBlinkEndFrame = frameCount + 10;
                                hitEndFrame = frameCount + 10;
                            }
                        }
                    }
                }
            }
        }
        
        // Fires on every tick while keyCount is 0 or below. Tiles not already in state 5 are set
        // to 4 each time.
        if (keyCount <= 0)
        {
            // The room's tiles run from roomTileStarts[levelIndex] to roomTileStarts[levelIndex +
            // 1], so levelIndex + 1 must be a valid index. The byte cast wraps for rooms of more
            // than 127 tiles.
            byte tileCount = (byte) (LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]);
            for (byte tile = 0; tile < tileCount; tile++)
                if (LevelData.enemyStates[(LevelData.roomEnemyStart[levelIndex]) + tile] != 5)
                    LevelData.enemyStates[(LevelData.roomEnemyStart[levelIndex]) + tile] = 4;
            frameCounter = 0;
            // An event slot of -1 is treated as not yet started, so event 14 is started only once.
            // Event 10 follows once its counter passes 2.
            if (sceneSteps[14] == -1)
            {
                startEvent((byte) 14);
                barWidth = -1;
            }
            else if (sceneSteps[14] > 2)
                changeState((byte) 10);
        }
    }
    
    /**
     * Returns true when every tile of the current room is in state 5, including a room with no
     * tiles.
     */
    private boolean isRoomCleared()
    {
        boolean clear = true;
        byte tileCount = (byte) (LevelData.roomEnemyStart[levelIndex + 1] - LevelData.roomEnemyStart[levelIndex]);
        for (byte tile = 0; tile < tileCount; tile++)
            if (LevelData.enemyStates[(LevelData.roomEnemyStart[levelIndex]) + tile] != 5)
                clear = false;
        return clear;
    }
    
    /**
     * A puppet hangs on a line from the top edge until cameraY2 comes within 5 px of its end.
     */
    private void drawPuppets(Graphics2 graphics)
    {
        for (int index = 0; index < puppetX.length; index++)
        {
            if (cameraY2 - puppetY[index] >= 5 && !puppetsLanded)
            {
                graphics.setColor(0x413f26);
                graphics.drawLine(puppetX[index], 0, puppetX[index], puppetY[index]);
                SpriteRenderer.drawSprite(graphics, 31, puppetX[index], puppetY[index], 0, false);
            }
            else
            {
                // puppetsLanded is static and shared by all puppets. The first puppet to arrive flashes the
                // screen white once, and from then on every puppet, including those later in this
                // loop, takes the shaking path.
                if (!puppetsLanded)
                    flashScreen(0xffffff);
                puppetsLanded = true;
            }
            if (puppetsLanded)
            {
                if (sceneSteps[12] == -1)
                {
                    startEvent((byte) 12);
                    roomTitlePending = true;
                }
                // The shaking sprite faces the player by comparing the puppet's x with the player's
                // screen x. It is offset vertically by RandomSource.nextInt(4) - 2 each frame.
                if (puppetX[index] < playerX - cameraScrollX)
                    SpriteRenderer.drawSprite(graphics, 33, puppetX[index], puppetY[index] + RandomSource.nextInt(4) - 2, 0, false);
                else
                    SpriteRenderer.drawSprite(graphics, 33, puppetX[index], puppetY[index] + RandomSource.nextInt(4) - 2, 1, false);
            }
        }
    }
    
    private void drawLittleAnna(Graphics2 graphics)
    {
        // A cleared room with the target at its centre shows a fixed frame. Otherwise, after a hit
        // the target blinks on even frames until girlBlinkEndFrame. With no keys left and no blink
        // pending, nothing is drawn.
        if (isRoomCleared() && absValue(girlTargetX - cursorSave) <= 6)
            SpriteRenderer.drawObject(graphics, 3, 36, cursorSave - cameraScrollX, exitY);
        else
        {
            if (girlHitBlink)
            {
                if (frameCount > girlBlinkEndFrame)
                    girlHitBlink = false;
                if (frameCount % 2 == 0)
                    SpriteRenderer.drawSprite(graphics, 35, cursorSave - cameraScrollX, exitY, girlFacingLeft ? 1 : 0, false);
            }
            else
                if (keyCount > 0)
                    SpriteRenderer.drawSprite(graphics, 35, cursorSave - cameraScrollX, exitY, girlFacingLeft ? 1 : 0, false);
        }
    }
    
    private void resetAndExitToMenu()
    {
        context.setMode((byte) 0);
        startNewGame();
        exitToMainMenu();
    }
    
    private void exitToMainMenu()
    {
        if (SoundPlayer.isPlaying())
            SoundPlayer.play(0, false);
        context.setState((byte) 3);
    }
    
    public final void paint(Graphics2 graphics)
    {
        switch (phase)
        {
            case 3:
                paintFloorTransition(graphics);
            
            break;
            
            case 10:
                paintFrame(graphics);
                paintEnding(graphics);
            
            break;
            
            case 5:
                paintFrame(graphics);
                drawMap(graphics);
            
            break;
            
            case 12:
            
            // Phase 12 falls through to phase 6. Both reset titleEndFrame to -1 on every paint.
            case 6:
                titleEndFrame = -1;
                paintFrame(graphics);
                drawStage(graphics);
                
                if (dialogOpen2)
                    drawDialogBox(graphics);
            
            break;
            
            case 7:
                drawMenu(graphics);
            
            break;
            
            case 1:
                paintFrame(graphics);
                
                if (dialogOpen2)
                    drawDialogBox(graphics);
            
            break;
            
            case 9:
                paintGameOver(graphics);
            
            break;
            
            case 0:
                paintIntroStory(graphics);
            
            break;
            
            case 4:
                paintFrame(graphics);
                drawDocument(graphics);
            
            break;
            
            case 11:
                paintCredits(graphics);
            
            break;
            
            case 13:
                paintFrame(graphics);
                drawDialogBox(graphics);
            
            break;
            
            default:
            break;
        }
    }
    
    private void drawDialogBox(Graphics2 graphics)
    {
        // Height is one line plus 2 px per text line. For example, a 12 px line height and 3 lines
        // give 42. With a portrait set, maxOf is applied against the portrait height plus 5.
        int height = portraitImage != -1 ? maxOf((lineHeight + 0x2) * dialogLineCount, SpriteRenderer.imageHeights[portraitImage] + 0x5) : (lineHeight + 0x2) * dialogLineCount;
        
        graphics.setColor(0x090909);
        graphics.fillRect(0, 0x32, 239, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(0, 0x32, 239, height);
        
        if (portraitImage != -1)
            graphics.drawImage(portraitImage, 240 - SpriteRenderer.imageWidths[portraitImage] - 0x5, 0x34);
        
        int line = dialogTopLine;
        int row = 0;
        
        // At most VISIBLE_ROWS lines are shown, starting from line dialogTopLine.
        for (; line < dialogLineCount && row < VISIBLE_ROWS; line++, row++)
            textFont.drawString(graphics, 0x5, 0x34 + row * lineHeight, dialogLines[line], (byte) 0);
    }
    
    private static void drawPanel(Graphics2 graphics, boolean withShadow)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0x1e, 0x5f, 0xb4, 0x82);
        graphics.setColor(0x413f26);
        // The extra strip is one line plus 2 px high and sits directly above the panel top at 95.
        // It holds the title that drawDocument draws at 95 - lineHeight - 1.
        if (withShadow)
        {
            graphics.fillRect(0x1e, 0x5f - lineHeight - 2, 0xb4, lineHeight + 2);
            graphics.drawRect(0x1e, 0x5f - lineHeight - 2, 0xb4, lineHeight + 2);
        }
        graphics.drawRect(0x1e, 0x5f, 0xb4, 0x82);
    }
    
    /**
     * Either label may be null to leave that corner empty. Both sit one pixel above the bottom of
     * a 320 px screen.
     */
    private static void drawLabels(Graphics2 graphics, String left, String right)
    {
        if (left != null)
            textFont.drawString(graphics, 0x2, 320 - lineHeight - 1, left);
        if (right != null)
            textFont.drawString(graphics, 0xee, 320 - lineHeight - 1, right, (byte) 2);
    }
    
    private static void drawMenuBackground(Graphics2 graphics)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0, 0, 240, 320);
        int toggle = 1;
        // The loop variable is passed as the x argument. Copies of image 14 step across by its
        // width plus 1, alternating between y 233 and 229.
        for (int y = 30; y < 210; y += SpriteRenderer.imageWidths[14] + 1)
        {
            graphics.drawImage(14, y, 231 + (toggle != 0 ? 2 : -2));
            toggle = toggle == 0 ? 1 : 0;
        }
        graphics.drawImage(12, 0, 226);
        graphics.drawImage(13, 240 - SpriteRenderer.imageWidths[13], 226);
        SpriteRenderer.drawSprite(graphics, 14, 120, 266, 0, false);
    }
    
    private void drawMenu(Graphics2 graphics)
    {
        // When resumeOnlyMenu is set, the other two entries stay empty but are still laid out.
        String[] labels = {"", "", ""};
        if (!resumeOnlyMenu)
        {
            labels[0] = "继续游戏";
            labels[1] = "设置";
            labels[2] = "回到主菜单";
        }
        else
            labels[0] = "继续游戏";
        int count = labels.length;
        // menuCursor must be 0 to 2. This call throws ArrayIndexOutOfBoundsException otherwise.
        labels[menuCursor].toCharArray();
        int top = 0x53 + (lineHeight + 0x5) * menuCursor + 0x1;
        // repaintUnderMenu repaints the scene under the menu once, then clears itself.
        if (repaintUnderMenu)
        {
            repaintUnderMenu = false;
            paintFrame(graphics);
        }
        graphics.setColor(0x071511);
        graphics.fillRect(0x33, 0x3f, 0x8c, 0x7a);
        graphics.setColor(0x413f26);
        graphics.drawRect(0x33, 0x3f, 0x8c, 0x7a);
        // Gradient highlight behind the selected entry
        int rowY = top - 1;
        int color = 0x413f26;
        // The highlight is one line high. Each row adds 0x060606, so after 10 rows the colour is
        // 0x7d7b62. The blue channel stays within its byte for up to 36 rows.
        while (rowY < top - 1 + lineHeight)
        {
            graphics.setColor(color);
            graphics.fillRect(0x34, rowY, 0x8b, 1);
            rowY++;
            color += 0x060606;
        }
        for (int index = 0; index < count; index++)
        {
            textFont.drawString(graphics, 0x78, 0x53 + (lineHeight + 5) * index, labels[index], (byte) 1);
        }
        textFont.drawString(graphics, 0x35, 0xb9 - lineHeight, "选择", (byte) 0);
        graphics.drawImage(7, 0x37 + textFont.charsWidth("选择".toCharArray()), 0xb9 - SpriteRenderer.imageHeights[7] - 2);
    }
    
    private void drawStage(Graphics2 graphics)
    {
        // Eight short lines form corner brackets at x 20 and 220 and at y 20 and 216.
        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawLine(0x14, 0x14, 0x14, 0x1e);
        graphics.drawLine(0x14, 0x14, 0x1e, 0x14);
        graphics.drawLine(0xdc, 0x14, 0xd2, 0x14);
        graphics.drawLine(0xdc, 0x14, 0xdc, 0x1e);
        graphics.drawLine(0x14, 0xd8, 0x1e, 0xd8);
        graphics.drawLine(0x14, 0xd8, 0x14, 0xce);
        graphics.drawLine(0xdc, 0xd8, 0xdc, 0xce);
        graphics.drawLine(0xdc, 0xd8, 0xd2, 0xd8);
        switch (lastChoice)
        {
            case 1:
                if (sceneSteps[lastChoice] < 4)
                    drawSceneGirl(graphics, 36, 0);
                else
                    drawSceneGirl(graphics, 35, 0);
            break;
            
            case 6:
                if (sceneSteps[lastChoice] <= 10)
                    drawSceneGirl(graphics, 36, 0);
                else
                    drawSceneGirl(graphics, 35, 0);
                if (sceneSteps[lastChoice] == 9)
                {
                    graphics.setColor(0);
                    // This box counts its own lines; dialogLineCount stays the dialog's, for drawDialogBox.
                    // It indexes imageHeights with portraitImage, so portraitImage must not be -1 here.
                    String[] lines = textFont.wrapText("女孩,\"你活下来了! 我的女孩! 不要失去希望,你仍然活着!\"".toCharArray(), 0xb2);
                    int count = lines.length;
                    dialogTopLine = 0;
                    int boxY = maxOf((lineHeight + 0x2) * count, SpriteRenderer.imageHeights[portraitImage] + 0x5);
                    graphics.setColor(0x090909);
                    // boxY serves as both the vertical offset and the height of this box.
                    graphics.fillRect(0, 0x64 + boxY, 240, boxY + 0xf);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(0, 0x64 + boxY, 0xef, boxY + 0xf);
                    graphics.drawImage(0x3a, 240 - SpriteRenderer.imageWidths[0x3a] - 0x5, 0x64 + boxY + 0x2 + 0x2);
                    int line = dialogTopLine;
                    int row = 0;
                    for (; line < count && row < VISIBLE_ROWS; line++, row++)
                        textFont.drawString(graphics, 0x5, 0x64 + boxY + 0x2 + 0x2 + row * lineHeight, lines[line],
                          (byte) 0);
                }
            break;
            
            case 3:
                if (sceneSteps[3] < 2)
                    drawSceneGirl(graphics, 36, 1);
                else if (sceneSteps[3] < 4)
                    drawSceneGirl(graphics, 35, 1);
                else
                    graphics.drawImage(41, cursorSave, exitY - 10);
            break;
            
            case 4:
                if (sceneSteps[4] <= 7)
                    drawSceneGirl(graphics, 36, 0);
                else
                    if (sceneSteps[4] <= 8)
                        drawSceneGirl(graphics, 35, 0);
            break;
            
            case 5:
                // Blinks while the state is 5
                if (sceneSteps[5] == 4 || (sceneSteps[5] == 5 && frameCount % 2 == 0))
                    SpriteRenderer.drawSprite(graphics, 3, facingLeft ? 55 : 185, cameraY2, facingLeft ? 1 : 0, false);
            break;
            
            case 7:
                if (sceneSteps[7] >= 3 && sceneSteps[7] <= 7)
                    drawSceneGirl(graphics, 36, 0);
                else if (sceneSteps[7] > 7)
                    drawSceneGirl(graphics, 35, 0);
                if (sceneSteps[7] == 5 || sceneSteps[7] == 6)
                    graphics.drawImage(42, facingLeft ? cursorSave + 10 : cursorSave - 10, exitY - SpriteRenderer.spriteHeights[(36)] / 2);
            break;
            
            case 13:
                graphics.setColor(0);
                graphics.fillArc(cursorSave - cameraScrollX - 15, exitY - 5, playerBox[2] - 5, playerBox[3], 0, 360);
                SpriteRenderer.drawSprite(graphics, 36, cursorSave - cameraScrollX, exitY, 0, false);
            break;
            
            default:
            break;
        }
    }
    
    /**
     * The shadow ellipse is 3/4 of hotspot sizes 2 and 3, shifted left by 12 or 14 px depending on
     * variant. No camera offset is applied here, unlike phase 13 in drawStage.
     */
    private static void drawSceneGirl(Graphics2 graphics, int spriteId, int variant)
    {
        graphics.setColor(0);
        graphics.fillArc(cursorSave + (variant == 0 ? -12 : -14), exitY - 5, playerBox[2] * 3 / 4, playerBox[3] * 3 / 4, 0, 360);
        SpriteRenderer.drawSprite(graphics, spriteId, cursorSave, exitY, variant, false);
    }
    
    private void drawDocument(Graphics2 graphics)
    {
        // Integrity check on the string table
        if (seedInt2 != checksum(stringTable[2]) - checksumSeed)
            return;
        // Opening animation: the box grows about y 160 by 20 px per animStep. Steps 0 to 3 give
        // half-heights 0, 20, 40 and 60; at step 4, 80 exceeds 65 and the full panel is drawn.
        panelHalfHeight = animStep * 20;
        if (panelHalfHeight <= 65)
        {
            graphics.setColor(0x071511);
            graphics.fillRect(30, 160 - panelHalfHeight, 180, panelHalfHeight * 2);
            graphics.setColor(0x413f26);
            graphics.drawRect(30, 160 - panelHalfHeight, 180, panelHalfHeight * 2);
        }
        else
        {
            drawPanel(graphics, true);
            textFont.drawString(graphics, 120, 95 - lineHeight - 1, documentTitle, (byte) 1);
            
            // Page arrows depend on documentPage and on which of the listed item states are
            // negative. The left arrow covers earlier pages and the mirrored one covers later
            // pages.
            if (-LevelData.itemTypes[activeIds[activeIndex]] == 4)
            {
                if ((documentPage == 2 && LevelData.itemTypes[20] < 0) || (documentPage == 3 && (LevelData.itemTypes[48] < 0 || LevelData.itemTypes[20] < 0)) || (documentPage == 4 && (LevelData.itemTypes[43] < 0 || LevelData.itemTypes[48] < 0 || LevelData.itemTypes[20] < 0)))
                    graphics.drawImage(7, 32, 95 - lineHeight);
                if ((documentPage == 1 && (LevelData.itemTypes[43] < 0 || LevelData.itemTypes[48] < 0 || LevelData.itemTypes[56] < 0 || LevelData.itemTypes[57] < 0 || LevelData.itemTypes[58] < 0 || LevelData.itemTypes[59] < 0 || LevelData.itemTypes[60] < 0)) || (documentPage == 2 && (LevelData.itemTypes[48] < 0 || LevelData.itemTypes[56] < 0 || LevelData.itemTypes[57] < 0 || LevelData.itemTypes[58] < 0 || LevelData.itemTypes[59] < 0 || LevelData.itemTypes[60] < 0)) || (documentPage == 3 && (LevelData.itemTypes[56] < 0 || LevelData.itemTypes[57] < 0 || LevelData.itemTypes[58] < 0 || LevelData.itemTypes[59] < 0 || LevelData.itemTypes[60] < 0)))
                    graphics.drawImageTransformed(7, 208 - SpriteRenderer.imageWidths[7], 95 - lineHeight, 1);
            }
            
            // On page 4, each part image is drawn only when the item state 56 + its slot is
            // negative.
            if (-LevelData.itemTypes[activeIds[activeIndex]] == 4 && documentPage == 4)
            {
                int left = 120 - (SpriteRenderer.spriteWidths[0] >> 1);
                int spriteIndex = SpriteRenderer.spritePartStarts[0];
                int slot = 0;
                for (; spriteIndex < SpriteRenderer.spritePartStarts[1]; spriteIndex++, slot++)
                    if (LevelData.itemTypes[56 + slot] < 0)
                        graphics.drawImage(SpriteRenderer.partImages[spriteIndex], left + SpriteRenderer.partOffsetsX[spriteIndex], 103 + SpriteRenderer.partOffsetsY[spriteIndex]);
            }
            else
            {
                // The clip set here is not reset in this method.
                graphics.setClip(30, 95, 180, 130);
                int item = textTopLine;
                int row = 0;
                for (; item < textLineCount && row < VISIBLE_ROWS; item++, row++)
                    textFont.drawString(graphics, 32, 96 + row * lineHeight, menuItems[item]);
            }
            if (documentPage != 4 || -LevelData.itemTypes[activeIds[activeIndex]] == 21)
            {
                // Scroll arrows appear when lines are hidden above textTopLine or beyond the
                // VISIBLE_ROWS visible rows.
                if (textTopLine != 0)
                    graphics.drawImage(6, 208 - SpriteRenderer.imageWidths[6], 97);
                if (textTopLine < textLineCount - VISIBLE_ROWS)
                    graphics.drawImageTransformed(6, 208 - SpriteRenderer.imageWidths[6], 223 - SpriteRenderer.imageHeights[6], 2);
            }
        }
    }
    
    private void drawMap(Graphics2 graphics)
    {
        graphics.setColor(0x071511);
        graphics.fillRect(0x33, 0x3f, 0x8c, 0x7a);
        graphics.setColor(0x413f26);
        graphics.drawRect(0x33, 0x3f, 0x8c, 0x7a);
        String label = "";
        switch (floorIndex)
        {
            case 0:
                label = "1楼";
            break;
            
            case 1:
                label = "2楼";
            break;
            
            case 2:
                label = "3楼";
            break;
            
            default:
            break;
        }
        // The room number is floor × 100 + room + 1, so floor 1, room 2 reads 203.
        String roomLabel = "房间" + ((floorIndex + 1) * 100 + levelIndex + 1);
        largeFont.drawString(graphics, 56, 64, "地图");
        textFont.drawString(graphics, 186 - textFont.stringWidth(label), 0x44, label);
        textFont.drawString(graphics, 186 - textFont.stringWidth(roomLabel), 0x53, roomLabel);
        graphics.setColor(0xffffff);
        graphics.setClip(58, 100, 126, 76);
        for (int index = 0; index < LevelData.floorRoomCounts[floorIndex]; index++)
        {
            // Unvisited rooms are not drawn.
            if (LevelData.roomVisitFrame[LevelData.floorRoomBase[floorIndex] + index] == 0)
                continue;
            // Map x and widths are scaled down by 20; y is used unscaled. mapScrollX/Y shift the
            // whole map.
            int dotX = (mapScrollX + 58 + LevelData.roomMapX[LevelData.floorRoomBase[floorIndex] + index] / 20);
            int dotY = (mapScrollY + 100 + LevelData.roomMapY[LevelData.floorRoomBase[floorIndex] + index]);
            graphics.setColor(0xffffff);
            graphics.drawRect(dotX, dotY, LevelData.roomWidths[index] / 20, 5);
            // Door markers on the room's outline
            for (int doorIndex = LevelData.roomDoorStarts[index]; doorIndex < LevelData.roomDoorStarts[(index + 1)]; doorIndex++)
            {
                byte kind = SpriteRenderer.actionArgs[SpriteRenderer.actionStart[LevelData.roomDoors[doorIndex]]];
                short width = LevelData.doorPositions[kind];
                // 0xff is blue, used for unlocked doors; locked doors are red. Types 15 and 16
                // mark the left and right walls, and 17 and 37 the top and bottom edges at the
                // door's scaled position.
                graphics.setColor(LevelData.flags[kind] ? 0xff : 0xff0000);
                switch (SpriteRenderer.objectAnims[LevelData.roomDoors[doorIndex]])
                {
                    case 15:
                        graphics.drawLine(dotX, dotY + 1, dotX, dotY + 4);
                    break;
                    
                    case 16:
                        graphics.drawLine(dotX + LevelData.roomWidths[index] / 20, dotY + 1, dotX + LevelData.roomWidths[index] / 20, dotY + 4);
                    break;
                    
                    case 17:
                        graphics.drawLine(dotX + width / 20 - 1, dotY, dotX + width / 20 + 1, dotY);
                    break;
                    
                    case 37:
                        graphics.drawLine(dotX + width / 20 - 1, dotY + 5, dotX + width / 20 + 1, dotY + 5);
                    break;
                    
                    default:
                    break;
                }
            }
        }
        graphics.resetClip();
        
        graphics.setColor(0xffffff);
        graphics.drawRect(58, 100, 126, 76);
        graphics.setColor(0xffff00);
        // The yellow 4 px dot marks the player at room map x plus playerX, both scaled by 20.
        graphics.fillArc(58 + (LevelData.roomMapX[LevelData.floorRoomBase[floorIndex] + levelIndex] + playerX) / 20 + mapScrollX - 2,
          100 + LevelData.roomMapY[LevelData.floorRoomBase[floorIndex] + levelIndex] + mapScrollY, 4, 4, 0, 360);
    }

	private void paintFrame(Graphics2 gfx)
	{
		// A pending flash covers the whole 240x320 screen for exactly one frame. flashColor 1
		// gives red and 0xFFFFFF gives white. Any other value reuses the current colour.
		if (this.flashPending)
		{
			this.flashPending = false;
			switch (this.flashColor)
			{
				case 1:
					gfx.setColor(255, 0, 0);
					break;
				case 16777215:
					gfx.setColor(255, 255, 255);
					break;
			}

			gfx.fillRect(0, 0, 240, 320);
		}
		else
		{

			if (this.lightning)
			{
				// In flash mode the background is white only on the frame equal to blinkTick, and
				// pale blue otherwise.
				gfx.setColor(this.blinkTick == this.frameCount ? 16777215 : 15066623);
			}
			else
			{
				gfx.setColor(464145);
			}

			gfx.fillRect(0, 0, 240, 320);
			if (this.lightning)
			{
				this.drawTiles(gfx);
			}
			else
			{

				// The backdrop uses mode 2 on floor 2 and mode 1 otherwise. It is drawn before the
				// tiles so it stays behind them.
				if (this.floorIndex == 2)
				{
					this.drawBackdrop(gfx, (byte)2);
				}
				else
				{
					this.drawBackdrop(gfx, (byte)1);
				}

				this.drawTiles(gfx);
				gfx.resetClip();
				gfx.setColor(0, 0, 0);
				// Player states 5 and 6 get a double-width shadow. It is moved left by one shadow
				// width when facing the other way, so it stays under the sprite.
				if (this.frameCounter == 6 || this.frameCounter == 5)
				{
					gfx.fillArc(playerBox[0] - this.cameraScrollX + (this.facingLeft ? -playerBox[2] : 0), playerBox[1], playerBox[2] * 2, playerBox[3], 0, 360);
				}
				else
				{

					gfx.fillArc(playerBox[0] - this.cameraScrollX, playerBox[1], playerBox[2], playerBox[3], 0, 360);
				}

				for (int actor = 0; actor < LevelData.roomEnemyStart[this.levelIndex + 1] - LevelData.roomEnemyStart[this.levelIndex]; ++actor)
				{
					if (LevelData.enemyStates[LevelData.roomEnemyStart[this.levelIndex] + actor] != 5)
					{
						if (this.floorIndex == 1 && !enemyRisen[actor])
						{
							gfx.fillArc(LevelData.enemyPosX[LevelData.roomEnemyStart[this.levelIndex] + actor] - SpriteRenderer.spriteWidths[3] / 2 - this.cameraScrollX + (enemyFacingLeft[actor] ? -26 : 0), LevelData.enemyPosY[LevelData.roomEnemyStart[this.levelIndex] + actor] - 12, 110, playerBox[3], 0, 360);
						}
						else
						{

							gfx.fillArc(LevelData.enemyPosX[LevelData.roomEnemyStart[this.levelIndex] + actor] - SpriteRenderer.spriteWidths[3] / 2 - this.cameraScrollX + (enemyFacingLeft[actor] ? 18 : 2), LevelData.enemyPosY[LevelData.roomEnemyStart[this.levelIndex] + actor] - 6, 70, playerBox[3], 0, 360);
						}
					}
				}

				if (this.floorIndex == 2 && this.levelIndex == 5 && keyCount > 0)
				{
					gfx.fillArc(cursorSave - 15 - this.cameraScrollX, exitY - 7, playerBox[2], playerBox[3], 0, 360);
				}

				if (this.triggerFrame != -1 && this.frameCount > this.trapSetupEnd)
				{
					gfx.resetClip();
					gfx.setColor(16777215);
					gfx.fillArc(this.trapX - this.trapWidth / 2 - this.cameraScrollX, this.trapY - this.trapHeight / 2, this.trapWidth, this.trapHeight, 0, 360);
				}
			}

			// draw enemies, the player and the effect in depth order
			for (int slot = 0; slot < enemyCount + 2 + 1; ++slot)
			{
				if (this.drawOrder[slot] < enemyCount)
				{
					if (this.drawOrder[slot] == -1)
					{
						break;
					}

					int enemy = this.drawOrder[slot];
					int frameCount = SpriteRenderer.animFrameStart[1] - SpriteRenderer.animFrameStart[0];
					if (this.floorIndex == 1)
					{
						if (enemyRisen[enemy])
						{
							// On floor 1, an active enemy on the last frame of sprite 0's
							// animation is drawn through paintEnemy instead. Actor types 4 and 5
							// are never drawn with sprite 0.
							if (riseFrame[enemy] == frameCount - 1)
							{
								this.paintEnemy(gfx, this.drawOrder[slot]);
							}
							else if (LevelData.enemyStates[LevelData.roomEnemyStart[this.levelIndex] + enemy] != 5 && LevelData.enemyStates[LevelData.roomEnemyStart[this.levelIndex] + enemy] != 4)
							{
								SpriteRenderer.drawSpriteFrame(gfx, 0, riseFrame[enemy], LevelData.enemyPosX[LevelData.roomEnemyStart[this.levelIndex] + enemy] - this.cameraScrollX, LevelData.enemyPosY[LevelData.roomEnemyStart[this.levelIndex] + enemy], enemyFacingLeft[enemy] ? 0 : 1, false);
							}
						}
						else if (LevelData.enemyStates[LevelData.roomEnemyStart[this.levelIndex] + enemy] != 5 && LevelData.enemyStates[LevelData.roomEnemyStart[this.levelIndex] + enemy] != 4)
						{
							SpriteRenderer.drawSpriteFrame(gfx, 0, riseFrame[enemy], LevelData.enemyPosX[LevelData.roomEnemyStart[this.levelIndex] + enemy] - this.cameraScrollX, LevelData.enemyPosY[LevelData.roomEnemyStart[this.levelIndex] + enemy], enemyFacingLeft[enemy] ? 0 : 1, false);
						}
					}
					else
					{

						this.paintEnemy(gfx, this.drawOrder[slot]);
					}
				}
				else if (this.drawOrder[slot] == enemyCount)
				{

					this.paintPlayer(gfx, false);
					if (this.dropItem != -1)
					{

						gfx.drawImage(this.dropSprite, this.dropX - SpriteRenderer.imageWidths[this.dropSprite] / 2, this.dropY - SpriteRenderer.imageHeights[this.dropSprite] / 2);
					}
				}
				else if (this.drawOrder[slot] == enemyCount + 1)
				{
					if (this.triggerFrame != -1 && this.frameCount >= this.triggerFrame && this.trapArmed)
					{
						switch (this.trapType)
						{
							case 5:
								SpriteRenderer.drawSprite(gfx, 7, this.trapX - this.cameraScrollX, this.trapY, 0, false);
								break;
							case 6:
								SpriteRenderer.drawSprite(gfx, 8, this.trapX - this.cameraScrollX, this.trapY, 0, false);
								break;
							case 7:
								SpriteRenderer.clipRect[0] = this.trapX - this.cameraScrollX - SpriteRenderer.anchorX[9];
								SpriteRenderer.clipRect[1] = this.trapY - SpriteRenderer.anchorY[9];
								SpriteRenderer.clipRect[2] = SpriteRenderer.spriteWidths[9];
								SpriteRenderer.clipRect[3] = SpriteRenderer.spriteHeights[9] / 5 + 2;
								SpriteRenderer.drawSprite(gfx, 9, this.trapX - this.cameraScrollX, this.trapY, 0, true);
								gfx.resetClip();
								break;
						}
					}
				}
				else if (this.floorIndex == 2 && this.levelIndex == 5 && (phase != 6 || this.lastChoice != 13) && phase != 12)
				{

					this.drawLittleAnna(gfx);
				}
			}

			if (this.barWidth <= 0 && this.noticeEndFrame >= this.frameCount)
			{
				this.paintNotice(gfx);
			}

			if (this.titleEndFrame >= this.frameCount)
			{
				this.paintRoomTitle(gfx);
			}

			// The progress bar is 100 pixels wide, so barWidth is a pixel width with 100
			// meaning full. While it is positive, the text lines are not drawn.
			if (this.barWidth > 0)
			{
				gfx.resetClip();
				gfx.setColor(4276006);
				gfx.fillRect(70, 10, 100, 10);
				gfx.setColor(this.barColor);
				gfx.fillRect(70, 10, this.barWidth, 10);
				textFont.drawString(gfx, 120, 10, this.hintText, (byte)1);
			}

			if (puppetOverlay)
			{

				this.drawPuppets(gfx);
				puppetOverlay = false;
			}

			// The flash-mode scene is drawn over the HUD strip, so the strip from y 236 down is
			// cleared again before the HUD is drawn.
			if (this.lightning)
			{
				gfx.resetClip();
				gfx.setColor(464145);
				gfx.fillRect(0, 236, 240, 320);
			}

			gfx.resetClip();
			// Health above 65 and health above 30 choose the portrait images 29 and 30; 30 or
			// below uses 31.
			if (this.bombTimer > 65)
			{
				gfx.drawImage(29, 4, 250);
			}
			else if (this.bombTimer > 30)
			{
				gfx.drawImage(30, 4, 250);
			}
			else
			{

				gfx.drawImage(31, 4, 250);
			}

			gfx.drawImageTransformed(32, 23, 308 - SpriteRenderer.imageHeights[33], 0);
			// The bar's top moves down as health falls, scaled out of 100. For example, health 50
			// with an image height of 40 starts the bar 20 pixels above y 308.
			gfx.drawImageRegion(33, 23, 308 - SpriteRenderer.imageHeights[33] * this.bombTimer / 100, SpriteRenderer.imageWidths[11], SpriteRenderer.imageHeights[11], 0, -(SpriteRenderer.imageHeights[11] - SpriteRenderer.imageHeights[11] * this.bombTimer / 100), 0);
			textFont.drawString(gfx, 6, 295, "安娜");
			this.paintHud(gfx);
			for (int slot = 0; slot < this.activeIds.length; ++slot)
			{
				// Events 2 and 5 start once the matching item is in the inventory and their flag
				// is still -1. This check runs on every painted frame.
				if (this.activeIds[slot] == 33 && this.sceneSteps[2] == -1)
				{
					this.startEvent((byte)2);
				}
				else if (this.activeIds[slot] == 45 && this.sceneSteps[5] == -1)
				{
					this.startEvent((byte)5);
				}
			}
		}
	}

	private void paintEnemy(Graphics2 gfx, int actor)
	{
		int entry = LevelData.roomEnemyStart[this.levelIndex] + actor;
		switch (LevelData.enemyStates[entry])
		{
			case 0:
			case 1:
				SpriteRenderer.drawSpriteFrame(gfx, 3, enemyAnimFrame[actor], LevelData.enemyPosX[entry] - this.cameraScrollX, LevelData.enemyPosY[entry], enemyFacingLeft[actor] ? 0 : 1, false);
				return;
			case 2:
				SpriteRenderer.drawSpriteFrame(gfx, 1, enemyAnimFrame[actor], LevelData.enemyPosX[entry] - this.cameraScrollX, LevelData.enemyPosY[entry], enemyFacingLeft[actor] ? 0 : 1, false);
				return;
			case 3:
				SpriteRenderer.drawSpriteFrame(gfx, 2, enemyAnimFrame[actor], LevelData.enemyPosX[entry] - this.cameraScrollX, LevelData.enemyPosY[entry], enemyFacingLeft[actor] ? 0 : 1, false);
				return;
			case 4:
				// Type 4 actors are drawn only on odd frames, so they flicker. Type 5 and unknown
				// types draw nothing.
				if (this.frameCount % 2 == 1)
				{
					SpriteRenderer.drawSpriteFrame(gfx, 3, 0, LevelData.enemyPosX[entry] - this.cameraScrollX, LevelData.enemyPosY[entry], enemyFacingLeft[actor] ? 0 : 1, false);
				}
				break;
			default:
		}
	}

	private void paintPlayer(Graphics2 gfx, boolean raised)
	{
		// Raised drawing shifts the sprite 5 pixels right and 5 pixels up. This applies to both
		// player and companion.
		int x = this.playerX - this.cameraScrollX + (raised ? 5 : 0);
		int y = this.cameraY2 - (raised ? 5 : 0);
		switch (this.frameCounter)
		{
			case 0:
			case 1:
			case 2:
				// blink while invulnerable
				if (this.graceEndFrame >= this.frameCount && this.frameCount % 2 != 0)
				{
					break;
				}

				SpriteRenderer.drawSprite(gfx, 4, x, y, this.facingLeft ? 1 : 0, raised);
				if (this.ambientAnimStart == -1)
				{

					// Frames 2 and 3 are used when the player did not move since the last update,
					// and frames 0 and 1 when walking. companionStep / 6 % 2 switches frame every
					// 6 steps. For example, step 13 gives 13 / 6 % 2 = 0.
					SpriteRenderer.drawSpriteFrame(gfx, 10, absValue((this.prevX == this.playerX ? 2 : 0) + this.companionStep / 6 % 2), this.companionX - this.cameraScrollX + (raised ? 5 : 0), this.companionY + (raised ? -5 : 0), this.facingLeft ? 1 : 0, raised);
					return;
				}

				if (raised)
				{
					// When raised, the carried companion is drawn only if its shifted x lies
					// strictly inside the horizontal span of Sprites.clipRect.
					if (this.companionX - this.cameraScrollX + 5 > SpriteRenderer.clipRect[0] && this.companionX - this.cameraScrollX + 5 < SpriteRenderer.clipRect[0] + SpriteRenderer.clipRect[2])
					{
						SpriteRenderer.drawSpriteFrame(gfx, 11, absValue((this.facingLeft ? -7 : 0) + SpriteRenderer.currentFrame[11]), this.companionX - this.cameraScrollX + (raised ? 5 : 0), this.companionY - 5, this.facingLeft ? 1 : 0, raised);
						return;
					}
					break;
				}

				SpriteRenderer.drawSpriteFrame(gfx, 11, absValue((this.facingLeft ? -7 : 0) + SpriteRenderer.currentFrame[11]), this.companionX - this.cameraScrollX + (raised ? 5 : 0), this.companionY, this.facingLeft ? 1 : 0, raised);
				return;
			case 3:
			case 4:
				SpriteRenderer.drawSprite(gfx, 5, x, y, this.facingLeft ? 1 : 0, raised);
				return;
			case 5:
				SpriteRenderer.drawSprite(gfx, 6, x, y, this.facingLeft ? 1 : 0, raised);
				break;
			default:
		}
	}

	private void updateTransition()
	{
		int elapsed = this.frameCount - this.animStep;
		this.titleEndFrame = -1;
		if (elapsed <= 10)
		{
			;
		}
		else if (elapsed <= 10 + 240 / walkSpeed)
		{
			SpriteRenderer.animate(4, false);
			// Going to a higher floor moves right and up; going lower moves left and down.
			this.introX += this.previousFloor < this.floorIndex ? walkSpeed : -walkSpeed;
			if (this.introX > 70)
			{
				this.introY += this.previousFloor < this.floorIndex ? -3 : 3;
			}
		}
		else if (elapsed > 10 + 240 / walkSpeed + 10)
		{
			// Reaching room 0 of floor 2 shows the final-floor line instead of the usual floor
			// title.
			if (this.floorIndex == 2 && this.levelIndex == 0)
			{
				this.showDialog("安娜, \" 这是最后一层. 我不能再浪费时间了!\"", 29);
				this.changeState((byte)13);
				this.roomTitlePending = true;
				this.dialogOpen2 = true;
			}
			else
			{

				this.titleEndFrame = this.frameCount + 60;
				this.changeState((byte)1);
			}
		}
	}

	private void paintFloorTransition(Graphics2 gfx)
	{
		gfx.setColor(-16380657);
		int elapsed;
		// The phases match updateTransition. At first, 33 bands spaced 10 pixels apart grow by one
		// pixel per frame, so by frame 10 they cover all 320 rows.
		if ((elapsed = this.frameCount - this.animStep) <= 10)
		{
			for (int row = 0; row < 33; ++row)
			{
				gfx.fillRect(0, row * 10, 240, elapsed);
			}
		}
		else if (elapsed <= 10 + 240 / walkSpeed)
		{
			gfx.fillRect(0, 0, 240, 320);
			if (this.previousFloor == 0 && this.floorIndex == 1 || this.previousFloor == 1 && this.floorIndex == 0)
			{
				this.drawBackdrop(gfx, (byte)1);
			}
			else
			{

				this.drawBackdrop(gfx, (byte)2);
			}

			gfx.drawImage(101, 30, 60);
			gfx.drawImage(101, 210 - SpriteRenderer.imageWidths[101], 60);
			SpriteRenderer.drawSpriteFrame(gfx, 12, this.frameCount % 5 == 0 ? 3 : 4, 10, SpriteRenderer.spriteHeights[12] + 5, 0, false);
			SpriteRenderer.drawSpriteFrame(gfx, 12, this.frameCount % 5 == 0 ? 3 : 4, 120, SpriteRenderer.spriteHeights[12] + 5, 0, false);
			SpriteRenderer.drawSpriteFrame(gfx, 12, this.frameCount % 5 == 0 ? 3 : 4, 230, SpriteRenderer.spriteHeights[12] + 5, 0, false);
			gfx.drawImage(102, 5, 70);
			SpriteRenderer.drawSprite(gfx, 4, this.introX, this.introY, this.previousFloor < this.floorIndex ? 0 : 1, false);
			SpriteRenderer.drawSprite(gfx, 10, this.introX + (this.previousFloor < this.floorIndex ? 20 : -20), this.introY - 68, this.previousFloor < this.floorIndex ? 0 : 1, false);
			int stepX = 60 + SpriteRenderer.spriteWidths[32];
			int stepY = 220;

			// staircase steps
			for (; stepX < 240 + SpriteRenderer.spriteWidths[32]; stepX += SpriteRenderer.spriteWidths[32])
			{
				gfx.fillRect(stepX - SpriteRenderer.spriteWidths[32], stepY, SpriteRenderer.spriteWidths[32], 320 - stepY);
				SpriteRenderer.drawSprite(gfx, 32, stepX, stepY, 1, false);
				stepY -= 28;
			}
		}
		else
		{

			this.paintFrame(gfx);
			gfx.setColor(464145);

			for (int row = 0; row < 33; ++row)
			{
				// In the last phase the bands shrink from about 9 pixels to 0 over the 10 hold
				// frames, revealing the scene drawn underneath.
				gfx.fillRect(0, row * 10, 240, 20 + 240 / walkSpeed - elapsed);
			}
		}
	}

	private void paintIntroStory(Graphics2 gfx)
	{
		int arrowX = 210 - SpriteRenderer.imageWidths[6] - 2;
		drawMenuBackground(gfx);
		gfx.setColor(464145);
		gfx.fillRect(30, 46, 180, 126);
		gfx.setColor(4276006);
		gfx.drawRect(30, 46, 180, 126);
		gfx.setClip(30, 46, 180, 126);
		int line = this.textTopLine;
		int row = 0;

		// One row fewer than VISIBLE_ROWS fits inside the clipped box. lineScroll shifts the
		// text for smooth scrolling.
		for (; line < this.textLineCount && row < VISIBLE_ROWS - 1; ++line, ++row)
		{
			textFont.drawString(gfx, 32, 50 + row * lineHeight + this.lineScroll, this.menuItems[line]);
		}

		gfx.drawImage(6, arrowX, 48);
		gfx.drawImageTransformed(6, arrowX, 172 - SpriteRenderer.imageHeights[6] - 2, 2);
	}

	private void paintGameOver(Graphics2 gfx)
	{
		gfx.setColor(464145);
		gfx.fillRect(0, 0, 240, 320);
		largeFont.drawString(gfx, 120, 100, "游戏结束", (byte)1);
		SpriteRenderer.drawSprite(gfx, 18, 120, 135, 0, false);
		gfx.drawImage(102, 65, 120);
		gfx.drawImage(102, 178, 70);
		String[] options = new String[]
					{
						"继续", "回到主菜单"
					};

		for (int option = 0; option < options.length; ++option)
		{
			textFont.drawString(gfx, 120, 185 + (lineHeight - 1) * option, options[option], (byte)1);
		}

		// menuCursor indexes options, so it must be 0 or 1. The two arrows sit 5 pixels outside
		// the selected label, and the left one is mirrored.
		gfx.drawImage(7, 120 + textFont.stringWidth(options[this.menuCursor]) / 2 + 5, 187 + this.menuCursor * (lineHeight - 1));
		gfx.drawImageTransformed(7, 120 - textFont.stringWidth(options[this.menuCursor]) / 2 - 5 - SpriteRenderer.imageWidths[7], 187 + this.menuCursor * (lineHeight - 1), 1);
		this.drawLabels(gfx, "确定", "返回");
	}

	private void paintEnding(Graphics2 gfx)
	{
		// For the first 20 frames the title screen draws nothing. Frames 21 to 30 close black
		// bands, and the title appears after frame 30.
		if (this.frameCount - this.animStep <= 20)
		{
			;
		}
		else if (this.frameCount - this.animStep <= 30)
		{
			gfx.setColor(0);

			for (int row = 0; row < 33; ++row)
			{
				gfx.fillRect(0, row * 10, 240, this.frameCount - this.animStep - 20);
			}
		}
		else
		{

			gfx.setColor(464145);
			gfx.fillRect(0, 0, 240, 320);
			SpriteRenderer.drawSprite(gfx, 18, 120, 5 + SpriteRenderer.imageHeights[8] + 5 + SpriteRenderer.spriteHeights[18], 0, false);
			largeFont.drawString(gfx, 120, 5 + SpriteRenderer.imageHeights[8] + 15, "F", (byte)1);

			// Image 8 is used only while itemStates 56 to 60 are all negative; otherwise image 9
			// is used.
			if (LevelData.itemTypes[56] < 0 && LevelData.itemTypes[57] < 0 && LevelData.itemTypes[58] < 0 && LevelData.itemTypes[59] < 0 && LevelData.itemTypes[60] < 0)
			{
				gfx.drawImage(8, 240 - SpriteRenderer.imageWidths[8] >> 1, 5);
			}
			else
			{

				gfx.drawImage(9, (240 - SpriteRenderer.imageWidths[9]) / 2, 5);
			}

			gfx.setClip(32, 96, 180, 65);
			int line = this.textTopLine;
			int row = 0;

			for (; line < this.textLineCount && row < 4; ++line, ++row)
			{
				textFont.drawString(gfx, 120, 255 - lineHeight * 2 + 1 + row * lineHeight + this.lineScroll, this.menuItems[line], (byte)1);
			}
		}
	}

	private void paintCredits(Graphics2 gfx)
	{
		drawMenuBackground(gfx);
		gfx.setColor(464145);
		gfx.fillRect(30, 75, 180, 105);
		SpriteRenderer.drawSprite(gfx, 18, 120, 5 + SpriteRenderer.spriteHeights[18], 0, false);
		largeFont.drawString(gfx, 120, 15, "C", (byte)1);
		gfx.setColor(4276006);
		gfx.drawRect(30, 75, 180, 105);
		gfx.setClip(30, 75, 180, 105);
		int line = this.textTopLine;
		int row = 0;

		for (; line < this.textLineCount && row < VISIBLE_ROWS - 2; ++line, ++row)
		{
			textFont.drawString(gfx, 32, 76 + row * lineHeight + this.lineScroll, this.menuItems[line]);
		}
	}

	private void paintRoomTitle(Graphics2 gfx)
	{
		switch (this.titleStyle)
		{
			case 1:
			{
				SpriteRenderer.clipRect[0] = 0;
				SpriteRenderer.clipRect[2] = 240;
				SpriteRenderer.clipRect[3] = 4;
				// revealed counts up from 0 as titleEndFrame approaches, because titleEndFrame is
				// set 60 frames ahead. Each row clips a 4-pixel strip stepped 2 pixels apart, so
				// neighbouring strips overlap.
				int revealed = 60 - this.titleEndFrame + this.frameCount;
				boolean revealing = true;

				// reveal the title two rows at a time with a wave offset
				for (int row = 0; row < revealed; ++row)
				{
					SpriteRenderer.clipRect[1] = row * 2 + 30;
					// Strips still inside curveTable are shifted by a fifth of the offset. Strips
					// past the wave plus one title height stop the masked drawing, and the plain
					// string is drawn instead.
					if (row + revealed < this.curveTable.length)
					{
						SpriteRenderer.drawMasked(gfx, 3, 120 + this.curveTable[row + revealed] / 5, 30, (byte)1, SpriteRenderer.clipRect, titleWidth, titleGlyphX, titleGlyphs);
					}
					else if (row + revealed < this.curveTable.length + largeFont.getHeight())
					{
						SpriteRenderer.drawMasked(gfx, 3, 120, 30, (byte)1, SpriteRenderer.clipRect, titleWidth, titleGlyphX, titleGlyphs);
					}
					else
					{

						revealing = false;
					}
				}

				if (!revealing)
				{

					largeFont.drawString(gfx, 120, 30, roomTitle, (byte)1);
				}

				if (this.titleEndFrame - this.frameCount < 60)
				{
					SpriteRenderer.drawSprite(gfx, 18, 120, 30 + largeFont.getHeight() + 5, 0, false);
					return;
				}
				break;
			}
			case 2:

				largeFont.drawString(gfx, 120, 30, roomTitle, (byte)1);
				SpriteRenderer.drawSprite(gfx, 18, 120, 30 + largeFont.getHeight() + 5, 0, false);
				break;
			default:
		}
	}

	private void paintNotice(Graphics2 gfx)
	{
		gfx.setColor(100, 100, 100);
		// The grey backing covers noticeLineCount lines, including any before noticeTopLine, which
		// leave a blank row.
		gfx.fillRect(0, 5, 240, (lineHeight + 2) * this.noticeLineCount);

		for (int line = this.noticeTopLine; line < this.noticeLineCount; ++line)
		{
			textFont.drawString(gfx, 120, 6 + line * lineHeight, this.menuLabels[line], (byte)1);
		}
	}

	private void paintHud(Graphics2 gfx)
	{
		int boxY = 308 - SpriteRenderer.imageHeights[39];
		int rightArrowX = 168 + SpriteRenderer.imageWidths[39] - SpriteRenderer.imageWidths[7];
		int arrowY = boxY + 10;
		int centerX = 118 + (SpriteRenderer.imageWidths[39] >> 1);
		int labelY = boxY + SpriteRenderer.imageHeights[39] - lineHeight;

		//ui边框
		for (int x = 0; x <= 240; x += SpriteRenderer.imageWidths[10])
		{
			gfx.drawImage(10, x, 246);
		}

		for (int x = 0; x <= 240; x += SpriteRenderer.imageWidths[10])
		{
			gfx.drawImage(10, x, 315 - SpriteRenderer.imageHeights[10]);
		}

		gfx.setClip(68 + SpriteRenderer.imageWidths[7], 236, rightArrowX - (68 + SpriteRenderer.imageWidths[7]), 84);
		int slot;
		// Icons are 50 pixels apart. Drawing starts one slot before the first fully scrolled-in
		// slot, so a partly visible icon on the left is still drawn. For example, scroll 120 gives
		// slot 2, and drawing starts at 1. At most 4 icons are drawn.
		if ((slot = this.inventoryScroll / 50) != 0)
		{
			slot--;
		}

		int shown = 0;
		// While an item is held, the last inventory entry is left out of the strip.
		for (; slot < (this.dropItem != -1 ? this.activeCount - 1 : this.activeCount) && shown <= 3; ++slot, ++shown)
		{
			if (this.activeIds[slot] >= 0)
			{
				// Item states are stored negated, so negating them gives the tile code used for
				// the icon.
				int icon = iconForItemType(-LevelData.itemTypes[this.activeIds[slot]]);
				gfx.drawImage(icon, centerX - SpriteRenderer.imageWidths[icon] / 2 + slot * 50 - this.inventoryScroll, 284 - SpriteRenderer.imageHeights[icon] / 2 - 3);
			}
		}

		gfx.resetClip();
		if (this.activeIndex > 0)
		{
			gfx.drawImage(7, 68, arrowY);
		}

		//显示装备物品/////////////////////////////////////////////////////////////
		gfx.drawImage(39, 118, boxY);
		if (this.activeIds[this.activeIndex] >= 0)
		{
			// Code 13 items show a count suffix once more than one is carried. The label
			// background is cleared to the width of the full text first.
			if (-LevelData.itemTypes[this.activeIds[this.activeIndex]] == 13 && this.potionCount > 1)
			{
				gfx.setColor(464145);
				gfx.fillRect(centerX - textFont.charsWidth((LevelData.itemNames[this.activeIds[this.activeIndex]] + " x " + this.potionCount).toCharArray()) / 2, labelY + 1, textFont.charsWidth((LevelData.itemNames[this.activeIds[this.activeIndex]] + " x " + this.potionCount).toCharArray()), lineHeight);
				textFont.drawString(gfx, centerX, labelY, LevelData.itemNames[this.activeIds[this.activeIndex]] + " x " + this.potionCount, (byte)1);
			}
			else
			{

				gfx.setColor(464145);
				gfx.fillRect(centerX - textFont.charsWidth(LevelData.itemNames[this.activeIds[this.activeIndex]].toCharArray()) / 2, labelY + 1, textFont.charsWidth(LevelData.itemNames[this.activeIds[this.activeIndex]].toCharArray()), lineHeight);
				textFont.drawString(gfx, centerX, labelY, LevelData.itemNames[this.activeIds[this.activeIndex]], (byte)1);
			}
		}

		////////////////////////////////////////////////////////////
		if (this.activeIndex < this.activeCount - 1)
		{
			gfx.drawImageTransformed(7, rightArrowX, arrowY, 1);
		}
	}
	/**
	 * Maps a tile code to an image index. Codes with no case, including 0, return -1.
	 */
	private static int iconForItemType(int item)
	{
		int icon = -1;
		switch (item)
		{
			case 1:
				icon = 40;
				break;
			case 2:
				icon = 41;
				break;
			case 3:
				icon = 42;
				break;
			case 4:
				icon = 38;
				break;
			case 5:
			case 14:
				icon = 43;
				break;
			case 6:
				icon = 44;
				break;
			case 7:
				icon = 45;
				break;
			case 8:
				icon = 100;
				break;
			case 9:
			case 26:
				icon = 47;
				break;
			case 10:
				icon = 48;
				break;
			case 11:
				icon = 51;
				break;
			case 12:
				icon = 46;
				break;
			case 13:
				icon = 52;
				break;
			case 15:
				icon = 53;
				break;
			case 16:
				icon = 34;
				break;
			case 17:
				icon = 36;
				break;
			case 18:
				icon = 37;
				break;
			case 19:
				icon = 35;
				break;
			case 20:
				icon = 50;
				break;
			case 21:
				icon = 47;
				break;
			case 22:
				icon = 54;
				break;
			case 23:
				icon = 49;
				break;
			case 24:
			case 25:
				icon = 46;
		}

		return icon;
	}

	public final void onKeyPressed(int keyCode)
	{
		// Key presses are recorded only while seedInt5 equals checksum(stringTable[8]) minus
		// checksumSeed. Otherwise every key is dropped here.
		if (seedInt5 != checksum(stringTable[8]) - checksumSeed)
			;
		else if (phase == 6 && keyCode != -6 && keyCode != -7)
			;
		else
		{

			// Negative codes are device game and soft keys. The positive codes are the MIDP
			// number-key codes, which are the ASCII values of '0' to '9', '#' and '*'. This method
			// only sets flags and never clears them.
			switch (keyCode)
			{
				case -7:
					this.rightSoftPressed = true;
					break;
				case -6:
					this.leftSoftPressed = true;
					break;
				case -5:
				case 53:
					//5
					this.firePressed = true;
					break;
				case -4:
				case 54:
					//6
					this.rightHeld = true;
					break;
				case -3:
				case 52:
					//4
					this.leftHeld = true;
					break;
				case -2:
				case 56:
					//8
					this.downHeld = true;
					break;
				case -1:
				case 50:
					//2
					this.upHeld = true;
					break;
				case 35:
					//#
					this.hashPressed = true;
					break;
				case 42:
					//*
					this.starPressed = true;
					break;
				case 48:
					//0
					this.zeroPressed = true;
					break;
			}
		}
	}
	
	/**
	 * The negative codes and the digit characters clear the same flag; any other code is ignored.
	 */
	public final void clearPendingKey(int keyCode) {
        switch (keyCode) { case -1: case '2': upHeld = false; break;
        case -2: case '8': downHeld = false; break;
        case -3: case '4': leftHeld = false; break;
        case -4: case '6': rightHeld = false; break;  }
    }
	
	/**
	 * Alternates the third argument between 189 and 187 on each step, then restores edgeTileParity so
	 * every call starts with the same pattern.
	 */
	private static void drawBackdrop(Graphics2 graphics, byte mode) {
        boolean saved = edgeTileParity;

        // The step is the image width plus 1, so a zero width would still advance the loop.
        for (int x = edgeTileX; x < 240; x += SpriteRenderer.imageWidths[14] + 1) {
            graphics.drawImage(14, x, (188 + (edgeTileParity ? 1 : -1)));
            edgeTileParity = !edgeTileParity;
        }

        edgeTileParity = saved;

        // Mode 2 tiles image 17 instead of 16, stepping by that image's width. The widths must be
        // positive, or the loop never ends.
        for (int x = wallTileX; x < 240; x += (mode == 2 ? SpriteRenderer.imageWidths[17] : SpriteRenderer.imageWidths[16])) {
            graphics.drawImage((mode == 2 ? 17 : 16), x, (188 - SpriteRenderer.imageHeights[16]));
        }

    }

	/** Draws the visible tiles and objects of the current room. */
	private void drawTiles(Graphics2 graphics) {

        // Draws two extra tiles on each side of the 240-pixel view, clamped to the room. With
        // 16-pixel tiles and an offset of 100, columns 4 to 22 are drawn.
        int column = Math.max(cameraScrollX / SpriteRenderer.tileWidths[floorIndex] - 2, 0);
        int stopColumn = Math.min((cameraScrollX + 240) / SpriteRenderer.tileWidths[floorIndex] + 2, LevelData.roomWidths[levelIndex] / SpriteRenderer.tileWidths[floorIndex]);

        for (int i = 0; i < SpriteRenderer.rowCounts[floorIndex]; i++) {
            for (int j = column; j < stopColumn; j++) {

                byte tile;
                // The tile map is row-major and shared by all rooms; each room starts at its own
                // column offset. A tile value of -1 means nothing is drawn.
                if ((tile = SpriteRenderer.tileMaps[floorIndex * 2][j + LevelData.roomOffsets[levelIndex] + i * SpriteRenderer.columnCounts[floorIndex]]) != -1) {
                    byte type = SpriteRenderer.tileTypes[floorIndex * 2][tile];
                    short obj = SpriteRenderer.floorObjects[floorIndex * 2][tile];

                    // The clip is cleared for every tile so the clip set by action 7 does not
                    // spill onto later tiles.
                    graphics.resetClip();
                    if (type == 9) {

                        if (lightning && !SpriteRenderer.objectVisible[obj]) {
                            continue;
                        }

                        byte action = -1;
                        // An object's actions lie in actionStart[obj] up to actionStart[obj + 1].
                        // An empty range yields -1, which is handled like actions 0 and 4.
                        if (SpriteRenderer.actionStart[obj] < SpriteRenderer.actionStart[obj + 1]) {
                            action = SpriteRenderer.actionTypes[SpriteRenderer.actionStart[obj]];
                        }

                        switch (action) {

                            case -1:
                            case 0:
                            case 4: {
                                if (obj != 58 && obj != 59) {
                                    // Object 84 is never drawn; it only starts an event, and each
                                    // event starts only while its sceneSteps slot is -1.
                                    if (obj == 84) {
                                        if (floorIndex == 0 && levelIndex == 11 && sceneSteps[1] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX;
                                            exitY = 206;
                                            startEvent((byte) 1);
                                            break;
                                        }
                                        if (floorIndex == 1 && levelIndex == 0 && sceneSteps[3] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX;
                                            exitY = 206;
                                            // Event 3 starts only while the object's centre is
                                            // more than 5 pixels left of the screen edge or
                                            // further right.
                                            if (j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + SpriteRenderer.spriteWidths[SpriteRenderer.objectAnims[obj]] / 2 > -5) {
                                                startEvent((byte) 3);
                                            }
                                            break;
                                        }
                                        if (floorIndex == 2 && levelIndex == 1 && sceneSteps[6] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX;
                                            exitY = 206;
                                            startEvent((byte) 6);
                                            roomTitlePending = true;
                                            break;
                                        }
                                        if (floorIndex == 1 && levelIndex == 13 && sceneSteps[4] == -1) {
                                            cursorSave = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX;
                                            exitY = 206;
                                            SpriteRenderer.currentFrame[35] = 0;
                                            startEvent((byte) 4);
                                        }
                                        break;
                                    }
                                    if (SpriteRenderer.objectAnims[obj] == 34) {
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.currentFrame[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.animate(34, false);
                                        break;
                                    }
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                }

                                graphics.setColor(4276006);
                                if (floorIndex != 2 || levelIndex != 4) {
                                    // frameCount % 20 forms a triangle wave from 0 up to 10 and
                                    // back, shifted by -5 to swing between -5 and 5. At frameCount
                                    // 13 it gives 20 - 13 - 5 = 2.
                                    graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20) - 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20) - 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                } else if (LevelData.puzzleSolved[13]) {
                                    graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                    break;
                                } else {
                                    // bombTimer drops once every 10 frames while phase is 1,
                                    // unless lastPhase is 13.
                                    if (phase == 1 && lastPhase != 13 && frameCount % 10 == 0) {
                                        bombTimer--;
                                    }

                                    // A -1 marks an unused slot. The first time a slot is drawn,
                                    // it records its screen x and a random drift.
                                    if (puppetX[puppetSlot] == -1) {
                                        puppetX[puppetSlot] = j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX;
                                        puppetDriftX[puppetSlot] = RandomSource.nextInt(8) - 4;
                                    } else if (cameraY2 - puppetY[puppetSlot] < 5) {
                                        // Moves a tenth of the way toward the player's screen x,
                                        // plus the drift. For a player at 120, a puppet at 60 and a
                                        // drift of 2, the puppet moves to 68.
                                        puppetX[puppetSlot] += (playerX - cameraScrollX - puppetX[puppetSlot]) / 10 + puppetDriftX[puppetSlot];
                                        puppetX[puppetSlot] = maxOf(0, puppetX[puppetSlot]);
                                    }

                                    if (puppetY[puppetSlot] == -1) {
                                        puppetY[puppetSlot] = i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj];
                                        puppetDriftY[puppetSlot] = 0;
                                        animStep = frameCount;

                                    }

                                    // Within 5 pixels of cameraY2, or once puppetsLanded is set, the
                                    // puppet closes a tenth of the gap to cameraY2 + 10 each frame.
                                    // Otherwise it falls 2 pixels further per frame since
                                    // animStep.
                                    if (cameraY2 - puppetY[puppetSlot] < 5 || puppetsLanded) {
                                    	if (!puppetsLanded) {
                                    		flashScreen(0);
                                    	}
                                    	
                                        puppetY[puppetSlot] += (cameraY2 + 10 - puppetY[puppetSlot]) / 10 + puppetDriftY[puppetSlot];
                                    } else {
                                        puppetY[puppetSlot] += (frameCount - animStep) * 2;
                                        puppetOverlay = true;
                                    }

                                    if (puppetsLanded) {
                                        puppetOverlay = true;
                                    }
                                    SpriteRenderer.animate(33, false);
                                    // One slot is used per drawn puppet per frame, cycling
                                    // round-robin and wrapping to 0.
                                    puppetSlot++;
                                    if (puppetSlot > puppetX.length - 1) {
                                        puppetSlot = 0;
                                    }

                                    break;
                                }
                            }
                            case 1: {
                                byte arg = SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]];

                                if (SpriteRenderer.objectAnims[obj] == 17) {
                                    SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.flags[arg] ? minOf(2, frameCount - doorOpenFrame) : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                } else if (SpriteRenderer.objectAnims[obj] == 37) {
                                    SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.flags[arg] ? SpriteRenderer.currentFrame[37] : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                } else {
                                    SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.flags[arg] ? 1 : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                }
                                break;
                            }
                            case 7: {

                                SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                // The clip is inset 6 pixels from the left and 4 from the top, and
                                // is 12 pixels narrower and 4 shorter than image 98, so
                                // paintPlayer draws only inside it.
                                SpriteRenderer.clipRect[0] = (j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] + 6) - cameraScrollX;
                                SpriteRenderer.clipRect[1] = i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] + 4;
                                SpriteRenderer.clipRect[2] = SpriteRenderer.imageWidths[98] - 12;
                                SpriteRenderer.clipRect[3] = SpriteRenderer.imageHeights[98] - 4;

                                paintPlayer(graphics, true);
                                graphics.resetClip();

                                break;
                            }
                            case 8: {
                                switch (SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]) {

                                    case 0: {
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.currentFrame[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.animate(34, false);

                                        // State 2 draws image 100 at both edges, and state 1 only
                                        // at the left edge. Any other state skips the rest of this
                                        // tile through continue.
                                        switch (LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]]) {

                                            case 1:
                                                break;
                                            case 2:
                                                graphics.drawImage(100, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + SpriteRenderer.spriteWidths[34] - 5 - SpriteRenderer.imageWidths[100], i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[100] + 1);
                                                break;
                                            default:
                                                continue;
                                        }

                                        graphics.drawImage(100, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + 5, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[100] + 1);

                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 4: {
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] == 0 ? 0 : minOf(SpriteRenderer.animFrameCounts[20] - 1, frameCount - wardrobeMoveFrame), j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 5: {

                                        if (!LevelData.puzzleSolved[5]) {
                                            SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        }

                                        break;
                                    }
                                    case 7: {

                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], SpriteRenderer.currentFrame[34], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        SpriteRenderer.animate(34, false);

                                        if (LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] == 1) {
                                            graphics.drawImage(53, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + SpriteRenderer.spriteWidths[34] / 2 - SpriteRenderer.imageWidths[53] / 2, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj] - SpriteRenderer.imageHeights[53]);
                                        }

                                        break;
                                    }
                                    case 8: {
                                        graphics.setColor(65, 65, 53);
                                        graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20), i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX + (frameCount % 20 < 10 ? frameCount % 20 : 20 - frameCount % 20), i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 9:
                                    case 11:
                                    case 15: {
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.puzzleSolved[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]] ? 1 : 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    case 13: {
                                        graphics.setColor(65, 65, 53);
                                        if (LevelData.puzzleCounts[13] == 1) {
                                            graphics.drawLine(j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, 0, j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                        }
                                        SpriteRenderer.drawSpriteFrame(graphics, SpriteRenderer.objectAnims[obj], LevelData.puzzleCounts[SpriteRenderer.actionArgs[SpriteRenderer.actionStart[obj]]], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj], 0, false);
                                        break;
                                    }
                                    default:
                                        SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);

                                }

                                break;
                            }
                            
                            default: {

                                SpriteRenderer.drawObject(graphics, SpriteRenderer.objectKinds[obj], SpriteRenderer.objectAnims[obj], j * SpriteRenderer.tileWidths[floorIndex] + SpriteRenderer.objectX[obj] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex] + SpriteRenderer.objectY[obj]);
                                break;
                            }
                        }

                    } else {
                        SpriteRenderer.drawObject(graphics, type, obj, j * SpriteRenderer.tileWidths[floorIndex] - cameraScrollX, i * SpriteRenderer.tileHeights[floorIndex]);
                    }

                }
            }
        }
    }

	/**
	 * Loads floor's map; every caller passes floorIndex, which the enemy loop reads. Then the
	 * stairs are shown (phase 3).
	 */
	private void changeFloor(int floor) {
		SpriteRenderer.loadFloor(floor);

		for (int src = LevelData.floorEnemyBase[floorIndex], i = 0; src < LevelData.floorEnemyBase[floorIndex + 1]; ++src, ++i) {
			// enemyStates is indexed from 0 for the current floor: active enemies get state 0, all
			// others state 5. This is set before clearTrap runs.
			if (LevelData.enemyActive[LevelData.floorEnemyBase[floorIndex] + i]) {
				LevelData.enemyStates[i] = 0;
			} else
				LevelData.enemyStates[i] = 5;
		}

		clearTrap();
		changeState((byte) 3);
	}

	/** RC4 key schedule. */
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyMap[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & applies to the whole sum, because + binds tighter, so keyMap's signed bytes
            // still give an index from 0 to 255. An empty key throws ArithmeticException from % 0.
            j = j + keyMap[i] + key[i % key.length] & 0xff;
            byte tmp = keyMap[i];
            keyMap[i] = keyMap[j];
            keyMap[j] = tmp;
        }
        rc4IndexI = 0;
        hashWord2 = 0;
    }

	/**
	 * Walks the bytes from last to first with key = key * 147 ^ byte; int overflow wraps silently.
	 * An empty string returns 147, and "A" returns 21609 ^ 65 = 21544.
	 */
	private static final int checksum(String s) {
		byte[] bytes = s.getBytes();
		int key = 147;
		try {
			for (int n = bytes.length; n > 0;) {
				--n;
				key = key * 147 ^ bytes[n];
			}
		} catch (Exception e) {

		}
		return key;
	}

	/**
	 * Returns 0 until incrementUnlock has been called at least once; only after that does it
	 * return the real clock.
	 */
	public static long getTimeMillis() {
		if (messageCount >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}
	
	/**
	 * Each char is reduced by 1 and then XORed with its index, because subtraction binds tighter
	 * than ^. For example, 'A' (65) at index 2 gives 64 ^ 2 = 66, which is 'B'.
	 */
	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		int i = (char) 0;
		for (int j = 0; j < ac.length; j++) {
			ac[j] = (char) (ac[j] - 1 ^ i++);
		}
		return new String(ac);
	}

	/** RC4 stream cipher. */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int count) {
        // The indices are carried across calls through rc4IndexI and hashWord2, so consecutive
        // calls continue one keystream. initCipher must run first to reset them.
        int i = rc4IndexI;
        int j = hashWord2;
        for (int n = 0; n < count; n++) {
            i = i + 1 & 0xff;
            j = j + keyMap[i] & 0xff;
            byte tmp = keyMap[i];
            keyMap[i] = keyMap[j];
            keyMap[j] = tmp;
            // Each input byte is read before its output slot is written, so input and output may
            // be the same array at the same offset.
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyMap[keyMap[i] + keyMap[j] & 0xff]);
        }
        rc4IndexI = i;
        hashWord2 = j;
    }

	/** Sets the SHA-1 initial state. */
    private final void resetSha1() {
        // These five fields hold the SHA-1 chaining words h0 to h4, in this order, whatever their
        // names. They must be reset before each new digest.
        hashWord3 = 1732584193;
        hashWord1 = -271733879;
        colCount = -1732584194;
        frameIndex = 271733878;
        frameTotal = -1009589776;
        bitCount = 0L;
        bufferFill = 0;
        // Fresh buffers are needed because finishSha1 sets both to null.
        hashBuffer = new byte[64];
        historyScores = new int[80];
    }

	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	/** Processes one 64-byte SHA-1 block. */
	private void processSha1Block(byte[] data, int offset) {
		int w[] = historyScores;
		for (int t = 0; t < 16; t++) {
			// The top byte needs no mask, because shifting by 24 drops its sign-extended bits.
			w[t] = data[offset] << 24 | (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8
					| data[offset + 3] & 0xff;
			offset += 4;
		}

		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			// Rotate left by 1, the message-schedule expansion step.
			w[t] = x << 1 | x >>> 31;
		}

		int a = hashWord3;
		int b = hashWord1;
		int c = colCount;
		int d = frameIndex;
		int e = frameTotal;
		int t;

		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t]
					+ 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
					+ 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e
					+ w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t]
					- 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		hashWord3 += a;
		hashWord1 += b;
		colCount += c;
		frameIndex += d;
		frameTotal += e;
		// bitCount counts only whole blocks; finishSha1 adds the bytes still buffered.
		bitCount += 512;
	}

	/** Pads the last block, if not done yet, and writes the 20-byte digest. */
	private final void finishSha1(byte[] out, int offset) {
		byte[] q = hashBuffer;
		if (q != null) {
			int n = bufferFill;
			// The buffered byte count is converted to bits. For example, 2 blocks plus 10 bytes
			// gives 1024 + 80 = 1104 bits.
			long bits = bitCount + (n << 3);
			q[n++] = (byte) 128;

			// Past 56 bytes there is no room for the 8-byte length, so the padding spills into one
			// extra block. Exactly 56 still fits.
			if (n > 56) {
				while (n < 64) {
					q[n++] = 0;
				}

				processSha1Block(q, 0);
				n = 0;
			}

			while (n < 56) {
				q[n++] = 0;
			}

			// The message length goes big-endian into the last 8 bytes of the final block.
			writeInt(q, 56, (int) (bits >> 32));
			writeInt(q, 60, (int) bits);
			processSha1Block(q, 0);
			// Clearing these makes a second call skip padding and rewrite the same digest.
			// updateSha1 after this would fail until resetSha1 runs.
			hashBuffer = null;
			historyScores = null;
		}

		writeInt(out, offset, hashWord3);
		writeInt(out, offset + 4, hashWord1);
		writeInt(out, offset + 8, colCount);
		writeInt(out, offset + 12, frameIndex);
		writeInt(out, offset + 16, frameTotal);
	}

	private final byte[] digestSha1() {
		byte digest[] = new byte[20];
		finishSha1(digest, 0);
		return digest;
	}

	private final void updateSha1(byte data[], int off, int len) {
		// This tops up a partly filled buffer first. If len is too short to fill it, the bytes are
		// appended below instead.
		if (bufferFill > 0) {
			int need = 64 - bufferFill;
			if (len >= need) {
				System.arraycopy(data, off, hashBuffer, bufferFill, need);
				processSha1Block(hashBuffer, 0);
				bufferFill = 0;
				off += need;
				len -= need;
			}
		}

		// Whole blocks are hashed straight from the caller's array without copying.
		while (len >= 64) {
			processSha1Block(data, off);
			off += 64;
			len -= 64;
		}

		// Keeps bufferFill below 64; the remainder waits for the next update or for finishSha1.
		System.arraycopy(data, off, hashBuffer, bufferFill, len);
		bufferFill += len;
	}

	private void incrementUnlock() {
		++messageCount;
	}

	/**
	 * Reads a big-endian int; it is the inverse of writeInt.
	 */
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
				| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * Decrypts data with RC4 keyed by the SHA-1 of its header and the given key,
	 * and checks the SHA-1 digest stored at its end.
	 */
	private byte[] decryptPayload(byte[] secondaryKey, byte[] data) {
		// Input layout: byte 0 must equal difficultyLevel, bytes 1 to 7 are a plain header, and
		// everything from byte 8 is RC4 ciphertext. The minimum of 36 bytes is the 8-byte header,
		// an 8-byte length and flag, and a 20-byte digest.
		int dataLen = data.length;

		if (dataLen < 36 || data[0] != difficultyLevel) {
			throw new IllegalArgumentException();
		}

		resetSha1();
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by secondaryKey, so a different
		// header byte or key gives a different keystream.
		updateSha1(data, 1, 7);
		updateSha1(secondaryKey, 0, secondaryKey.length);
		initCipher(digestSha1());

		byte[] payload = new byte[dataLen - 8];
		// The trailing digest is decrypted too; it sits in the last 20 bytes of payload.
		rc4Crypt(data, 8, payload, 0, dataLen - 8);

		resetSha1();
		// The integrity digest covers the plain 8-byte header plus the decrypted payload without
		// its last 20 bytes. Since dataLen - 8 - 20 = dataLen - 28, a 100-byte input hashes 8 + 72
		// bytes.
		updateSha1(data, 0, 8);
		updateSha1(payload, 0, dataLen - 28);
		byte[] hash = digestSha1();

		// Any byte that differs from the stored digest throws, so a wrong key and corrupted data
		// fail the same way.
		for (int i = 0; i < 20; i++) {
			if (hash[i] != payload[(dataLen - 20 - 8) + i]) {
				throw new IllegalArgumentException();
			}
		}

		// The decrypted payload starts with a big-endian length, followed by a word that must be
		// -1 (all bits set).
		int payloadLen = readInt(payload, 0);
		int endFlag = readInt(payload, 4);

		// The result is sized from the stored length before the flag check, so a negative stored
		// length throws NegativeArraySizeException here.
		byte[] result = new byte[payloadLen];

		if (endFlag != -1) {
			throw new IllegalArgumentException();
		}

		// Copies the body between the 8-byte length/flag prefix and the 20-byte digest, for
		// example 64 bytes from a 100-byte input. The stored length must be at least dataLen - 36,
		// or arraycopy throws.
		System.arraycopy(payload, 8, result, 0, dataLen - 36);
		return result;
	}

	/**
	 * Builds a 16-byte key from two decoded 8-character strings. Any exception, including a failed
	 * digest or flag check, makes this return null.
	 */
	private byte[] loadCipherKey() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("37gg238e").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("21h<>h2b").getBytes(), 0, key, 8, 8);
			return decryptPayload(key, cipherKey);
		} catch (Exception e) {
			return null;
		}
	}

    private void loadResources() {
        try {
            cipherKey = loadCipherKey();
            int offset = 0;
            // Each table entry is a big-endian int read from the resource, stored as text
            for (int i = 0; i < stringTable.length; i++) {
                StringBuffer buf = new StringBuffer("");
                buf.append((cipherKey[offset] & 0xff) << 24 | (cipherKey[offset + 1] & 0xff) << 16 | (cipherKey[offset + 2] & 0xff) << 8 | cipherKey[offset + 3] & 0xff);
                stringTable[i] = buf.toString();
                offset += 4;
            }
            // The image data follows the 80-byte header
            this.backBuffer = Image.createImage(cipherKey, 80, cipherKey.length - 80);
            // The raw bytes are no longer needed once the table and image are built, and dropping
            // the reference lets them be reclaimed.
            cipherKey = null;
            if (this.backBuffer == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception xEx) {
            cipherKey = null;
            midlet.notifyDestroyed();
        }
    }

    public GameCanvas(MIDlet game, int accessLevel) {
        checksumSeed = 0L;
        midlet = game;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    @Override
    public void run() {
        // Each shown frame adds a fixed 64 ms, even when it overran, so from 0 the loop ends after
        // 32 shown frames at exactly 2048. While the canvas is hidden, nothing is added.
        while (checksumSeed < this.startMillis) {
            if (isShown()) {
                long startMillis = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startMillis);
                if (elapsed < this.frameDelayMs) {
                    try {
                        Thread.sleep(this.frameDelayMs - elapsed);
                    } catch (Exception xEx) {
                    }
                    checksumSeed += this.frameDelayMs;
                } else {
                    checksumSeed += this.frameDelayMs;
                }
            }
        }
        // The key checks subtract checksumSeed, so they depend on it ending at 2048 here.
        incrementUnlock();
        try {
            // Any exception from starting the game is swallowed, so this thread always ends.
            onLoadComplete();
        } catch (Exception xEx2) {
        }
    }

    public void onLoadComplete() {
        ((GameMidlet) midlet).prepareGame();
        ((GameMidlet) midlet).startGame();
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (messageCount >= 1) {
            return;
        }
        // Decodes one table entry per paint, up to 20, spreading the work over the splash frames.
        // The key checks read entries 7 and 9, so those must be decoded before the checks run.
        if (this.paintStep < 20) {
            stringTable[this.paintStep] = decodeString(stringTable[this.paintStep]);
            this.paintStep++;
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (this.backBuffer != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
            g.drawImage(this.backBuffer, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    private void updateFrame() {
    }

    public static boolean isFirstKeyValid() {
        // Returns true when the two values differ.
        return seedLong4 != checksum(stringTable[7]) - checksumSeed;
    }

    public static boolean isSecondKeyValid() {
        return seedLong5 != checksum(stringTable[9]) - checksumSeed;
    }
    /** Drops the directions a scene step held, so each step feeds only the keys it sets. */
    private void releaseDirectionKeys() {
        upHeld = downHeld = leftHeld = rightHeld = false;
    }

    /** Places the player's box and the held item at the position just entered. */
    private void refreshView() {
        updatePlayerBox();
        updateCompanionPosition();
    }

    /** Names the selected weapon in the top notice while a scene shows it in use. */
    private void showWeaponPrompt() {
        showNotice(LevelData.itemNames[activeIds[activeIndex]]);
    }
}
