/*
 * Stores resource data as public static fields of an abstract class with no methods: int fields
 * whose values run from 0 to 74, and int arrays of resource IDs in the two ranges named by the
 * comment above the arrays. The class comment calls the int fields attribute indices. Read that
 * way, a field's value means something only against an array longer than that value, and only
 * while that array keeps its written order. Every member is static, so all readers share one copy
 * per loaded class, and nothing needs to be called or initialized in order before a value is read.
 */
package app.resources;

/**
 *  文件：ResourceIds.java<br>
 *  描述：资源属性下标及属性数组<br>
 */
public abstract class ResourceIds {

    /**
     * None of these fields is final, so each value is read from this class at run time rather than
     * inlined into callers as a constant, and none can serve as a switch case label. A letter does
     * not pair a field with the array of the same letter: attrA is 10, yet styleableA holds only 9
     * entries, at positions 0 to 8.
     */
    public static int attrA = 10;
    /**
     * Values repeat freely across fields, for example attrA0, attrB3 and attrC1 all equal 1. Two
     * fields comparing equal therefore says nothing about whether they pick out the same resource
     * ID; that depends on which array each is applied to.
     */
    public static int attrA0 = 1;
    public static int attrA2 = 2;
    public static int attrA3 = 0;
    public static int attrA4 = 15;
    public static int attrA6 = 16;
    /**
     * At 70 this value is past the end of every array below except styleablej6, which has 75
     * entries.
     */
    public static int attrA7 = 70;
    /**
     * The single-letter fields attrA through attrR form one run from 10 to 27, rising by one per
     * letter with no gaps.
     */
    public static int attrB = 11;
    public static int attrB0 = 3;
    public static int attrB1 = 0;
    public static int attrB2 = 3;
    public static int attrB3 = 1;
    public static int attrB4 = 16;
    public static int attrB6 = 17;
    public static int attrB7 = 71;
    public static int attrC = 12;
    public static int attrC0 = 4;
    public static int attrC1 = 1;
    public static int attrC2 = 4;
    public static int attrC4 = 17;
    public static int attrC5 = 0;
    public static int attrC6 = 18;
    public static int attrC7 = 72;
    public static int attrD = 13;
    public static int attrD0 = 5;
    public static int attrD2 = 5;
    public static int attrD3 = 0;
    public static int attrD4 = 18;
    public static int attrD5 = 1;
    public static int attrD6 = 19;
    public static int attrD7 = 73;
    public static int attrE = 14;
    public static int attrE0 = 6;
    public static int attrE3 = 1;
    public static int attrE4 = 19;
    public static int attrE5 = 2;
    public static int attrE6 = 20;
    /**
     * At 74 this is the largest value of any field here, and it is the last position of
     * styleablej6 (75 entries, positions 0 to 74). Applied to any shorter array, it would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int attrE7 = 74;
    public static int attrF = 15;
    public static int attrF0 = 7;
    public static int attrF1 = 0;
    public static int attrF2 = 0;
    public static int attrF4 = 20;
    public static int attrF6 = 21;
    public static int attrG = 16;
    public static int attrG0 = 8;
    public static int attrG2 = 2;
    public static int attrG4 = 21;
    public static int attrG5 = 0;
    public static int attrG6 = 22;
    /**
     * After attrE7 reaches 74, attrG7 drops back to 0, and attrH7 and attrI7 follow with 1 and 2.
     * Fields that share a digit suffix therefore do not form one rising sequence.
     */
    public static int attrG7 = 0;
    public static int attrH = 17;
    public static int attrH0 = 9;
    public static int attrH2 = 4;
    public static int attrH3 = 0;
    public static int attrH4 = 22;
    public static int attrH5 = 1;
    public static int attrH6 = 23;
    public static int attrH7 = 1;
    public static int attrI = 18;
    public static int attrI0 = 10;
    public static int attrI2 = 7;
    public static int attrI3 = 1;
    public static int attrI4 = 23;
    public static int attrI5 = 2;
    public static int attrI6 = 24;
    public static int attrI7 = 2;
    public static int attrJ = 19;
    public static int attrJ0 = 11;
    public static int attrJ1 = 0;
    public static int attrJ3 = 2;
    public static int attrJ5 = 3;
    public static int attrJ6 = 25;
    public static int attrK = 20;
    public static int attrK0 = 12;
    public static int attrK1 = 1;
    public static int attrK2 = 1;
    public static int attrK3 = 3;
    public static int attrK5 = 4;
    public static int attrK6 = 26;
    public static int attrL = 21;
    public static int attrL0 = 13;
    public static int attrL1 = 2;
    public static int attrL2 = 2;
    public static int attrL3 = 4;
    public static int attrL5 = 5;
    public static int attrL6 = 27;
    public static int attrM = 22;
    public static int attrM0 = 14;
    public static int attrM2 = 3;
    public static int attrM4 = 0;
    public static int attrM5 = 6;
    public static int attrM6 = 28;
    public static int attrN = 23;
    public static int attrN0 = 15;
    public static int attrN2 = 4;
    public static int attrN3 = 0;
    public static int attrN5 = 7;
    public static int attrN6 = 29;
    public static int attrO = 24;
    public static int attrO0 = 16;
    public static int attrO2 = 5;
    public static int attrO3 = 1;
    public static int attrO5 = 8;
    public static int attrO6 = 30;
    public static int attrP = 25;
    public static int attrP0 = 17;
    public static int attrP2 = 7;
    public static int attrP3 = 2;
    public static int attrP5 = 9;
    public static int attrP6 = 31;
    public static int attrQ = 26;
    public static int attrQ0 = 18;
    public static int attrQ2 = 8;
    public static int attrQ4 = 0;
    public static int attrQ5 = 10;
    public static int attrQ6 = 32;
    public static int attrR = 27;
    public static int attrR0 = 19;
    public static int attrR2 = 9;
    public static int attrR5 = 11;
    public static int attrR6 = 33;
    public static int attrS0 = 20;
    public static int attrS1 = 0;
    public static int attrS2 = 10;
    public static int attrS3 = 0;
    public static int attrS5 = 12;
    public static int attrS6 = 34;
    public static int attrT0 = 21;
    public static int attrT1 = 1;
    public static int attrT3 = 1;
    public static int attrT5 = 13;
    public static int attrT6 = 35;
    public static int attrU0 = 22;
    public static int attrU1 = 2;
    public static int attrU2 = 0;
    public static int attrU3 = 2;
    public static int attrU4 = 0;
    public static int attrU5 = 14;
    public static int attrU6 = 36;
    /**
     * The single-letter run restarts here: attrV is 0, attrW is 2, attrY is 0 and attrZ is 1.
     * These values cannot be ordered by letter together with attrA to attrR.
     */
    public static int attrV = 0;
    public static int attrV0 = 23;
    public static int attrV1 = 3;
    public static int attrV2 = 1;
    public static int attrV3 = 3;
    public static int attrV4 = 1;
    public static int attrV5 = 15;
    public static int attrV6 = 37;
    public static int attrW = 2;
    public static int attrW0 = 24;
    public static int attrW1 = 4;
    public static int attrW2 = 2;
    public static int attrW3 = 4;
    public static int attrW4 = 2;
    public static int attrW5 = 16;
    public static int attrW6 = 38;
    public static int attrX0 = 25;
    public static int attrX1 = 5;
    public static int attrX2 = 3;
    public static int attrX4 = 3;
    public static int attrX5 = 17;
    public static int attrX6 = 39;
    public static int attrY = 0;
    public static int attrY0 = 26;
    public static int attrY1 = 6;
    public static int attrY2 = 4;
    public static int attrY3 = 0;
    public static int attrY4 = 4;
    public static int attrY5 = 18;
    public static int attrY6 = 40;
    public static int attrZ = 1;
    public static int attrZ0 = 27;
    public static int attrZ2 = 5;
    public static int attrZ3 = 1;
    public static int attrZ4 = 5;
    public static int attrZ5 = 19;
    public static int attrZ6 = 41;
    public static int attra0 = 2;
    public static int attra1 = 28;
    public static int attra2 = 0;
    public static int attra3 = 6;
    public static int attra4 = 2;
    public static int attra5 = 6;
    public static int attra6 = 20;
    public static int attra7 = 42;
    /**
     * attrb through attrj run from 0 to 8, one per letter. attrb, attrm and attrq all equal 0, so
     * each restart marks a separate group of positions rather than a continuation.
     */
    public static int attrb = 0;
    public static int attrb0 = 3;
    public static int attrb1 = 29;
    public static int attrb2 = 1;
    public static int attrb3 = 7;
    public static int attrb4 = 3;
    public static int attrb5 = 7;
    public static int attrb6 = 21;
    public static int attrb7 = 43;
    public static int attrc = 1;
    public static int attrc0 = 4;
    public static int attrc1 = 30;
    public static int attrc2 = 2;
    public static int attrc3 = 8;
    public static int attrc4 = 4;
    public static int attrc5 = 8;
    public static int attrc6 = 22;
    public static int attrc7 = 44;
    public static int attrd = 2;
    public static int attrd0 = 5;
    public static int attrd1 = 31;
    public static int attrd2 = 3;
    public static int attrd3 = 9;
    public static int attrd4 = 5;
    public static int attrd5 = 9;
    public static int attrd6 = 23;
    public static int attrd7 = 45;
    public static int attre = 3;
    public static int attre0 = 6;
    public static int attre1 = 32;
    public static int attre2 = 4;
    public static int attre4 = 6;
    public static int attre6 = 24;
    public static int attre7 = 46;
    public static int attrf = 4;
    public static int attrf0 = 7;
    public static int attrf1 = 33;
    public static int attrf2 = 5;
    public static int attrf4 = 7;
    public static int attrf6 = 25;
    public static int attrf7 = 47;
    public static int attrg = 5;
    public static int attrg0 = 8;
    public static int attrg1 = 34;
    public static int attrg2 = 6;
    public static int attrg3 = 0;
    public static int attrg4 = 8;
    public static int attrg5 = 2;
    public static int attrg6 = 26;
    public static int attrg7 = 48;
    public static int attrh = 6;
    public static int attrh0 = 9;
    public static int attrh1 = 35;
    public static int attrh2 = 7;
    public static int attrh3 = 1;
    public static int attrh4 = 9;
    public static int attrh5 = 3;
    public static int attrh7 = 49;
    public static int attri = 7;
    public static int attri0 = 10;
    public static int attri1 = 36;
    public static int attri2 = 8;
    public static int attri3 = 2;
    public static int attri4 = 10;
    public static int attri5 = 4;
    public static int attri6 = 0;
    public static int attri7 = 50;
    public static int attrj = 8;
    public static int attrj0 = 11;
    public static int attrj1 = 37;
    public static int attrj2 = 9;
    public static int attrj3 = 3;
    public static int attrj4 = 11;
    public static int attrj5 = 5;
    public static int attrj7 = 51;
    public static int attrk0 = 12;
    public static int attrk1 = 39;
    public static int attrk2 = 10;
    public static int attrk3 = 4;
    public static int attrk5 = 6;
    public static int attrk6 = 0;
    public static int attrk7 = 52;
    public static int attrl0 = 13;
    public static int attrl1 = 40;
    public static int attrl2 = 11;
    public static int attrl3 = 6;
    public static int attrl4 = 0;
    public static int attrl6 = 1;
    public static int attrl7 = 53;
    public static int attrm = 0;
    public static int attrm0 = 14;
    public static int attrm1 = 41;
    public static int attrm2 = 12;
    public static int attrm3 = 7;
    public static int attrm4 = 1;
    public static int attrm6 = 2;
    public static int attrm7 = 54;
    public static int attrn = 1;
    public static int attrn0 = 15;
    public static int attrn2 = 13;
    public static int attrn3 = 8;
    public static int attrn4 = 2;
    public static int attrn6 = 3;
    public static int attrn7 = 55;
    public static int attro = 2;
    public static int attro0 = 16;
    public static int attro2 = 14;
    public static int attro3 = 9;
    public static int attro4 = 3;
    public static int attro5 = 0;
    public static int attro6 = 4;
    public static int attro7 = 56;
    public static int attrp0 = 17;
    public static int attrp2 = 15;
    public static int attrp3 = 10;
    public static int attrp4 = 4;
    public static int attrp5 = 1;
    public static int attrp6 = 5;
    public static int attrp7 = 57;
    /**
     * attrq through attrz run from 0 to 9, the longest single-letter run that starts at 0.
     */
    public static int attrq = 0;
    public static int attrq0 = 18;
    public static int attrq1 = 0;
    public static int attrq2 = 16;
    public static int attrq4 = 5;
    public static int attrq5 = 2;
    public static int attrq6 = 6;
    public static int attrq7 = 58;
    public static int attrr = 1;
    public static int attrr0 = 19;
    public static int attrr1 = 1;
    public static int attrr2 = 17;
    public static int attrr4 = 6;
    public static int attrr5 = 3;
    public static int attrr6 = 7;
    public static int attrr7 = 59;
    public static int attrs = 2;
    public static int attrs0 = 20;
    public static int attrs2 = 18;
    public static int attrs3 = 0;
    public static int attrs4 = 7;
    public static int attrs5 = 4;
    public static int attrs6 = 8;
    public static int attrs7 = 60;
    public static int attrt = 3;
    public static int attrt0 = 21;
    public static int attrt1 = 0;
    public static int attrt2 = 19;
    public static int attrt3 = 1;
    public static int attrt4 = 8;
    public static int attrt5 = 5;
    public static int attrt6 = 9;
    public static int attrt7 = 61;
    public static int attru = 4;
    public static int attru0 = 22;
    public static int attru1 = 1;
    public static int attru2 = 21;
    public static int attru3 = 2;
    public static int attru4 = 9;
    public static int attru5 = 6;
    public static int attru6 = 10;
    public static int attru7 = 62;
    public static int attrv = 5;
    public static int attrv0 = 24;
    public static int attrv1 = 2;
    public static int attrv2 = 22;
    public static int attrv3 = 3;
    public static int attrv4 = 10;
    public static int attrv5 = 7;
    public static int attrv6 = 11;
    public static int attrv7 = 65;
    public static int attrw = 6;
    public static int attrw2 = 23;
    public static int attrw4 = 11;
    public static int attrw5 = 8;
    public static int attrw6 = 12;
    public static int attrw7 = 66;
    public static int attrx = 7;
    public static int attrx0 = 0;
    public static int attrx3 = 0;
    public static int attrx4 = 12;
    public static int attrx5 = 9;
    public static int attrx6 = 13;
    public static int attrx7 = 67;
    public static int attry = 8;
    public static int attry2 = 0;
    public static int attry3 = 1;
    public static int attry4 = 13;
    public static int attry6 = 14;
    public static int attry7 = 68;
    public static int attrz = 9;
    public static int attrz0 = 0;
    public static int attrz2 = 1;
    public static int attrz4 = 14;
    public static int attrz5 = 0;
    public static int attrz6 = 15;
    public static int attrz7 = 69;

