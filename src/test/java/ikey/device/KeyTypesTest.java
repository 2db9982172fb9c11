package ikey.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import utils.Utils;

public class KeyTypesTest {

    @After
    public void clearSharedTypes() {
        KeyTypes.clearKeys();
    }

    private static byte[] code(String hex) {
        return Utils.getCode(hex);
    }

    @Test
    public void dallasRomCrcIsCheckedByTheModel() {
        TMD5 device = new TMD5();
        // ROM 02 1C B8 01 00 00 00 with CRC A2 on the wire, shown CRC first.
        byte[] rom = code("A2 00 00 00 01 B8 1C 02");
        assertTrue(device.isValidKeyCRC(1, rom));
        assertEquals(0xA2, KeyTypes.getKey(1).getCRC(rom));

        byte[] damaged = code("A2 00 00 00 01 B8 1D 02");
        assertFalse(device.isValidKeyCRC(1, damaged));
        // DS1996 and TM2004 carry the same 1-Wire ROM check.
        assertTrue(device.isValidKeyCRC(13, rom));
        assertTrue(device.isValidKeyCRC(105, rom));
        // A type without a check never passes.
        assertFalse(device.isValidKeyCRC(2, code("00 00 00 00 00")));
    }

    @Test
    public void checksOfTheOtherTypes() {
        // HID 37: data bit 17 lies in both parity halves, so even parity is 1 and odd parity 0.
        KeyTypes.KeyType hid = KeyTypes.getKey(7);
        assertEquals(2, hid.getCRC(code("00 00 00 02 00 00")));
        assertEquals(1, hid.getCRC(code("00 00 00 00 00 00")));
        assertEquals(0, hid.getCRC(code("00 00 00 00 00 01")));

        // Texkom: CRC-8/Maxim of the four ID bytes, unused upper bytes cleared by getCode.
        KeyTypes.KeyType texkom = KeyTypes.getKey(8);
        byte[] tk = code("00 44 33 22 11 05 06 07");
        assertArrayEquals(code("00 44 33 22 11 00 00 00"), texkom.getCode(tk));
        assertEquals(0x33, texkom.getCRC(tk));

        // Urmet: CRC of code[0..6] belongs in code[7].
        assertEquals(0x3D, KeyTypes.getKey(15).getCRC(code("01 12 34 56 78 9A BC 00")));

        // Metakom: bit 0 of each byte makes its count of ones even.
        byte[] metakom = code("13 12 FF 01");
        KeyTypes.getKey(3).getBitParityCode(metakom);
        assertArrayEquals(code("12 12 FF 00"), metakom);
    }

    @Test
    public void mfSectorDumpRoundTrip() {
        KeyTypes.MFSector sector = KeyTypes.getMFSector();
        sector.setDump(code("11 22 33 44 00 08 04 00"), code("AB"), code("CD"),
                code("A0 A1 A2 A3 A4 A5"), code("FF 07 80 69"), code("B0 B1 B2 B3 B4 B5"), (byte) 0);
        sector.setCRC();
        byte[] dump = sector.getDump();
        assertEquals(65, dump.length);
        assertEquals(sector.getDumpLength(), dump.length);

        sector.clear();
        sector.setDump(dump);
        assertEquals(0, sector.getSector());
        // BCC of sector 0 block 0: 11 ^ 22 ^ 33 ^ 44.
        assertArrayEquals(code("11 22 33 44 44 08 04 00 00 00 00 00 00 00 00 00"), sector.getBlock(0));
        assertArrayEquals(code("AB 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00"), sector.getBlock(1));
        assertArrayEquals(code("A0 A1 A2 A3 A4 A5"), sector.getCryptoKey(0));
        assertArrayEquals(code("B0 B1 B2 B3 B4 B5"), sector.getCryptoKey(1));
        assertArrayEquals(code("FF 07 80 69"), sector.getAccessBits());

        // Key mode: 1 key A, 2 key B, then round to auto, which uses A.
        sector.setKeyMode(2);
        assertArrayEquals(code("B0 B1 B2 B3 B4 B5"), sector.getCryptoKeyByMode());
        sector.setKeyMode(sector.getKeyMode() + 1);
        assertEquals(0, sector.getKeyMode());
        assertArrayEquals(code("A0 A1 A2 A3 A4 A5"), sector.getCryptoKeyByMode());

        // Only sector 0 carries the BCC.
        sector.setDump(code("11 22 33 44 00"), code("00"), code("00"), code("00"), code("00"), code("00"), (byte) 5);
        sector.setCRC();
        assertEquals(0, sector.getBlock(0)[4]);
    }

