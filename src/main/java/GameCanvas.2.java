import javax.microedition.lcdui.Canvas;

// Game screen canvas: shared static and instance state, plus the static setup
// of the two fonts, the per-object tables and the encoded byte table.
public final class GameCanvas
        extends Canvas
        implements Tickable, Runnable {

    /**
     * Everything static here is shared by all GameCanvas instances and outlives any one of them;
     * only upHeld and downHeld belong to a single canvas. The cache holds at most 20 entries, at
     * indices 0 to 19.
     */
    private static String[] stringCache = new String[20];
    /**
     * The length must match the static block below, which writes every index from 0 to 518, so
     * change both together.
     */
    private static byte[] cipherKey = new byte[519];
    /**
     * The count restarts at 0 whenever the class is loaded.
     */
    private static int decodeCount = 0;
    /**
     * Both fonts read arrays from FontData, so FontData is initialized as part of this class's
     * initialization. These fonts are public static, so every user of GameCanvas shares the same
     * two objects.
     */
    public static BitmapFont largeFont = new BitmapFont((short) 3, FontData.largeGlyphs, (byte) 35, FontData.largeWidths);
    public static BitmapFont textFont = new BitmapFont((short) 2, FontData.smallGlyphs, (byte) 17, FontData.smallWidths);
    private static final int h = textFont.getHeight();
    private boolean upHeld;
    private boolean downHeld;
    public static boolean debugMode = false;
    /**
     * Being a byte, phase holds only values from -128 to 127.
     */
    public static byte phase = 1;
    /**
     * This is integer division on the text font height, worked out once at class load, so it must
     * stay below h. A height of 13 gives 10 and a height of 14 gives 9, with the fraction dropped.
     * A height over 130 gives 0, and a height of 0 would throw ArithmeticException and fail class
     * initialization.
     */
    private static final int TARGET_FPS = 130 / h;
    /**
     * Both start as null, so any code that indexes levelData or mapWidths needs them assigned
     * first.
     */
    private static byte[] levelData = null;
    private static int[] mapWidths = null;
    /**
     * The enemy tables on this and the next four lines have three slots each, and so does bulletX.
     * One index is therefore valid across all of them. Resize them together, or a loop bounded by
     * one table will run past another.
     */
    private static boolean[] collected = new boolean[3];
    private static int[] enemyCooldown = new int[3];
    private static byte[] enemyState = new byte[3];
    private static int[] enemyX = new int[3];
    private static int[] enemyY = new int[3];
    private static boolean[] enemyAlive = new boolean[3];
    private static int[] bulletX = new int[3];
    private static int lastWaveForce = 5;
    /**
     * This table has four slots, unlike the three-slot tables above, so an index valid here is not
     * always valid there.
     */
    private static int[] hotspots = new int[4];
    /**
     * Both start at -1 rather than Java's default 0, so a test against 0 does not match the
     * starting value.
     */
    private static int cursorSave = -1;
    private static int exitY = -1;
    private static boolean bossActive = false;
    /**
     * These four public tables have five slots each. Keep their lengths equal for the same reason
     * as the three-slot tables above. Other classes can write them directly.
     */
    public static int[] barX = new int[5];
    public static int[] barY = new int[5];
    public static int[] shotSpeed = new int[5];
    public static int[] shotPhase = new int[5];
    /**
     * Both flags start true and are public static, so any class can change them, and the change
     * applies to every canvas.
     */
    public static boolean keyboardLocked = true;
    public static boolean exitOpen = true;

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
}