    // 属性数组：系统属性（0x0101xxxx）与应用属性（0x7F04xxxx）的资源 ID
    public static int[] styleableA = {
            16842964, 16843919, 16844096, 2130969056, 2130969085, 2130969545, 2130969546, 2130969547,
            2130969953
    };

    /**
     * Four IDs in ascending order, so valid positions are 0 to 3. Inserting, removing or
     * reordering an entry shifts the position of every later ID, so any index field aimed at a
     * later entry would then read a different ID.
     */
    public static int[] styleablek = {
            2130969944, 2130969945, 2130969949, 2130969950
    };

    /**
     * Three consecutive IDs, 2130969541 to 2130969543, at positions 0 to 2.
     */
    public static int[] styleablel = {
            2130969541, 2130969542, 2130969543
    };

    /**
     * All 28 entries are in the larger, application range, so positions 0 to 27 are valid and none
     * of them holds a system-range ID.
     */
    public static int[] styleablep = {
            2130968654, 2130968672, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687,
            2130968688, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697,
            2130968698, 2130968699, 2130968700, 2130969223, 2130969224, 2130969469, 2130969636, 2130969640, 2130969723,
            2130969725, 2130970201, 2130970202
    };

    /**
     * The one system-range ID, 16843065, comes first because it is numerically smallest; the 15
     * application-range IDs follow at positions 1 to 15.
     */
    public static int[] styleableS = {
            16843065, 2130969206, 2130969246, 2130969249, 2130969254, 2130969650, 2130969885,
            2130969887, 2130970160, 2130970163, 2130970180, 2130970213, 2130970219, 2130970221, 2130970222, 2130970223
    };

