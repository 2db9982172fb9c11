package ikey.device;

import java.util.Arrays;

import utils.CodePageUtils;
import utils.Utils;

/**
 * The Bluetooth LE model: the TMD5 command set, plus the device's archive (keys it read or wrote,
 * with their time) and notebook (numbered cells with a label), and dumps of smart keys.
 * Answers are BufferSize bytes: 0x55, the command, a status, 0x00, then a number (low byte first):
 * <pre>
 * AA 20                  archive size          55 20 st 00 count(2)
 * AA 21 n(2)             archive record n      55 03 part 00 n(2) count(2) size data[size]
 *                        part 0 none, 1 whole record, 2 first part, 3 last part (TMD6AnswerWatcher);
 *                        data: write flag, key type, code, time (hour minute day month year)
 * AA 03 00 01 00         record received (sent after each record)
 * AA 22                  notebook size         55 22 st 00 count(2): last used cell + 1
 * AA 23 n(2)             notebook cell n       55 23 st 00 n(2) type len code[len] lblLen label
 *                        st 0 empty, 1 filled
 * AA 24 n(2)             delete cell n         55 24 st 00 n(2)
 * AA 25 n(2) type len code[len] lblLen label   55 25 st 00 n(2)
 * AA 30 type offset(2) total(2) len data[len]  dump piece; after the last one 55 30 st 00 type
 * </pre>
 * A status other than 0 (1 for a cell) is an error and goes to onError. Labels are CP1251.
 */
public class TMD6 extends TMD5 {

    private static final int LABEL_SIZE = 32;
    private static final int DUMP_PIECE = 56;

    /** First part of a long archive record (write flag, type, data); TMD6AnswerWatcher adds the rest. */
    byte[] archiveRecord = null;
    private int cellCount = 0;

    TMD6() {
        productID = 0;
        vendorID = 0;
        name = "TMD-6";
        extraCommandSet = false;
        rw15CommandSet = false;
        commandSetModel = new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
        keyTypes = new KeyTypes.KeyType[] {
                new KeyTypes.Dallas(),
                new KeyTypes.KeyType(2, "EM MARIN", false, 5, 0),
                new KeyTypes.Metakom(),
                new KeyTypes.KeyType(4, "CYFRAL", false, 2, 1),
                new KeyTypes.Hid37(),
                new KeyTypes.Texkom(),
                new KeyTypes.KT01(),
                new KeyTypes.KeyType(10, "INDALA", false, 5, 0),
                new KeyTypes.Urmet(),
                new KeyTypes.MFSector(),
                new KeyTypes.Mifare1K(),
                new KeyTypes.Ultralight(),
                new KeyTypes.iCode()};
    }

    @Override
    public void push(byte[] buffer) {
        super.push(buffer);
        if (buffer.length == BufferSize) analyze_cell(buffer);
    }

    @Override
    public void clearAll() {
        super.clearAll();
        archiveRecord = null;
        cellCount = 0;
    }

    private void command(int command, int number) {
        clearHeapBuffer();
        writeBuffer.add(new Packet(new byte[] {(byte) 0xAA, (byte) command, (byte) number, (byte) (number >> 8)}));
    }

    @Override
    public void CommandSizeArch() {
        clearHeapBuffer();
        writeBuffer.add(new Packet(new byte[] {(byte) 0xAA, 0x20}));
    }

    @Override
    public void CommandGetCellArch(int cellNumber) {
        command(0x21, cellNumber);
    }

    @Override
    public void CommandSizeCell() {
        clearHeapBuffer();
        writeBuffer.add(new Packet(new byte[] {(byte) 0xAA, 0x22}));
    }

    /** The notebook size the device last reported; nothing is sent. */
    @Override
    public int CommandSizeCell(boolean lite) {
        return cellCount;
    }

    @Override
    public void CommandGetCell(int cellNumber) {
        command(0x23, cellNumber);
    }

    @Override
    public void CommandDeleteCell(int number) {
        command(0x24, number);
    }

