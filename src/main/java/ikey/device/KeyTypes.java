package ikey.device;

import java.util.ArrayList;
import java.util.Arrays;

import utils.Utils;

/**
 * The key types the app knows: each type's id, name, code length and layout, and its check.
 * A code is kept as the dialogs show it: for 1-Wire keys the last byte on the wire comes first,
 * so code[0] is the CRC and code[7] the family code. AllTypes holds one shared instance of each
 * type; the dialogs keep a key's state in those instances between calls.
 */
public class KeyTypes {

    private static final MFSector mfSector = new MFSector();
    private static final Mifare1K mifare1K = new Mifare1K();
    private static final Ultralight ultralight = new Ultralight();
    private static final iCode icode = new iCode();
    private static final DS1996 ds1996 = new DS1996();
    private static final TM2004 tm2004 = new TM2004();

    /** Spinner order: a spinner position built from getKeys() is an index into this array. */
    public static final KeyType[] AllTypes = new KeyType[] {
            new Dallas(),
            new KeyType(2, "EM MARIN", false, 5, 0),
            new Metakom(),
            new KeyType(4, "CYFRAL", false, 2, 1),
            new Hid37(),
            new Texkom(),
            new KT01(),
            new KeyType(10, "INDALA", false, 5, 0),
            new KeyType(11, "FACTORIAL", false, 8, 0),
            new Urmet(),
            ds1996,
            tm2004,
            mfSector,
            mifare1K,
            ultralight,
            icode,
            new KeyType(101, "UNKNOWN", false, 8, 0)};

    public static ArrayList<String> getKeys() {
        ArrayList<String> names = new ArrayList<>();
        for (KeyType type : AllTypes) names.add(type.name);
        return names;
    }

    /** The shared instance of that id, or null. */
    public static KeyType getKey(int id) {
        for (KeyType type : AllTypes) if (type.id == id) return type;
        return null;
    }

    /** An unknown id gives an empty string. */
    public static String getKeyName(int id) {
        KeyType type = getKey(id);
        return type == null ? "" : type.name;
    }

    /** The code the shared instance holds, or null for an unknown id. */
    public static byte[] getKeyCode(int id) {
        KeyType type = getKey(id);
        return type == null ? null : type.getCode();
    }

    public static void clearKeys() {
        for (KeyType type : AllTypes) type.clear();
    }

    public static MFSector getMFSector() {
        return mfSector;
    }

    public static Mifare1K getMifare1K() {
        return mifare1K;
    }

    public static Ultralight getUltralight() {
        return ultralight;
    }

    public static iCode getiCode() {
        return icode;
    }

    public static DS1996 getDS1996() {
        return ds1996;
    }

    public static TM2004 getTM2004() {
        return tm2004;
    }

    public static class KeyTypeId {
        public static boolean isValidType(int id) {
            return getKey(id) != null;
        }
    }