    /**
     * Holds 17 application-range IDs. 2130969056 sits at position 2 here but at position 3 in
     * styleableA, so the same ID has a different position in each array that holds it.
     */
    public static int[] styleableT = {
            2130968628, 2130968681, 2130969056, 2130969119, 2130969120, 2130969121, 2130969122,
            2130969123, 2130969124, 2130969125, 2130969210, 2130969646, 2130969715, 2130969739, 2130969741, 2130969742,
            2130969812
    };

    /**
     * Five entries. 2130969861 is at position 3 here, at position 22 in styleableX and at position
     * 0 in styleablez3, which again shows that a position is tied to one array.
     */
    public static int[] styleableU = {
            16843072, 2130968924, 2130969268, 2130969861, 2130969872
    };

    /**
     * Holds 25 entries, the first three in the system range. The pair 2130969861 and 2130969872
     * sits at positions 22 and 23.
     */
    public static int[] styleableX = {
            16843039, 16843040, 16843840, 2130968681, 2130968709, 2130968710, 2130968711, 2130968712,
            2130968713, 2130968714, 2130968716, 2130968717, 2130968718, 2130968719, 2130969195, 2130969574, 2130969575,
            2130969576, 2130969739, 2130969741, 2130969742, 2130969746, 2130969861, 2130969872, 2130969884
    };

