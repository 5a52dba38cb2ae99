/*
 * Base canvas holding game-wide shared state: screen size, resource prefix, the sprite and
 * frame-set registries, a per-key state array written by the key callbacks, fixed-point trig
 * tables, and int-array persistence through RMS. buildTables must run before sin or cos, because
 * both read sineTable, which starts null. imageSetNames must be filled before FrameSet.getFrames
 * is asked for an index. loadInts and saveInts share record 1 of the named store, and each opens
 * and closes it per call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base Canvas with input tracking, sprite/frame-set helpers, fixed-point
 * sine/cosine tables, integer sqrt and persistence helpers.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    public int frameRate = 30;

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static boolean manualDoubleBuffer = false;
    public static String resourcePrefix = "/";

    public static Sprite[] sprites;
    public static FrameSet[] imageSets;
    public static String[] imageSetNames;
    public int currentScreen = -4;

    /**
     * The callbacks use indexes 0..18: 0-3 are up, down, left and right, 4 is fire, 5 is select, 6
     * is the soft key, 7 is star, 8 is pound, and 9 + d holds digit d.
     */
    public byte[] keyStates = new byte[20];
    public byte pressThreshold = 3;
    public byte holdThreshold = 1;

    public Image backBuffer;
    public int frameCount;
    public Graphics graphics = null;

    /**
     * Quarter-wave sine at a scale of 4096, indexed in steps where 64 is 90 degrees and 256 is a
     * full turn.
     */
    public short[] sineTable;
    /**
     * Arctangent of i/32 for i in 0..32, in units of 1/256 of a sineTable step.
     */
    public short[] arcTable;
    /**
     * Arccosine of k/256 for k in 0..256, in the same units as arcTable.
     */
    public short[] quarterTable;

    public RecordStore recordStore = null;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        sprites = new Sprite[5];
        // Every slot gets an empty FrameSet so getFrames can test loaded without a null check; the
        // sprites slots stay null.
        imageSets = new FrameSet[50];
        for(int i = 0; i < imageSets.length; ++i) {
            imageSets[i] = new FrameSet();
        }
    }

    /** Fills sineTable[0..64] (64 = 90 deg), arcTable[0..32], and quarterTable[0..256]. */
    public final void buildTables() {
        sineTable = new short[65];

        // Unit vectors for steps 0..64 in 16.16 fixed point, where 65536 is 1.0. arcTable and
        // quarterTable are derived from them after sineTable.
        int[] ci = new int[65];
        int[] si = new int[65];

        ci[0] = 1 << 16;
        si[0] = 0;
        ci[64] = 0;
        si[64] = 1 << 16;

        // The table is filled coarse to fine. k = 32 fills step 32 from steps 0 and 64, k = 16
        // fills 16 and 48, and k = 1 fills the odd steps, so neighbours j - k and j + k are
        // already set.
        for(int k = 32; k > 0; k = k / 2) {
            for(int j = k; j < 64; j += k + k) {
                ci[j] = ci[j + k] + ci[j - k];
                si[j] = si[j + k] + si[j - k];

                // The sum of the neighbours is quartered with rounding, since bit 1 is half of 4.
                // This keeps each component at most 2^15, so the sum of squares fits in an int.
                // Only the direction matters, because dividing by norm restores unit length.
                ci[j] += ci[j] & 2;
                si[j] += si[j] & 2;

                ci[j] >>= 2;
                si[j] >>= 2;

                // For step 32, both components are 16384 and norm = isqrt(536870912) = 23170. Then
                // (16384 << 16) / 23170 = 46341, about 65536 * cos 45 degrees.
                int norm = isqrt(ci[j] * ci[j] + si[j] * si[j]);
                ci[j] = (ci[j] << 16) / norm;
                si[j] = (si[j] << 16) / norm;

                // (si << 14) >> 17 is si >> 3, and adding its low bit before the final shift
                // rounds. The entry is therefore si / 16 rounded, so 46341 gives 2896.
                sineTable[j] = (short)(((si[j] << 14) >> 17) + (((si[j] << 14) >> 17) & 1) >> 1);
            }
        }

        // The loop writes only steps 1..63. Step 0 keeps the array default of 0, and step 64 is
        // set here to 1.0.
        sineTable[64] = 4096;

        arcTable = new short[33];
        int l = 0;
        for(int i1 = 0; i1 <= 32; i1++) {
            // This advances l to the first step whose tangent si/ci reaches i1/32, using
            // cross-multiplication instead of division. l never moves back, because the target
            // grows with i1.
            for(; 32 * si[l] < i1 * ci[l]; l++) ;
            int i2 = 0;
            if(l > 0) {
                // j1 is the cross product of the neighbouring unit vectors, and j2 is a 16.16
                // fraction of a step back from l toward l - 1, so i2 works out to l * 65536 - j2.
                // For i1 = 32, si[32] equals ci[32], which gives j2 = 0 and arcTable[32] = 8192.
                int j1 = (si[l] >> 1) * (ci[l - 1] >> 1) - (si[l - 1] >> 1) * (ci[l] >> 1);
                int j2 = ((si[l] >> 1) * (ci[l - 1] >> 1) - ((ci[l - 1] >> 1) * (ci[l] >> 1) >> 5) * i1) << 6;
                j2 /= j1 >> 10;
                i2 = ((1 << 16) - j2) * (l);
                i2 += j2 * (l - 1);
            }
            // (i2 >> 7, plus its low bit) >> 1 rounds i2 / 256, leaving 8 fractional bits of the
            // step index.
            arcTable[i1] = (short)((i2 >> 7) + ((i2 >> 7) & 1) >> 1);
        }

        quarterTable = new short[257];
        int i4 = 0;
        // Walking k1 downward makes the matching angle only grow, so the shared index i4 moves
        // forward without resetting.
        for(int k1 = 256; k1 >= 0; k1--) {
            int l1;
            int i3;
            int j3;
            // Above 64, meaning cosine over 0.25, l1 is the sine sqrt(1 - (k1/256)^2) in 16.16 and
            // is matched against si, because cosine changes slowly near 0 degrees. At 64 and
            // below, the cosine k1 << 8 is matched against ci directly.
            if(k1 > 64) {
                l1 = isqrt((1 << 16) - k1 * k1 << 14);
                l1 <<= 1;
                for(; si[i4] < l1; i4++) ;
                j3 = si[i4];
                // (i4 + 255) & 0x3f is the previous step, with 0 wrapping to 63. The wrapped value
                // occurs only when l1 is 0, and then the exact-match branch ignores it.
                i3 = si[i4 + 255 & 0x3f];
            } else {
                l1 = k1 << 8;
                for(; ci[i4] > l1; i4++) ;
                j3 = ci[i4];
                i3 = ci[i4 - 1];
            }
            int k2;
            // This interpolates between steps i4 - 1 and i4 by where l1 falls between their
            // values. k1 = 0 hits ci[64] exactly, giving 64 << 16 and an entry of 16384, while k1
            // = 256 gives 0.
            if(j3 != l1) {
                int l2 = ((i3 - l1) << 16) / (i3 - j3);
                k2 = l2 * i4;
                k2 += ((1 << 16) - l2) * (i4 - 1);
            } else {
                k2 = i4 << 16;
            }
            quarterTable[k1] = (short)((k2 >> 7) + ((k2 >> 7) & 1) >> 1);
        }
    }

    /** angle in 0..255, returns 4096 * sin(angle) */
    public final short sin(int angle) {
        // Masking with 0xff wraps any int, negatives included, into one turn. For example, 200
        // lands in the fourth quarter and returns -sineTable[56], and -1 returns -sineTable[1].
        if((angle &= 0xff) < 64) return sineTable[angle];
        if(angle <= 128) return sineTable[128 - angle];
        if(angle < 192) return (short) -sineTable[angle - 128];
        return (short) -sineTable[256 - angle];
    }

    /** angle in 0..255, returns cos(angle) scaled like sin */
    public final short cos(int angle) {
        // This reads a quarter turn ahead, so cos(0) = sin(64) = 4096.
        return sin(angle + 64);
    }

    /** Integer sqrt (floor). */
    public static int isqrt(int value) {
        // Newton's method starts from value itself. For 10 the guesses are 10, 5, 3, 3, and 3 is
        // returned.
        if(value <= 0) return 0;
        int g = value;
        int lastGuess;
        do {
            lastGuess = g;
            g = (lastGuess + value / lastGuess) >> 1;
        } while(g < lastGuess);
        // The guesses fall to the floor root and then turn back up, so the last falling one is it.
        return lastGuess;
    }

    public final void loadInts(String recName, int[] windowInfo) {
        ByteArrayInputStream bis;
        DataInputStream dis;
        try {
            // Passing false means a missing store is not created; that exception is caught and
            // windowInfo keeps its contents.
            this.recordStore = RecordStore.openRecordStore(recName, false);
            try {
                byte[] record = this.recordStore.getRecord(1);
                bis = new ByteArrayInputStream(record);
                dis = new DataInputStream(bis);
                // One big-endian int is read per slot, in order. A record shorter than the array
                // ends in a swallowed IOException and leaves later slots unchanged. finally closes
                // the store in every case, including a missing record 1, whose
                // RecordStoreException reaches the outer catch.
                for(int i = 0; i < windowInfo.length; ++i) {
                    windowInfo[i] = dis.readInt();
                }
            } catch(IOException e) {
            } finally {
                this.recordStore.closeRecordStore();
            }
        } catch(RecordStoreNotFoundException e) {
        } catch(RecordStoreException e) {
        }
    }

    public final void saveInts(String recName, int[] windowInfo) {
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        try {
            // Passing true creates the store on the first save.
            this.recordStore = RecordStore.openRecordStore(recName, true);
            int nrec = this.recordStore.getNumRecords();
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                for(int i = 0; i < windowInfo.length; ++i) {
                    dos.writeInt(windowInfo[i]);
                }
                byte[] bytes = baos.toByteArray();
                // A store with no records gets a new record, and otherwise record 1, the one
                // loadInts reads, is overwritten. Each int takes 4 bytes, so four values make 16.
                if(nrec == 0) {
                    this.recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    this.recordStore.setRecord(1, bytes, 0, bytes.length);
                }
            } catch(IOException e) {
            } finally {
                this.recordStore.closeRecordStore();
            }
        } catch(RecordStoreFullException e) {
        } catch(RecordStoreNotFoundException e) {
        } catch(RecordStoreException e) {
        }
    }

    /**
     * A press sets both low bits (3) in each mapped slot. Digits 2, 4, 5, 6 and 8 also set the up,
     * left, fire, right and down slots, and select also sets fire. Key codes not listed change
     * nothing.
     */
    public final void keyPressed(int keyCode) {
        switch(keyCode) {
        case Canvas.KEY_NUM1:
            this.keyStates[10] = 3;
            break;
        case Canvas.KEY_NUM3:
            this.keyStates[12] = 3;
            break;
        case Canvas.KEY_NUM7:
            this.keyStates[16] = 3;
            break;
        case Canvas.KEY_NUM9:
            this.keyStates[18] = 3;
            break;
        case Canvas.KEY_NUM0:
            this.keyStates[9] = 3;
            break;
        case Canvas.KEY_STAR:
            this.keyStates[7] = 3;
            break;
        case Canvas.KEY_POUND:
            this.keyStates[8] = 3;
            break;
        case -1: // UP
            this.keyStates[0] = 3;
            break;
        case -2: // DOWN
            this.keyStates[1] = 3;
            break;
        case -3: // LEFT
            this.keyStates[2] = 3;
            break;
        case -4: // RIGHT
            this.keyStates[3] = 3;
            break;
        case -5: // FIRE
            this.keyStates[4] = 3;
            break;
        case Canvas.KEY_NUM2:
            this.keyStates[0] = 3;
            this.keyStates[11] = 3;
            break;
        case Canvas.KEY_NUM4:
            this.keyStates[2] = 3;
            this.keyStates[13] = 3;
            break;
        case Canvas.KEY_NUM5:
            this.keyStates[4] = 3;
            this.keyStates[14] = 3;
            break;
        case Canvas.KEY_NUM6:
            this.keyStates[3] = 3;
            this.keyStates[15] = 3;
            break;
        case Canvas.KEY_NUM8:
            this.keyStates[1] = 3;
            this.keyStates[17] = 3;
            break;
        case -6: // select
            this.keyStates[4] = 3;
            this.keyStates[5] = 3;
            break;
        case -7: // soft key
            this.keyStates[6] = 3;
            // fall through
        default:
        }
    }

    /**
     * A release clears only bit 1, since -3 is ~2, so a slot drops from 3 to 1 with bit 0 still
     * set. The key mapping matches keyPressed key for key.
     */
    public final void keyReleased(int keyCode) {
        switch(keyCode) {
        case Canvas.KEY_NUM1:
            this.keyStates[10] &= -3;
            break;
        case Canvas.KEY_NUM3:
            this.keyStates[12] &= -3;
            break;
        case Canvas.KEY_NUM7:
            this.keyStates[16] &= -3;
            break;
        case Canvas.KEY_NUM9:
            this.keyStates[18] &= -3;
            break;
        case Canvas.KEY_NUM0:
            this.keyStates[9] &= -3;
            break;
        case Canvas.KEY_STAR:
            this.keyStates[7] &= -3;
            break;
        case Canvas.KEY_POUND:
            this.keyStates[8] &= -3;
            break;
        case -1: // UP
            this.keyStates[0] &= -3;
            break;
        case -2: // DOWN
            this.keyStates[1] &= -3;
            break;
        case -3: // LEFT
            this.keyStates[2] &= -3;
            break;
        case -4: // RIGHT
            this.keyStates[3] &= -3;
            break;
        case -5: // FIRE
            this.keyStates[4] &= -3;
            break;
        case Canvas.KEY_NUM2:
            this.keyStates[0] &= -3;
            this.keyStates[11] &= -3;
            break;
        case Canvas.KEY_NUM4:
            this.keyStates[2] &= -3;
            this.keyStates[13] &= -3;
            break;
        case Canvas.KEY_NUM5:
            this.keyStates[4] &= -3;
            this.keyStates[14] &= -3;
            break;
        case Canvas.KEY_NUM6:
            this.keyStates[3] &= -3;
            this.keyStates[15] &= -3;
            break;
        case Canvas.KEY_NUM8:
            this.keyStates[1] &= -3;
            this.keyStates[17] &= -3;
            break;
        case -6: // select
            this.keyStates[4] &= -3;
            this.keyStates[5] &= -3;
            break;
        case -7: // soft key
            this.keyStates[6] &= -3;
            // fall through
        default:
        }
    }

    public abstract void run();

    public abstract void paint(Graphics g);
}