    /**
     * CRC-8/Maxim (1-Wire): polynomial 0x31 reflected, initial value 0, over code[from] to
     * code[to] in that order; bytes past the end of code count as missing.
     */
    static int crc8(byte[] code, int from, int to) {
        int crc = 0;
        int step = from <= to ? 1 : -1;
        for (int i = from; i != to + step; i += step) {
            if (i >= code.length) continue;
            crc ^= code[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }

    /** A copy of length bytes of source from offset. */
    static byte[] part(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }

    /** Writes value into target at offset, cut or zero-padded to length bytes. */
    static void putPart(byte[] target, int offset, byte[] value, int length) {
        byte[] sized = Utils.setLength(value == null ? new byte[0] : value, length);
        System.arraycopy(sized, 0, target, offset, length);
    }

    public static class KeyType {
        public final int id;
        public final String name;
        public final boolean hasCRC;
        public final int length;
        public final int shiftPosition;
        /** Listed by a model's getKeys(): types with a name. */
        public boolean visibleSpecial;
        public boolean hasMemory = false;
        public boolean memoryUidFlag = false;
        public int memoryPacketsCount = 0;
        /** The code. */
        public byte[] buffer;
        /** Memory of a memory key (DS1996, TM2004), empty otherwise. */
        public byte[] memoryBuffer = new byte[0];
        /** Dump of a smart key (Mifare, Ultralight, iCode), empty otherwise. */
        public byte[] dump = new byte[0];

        public KeyType(int id, String name, boolean hasCRC, int length, int shiftPosition) {
            this.id = id;
            this.name = name;
            this.hasCRC = hasCRC;
            this.length = length;
            this.shiftPosition = shiftPosition;
            this.visibleSpecial = !name.isEmpty();
            this.buffer = new byte[length];
        }

        public int getLength() {
            return length;
        }

        public String getMask() {
            return Utils.getMask(length);
        }

        /** The code cut or zero-padded at its end to this type's length. */
        public byte[] setLength(byte[] code) {
            return Utils.setLength(code == null ? new byte[0] : code, length);
        }

        public byte[] getCode() {
            return buffer.clone();
        }

        public void setCode(byte[] code) {
            buffer = setLength(code).clone();
        }

        /** Fills in, in place, the bytes of code that this type's format fixes; none here. */
        public byte[] getCode(byte[] code) {
            return code;
        }

        /** The check byte of code; 0 for a type without one. */
        public int getCRC(byte[] code) {
            return 0;
        }

        /** Sets bit 0 of each byte so that the byte holds an even number of ones. */
        public byte[] getBitParityCode(byte[] code) {
            for (int i = 0; i < code.length; i++) {
                int data = code[i] & 0xFE;
                code[i] = (byte) (data | (Integer.bitCount(data) & 1));
            }
            return code;
        }

        public int getDumpLength() {
            return dump.length;
        }

        public byte[] getDump() {
            return dump.clone();
        }

        /** Takes the dump, cut or zero-padded to its length. */
        public void setDump(byte[] data) {
            putPart(dump, 0, data, dump.length);
        }

        public int getMemoryLength() {
            return memoryBuffer.length;
        }

        public byte[] getMemoryCode() {
            return memoryBuffer.clone();
        }

        /** Takes a memory image of exactly the memory length; false otherwise. */
        public boolean setMemoryCode(byte[] code) {
            if (code == null || code.length != memoryBuffer.length) return false;
            System.arraycopy(code, 0, memoryBuffer, 0, code.length);
            return true;
        }

        public void clear() {
            buffer = new byte[length];
            Arrays.fill(memoryBuffer, (byte) 0);
            Arrays.fill(dump, (byte) 0);
            memoryPacketsCount = 0;
        }
    }

    /** 1-Wire ROM: family code (code[7]), 48-bit serial, CRC-8/Maxim of those seven bytes (code[0]). */
    public static class Dallas extends KeyType {
        public Dallas() {
            this(1, "DALLAS");
        }

        protected Dallas(int id, String name) {
            super(id, name, true, 8, 0);
        }

        @Override
        public int getCRC(byte[] code) {
            return crc8(code, 7, 1);
        }
    }

    /** 1-Wire memory key: ROM as Dallas, 8192 bytes of memory. */
    public static class DS1996 extends Dallas {
        public DS1996() {
            super(13, "DS1996");
            hasMemory = true;
            memoryBuffer = new byte[8192];
        }
    }

    /** 1-Wire memory key: ROM as Dallas, 64 bytes of memory. */
    public static class TM2004 extends Dallas {
        public TM2004() {
            super(105, "TM2004");
            hasMemory = true;
            memoryBuffer = new byte[64];
        }
    }

    /** Four bytes, each of seven data bits and an even parity bit (bit 0): see getBitParityCode. */
    public static class Metakom extends KeyType {
        public Metakom() {
            super(3, "METAKOM", false, 4, 0);
        }
    }

    /**
     * HID 37-bit (H10304): code[1..5] hold the 35 data bits, code[0] the two parity bits, bit 1
     * the even parity of the upper 18 data bits and bit 0 the odd parity of the lower 18.
     */
    public static class Hid37 extends KeyType {
        public Hid37() {
            super(7, "HID37", true, 6, 0);
        }

        @Override
        public int getCRC(byte[] code) {
            long data = 0;
            for (int i = 1; i < 6; i++) data = (data << 8) | (i < code.length ? code[i] & 0xFF : 0);
            int even = Long.bitCount((data >>> 17) & 0x3FFFF) & 1;
            int odd = 1 - (Long.bitCount(data & 0x3FFFF) & 1);
            return (even << 1) | odd;
        }
    }

    /** Four ID bytes (code[1..4]) and their CRC-8/Maxim (code[0]); code[5..7] are unused and kept 0. */
    public static class Texkom extends KeyType {
        public Texkom() {
            super(8, "TEXKOM", true, 8, 0);
        }

        @Override
        public int getCRC(byte[] code) {
            return crc8(code, 4, 1);
        }

        @Override
        public byte[] getCode(byte[] code) {
            for (int i = 5; i < code.length && i < 8; i++) code[i] = 0;
            return code;
        }
    }

    public static class KT01 extends KeyType {
        public KT01() {
            super(9, "KT01", false, 8, 0);
        }
    }

    /** CRC-8/Maxim of code[0..6] in code[7]; code[0..2] are the fixed part. */
    public static class Urmet extends KeyType {
        public Urmet() {
            super(15, "URMET", true, 8, 0);
        }

        @Override
        public int getCRC(byte[] code) {
            return crc8(code, 0, 6);
        }
    }

    // Mifare Classic sector record, 65 bytes: a head byte, blocks 0-2 (16 bytes each), then the
    // trailer: key A (6), access bits with the user byte (4), key B (6).
    static final int MF_BLOCKS = 1, MF_KEY_A = 49, MF_ACCESS = 55, MF_KEY_B = 59, MF_RECORD = 65;

    /** Block 0 of sector 0 carries the UID (bytes 0-3) and their XOR, the BCC (byte 4). */
    static void setBlock0Bcc(byte[] dump, int blockOffset) {
        dump[blockOffset + 4] = (byte) (dump[blockOffset] ^ dump[blockOffset + 1] ^ dump[blockOffset + 2] ^ dump[blockOffset + 3]);
    }

    static void setSector(byte[] dump, int offset, byte[] b0, byte[] b1, byte[] b2, byte[] keyA, byte[] access, byte[] keyB) {
        putPart(dump, offset + MF_BLOCKS, b0, 16);
        putPart(dump, offset + MF_BLOCKS + 16, b1, 16);
        putPart(dump, offset + MF_BLOCKS + 32, b2, 16);
        putPart(dump, offset + MF_KEY_A, keyA, 6);
        putPart(dump, offset + MF_ACCESS, access, 4);
        putPart(dump, offset + MF_KEY_B, keyB, 6);
    }

    /**
     * One Mifare Classic sector: dump is its 65-byte record with the sector number as head byte.
     * The code is the key the key mode picks (1 A, 2 B, 0 auto, which uses A).
     */
    public static class MFSector extends KeyType {
        private int keyMode = 0;

        public MFSector() {
            super(102, "MIFARE SECTOR", false, 6, 0);
            dump = new byte[MF_RECORD];
        }

        public void setDump(byte[] b0, byte[] b1, byte[] b2, byte[] keyA, byte[] access, byte[] keyB, byte sector) {
            dump[0] = sector;
            setSector(dump, 0, b0, b1, b2, keyA, access, keyB);
        }

        /** Sector 0: the BCC of block 0. */
        public void setCRC() {
            if (dump[0] == 0) setBlock0Bcc(dump, MF_BLOCKS);
        }

        public byte getSector() {
            return dump[0];
        }

        public byte[] getBlock(int block) {
            return part(dump, MF_BLOCKS + block * 16, 16);
        }

        /** 0 key A, 1 key B. */
        public byte[] getCryptoKey(int key) {
            return part(dump, key == 0 ? MF_KEY_A : MF_KEY_B, 6);
        }

        public byte[] getAccessBits() {
            return part(dump, MF_ACCESS, 4);
        }

        public String getBlockMask() {
            return Utils.getMask(16);
        }

        public String getCryptoKeyMask() {
            return Utils.getMask(6);
        }

        public String getAccessBitsMask() {
            return Utils.getMask(4);
        }

        public int getKeyMode() {
            return keyMode;
        }

        /** Modes go round: 0 auto, 1 A, 2 B, then auto again. */
        public void setKeyMode(int mode) {
            keyMode = Math.max(mode, 0) % 3;
        }

        public byte[] getCryptoKeyByMode() {
            return getCryptoKey(keyMode == 2 ? 1 : 0);
        }

        @Override
        public void clear() {
            super.clear();
            keyMode = 0;
        }
    }

    /** Mifare Classic 1K: 16 sector records of 65 bytes, each headed by its valid flag; UID in sector 0. */
    public static class Mifare1K extends KeyType {
        public Mifare1K() {
            super(16, "MIFARE 1K", false, 4, 0);
            dump = new byte[16 * MF_RECORD];
        }

        public void setDump(int sector, byte[] b0, byte[] b1, byte[] b2, byte[] keyA, byte[] access, byte[] keyB, boolean valid) {
            dump[sector * MF_RECORD] = (byte) (valid ? 1 : 0);
            setSector(dump, sector * MF_RECORD, b0, b1, b2, keyA, access, keyB);
        }

        /** The BCC of block 0. */
        public void setCRC() {
            setBlock0Bcc(dump, MF_BLOCKS);
        }

        public byte[] getUid() {
            return part(dump, MF_BLOCKS, 4);
        }

        public boolean getValid(int sector) {
            return dump[sector * MF_RECORD] != 0;
        }

        public byte[] getBlock(int sector, int block) {
            return part(dump, sector * MF_RECORD + MF_BLOCKS + block * 16, 16);
        }

        public byte[] getCryptoKey(int sector, int key) {
            return part(dump, sector * MF_RECORD + (key == 0 ? MF_KEY_A : MF_KEY_B), 6);
        }

        public byte[] getAccessBits(int sector) {
            return part(dump, sector * MF_RECORD + MF_ACCESS, 4);
        }

        public String getBlockMask() {
            return Utils.getMask(16);
        }

        public String getCryptoKeyMask() {
            return Utils.getMask(6);
        }

        public String getAccessBitsMask() {
            return Utils.getMask(4);
        }
    }

    /**
     * Mifare Ultralight: 16 pages of 4 bytes (dump[0..63]) and one byte more. Page 0 holds UID
     * bytes 0-2 and BCC0 = 0x88 ^ those, page 1 UID bytes 3-6, page 2 starts with BCC1, their XOR.
     */
    public static class Ultralight extends KeyType {
        public Ultralight() {
            super(14, "ULTRALIGHT", false, 7, 0);
            dump = new byte[65];
        }

        public void setCRC() {
            dump[3] = (byte) (0x88 ^ dump[0] ^ dump[1] ^ dump[2]);
            dump[8] = (byte) (dump[4] ^ dump[5] ^ dump[6] ^ dump[7]);
        }

        /** The 7-byte UID. */
        @Override
        public byte[] getCode() {
            return new byte[] {dump[0], dump[1], dump[2], dump[4], dump[5], dump[6], dump[7]};
        }

        @Override
        public void setCode(byte[] code) {
            byte[] uid = setLength(code);
            System.arraycopy(uid, 0, dump, 0, 3);
            System.arraycopy(uid, 3, dump, 4, 4);
            setCRC();
        }
    }

    /** ICODE (ISO 15693): 28 blocks of 4 bytes (dump[0..111]), then the 8-byte UID (dump[112..119]). */
    public static class iCode extends KeyType {
        public iCode() {
            super(17, "ICODE", false, 8, 0);
            dump = new byte[112 + 8];
        }

        @Override
        public byte[] getCode() {
            return part(dump, 112, 8);
        }

        @Override
        public void setCode(byte[] code) {
            putPart(dump, 112, code, 8);
        }
    }
}