    /** The label is cut to LABEL_SIZE bytes of CP1251. */
    @Override
    public void CommandWriteCell(int number, String label, int keyType, byte[] code) {
        clearHeapBuffer();
        int labelLength = Math.min(label.length(), LABEL_SIZE);
        byte[] data = new byte[7 + code.length + labelLength];
        data[0] = (byte) 0xAA;
        data[1] = 0x25;
        data[2] = (byte) number;
        data[3] = (byte) (number >> 8);
        data[4] = (byte) keyType;
        data[5] = (byte) code.length;
        System.arraycopy(code, 0, data, 6, code.length);
        data[6 + code.length] = (byte) labelLength;
        for (int i = 0; i < labelLength; i++)
            data[7 + code.length + i] = (byte) CodePageUtils.UTF8toCP1251(label.charAt(i));
        writeBuffer.add(new Packet(data));
    }

    /** Sends the dump of a smart key (Mifare sector, Mifare 1K, Ultralight, iCode) in pieces. */
    @Override
    public void CommandSetDump(int keyType, byte[] dump) {
        if (keyType != 102 && keyType != 16 && keyType != 14 && keyType != 17) return;
        clearHeapBuffer();
        for (int offset = 0; offset < dump.length; offset += DUMP_PIECE) {
            int length = Math.min(DUMP_PIECE, dump.length - offset);
            byte[] data = new byte[8 + length];
            data[0] = (byte) 0xAA;
            data[1] = 0x30;
            data[2] = (byte) keyType;
            data[3] = (byte) offset;
            data[4] = (byte) (offset >> 8);
            data[5] = (byte) dump.length;
            data[6] = (byte) (dump.length >> 8);
            data[7] = (byte) length;
            System.arraycopy(dump, offset, data, 8, length);
            writeBuffer.add(new Packet(data));
        }
    }

    private void analyze_cell(byte[] buffer) {
        if (buffer[0] != (byte) 0x55) return;
        CellDataListener listener = cellDataListener;
        int status = Utils.toUnsignedInt(buffer[2]);
        int number = Utils.getUInt16LF(buffer[4], buffer[5]);
        int command = Utils.toUnsignedInt(buffer[1]);

        if (command == 0x03) {
            // the last part (3) is TMD6AnswerWatcher's
            if (status == 0) {
                if (listener != null) listener.onError(0);
            } else if (status == 1) {
                int size = Utils.toUnsignedInt(buffer[8]);
                byte[] code = Arrays.copyOfRange(buffer, 11, 4 + size);
                int time = 4 + size;
                String timeText = String.format("%02d:%02d %02d.%02d.%02d", Utils.toUnsignedInt(buffer[time]), Utils.toUnsignedInt(buffer[time + 1]), Utils.toUnsignedInt(buffer[time + 2]), Utils.toUnsignedInt(buffer[time + 3]), Utils.toUnsignedInt(buffer[time + 4]));
                writeBuffer.add(new Packet(new byte[]{(byte) 0xaa, 0x03, 0x00, 0x01, 0x00}));
                if (listener != null) listener.onGetCellData(buffer[9] == 0 ? 0 : 1, timeText, Utils.toUnsignedInt(buffer[10]), code);
            } else if (status == 2) {
                archiveRecord = new byte[67];
                System.arraycopy(buffer, 9, archiveRecord, 0, Math.min(Utils.toUnsignedInt(buffer[8]), archiveRecord.length));
                setAnswerWatcher(new TMD6AnswerWatcher(this));
            }
            return;
        }
        if (command == 0x30) {
            if (status == 0 && dumpEndListener != null) dumpEndListener.onEnd();
            return;
        }
        if (command == 0x22 && status == 0) cellCount = number;
        if (listener == null || command < 0x20 || command > 0x25) return;
        // a cell answers 1 when it holds a key
        if (status != 0 && !(command == 0x23 && status == 1)) {
            listener.onError(status);
            return;
        }
        if (command == 0x20 || command == 0x22) {
            listener.onSize(number);
        } else if (command == 0x23 && status == 0) {
            listener.onEmptyCell(status);
        } else if (command == 0x23) {
            int length = Utils.toUnsignedInt(buffer[7]);
            byte[] code = Arrays.copyOfRange(buffer, 8, 8 + length);
            int labelLength = Utils.toUnsignedInt(buffer[8 + length]);
            byte[] label = Arrays.copyOfRange(buffer, 9 + length, 9 + length + labelLength);
            listener.onGetCellData(number, CodePageUtils.getString(label, CodePageUtils.CodePage.CP1251, true).toString(), Utils.toUnsignedInt(buffer[6]), code);
        } else if (command == 0x24) {
            listener.onDeleteCell(number);
        } else if (command == 0x25) {
            listener.onWriteCell(number);
        }
    }
}
