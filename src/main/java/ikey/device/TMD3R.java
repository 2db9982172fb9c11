/*
 * Drives one USB device model (vendor 0x04D8, product 0x002A) on top of the shared TMDNull base.
 * Commands are built as byte packets that start with 0xAA and are queued on writeBuffer. Input
 * enters through push, which hands full-size packets to the analyze_* parsers; which parsers run
 * depends on memoryKeyMode. Many commands also install an answer watcher that checks the next
 * reply and notifies a listener. Most of these treat the reply 0x55 0x00 0x88 as success. DS1996
 * (key id 13) and TM2004 (key id 105) memory is moved one MemoryKeyPacketSize chunk at a time, and
 * a key type's memoryPacketsCount records which chunk is in progress.
 */
package ikey.device;

import android.util.Log;

import utils.Utils;

public class TMD3R extends TMDNull {

    /**
     * Sets extraCommandSet and rw15CommandSet to true, which opens the guarded Command* methods
     * and the analyze_clean and analyze_rw15 parsers for this model. The key types installed here
     * are the ones the memory-key methods later search by id.
     */
    TMD3R() {
        productID = 0x002A;
        vendorID  = 0x04D8;
        name       = "";
        updateName = "";
        extraCommandSet = true;
        rw15CommandSet  = true;
        commandSetModel = new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
        keyTypes = new KeyTypes.KeyType[]{
            new KeyTypes.Dallas(),
            new KeyTypes.KeyType(2, "EM MARIN", false, 5, 0),
            new KeyTypes.Metakom(),
            new KeyTypes.KeyType(4, "CYFRAL", false, 2, 1),
            new KeyTypes.KT01(),
            new KeyTypes.Urmet()
        };
        setMemoryKeyModeDefault();
    }

    @Override
    public void push(byte[] data) {
        // The base class receives the trimmed bytes, but the log line and every parser below work
        // on the untrimmed array.
        clearHeapBuffer();
        super.push(Utils.trim(data));
        Log.i(name, "ALL_in | " + Utils.getCode(data) + " :" + data.length);

        // Packets shorter or longer than BufferSize reach only super.push and are never parsed
        // here.
        if (data.length == BufferSize) {
            // Update replies (first byte 0x59) are claimed before any mode-specific parser, so
            // they are taken in every mode.
            if (analyze_update(data)) return;
            // In MAIN mode the first parser that returns true wins, so the order matters. Both
            // analyze_mode and analyze_key accept 0x55 0x01. Because analyze_mode runs first, a
            // third byte of 0x30 or more is read as a version and not as a key id.
            if (memoryKeyMode == MemoryKeyMode.MAIN) {
                if (analyze_mode(data)) return;
                if (analyze_key(data)) return;
                if (analyze_clean(data)) return;
                if (analyze_rw15(data)) return;
            } else if (memoryKeyMode == MemoryKeyMode.DS1996) {
                // The parser result is ignored here, since no other parser follows in this mode.
                analyze_DS1996(data);
            } else if (memoryKeyMode == MemoryKeyMode.TM2004) {
                analyze_TM2004(data);
            }
        }
    }

    @Override
    public void setMemoryKeyMode(MemoryKeyMode mode) {
        clearHeapBuffer();
        memoryKeyMode = mode;
        // Drops any watcher still pending from the previous mode, so its callback cannot fire on
        // replies that belong to the new mode.
        removeAnswerWatcher();
        if (memoryKeyMode == MemoryKeyMode.MAIN) {
            // MAIN and DS1996 both start with the same read-mode request. TM2004 instead asks for
            // the TM2004 memory read.
            CommandReadMode(0);
        } else if (memoryKeyMode == MemoryKeyMode.DS1996) {
            CommandReadMode(0);
        } else if (memoryKeyMode == MemoryKeyMode.TM2004) {
            CommandReadTM2004();
        }
    }