    /**
     * Eleven consecutive IDs, 2130968774 to 2130968784, so the entry at position i equals
     * 2130968774 + i; for example, position 10 holds 2130968784. The sum holds only because this
     * array has no gaps.
     */
    public static int[] styleablew0 = {
            2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780,
            2130968781, 2130968782, 2130968783, 2130968784
    };

    /**
     * Holds 42 entries, the second longest here; positions 0 to 6 are system-range IDs and 7 to 41
     * are application-range IDs.
     */
    public static int[] styleabley0 = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968794,
            2130968795, 2130968799, 2130968800, 2130968803, 2130968804, 2130968805, 2130968807, 2130968808, 2130968809,
            2130968810, 2130968811, 2130968812, 2130968813, 2130968818, 2130968819, 2130968820, 2130968822, 2130968836,
            2130968837, 2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130969073, 2130969207, 2130969227,
            2130969232, 2130969822, 2130969861, 2130969872, 2130969890, 2130970078, 2130970093
    };

    /**
     * Seven application-range IDs, positions 0 to 6.
     */
    public static int[] styleablen1 = {
            2130968793, 2130968814, 2130968815, 2130968816, 2130969858, 2130969914, 2130969915
    };

    public static int[] styleableo1 = {
            2130969245, 2130969248, 2130969250, 2130969252, 2130969253
    };

    /**
     * Two entries, so only positions 0 and 1 are valid.
     */
    public static int[] styleablep1 = {
            2130968832, 2130968835
    };

    public static int[] styleables1 = {
            2130968833, 2130969608, 2130969859
    };

    /**
     * Holds 33 application-range IDs, positions 0 to 32.
     */
    public static int[] styleablew1 = {
            2130968848, 2130968849, 2130968850, 2130968851, 2130968852, 2130968853, 2130968964,
            2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
            2130969105, 2130969106, 2130969118, 2130969188, 2130969639, 2130969842, 2130969844, 2130969954, 2130969965,
            2130969967, 2130970129, 2130970131, 2130970132, 2130970139, 2130970140, 2130970143, 2130970146
    };

    public static int[] styleablex1 = {
            2130969479, 2130969480
    };

    /**
     * All three IDs also appear in styleableX, at positions 3, 18 and 21 there, against 0, 1 and 2
     * here.
     */
    public static int[] styleabley1 = {
            2130968681, 2130969739, 2130969746
    };

    /**
     * Seven entries; 2130969056 at position 1 is one of the IDs shared with styleableA and
     * styleableT.
     */
    public static int[] styleablez1 = {
            2130968847, 2130969056, 2130969108, 2130969109, 2130969207, 2130969890, 2130969903
    };

    public static int[] styleableA1 = {
            2130968707, 2130968708
    };

    /**
     * Holds 17 entries. It begins with 16842766, which also leads styleablex2, styleableE2,
     * styleablel5 and styleablej6.
     */
    public static int[] styleableD1 = {
            16842766, 2130968681, 2130968682, 2130968728, 2130969056, 2130969073, 2130969126,
            2130969127, 2130969207, 2130969225, 2130969638, 2130969785, 2130969822, 2130969861, 2130969872, 2130969890,
            2130970195
    };

    /**
     * A single entry, so 0 is the only valid position; the same ID is position 0 of styleableA1.
     */
    public static int[] styleableE1 = {
            2130968707
    };

    public static int[] styleableG1 = {
            2130968681, 2130969572, 2130969574, 2130969575, 2130969576
    };

    public static int[] styleableH1 = {
            2130969220, 2130969550
    };

    public static int[] styleableI1 = {
            16843017, 16843264, 2130969190
    };

    /**
     * Nine application-range IDs, positions 0 to 8.
     */
    public static int[] styleableM1 = {
            2130969572, 2130969574, 2130969575, 2130969576, 2130969739, 2130969741, 2130969742,
            2130969744, 2130969746
    };

    public static int[] styleableN1 = {
            2130969244, 2130969251, 2130970176, 2130970178, 2130970179
    };

    public static int[] styleableO1 = {
            2130968931, 2130968932, 2130968947, 2130969249, 2130969253
    };

    public static int[] styleableP1 = {
            2130968674, 2130968675, 2130968676, 2130968677, 2130968681
    };

    /**
     * Six consecutive IDs, 2130969577 to 2130969582, so position i holds 2130969577 + i.
     */
    public static int[] styleableQ1 = {
            2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582
    };

    /**
     * Seven entries: two system-range IDs at positions 0 and 1, then five application-range IDs.
     */
    public static int[] styleableR1 = {
            16843296, 16843916, 2130969048, 2130969909, 2130969910, 2130969911, 2130969912
    };

    /**
     * Holds 24 entries with seven system-range IDs first. Positions 2 to 5 hold 16843191 to
     * 16843194, the same four IDs that open styleableT2.
     */
    public static int[] styleableZ1 = {
            16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968681,
            2130968682, 2130968975, 2130969056, 2130969226, 2130969228, 2130969230, 2130969231, 2130969233, 2130969234,
            2130969733, 2130969822, 2130969861, 2130969872, 2130969956, 2130969957, 2130970145
    };

    /**
     * Six entries. The first two, 16842766 and 16843027, match the first two of styleableE2, but
     * the arrays differ from position 2 on.
     */
    public static int[] styleablex2 = {
            16842766, 16843027, 2130968761, 2130969256, 2130969861, 2130969872
    };

    public static int[] styleableE2 = {
            16842766, 16843027, 2130968792, 2130969256, 2130969858, 2130969861, 2130969872,
            2130969915
    };

    /**
     * Holds 11 entries; only position 0, 16843277, is in the system range.
     */
    public static int[] styleableJ2 = {
            16843277, 2130968681, 2130969004, 2130969005, 2130969006, 2130969007, 2130969721,
            2130969799, 2130970239, 2130970240, 2130970241
    };

    /**
     * Ten entries: the four system-range IDs at positions 0 to 3, followed by six
     * application-range IDs.
     */
    public static int[] styleableT2 = {
            16843191, 16843192, 16843193, 16843194, 2130969265, 2130969279, 2130969280, 2130969287,
            2130969288, 2130969293
    };

    public static int[] styleablee3 = {
            16843237, 2130968769, 2130968794, 2130968796, 2130968797, 2130968798, 2130968799,
            2130969822, 2130969861, 2130969872, 2130969946, 2130969956, 2130969957
    };

    /**
     * Holds 11 entries, the first a system-range ID.
     */
    public static int[] styleablef3 = {
            16843015, 2130968754, 2130968756, 2130968758, 2130968759, 2130968764, 2130968785,
            2130968801, 2130969074, 2130969081, 2130970197
    };

    public static int[] styleableq3 = {
            2130969947, 2130969948
    };

    public static int[] styleabler3 = {
            2130969022, 2130969024, 2130969025, 2130969027, 2130969471
    };

    public static int[] styleablew3 = {
            2130968764, 2130970197
    };

    /**
     * Holds only the pair 2130969861 and 2130969872, at positions 0 and 1. The same pair appears
     * in many other arrays, such as styleableU, styleableX and styleablej6, each time at its own
     * positions.
     */
    public static int[] styleablez3 = {
            2130969861, 2130969872
    };

    public static int[] styleableC3 = {
            2130969003, 2130969955
    };

    public static int[] styleableF3 = {
            2130970103, 2130970104, 2130970105, 2130970106, 2130970165, 2130970166, 2130970167
    };

    public static int[] styleableG3 = {
            16843958, 16844144, 16844159, 2130969186, 2130969549
    };

    /**
     * Three entries. 16844159 and 2130969549 also appear in styleableG3, at positions 2 and 4
     * there.
     */
    public static int[] styleableM3 = {
            16842804, 16844159, 2130969549
    };

    public static int[] styleableQ3 = {
            2130968681, 2130968834, 2130969297
    };

    public static int[] styleableR3 = {
            2130969569, 2130969571, 2130969715, 2130969966, 2130970130
    };

    /**
     * Twelve entries: three system-range IDs, then nine application-range IDs.
     */
    public static int[] styleableX3 = {
            16843093, 16843097, 16843173, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090,
            2130969093, 2130969107, 2130969573, 2130969861
    };

    /**
     * Holds 24 application-range IDs, positions 0 to 23.
     */
    public static int[] styleablek4 = {
            2130968615, 2130968681, 2130969056, 2130969221, 2130969222, 2130969229, 2130969263,
            2130969264, 2130969266, 2130969269, 2130969271, 2130969272, 2130969276, 2130969277, 2130969278, 2130969290,
            2130969291, 2130969292, 2130969293, 2130969464, 2130969465, 2130969468, 2130969643, 2130969645
    };

    public static int[] styleableJ4 = {
            2130968846, 2130968956, 2130969085, 2130969092, 2130969094, 2130969095, 2130969199,
            2130969200, 2130969274, 2130969286, 2130969647, 2130969739, 2130969744, 2130969746, 2130969845, 2130969861,
            2130969872, 2130969963
    };

    /**
     * Holds 38 entries, four of them system-range IDs at positions 0 to 3.
     */
    public static int[] styleableK4 = {
            16842931, 16842964, 16842973, 16843039, 2130968731, 2130969024, 2130969025, 2130969046,
            2130969056, 2130969070, 2130969199, 2130969264, 2130969267, 2130969270, 2130969271, 2130969272, 2130969273,
            2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969289,
            2130969291, 2130969293, 2130969294, 2130969645, 2130969861, 2130969872, 2130969942, 2130969959, 2130969960,
            2130969961, 2130969962, 2130970154
    };

    /**
     * A single ID, which is also position 1 of styleables1.
     */
    public static int[] styleableL4 = {
            2130969608
    };

    public static int[] styleableN4 = {
            2130969651, 2130970200
    };

    public static int[] styleableO4 = {
            2130969257
    };

    public static int[] styleableP4 = {
            2130968715
    };

    public static int[] styleableR4 = {
            16842804, 16843039, 16843087, 16843088, 2130968681, 2130969009, 2130969011, 2130969056,
            2130969189, 2130969208, 2130969545, 2130969546, 2130969715, 2130969956, 2130969957, 2130970075, 2130970128
    };

    /**
     * Holds 29 entries: seven system-range IDs at positions 0 to 6, then 22 application-range IDs.
     */
    public static int[] styleableS4 = {
            16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968641,
            2130968642, 2130968657, 2130968670, 2130968681, 2130968836, 2130968923, 2130969010, 2130969196, 2130969199,
            2130969208, 2130969235, 2130969472, 2130969795, 2130969796, 2130969851, 2130969852, 2130969853, 2130969964,
            2130969976, 2130970196, 2130970210
    };

    /**
     * Ten IDs from 2130968970 to 2130968980 with 2130968975 left out. Position 4 holds 2130968974
     * but position 5 holds 2130968976, so a position cannot be found by subtracting the first ID.
     */
    public static int[] styleableT4 = {
            2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968976, 2130968977,
            2130968978, 2130968979, 2130968980
    };

    public static int[] styleablee5 = {
            2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963,
            2130969861, 2130969872, 2130969956, 2130969957
    };

    public static int[] styleablef5 = {
            16843039, 16843040, 16843840, 2130968681, 2130968709, 2130968969, 2130969861, 2130969872
    };

    /**
     * Holds 41 entries; positions 0 to 5 are system-range IDs.
     */
    public static int[] styleablel5 = {
            16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968786, 2130969197,
            2130969198, 2130969463, 2130969466, 2130969652, 2130970100, 2130970101, 2130970102, 2130970107, 2130970108,
            2130970109, 2130970113, 2130970114, 2130970115, 2130970116, 2130970117, 2130970121, 2130970122, 2130970123,
            2130970124, 2130970160, 2130970161, 2130970162, 2130970164, 2130970168, 2130970169, 2130970170, 2130970171,
            2130970172, 2130970173, 2130970174, 2130970175, 2130970177, 2130970179
    };

    public static int[] styleablem5 = {
            2130969918, 2130969919, 2130969920
    };

    public static int[] styleablen5 = {
            16843039, 2130968613, 2130968644, 2130968678, 2130968681, 2130968682, 2130969056,
            2130969634, 2130969861, 2130969872
    };

    public static int[] styleabley5 = {
            2130970224
    };

    public static int[] styleableA5 = {
            2130970197
    };

    /**
     * Three entries, all in the system range; no application-range ID appears.
     */
    public static int[] styleableB5 = {
            16842754, 16842994, 16843087
    };

    /**
     * Holds 27 application-range IDs, mostly consecutive but with gaps, for example after
     * 2130970005 and 2130970008. Positions therefore cannot be computed by offset past those
     * points.
     */
    public static int[] styleableF5 = {
            2130969984, 2130969985, 2130969986, 2130969987, 2130969988, 2130969989, 2130969990,
            2130969991, 2130969992, 2130969993, 2130969994, 2130969995, 2130969996, 2130969997, 2130969998, 2130969999,
            2130970000, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970007, 2130970008, 2130970010,
            2130970011, 2130970012
    };

    public static int[] styleableh6 = {
            2130970083
    };

    /**
     * At 75 entries this is the longest array, positions 0 to 74, with seven system-range IDs
     * first. It is the only array that the largest field values, 70 to 74, fit within.
     */
    public static int[] styleablej6 = {
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968736,
            2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968745,
            2130968746, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968990, 2130968991,
            2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969082, 2130969083, 2130969091, 2130969202,
            2130969203, 2130969204, 2130969205, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969750,
            2130969751, 2130969752, 2130969753, 2130969754, 2130969766, 2130969767, 2130969768, 2130969780, 2130969781,
            2130969782, 2130969861, 2130969872, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940,
            2130969941, 2130969973, 2130969974, 2130969975
    };

    /**
     * Three entries: one system-range ID, 16842804, then two application-range IDs.
     */
    public static int[] styleableF7 = {
            16842804, 2130969071, 2130969072
    };

    /**
     * Nine entries, seven of them system-range IDs at positions 0 to 6 and two application-range
     * IDs at positions 7 and 8.
     */
    public static int[] styleableJ7 = {
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968681,
            2130969889
    };

}