    @Test
    public void mifare1kDumpRoundTrip() {
        KeyTypes.Mifare1K card = KeyTypes.getMifare1K();
        card.setDump(0, code("DE AD BE EF 00"), code("00"), code("00"), code("FF FF FF FF FF FF"),
                code("FF 07 80 69"), code("FF FF FF FF FF FF"), true);
        card.setDump(15, code("01"), code("02"), code("03"), code("A1 A2 A3 A4 A5 A6"),
                code("78 77 88 00"), code("B1 B2 B3 B4 B5 B6"), true);
        card.setCRC();
        byte[] dump = card.getDump();
        assertEquals(card.getDumpLength(), dump.length);

        card.clear();
        assertFalse(card.getValid(0));
        card.setDump(dump);
        assertArrayEquals(code("DE AD BE EF"), card.getUid());
        assertEquals(0xDE ^ 0xAD ^ 0xBE ^ 0xEF, card.getBlock(0, 0)[4] & 0xFF);
        assertTrue(card.getValid(0));
        assertTrue(card.getValid(15));
        assertFalse(card.getValid(7));
        assertEquals(3, card.getBlock(15, 2)[0]);
        assertArrayEquals(code("A1 A2 A3 A4 A5 A6"), card.getCryptoKey(15, 0));
        assertArrayEquals(code("B1 B2 B3 B4 B5 B6"), card.getCryptoKey(15, 1));
        assertArrayEquals(code("78 77 88 00"), card.getAccessBits(15));
    }

    @Test
    public void ultralightBccAndICodeUid() {
        KeyTypes.Ultralight ul = KeyTypes.getUltralight();
        ul.setCode(code("04 11 22 33 44 55 66"));
        // BCC0 = 88 ^ 04 ^ 11 ^ 22, BCC1 = 33 ^ 44 ^ 55 ^ 66.
        assertArrayEquals(code("04 11 22 BF 33 44 55 66 44"), KeyTypes.part(ul.getDump(), 0, 9));
        assertArrayEquals(code("04 11 22 33 44 55 66"), ul.getCode());
        ul.dump[0] = 0x05;
        ul.setCRC();
        assertEquals((byte) 0xBE, ul.getDump()[3]);
        assertEquals(65, ul.getDumpLength());

        KeyTypes.iCode icode = KeyTypes.getiCode();
        icode.setCode(code("E0 04 01 00 12 34 56 78"));
        byte[] dump = icode.getDump();
        icode.clear();
        icode.setDump(dump);
        assertArrayEquals(code("E0 04 01 00 12 34 56 78"), icode.getCode());
        // Rows of 8 bytes cover the 28 blocks, not the UID after them.
        assertEquals(28 * 4 / 8, (icode.dump.length - 1) / 8);
    }

    @Test
    public void typeOrderLookupsAndSizes() {
        assertEquals(KeyTypes.AllTypes.length, KeyTypes.getKeys().size());
        for (int i = 0; i < KeyTypes.AllTypes.length; i++) {
            assertEquals(KeyTypes.AllTypes[i].name, KeyTypes.getKeys().get(i));
        }
        assertEquals("", KeyTypes.getKeyName(5));
        assertFalse(KeyTypes.KeyTypeId.isValidType(5));
        assertTrue(KeyTypes.KeyTypeId.isValidType(101));

        // The memory keys take an image of their own size only.
        assertFalse(KeyTypes.getDS1996().setMemoryCode(new byte[64]));
        assertTrue(KeyTypes.getTM2004().setMemoryCode(new byte[64]));

        // A code is cut or padded at its end to the type's length; the shared type keeps it.
        KeyTypes.getKey(4).setCode(code("12 34 56"));
        assertArrayEquals(code("12 34"), KeyTypes.getKeyCode(4));
        KeyTypes.clearKeys();
        assertArrayEquals(code("00 00"), KeyTypes.getKeyCode(4));
    }
}
