/*
 * Checks a key-reader model at the byte level. Each test calls one of its Command methods, reads
 * the queued bytes with sent(), then feeds zero-padded answers to push() and compares what the
 * listeners received. Every listener call becomes a string in events, so one assertEquals on
 * events.toString() checks both what the model reported and in what order. An answer that reaches
 * no listener shows up as a missing entry. setUp builds a fresh model and fresh listeners before
 * each test, so events and writeBuffer start empty.
 */
package ikey.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.Utils;

/** The model's own push() and listeners, as the link drives them (its Log calls need Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class TMD5Test {

    private TMD5 device;
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in a field so memoryBlockAnswersReachTheListenerOnce can attach the same recorder to a
     * second model and still append to events.
     */
    private TMDNull.MemoryKeyListener memory;

    @Before
    public void setUp() {
        device = new TMD5();
        // The id is the key type the answer carried; the code is printed as the listener receives
        // it, after the model has reordered it.
        device.setKeyInputListener((id, code) -> events.add("key " + id + ": " + Utils.getCode(code)));
        device.setModeListener(new TMDNull.ModeListener() {
            public void onCaptureMode() {}
            public void onWriteMode(int id) {}
            public void onReadMode(int id) {}
            public void onReadMode(int id, byte[] code) {}
            public void onReadMode(byte[] answer) {}
            public void onWriteMode(byte[] version, int id, byte[] code, boolean main, byte mode) {
                events.add("write " + new String(version) + " " + id + ": " + Utils.getCode(code) + " " + main
                        + " " + device.getWriteMode(mode));
            }
            public void onPasswordEnabled(boolean state) {
                events.add("password " + state);
            }
            public void onPasswordKey(byte[] code) {}
        });
        device.setMemoryKeyListener(memory = new TMDNull.MemoryKeyListener() {
            public void onKeyInput(int keyID, byte[] code) {
                events.add("memory key " + keyID + ": " + Utils.getCode(code));
            }
            public void onDataInput(int offset, int size, byte[] code) {
                events.add("block " + offset);
            }
            public void onFinishInput(byte[] code) {
                events.add("memory " + code.length + " ends " + Utils.getCode(KeyTypes.part(code, 62, 2)));
            }
            public void onKeyWrite(int keyID) {
                events.add("written " + keyID);
            }
            public void onFinishWrite() {
                events.add("write ends");
            }
            public void onQuitFromMode() {}
        });
    }

    /** A device answer: the given bytes, zero-padded to the model's 64-byte buffer. */
    private static byte[] answer(String hex) {
        return Utils.setLength(Utils.getCode(hex), 64);
    }

    private String sent() {
        // poll() removes the head of the queue, so consecutive calls return packets in the order
        // they were queued; a test that expects nothing sent checks writeBuffer.size() instead.
        Packet packet = device.writeBuffer.poll();
        assertNotNull("no packet sent", packet);
        return Utils.getCode(packet.data);
    }

    @Test
    public void readKeyReachesListenerWithTypeAndCode() {
        device.CommandReadMode(0);
        assertEquals("AA 03", sent());

        // Dallas: family code first on the wire, the code shows the CRC first.
        device.push(answer("55 01 01 02 1C B8 01 00 00 00 A2"));
        // Cyfral: one marker byte (its shift) before the two code bytes.
        device.push(answer("55 01 04 01 34 12"));
        // An id the model does not know is passed over.
        device.push(answer("55 01 0E 01 02 03"));

        // Three answers were pushed but only two entries appear, because the answer with id 0E
        // produced no call. The first code is the wire bytes 02 1C B8 01 00 00 00 A2 read back to
        // front.
        assertEquals("[key 1: A2 00 00 00 01 B8 1C 02, key 4: 12 34]", events.toString());
        // The reordered code passes the model's own CRC check, so the order the listener receives
        // is the order that check expects.
        assertTrue(device.isValidKeyCRC(1, Utils.getCode("A2 00 00 00 01 B8 1C 02")));
    }

    @Test
    public void writeKeyCommandBytes() {
        device.CommandWriteKey(1, Utils.getCode("A2 00 00 00 01 B8 1C 02"));
        // The command carries the id and then the code back to front, the reverse of what push()
        // did in the read test.
        assertEquals("AA 02 01 02 1C B8 01 00 00 00 A2", sent());
        device.CommandWriteKey(4, Utils.getCode("12 34"));
        // The two-byte code fills the same 8 bytes after the id as the 8-byte code: 01, then 34
        // 12, then five zero bytes. Both commands are therefore 11 bytes long.
        assertEquals("AA 02 04 01 34 12 00 00 00 00 00", sent());
        // A code of the wrong length sends nothing.
        device.CommandWriteKey(1, Utils.getCode("12 34"));
        // The queue size is asserted rather than calling sent(), because sent() fails on an empty
        // queue.
        assertEquals(0, device.writeBuffer.size());
    }

    @Test
    public void writeModeAnswer() {
        device.CommandSetMode(true, TMDNull.WriteModeOptions.CONVERSION2);
        // The flag true goes out as 01 and CONVERSION2 as 33; the answer below carries 33 back,
        // and getWriteMode maps it to CONVERSION2.
        assertEquals("AA 0B 01 33", sent());

        // Version bytes "501", Metakom key 78 56 34 12 on the wire, main flag and mode at 14 and 15.
        device.push(answer("55 02 35 30 31 03 12 34 56 78 00 00 00 00 01 33"));
        // Mode answer: Cyfral under a conversion mode is read as a Dallas code.
        device.push(answer("55 0A 04 02 1C B8 01 00 00 00 A2 00 00 32"));

        // In the 0A answer the main flag and mode sit at indexes 12 and 13, not 14 and 15: 00
        // gives false and 32 gives CONVERSION1.
        assertEquals("[write 501 3: 78 56 34 12 true CONVERSION2, "
                + "write 000 4: A2 00 00 00 01 B8 1C 02 false CONVERSION1]", events.toString());
    }

    @Test
    public void passwordAnswer() {
        device.CommandSetPassword(Utils.getCode("01 02 03 04"));
        // Unlike key codes, the password bytes are sent in the order given, after 0C to set and 0D
        // to unset.
        assertEquals("AA 0C 01 02 03 04", sent());
        device.push(answer("55 00 88"));
        device.CommandUnsetPassword(Utils.getCode("01 02 03 04"));
        assertEquals("AA 0D 01 02 03 04", sent());
        // Any other answer leaves the password state unreported.
        device.push(answer("55 00 77"));
        // Only the 88 answer to the set command produced an event; the 77 answer to the unset
        // command produced none.
        assertEquals("[password true]", events.toString());
    }

    @Test
    public void tm2004MemoryFillsTwoBlocks() {
        device.setMemoryKeyMode(TMDNull.MemoryKeyMode.TM2004);
        assertEquals("AA 13", sent());

        device.push(answer("55 90 01 02 03 04 05 06 07 08 00 00"));
        // The first 90 answer reports the key and makes the model queue exactly one follow-up
        // packet, which is cleared so it is not counted later.
        assertEquals(1, device.writeBuffer.size());
        device.writeBuffer.clear();
        device.push(answer("55 90 00 00 00 00 00 00 00 00 00 01 " + Utils.getMask(30).replace('X', '0') + " AB CD"));

        // The id 105 appears nowhere in the answer bytes. The 64-byte memory reaches the listener
        // as blocks at offsets 0 and 32 before the finish call, whose last two bytes are the AB CD
        // from the second answer.
        assertEquals("[memory key 105: 01 02 03 04 05 06 07 08, block 0, block 32, memory 64 ends AB CD]",
                events.toString());
    }

    @Test
    public void memoryBlockAnswersReachTheListenerOnce() {
        TMD5R model = new TMD5R();
        model.setMemoryKeyListener(memory);
        model.CommandWriteBlockDS1996(0);
        model.push(answer("55 00 88"));
        // 8192 / 32 - 1 evaluates to 255. Every command is answered with the same 88, and only the
        // answer after block 255 reports the end of the write.
        model.CommandWriteBlockDS1996(8192 / 32 - 1);
        model.push(answer("55 00 88"));
        model.CommandWriteBlockTM2004(0);
        model.push(answer("55 00 88"));
        model.CommandWriteBlockTM2004(1);
        model.push(answer("55 00 88"));
        // Four answers give four events, none doubled: block 0 reports written 0 for both
        // commands, and for the second command block 1 is already the last block.
        assertEquals("[written 0, write ends, written 0, write ends]", events.toString());
    }

    /** The firmware's command bytes are absent; the sizes still go where the device reads them. */
    @Test
    public void firmwareTailAndCheckCarryTheirSizes() {
        for (TMDNull model : new TMDNull[] {new TMD5(), new TMD5R(), new TMD3R()}) {
            // An update of 64 whose file holds 10 bytes, A0 to A9, starting at offset 16.
            model.updateData = new NullDevice.UpdateData(64);
            model.updateData.file = new byte[16 + 10];
            for (int i = 0; i < 10; i++) model.updateData.file[16 + i] = (byte) (0xA0 + i);
            model.CommandFirmwareWriteBlock(0, 0);
            byte[] tail = model.writeBuffer.poll().data;
            // Index 4 of the tail packet carries the count 10, and the 10 bytes follow at indexes
            // 5 to 14.
            assertEquals(10, tail[4]);
            assertArrayEquals(Arrays.copyOfRange(model.updateData.file, 16, 26), Arrays.copyOfRange(tail, 5, 15));
            model.CommandFirmwareCheck();
            byte[] check = model.writeBuffer.poll().data;
            // The check packet carries the same count at index 4 and a 0 at index 5.
            assertEquals(10, check[4]);
            assertEquals(0, check[5]);
        }
    }
}