    @Override
    public void CommandReadMode(int mode) {
        clearHeapBuffer();
        byte[] buffer = {(byte)0xAA, (byte)0x03};
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandStatus() {
        clearHeapBuffer();
        byte[] command = {(byte)0xAA, (byte)0x07};
        // The watcher removes itself on the first reply it sees. If that reply is 0x55 0x00 0x88,
        // it sends the status command one more time. The second answer then goes only through
        // push, so the command repeats at most once.
        setAnswerWatcher(e -> {
            removeAnswerWatcher();
            if (e[0] == 0x55 && e[1] == 0x00 && e[2] == (byte)0x88) {
                writeBuffer.add(new Packet(command));
            }
        });
        writeBuffer.add(new Packet(command));
    }

    @Override
    public void CommandVersion() { CommandStatus(); }

    @Override
    public void CommandWriteKey(int type, byte[] data) {
        clearHeapBuffer();
        byte[] buffer = new byte[11];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x02;

        if (data.length > 0 && getKeyLength(type) > 0) {
            if (data.length != getKeyLength(type)) return;
            buffer[2] = (byte)type;

            int pos = 3 + getKeyShift(type);
            int i = getKeyLength(type) - 1;
            // With a shift of 1, the gap byte at index 3 is set to 0x01. For other shifts the gap
            // bytes keep their zero value.
            if (getKeyShift(type) == 1) buffer[3] = (byte)0x01;
            // The pos bound keeps the writes inside the 11-byte packet, so any key bytes that do
            // not fit in front of index 11 are dropped.
            while (pos < buffer.length && i >= 0) {
                buffer[pos] = data[i];
                i--;
                pos++;
            }
            writeBuffer.add(new Packet(buffer));
        }
    }

    @Override
    public void CommandKeyFromMemory() {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = {(byte)0xAA, (byte)0x0F};
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandCleanTM01() {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = {(byte)0xAA, (byte)0x10};
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandSettingTM01(int level, int duration, boolean finalization) {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = new byte[5];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x11;

        // Values outside the accepted ranges fall back to defaults: a level outside 0..2 becomes 1
        // and a duration outside 0..6 becomes 4. For example, level 5 is sent as 1.
        buffer[2] = 0x01;
        if (level >= 0 && level <= 2) buffer[2] = (byte)level;
        buffer[3] = 0x04;
        if (duration >= 0 && duration <= 6) buffer[3] = (byte)duration;
        buffer[4] = (byte)(finalization ? 0x01 : 0x00);
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandSetPassword(byte[] password) {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = new byte[6];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x0C;
        // At most four password bytes are copied. A shorter password leaves the remaining bytes
        // zero, and extra bytes are ignored.
        for (int i = 0; i < 4 && i < password.length; i++) buffer[i+2] = password[i];

        // The watcher is one-shot. Only the 0x55 0x00 0x88 reply reports the password as enabled;
        // any other first reply removes the watcher with no callback.
        setAnswerWatcher(e -> {
            removeAnswerWatcher();
            if (e[0] == 0x55 && e[1] == 0x00 && e[2] == (byte)0x88) {
                if (modeListener != null) modeListener.onPasswordEnabled(true);
            }
        });
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandUnsetPassword(byte[] password) {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = new byte[6];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x0D;
        for (int i = 0; i < 4 && i < password.length; i++) buffer[i+2] = password[i];

        // Mirrors CommandSetPassword with command 0x0D, and reports the password as disabled on
        // success.
        setAnswerWatcher(e -> {
            removeAnswerWatcher();
            if (e[0] == 0x55 && e[1] == 0x00 && e[2] == (byte)0x88) {
                if (modeListener != null) modeListener.onPasswordEnabled(false);
            }
        });
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandSetMode(boolean finalization, TMDNull.WriteModeOptions options) {
        if (!extraCommandSet) return;
        clearHeapBuffer();
        byte[] buffer = new byte[4];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x0B;
        buffer[2] = (byte)(finalization ? 0x01 : 0x00);
        // An option that getWriteMode does not map, including NULL, is sent as 0x00.
        buffer[3] = getWriteMode(options);
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public byte getWriteMode(TMDNull.WriteModeOptions v) {
        switch (v) {
            case SOURCE     : return 0x31;
            case CONVERSION1: return 0x32;
            case CONVERSION2: return 0x33;
            case CONVERSION3: return 0x34;
            case SAVE       : return 0x35;
            case KC07       : return 0x48;
            case RW15       : return 0x52;
            case RW15P      : return 0x2B;
        }
        return 0x00;
    }

    @Override
    public TMDNull.WriteModeOptions getWriteMode(byte v) {
        switch (v) {
            case 0x31: return TMDNull.WriteModeOptions.SOURCE;
            case 0x32: return TMDNull.WriteModeOptions.CONVERSION1;
            case 0x33: return TMDNull.WriteModeOptions.CONVERSION2;
            case 0x34: return TMDNull.WriteModeOptions.CONVERSION3;
            case 0x35: return TMDNull.WriteModeOptions.SAVE;
            case 0x48: return TMDNull.WriteModeOptions.KC07;
            case 0x52: return TMDNull.WriteModeOptions.RW15;
            case 0x2B: return TMDNull.WriteModeOptions.RW15P;
        }
        return TMDNull.WriteModeOptions.NULL;
    }

    //=============== RW ==============

    @Override
    public void CommandRW15Setting(boolean resistor, int flowSpeed) {
        if (!rw15CommandSet) return;
        clearHeapBuffer();
        byte[] buffer = new byte[4];
        buffer[0] = (byte)0xAA;
        buffer[1] = (byte)0x15;
        buffer[2] = (byte)(resistor ? 0x01 : 0x00);
        // A flowSpeed outside 0..3 leaves byte 3 at zero. The listener still receives the
        // arguments as they were passed, not the bytes that were sent.
        if (flowSpeed >= 0 && flowSpeed < 4) {
            buffer[3] = (byte)flowSpeed;
        }

        setAnswerWatcher(e -> {
            removeAnswerWatcher();
            if (e[0] == 0x55 && e[1] == 0x00 && e[2] == (byte)0x88) {
                if (rw15SettingListener != null) rw15SettingListener.onSetting(resistor, flowSpeed, true);
            }
        });
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandRW15Status() {
        if (!rw15CommandSet) return;
        clearHeapBuffer();
        // No watcher is set here; the reply 0x55 0x16 is decoded by analyze_rw15 through push.
        byte[] buffer = {(byte)0xAA, (byte)0x16};
        writeBuffer.add(new Packet(buffer));
    }

    //=============== DS1996 ==============
    @Override
    public void CommandWriteDS1996() {
        byte[] buffer = {(byte)0xAA, (byte)0x12};
        writeBuffer.add(new Packet(buffer));
        // This watcher does not remove itself. It calls onKeyWrite(-1) on every reply, once for
        // each key type with id 13, and it is installed after the packet is queued.
        setAnswerWatcher(e -> {
            if (memoryKeyListener != null) {
                for (int i = 0; i < keyTypes.length; i++) {
                    if (keyTypes[i].id == 13)
                        memoryKeyListener.onKeyWrite(-1);
                }
            }
        });
    }

    public void CommandReadDS1996() {}

    @Override
    public void CommandWriteBlockDS1996(int block) {
        // Only the first key type with id 13 is used; the break after the block ends the search
        // whether or not a packet was sent.
        for (int i = 0; i < keyTypes.length; i++) {
            if (keyTypes[i].id != 13) continue;
            KeyTypes.KeyType key = keyTypes[i];
            // A block is valid only below memoryBuffer.length / MemoryKeyPacketSize. For any
            // higher block, nothing is sent and no watcher changes.
            if (block < key.memoryBuffer.length / MemoryKeyPacketSize) {
                clearHeapBuffer();

                // Stores the block number so the progress watcher can report which block the
                // device acknowledged.
                key.memoryPacketsCount = block;
                byte[] buffer = new byte[36];
                int address = block * MemoryKeyPacketSize;

                buffer[0] = (byte)0xAA;
                buffer[1] = (byte)0x96;
                // The byte address goes out big-endian. With a packet size of 32, block 3 gives
                // address 96, sent as 0x00 0x60.
                buffer[2] = (byte)(address >>> 8);
                buffer[3] = (byte)address;
                int j = 0;
                while (j < MemoryKeyPacketSize) {
                    if (address < key.memoryBuffer.length) {
                        buffer[j + 4] = key.memoryBuffer[address];
                    }
                    address++; j++;
                }
                writeBuffer.add(new Packet(buffer));

                // Every block except the last gets a watcher that stays installed and reports
                // onKeyWrite on each success reply; the caller sends the next block. For example,
                // with a 128-byte buffer and packets of 32, blocks 0 to 2 report progress and
                // block 3 finishes.
                if (block < key.memoryBuffer.length / MemoryKeyPacketSize - 1) {
                    setAnswerWatcher(e -> {
                        if (e.length < 3) return;
                        if (e[0] == (byte)0x55 && e[1] == (byte)0x00 && e[2] == (byte)0x88 && memoryKeyListener != null) {
                            for (int i2 = 0; i2 < keyTypes.length; i2++) {
                                if (keyTypes[i2].id == 13)
                                    memoryKeyListener.onKeyWrite(keyTypes[i2].memoryPacketsCount);
                            }
                        }
                    });
                } else if (block >= key.memoryBuffer.length / MemoryKeyPacketSize - 1) {
                    // On success for the last block, the watcher removes itself, reports
                    // onFinishWrite, and sends the read-mode request again.
                    setAnswerWatcher(e -> {
                        if (e.length < 3) return;
                        if (e[0] == (byte)0x55 && e[1] == (byte)0x00 && e[2] == (byte)0x88) {
                            removeAnswerWatcher();
                            if (memoryKeyListener != null) {
                                for (int i2 = 0; i2 < keyTypes.length; i2++) {
                                    if (keyTypes[i2].id == 13)
                                        memoryKeyListener.onFinishWrite();
                                }
                            }
                            CommandReadMode(0);
                        }
                    });
                }
            }
            break;
        }
    }

    //=============== TM2004 ===============
    @Override
    public void CommandReadTM2004() {
        byte[] buffer = {(byte)0xAA, (byte)0x13};
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandWriteTM2004() {
        byte[] buffer = {(byte)0xAA, (byte)0x14};
        writeBuffer.add(new Packet(buffer));
        // Same pattern as CommandWriteDS1996 for key id 105: the watcher stays installed and
        // reports onKeyWrite(-1) on every reply.
        setAnswerWatcher(e -> {
            if (memoryKeyListener != null) {
                for (int i = 0; i < keyTypes.length; i++) {
                    if (keyTypes[i].id == 105)
                        memoryKeyListener.onKeyWrite(-1);
                }
            }
        });
    }

    @Override
    public void CommandWriteBlockTM2004(int block) {
        // Only the first key type with id 105 is used. Unlike the DS1996 packet, this one carries
        // the block index in byte 3, not a byte address.
        for (int i = 0; i < keyTypes.length; i++) {
            if (keyTypes[i].id != 105) continue;
            KeyTypes.KeyType key = keyTypes[i];
            if (block < key.memoryBuffer.length / MemoryKeyPacketSize) {
                clearHeapBuffer();

                key.memoryPacketsCount = block;
                byte[] buffer = new byte[45];
                int address = block * MemoryKeyPacketSize;

                buffer[0] = (byte)0xAA;
                buffer[1] = (byte)0x90;
                buffer[2] = 0x00;
                buffer[3] = (byte)block;
                int j = 0;
                while (j < MemoryKeyPacketSize) {
                    if (address < key.memoryBuffer.length) buffer[j + 4] = key.memoryBuffer[address];
                    address++; j++;
                }
                // When memoryUidFlag is set, byte 36 becomes 0xAA and key.buffer follows in
                // reverse order from index 37. The bound check after each write stops the copy at
                // the 45th byte.
                if (key.memoryUidFlag) {
                    buffer[36] = (byte)0xAA;
                    j = 0;
                    int index = 37;
                    for (int n = key.buffer.length - 1; n >= 0; n--) {
                        buffer[index + j] = key.buffer[n]; j++;
                        if ((index + j) >= buffer.length) break;
                    }
                } else {
                    // Without the flag, the last nine bytes (indexes 36 to 44) are cleared to
                    // zero.
                    for (int n = buffer.length - 9; n < buffer.length; n++) buffer[n] = 0x00;
                }
                writeBuffer.add(new Packet(buffer));

                if (block < key.memoryBuffer.length / MemoryKeyPacketSize - 1) {
                    setAnswerWatcher(e -> {
                        if (e.length < 3) return;
                        if (e[0] == (byte)0x55 && e[1] == (byte)0x00 && e[2] == (byte)0x88 && memoryKeyListener != null) {
                            for (int i2 = 0; i2 < keyTypes.length; i2++) {
                                if (keyTypes[i2].id == 105)
                                    memoryKeyListener.onKeyWrite(keyTypes[i2].memoryPacketsCount);
                            }
                        }
                    });
                } else if (block >= key.memoryBuffer.length / MemoryKeyPacketSize - 1) {
                    // On success for the last block, the watcher removes itself, reports
                    // onFinishWrite, and requests the TM2004 memory again.
                    setAnswerWatcher(e -> {
                        if (e.length < 3) return;
                        if (e[0] == (byte)0x55 && e[1] == (byte)0x00 && e[2] == (byte)0x88) {
                            removeAnswerWatcher();
                            if (memoryKeyListener != null) {
                                for (int i2 = 0; i2 < keyTypes.length; i2++) {
                                    if (keyTypes[i2].id == 105)
                                        memoryKeyListener.onFinishWrite();
                                }
                            }
                            CommandReadTM2004();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void CommandIsBootMode() {
        clearHeapBuffer();
        // A reply of 0x59 with a second byte of 0x22 to 0x25 sets bootMode and passes that byte
        // on. The reply 0x55 0xFF 0xBD clears bootMode and passes 0. Any other reply keeps the
        // watcher waiting.
        setAnswerWatcher(e -> {
            if ((e[0] == 0x59) && (e[1] == 0x23 || e[1] == 0x22 || e[1] == 0x24 || e[1] == 0x25)) {
                bootMode = true;
                removeAnswerWatcher();
                if (bootListener != null)
                    bootListener.onBootMode(e[1]);
            } else if ((e[0] == (byte)0x55) && (e[1] == (byte)0xFF) && (e[2] == (byte)0xBD)) {
                bootMode = false;
                removeAnswerWatcher();
                if (bootListener != null)
                    bootListener.onBootMode((byte)0);
            }
        });
        writeBuffer.add(new Packet(new byte[]{}));
    }

    @Override
    public void CommandBootMode() {
        clearHeapBuffer();
        writeBuffer.add(new Packet(new byte[]{}));
    }

    @Override
    public void CommandFirmwareCleanMemory() {
        clearHeapBuffer();

        setAnswerWatcher(e -> {
            // Either listed reply counts as success; other replies leave the watcher installed.
            if ((e[0] == 0x59 && e[1] == 0x01 && e[2] == (byte)0xA6)
                ||(e[0] == 0x59 && e[1] == (byte)0x88 && e[2] == (byte)0x88)) {
                removeAnswerWatcher();
                if (updateListener!= null)
                    updateListener.onCleanMemory(true);
            }
        });
        writeBuffer.add(new Packet(new byte[]{}));
    }

    public void CommandFirmwareCheckCRC() {}

    @Override
    public void CommandFirmwareEmulateAnswer() {
        // Runs the normal input path with a zero-length array, as if the device had answered with
        // nothing.
        push(new byte[]{});
    }

    @Override
    public void CommandFirmwareWriteBlock(int counter, int part) {
        clearHeapBuffer();
        // Without a loaded file, the method returns after clearing the buffer and sends nothing.
        if (updateData.file == null) return;

        updateData.packetCount = counter;
        byte[] header0 = {};
        byte[] header1 = {};
        byte[] header2 = {};

        final int RawSize   = 64;
        final int DataSize  = 32;

        // The first 16 bytes of the file are skipped, and each counter selects a 64-byte raw
        // block. Counter 0 starts at offset 16 and counter 2 at offset 144.
        int shift = 16 + (updateData.packetCount * RawSize);
        byte[] buffer;
        // min can be negative past the end of the file, but the check below returns before min is
        // used.
        final int min = (updateData.file.length - shift) < RawSize ? (updateData.file.length - shift) : RawSize;
        int i;

        // When the counter points past the file, onWriteBlock is reported with true as the finish
        // signal and nothing is sent.
        if (updateData.file.length <= shift) {
            if (updateListener != null)
                updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
            return;
        }

        if (updateListener != null)
            updateListener.onCheckCRC("" + min, true);

        // A tail shorter than 64 bytes goes out in one packet of min+5 bytes, with min in byte 4
        // and the data from byte 5. For example, a 200-byte file at counter 2 has shift 144 and
        // min 56, so the packet is 61 bytes long.
        if (min < RawSize) { // get tail
            buffer = new byte[min + 5];
            i = 0;
            while (i < header2.length) {
                buffer[i] = header2[i];
                i++;
            }
            // header2 is empty, so bytes 0 to 3 stay zero and only the length byte is set.
            buffer[4] = (byte)min;

            int n = 0;
            while (n < min) {
                buffer[5 + n] = updateData.file[shift + n];
                n++;
            }
            setAnswerWatcher(e -> {
                if ((e[0] == 0x59 && e[1] == 0x03 && e[2] == (byte)0xA6)
                        ||(e[0] == 0x59 && e[1] == (byte)0x88 && e[2] == (byte)0x88)) {
                    removeAnswerWatcher();
                    if (updateListener != null)
                        updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
                }
            });
            writeBuffer.add(new Packet(buffer));

        } else {
            // A full 64-byte block is sent as two 32-byte halves. Part 0 sends file bytes
            // shift..shift+31 and any other part sends shift+32..shift+63. With the empty headers,
            // the data sits at indexes 0 to 31 and bytes 32 to 36 stay zero.
            if (part == 0) {
                buffer = new byte[37];
                i = 0;
                while (i < header0.length) {
                    buffer[i] = header0[i];
                    i++;
                }

                int n = 0;
                while (n < DataSize) {
                    buffer[i] = updateData.file[shift + n];
                    i++; n++;
                }
                setAnswerWatcher(e -> {
                    if ((e[0] == 0x59 && e[1] == 0x02 && e[2] == (byte)0xA6)
                        ||(e[0] == 0x59 && e[1] == (byte)0x88 && e[2] == (byte)0x88)) {
                        removeAnswerWatcher();
                        // After the first half, the listener gets 1 as the block number, and after
                        // the second half it gets 0. The caller uses this to alternate parts.
                        if (updateListener != null)
                            updateListener.onWriteBlock(updateData.packetCount, 1, false);
                    }
                });
                writeBuffer.add(new Packet(buffer));

            } else {
                buffer = new byte[37];
                i = 0;
                while (i < header1.length) {
                    buffer[i] = header1[i];
                    i++;
                }

                int n = 0;
                while (n < DataSize) {
                    buffer[i] = updateData.file[shift + n + DataSize];
                    i++; n++;
                }
                setAnswerWatcher(e -> {
                    if ((e[0] == 0x59 && e[1] == 0x02 && e[2] == (byte)0xA6)
                            ||(e[0] == 0x59 && e[1] == (byte)0x88 && e[2] == (byte)0x88)) {
                        removeAnswerWatcher();
                        if (updateListener != null)
                            updateListener.onWriteBlock(updateData.packetCount, 0, false);
                    }
                });
                writeBuffer.add(new Packet(buffer));
            }
        }
    }

    @Override
    public void CommandFirmwareCheck() {
        clearHeapBuffer();
        if (updateData.file == null) return;
        byte[] header = {};

        // The payload size excludes the 16-byte prefix skipped by CommandFirmwareWriteBlock.
        long size = updateData.file.length - 16L;

        byte[] buffer = new byte[64];
        int n;
        for (n = 0; n < buffer.length; n++) buffer[n] = 0x30;
        n = 0;
        while (n < header.length) {
            buffer[n] = header[n]; n++;
        }
        // Only the low 16 bits of the size are sent, little-endian. A 1040-byte file gives a size
        // of 1024, sent as byte4 0x00 and byte5 0x04.
        buffer[4] = (byte)(size & 0x000000FFL);
        buffer[5] = (byte)((size >> 8) & 0x000000FFL);

        setAnswerWatcher(e -> {
            // The watcher removes itself on the first reply. 0x59 0xFF 0xA6 reports failure, and
            // any unlisted reply ends the wait with no callback.
            removeAnswerWatcher();
            if ((e[0] == 0x59 && e[1] == 0x04 && e[2] == (byte)0xA6)
                    ||(e[0] == 0x59 && e[1] == (byte)0x88 && e[2] == (byte)0x88)) {
                if (updateListener != null)
                    updateListener.onCheckUpdate(true);
            } else if (e[0] == 0x59 && e[1] == (byte)0xFF && e[2] == (byte)0xA6) {
                if (updateListener != null)
                    updateListener.onCheckUpdate(false);
            }
        });
        writeBuffer.add(new Packet(buffer));
    }

    @Override
    public void CommandFirmwareQuit() {
        clearHeapBuffer();
        // Queues an empty packet with no watcher, as CommandBootMode does.
        writeBuffer.add(new Packet(new byte[]{}));
    }

    @Override
    protected boolean analyze_key(byte[] data) {
        if (data[0] != 0x55 || data[1] != 0x01) { return false; }
        int id = Utils.toUnsignedInt(data[2]);
        // A key id with no known length is left for the later parsers.
        if (getKeyLength(id) <= 0) { return false; }

        switch (data[2]) {
            case 0x01:case 0x02:case 0x03:case 0x04:case 0x05:
            case 0x06:case 0x07:case 0x08:case 0x09:case 0x0A:
            case 0x0F:
                byte[] key = new byte[getKeyLength(id)];
                // The key is read backward from index length+shift+2 down to shift+3, reversing
                // the layout used by CommandWriteKey. With length 5 and shift 0, key[0]=data[7]
                // and key[4]=data[3].
                int pos = getKeyLength(id) + getKeyShift(id) + 2;
                int i = 0;
                while (i < getKeyLength(id)) {
                    key[i] = data[pos];
                    i++; pos--;
                }

                if (keyInputListener != null)
                    keyInputListener.onKeyInput(id, key);
                return true;

            // Id 0x0B is the one layout read in forward order, from byte 3.
            case 0x0B :
                key = new byte[getKeyLength(id)];
                pos = 3;
                i = 0;
                while (i < getKeyLength(id)) {
                    key[i] = data[pos];
                    i++; pos++;
                }

                if (keyInputListener != null)
                    keyInputListener.onKeyInput(id, key);
                return true;

            // Id 0x0D is decoded with its own length and shift but reported to the listener as id
            // 1.
            case 0x0D :
                key = new byte[getKeyLength(id)];
                pos = getKeyLength(id) + getKeyShift(id) + 2;
                i = 0;
                while (i < getKeyLength(id)) {
                    key[i] = data[pos];
                    i++; pos--;
                }
                if (keyInputListener != null)
                    keyInputListener.onKeyInput(1, key);
                return true;

        }
        // Ids with a known length but no case here return false.
        return false;
    }

    @Override
    protected boolean analyze_mode(byte[] data) {
        // A version reply holds three character bytes. The bytes '1','2','3' produce "<name>
        // Version 1.23".
        if ((data[0] == 0x55) && (data[1] == 0x01 || data[1] == 0x05)
                && (data[2] >= 0x30)) {

            byte[] version = new byte[]{
                    data[2], data[3], data[4]
            };
            if (modeListener != null)
                modeListener.onReadMode(version);
            if (versionListener != null)
                versionListener.onVersion(String.format(name + " Version %c.%c%c", (char)data[2], (char)data[3], (char)data[4]));
            return true;

        } else if ((data[0] == 0x55) && (data[1] == 0x02)) {

            // A write-mode report: the key id is byte 5, the version bytes are 2 to 4,
            // finalization is byte 14 and the mode is byte 15.
            int id = Utils.toUnsignedInt(data[5]);
            if (getKeyLength(id) > 0) {
                int pos = getKeyShift(id) + getKeyLength(id) + 2;
                byte[] key = new byte[getKeyLength(id)];
                byte[] version = new byte[]{
                        data[2], data[3], data[4]
                };

                // The key starts three bytes later than in analyze_key, at shift+length+5, and is
                // read backward.
                int i = 0, m = pos + 3;
                while (i < getKeyLength(id)) {
                    key[i] = data[m];
                    i++; m--;
                }

                boolean finalization = (data[14] != 0x00);
                byte mode = data[15];

                if (modeListener != null)
                    modeListener.onWriteMode(version, id, key, finalization, mode);
                if (versionListener != null)
                    versionListener.onVersion(String.format(name + " Version %c.%c%c", (char) data[2], (char) data[3], (char) data[4]));
            }
            // The packet is claimed even when the id has no known length, in which case no
            // listener is called.
            return true;

        } else if ((data[0] == 0x55) && (data[1] == 0x0A)){

            int id   = Utils.toUnsignedInt(data[2]);
            int codeId = Utils.toUnsignedInt(data[2]);
            byte mode = data[13];
            boolean finalization = (data[12] != 0x00);

            // For ids 3 and 4 in a conversion mode, the key is decoded with the layout of id 1,
            // while the listener still receives the original id.
            if ((id == 0x03 || id == 0x04) && (mode == getWriteMode(WriteModeOptions.CONVERSION1)
                    || mode == getWriteMode(WriteModeOptions.CONVERSION2)
                    || mode == getWriteMode(WriteModeOptions.CONVERSION3))) {
                codeId = 0x01;
            }
            if (getKeyLength(codeId) > 0) {
                int pos = getKeyShift(codeId) + getKeyLength(codeId) + 2;
                byte[] key = new byte[getKeyLength(codeId)];
                // This reply carries no version, so a fixed "000" is passed and versionListener is
                // not called.
                byte[] version = new byte[]{ 0x30, 0x30, 0x30};

                int i = 0;
                while (i < getKeyLength(codeId)) {
                    key[i] = data[pos];
                    i++; pos--;
                }

                if (modeListener != null)
                    modeListener.onWriteMode(version, id, key, finalization, mode);
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_clean(byte[] data) {
        if (!extraCommandSet) return false;
        if (data[0] != 0x55) return false;
        // Byte 1 selects the kind of reply. 0x03 reports a finished clean with its version. 0x06
        // reports the settings: level in byte 5, duration in byte 6 and finalization in byte 7.
        // Here the version string has three dotted parts, such as "1.2.3".
        switch (data[1]) {
            case 0x03:
                byte[] version = new byte[]{data[2], data[3], data[4]};
                if (cleanTM01Listener != null)
                    cleanTM01Listener.onClean(version);
                if (versionListener != null)
                    versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char)data[2], (char)data[3], (char)data[4]));
                return true;

            case 0x06: //TM01
                version = new byte[]{data[2], data[3], data[4]};
                byte level = data[5];
                byte duration = data[6];
                boolean finalization = data[7] != 0x00;

                if (cleanTM01Listener != null)
                    cleanTM01Listener.onSetting(version, level, duration, finalization);
                if (versionListener != null)
                    versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char)data[2], (char)data[3], (char)data[4]));
                return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_rw15(byte[] data) {
        if (!rw15CommandSet) return false;
        if (data[0] != (byte)0x55) return false;
        switch (data[1]) {
            case (byte)0x16:
                boolean resistor = data[2] == 0x01;
                if (rw15SettingListener != null)
                    rw15SettingListener.onSetting(resistor, data[3], false);
                return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_DS1996(byte[] data) {
        if (data[0] != 0x55) return false;

        switch (data[1]) {
            //==== KEY  ====
            case 0x01:
                int id = data[2];
                // Only a key reply for id 13 is accepted in this mode. Other keys return false.
                if (getKeyLength(id) <= 0 || data[2] != 13) return false;
                int shift = getKeyShift(id);
                byte[] keyCode = new byte[getKeyLength(id)];
                int pos = shift + getKeyLength(id) + 2;
                int i = 0;
                while (i < getKeyLength(id)) {
                    keyCode[i] = data[pos];
                    i++; pos--;
                }
                if (memoryKeyListener != null)
                    memoryKeyListener.onKeyInput(13, keyCode);
                return true;

            //===== start write =====
            case 0x0B:
                // The start-write reply is claimed only when byte 2 is 0x31; it triggers no
                // callback.
                if (data[2] != 0x31) return false;
                return true;

            //===== memory input ====
            case (byte)0x96:
                // The big-endian address comes from bytes 2 and 3, and the chunk data from byte 4.
                // With a packet size of 32, address 0x0040 is chunk 2.
                int address = (data[2]&0xFF) << 8 | (data[3]&0xFF);
                byte[] memory = new byte[MemoryKeyPacketSize];
                for (i = 0; i < memory.length; i++) {
                    memory[i] = data[i + 4];
                }

                for (i = 0; i < keyTypes.length; i++) {
                    if (keyTypes[i].id != 13) continue;
                    KeyTypes.KeyType key = keyTypes[i];
                    // An address that would overrun memoryBuffer stores nothing, but the packet is
                    // still claimed by the return below.
                    if (address < 0 || address > key.memoryBuffer.length - MemoryKeyPacketSize) break;
                    int j = 0;
                    while (j < MemoryKeyPacketSize) {
                        key.memoryBuffer[j + address] = data[j+4];
                        j++;
                    }
                    key.memoryPacketsCount = address / MemoryKeyPacketSize;

                    if (memoryKeyListener != null)
                        memoryKeyListener.onDataInput(address, keyTypes[i].memoryPacketsCount, memory);
                    // Before the last chunk, an empty packet is queued and the loop continues. On
                    // the last chunk, the whole buffer is handed to onFinishInput.
                    if (keyTypes[i].memoryPacketsCount < keyTypes[i].memoryBuffer.length / MemoryKeyPacketSize - 1) {
                        writeBuffer.add(new Packet(new byte[]{}));
                    } else if (memoryKeyListener != null) {
                        memoryKeyListener.onFinishInput(key.memoryBuffer);
                    }
                    break;
                }
                return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_TM2004(byte[] data) {
        if (data[0] != 0x55) return false;
        // A version-style reply in TM2004 mode means the device has left the memory mode, and it
        // is reported as a quit.
        if ((data[1] == 0x01 || data[1] == 0x05) && (data[2] >= 0x30)) {
            if (memoryKeyListener != null) memoryKeyListener.onQuitFromMode();
            return true;

        } else if (data[1] == (byte)0x90) {
            // Byte 11 is the block index and is a signed byte. A value of 0x80 or more gives a
            // negative address, which fails the range check below.
            int address = data[11] * MemoryKeyPacketSize;

            // Block 0 also carries the key code from byte 2, sized by the length of id 1 and
            // reported as id 105.
            if (address == 0x00) { //first buffer
                byte[] keyCode = new byte[getKeyLength(1)];
                for (int i = 0; i < getKeyLength(1); i++) { keyCode[i] = data[i + 2]; }
                if (memoryKeyListener != null)
                    memoryKeyListener.onKeyInput(105, keyCode);
            }

            int i, j;
            byte[] memory = new byte[MemoryKeyPacketSize];
            for (i = 0; i < memory.length; i++) { memory[i] = data[i + 12]; }

            for (i = 0; i < keyTypes.length; i++) {
                if (keyTypes[i].id != 105) continue;
                KeyTypes.KeyType key = keyTypes[i];
                if (address < 0 || address > key.memoryBuffer.length - MemoryKeyPacketSize) break;
                j = 0;
                while (j < MemoryKeyPacketSize) {
                    key.memoryBuffer[j+address] = data[j+12];
                    j++;
                }
                // The block index is taken from the packet directly, not recomputed from the
                // address as in analyze_DS1996.
                key.memoryPacketsCount = data[11];

                if (memoryKeyListener != null)
                    memoryKeyListener.onDataInput(address, keyTypes[i].memoryPacketsCount, memory);
                if (keyTypes[i].memoryPacketsCount < keyTypes[i].memoryBuffer.length / MemoryKeyPacketSize - 1) {
                    writeBuffer.add(new Packet(new byte[]{}));
                } else if (memoryKeyListener != null) {
                    memoryKeyListener.onFinishInput(key.memoryBuffer);
                }
                break;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_update(byte[] data) {
        // Every packet that starts with 0x59 is claimed here so that no other parser sees it. This
        // method does nothing further with the packet.
        if (data[0] != 0x59) return false;
        return true;
    }
}
