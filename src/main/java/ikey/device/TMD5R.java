/*
 * Drives one key reader/programmer device over fixed-size binary frames. Outgoing commands are
 * byte arrays that begin with 0xAA and are queued on writeBuffer. Incoming frames enter through
 * push, which sends each full-size frame to one analyzer chosen by memoryKeyMode. Many commands
 * also register an AnswerWatcher whose header check, usually 0x55 0x00 0x88 or a 0x59 reply during
 * firmware update, decides which listener callback runs. DS1996 and TM2004 memory transfers go one
 * block at a time: each block's watcher or analyzer reports progress, and the last one reports
 * completion and sends a fresh read command. The methods share keyTypes, the mode flags,
 * updateData and the listener fields inherited from TMDNull.
 */
package ikey.device;

import android.util.Log;

import utils.Utils;

public class TMD5R extends TMDNull {
    /**
     * Package-private, so only code in ikey.device can build this device object.
     */
    TMD5R() {
        super();
        productID = 0x002B;
        vendorID = 0x04d8;
        name = "";
        updateName = "";

        // Each command guarded by one of these flags returns before queuing anything when its flag
        // is false, and analyze_clean and analyze_rw15 then reject every frame.
        extraCommandSet = true;
        rw15CommandSet = true;
        commandSetModel = new CommandSetModel(CommandSetModel.CommandSetType.TMD5);
        // Entries are found later by id. The DS1996 methods search for id 13 and the TM2004
        // methods for id 105, and if no entry carries that id those methods send and report
        // nothing. getKeyLength and getKeyShift read the layout fields that the analyzers and
        // CommandWriteKey depend on.
        keyTypes = new KeyTypes.KeyType[]{
                new KeyTypes.Dallas(),
                new KeyTypes.KeyType(0x02, "EM MARIN", false, 5, 0), // #2
                new KeyTypes.Metakom(), // #3
                new KeyTypes.KeyType(0x04, "CYFRAL", false, 2,1), // #4
                new KeyTypes.KeyType(0x05, "", false, 3,0), // #5
                new KeyTypes.KeyType(0x06, "", false, 4,0), // #6
                new KeyTypes.Hid37(),
                new KeyTypes.Texkom(),
                new KeyTypes.KT01(),
                new KeyTypes.KeyType(10,"INDALA", false, 5,0), //10
                new KeyTypes.Urmet(),
                new KeyTypes.DS1996(),
                new KeyTypes.TM2004()
        };

        // Runs after keyTypes is filled, so the default mode starts from a complete table.
        setMemoryKeyModeDefault();
    }

    @Override
    public void push(byte[] buffer) {
        // Discards any partly collected input before the new frame is handled.
        clearHeapBuffer();
        // The base class gets a trimmed copy, while the log line and the analyzers below use the
        // untrimmed buffer.
        super.push(Utils.trim(buffer));
        Log.i("", "ALL_in | " + Utils.getCode(buffer) + " :" + buffer.length);

        // Only frames of exactly BufferSize bytes are decoded. Shorter or longer ones still reach
        // super.push and the log, but no analyzer runs.
        if(buffer.length != BufferSize)
            return;

        // Firmware-update frames are taken first in every mode, so they never reach the key or
        // mode analyzers.
        if(analyze_update(buffer))
            return;
        // Order matters in MAIN mode because analyze_mode and analyze_key both accept the 0x55
        // 0x01 header. analyze_mode takes the frame only when byte 2 is at least 0x30, and key ids
        // such as 1 to 15 are lower, so those frames fall through to analyze_key.
        if(memoryKeyMode == MemoryKeyMode.MAIN) {
            if(analyze_mode(buffer))
                return;
            if(analyze_key(buffer))
                return;
            if(analyze_clean(buffer))
                return;
            analyze_rw15(buffer);
        }
        else if(memoryKeyMode == MemoryKeyMode.DS1996) {
            analyze_DS1996(buffer);
        }
        else if(memoryKeyMode == MemoryKeyMode.TM2004) {
            analyze_TM2004(buffer);
        }
    }

    @Override
    public void setMemoryKeyMode(MemoryKeyMode _memoryKeyMode) {
        // Drops any partial input and the pending watcher, so a watcher left by the previous mode
        // cannot react to replies in the new one.
        clearHeapBuffer();
        memoryKeyMode = _memoryKeyMode;
        removeAnswerWatcher();

        // Entering MAIN or DS1996 sends the same read-mode request, and TM2004 starts a TM2004
        // read. Any other mode only clears state.
        if (memoryKeyMode == MemoryKeyMode.MAIN)
            CommandReadMode(0x00);
        else if (memoryKeyMode == MemoryKeyMode.DS1996)
            CommandReadMode(0x00);
        else if (memoryKeyMode == MemoryKeyMode.TM2004)
            CommandReadTM2004();
    }

    // Команды //
    @Override
    public void CommandStatus() {
        clearHeapBuffer();
        final byte[] command = {
                (byte) 0xAA,
                (byte) 0x07 };
        // The watcher removes itself on the first reply of any kind. If that reply is the 0x55
        // 0x00 0x88 acknowledgement, the status command is queued a second time, and only once.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        removeAnswerWatcher();
                        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x00 && buffer[2] == (byte)0x88)
                            writeBuffer.add(new Packet(command));
                    }
                }
        );

        // The watcher is installed before the packet is queued, so a quick reply cannot arrive
        // with no watcher in place.
        writeBuffer.add(new Packet(command));
    }

    @Override
    public void CommandReadMode(int mode) {
        clearHeapBuffer();
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x03} ));
    }

    @Override
    public void CommandVersion() {
        // No separate request is built; version text is produced when a mode report is parsed in
        // analyze_mode.
        CommandStatus();
    }

    @Override
    public void CommandWriteKey(int keyID, byte[] key) {
        // Clears input even when the key is rejected below.
        clearHeapBuffer();
        byte[] command = new byte[11];
        int preByteCount;

        command[0] = (byte) 0xAA;
        command[1] = (byte) 0x02;
        // The key must be exactly as long as getKeyLength reports for keyID. An empty key, an
        // unknown id or a length mismatch queues nothing.
        if(key.length <= 0 || getKeyLength(keyID) <= 0 || key.length != getKeyLength(keyID))
            return;

        command[2] = (byte) keyID;
        // Key bytes start after the two header bytes, the id byte and getKeyShift padding bytes.
        // When the shift is 1, that padding byte is set to 1.
        preByteCount = getKeyShift(keyID) + 3;
        if(getKeyShift(keyID) == 1)
            command[3] = 1; // blank

        // Copies the key in reverse order and never writes past index 10. Example: with length 2
        // and shift 1, key[1] goes to index 4 and key[0] to index 5, and the remaining bytes stay
        // zero.
        for(int i=getKeyLength(keyID)-1; preByteCount < 11 && i >= 0; i--, preByteCount++)
            command[preByteCount] = key[i];

        writeBuffer.add(new Packet(command));
    }


    // Только для TMD5R //
    // Считать код ключа из памяти //
    @Override
    public void CommandKeyFromMemory() {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x0F} ));
    }

    // Очистить память TM-01 //
    @Override
    public void CommandCleanTM01() {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x10} ));
    }

    // Настройка TM-01 //
    @Override
    public void CommandSettingTM01(int level, int duration, boolean finalization) {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        // The defaults are level 1 and duration 4. An argument outside 0..2 or 0..6 leaves its
        // default byte in place, so level 5 is still sent as 0x01.
        byte[] command = new byte[]{
                (byte) 0xAA,
                (byte) 0x11,
                (byte) 0x01,
                (byte) 0x04,
                (byte) 0x00
        };

        if(level>=0 && level<=2)
            command[2] = (byte) level;
        if(duration>=0 && duration<=6)
            command[3] = (byte) duration;
        // The finalization flag is always written, as 0x01 or 0x00.
        command[4] = (byte) (finalization ? 0x01 : 0x00);
        writeBuffer.add(new Packet(command));
    }

    // Установить пароль //
    @Override
    public void CommandSetPassword(byte[] password) {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        byte[] command = {
                (byte) 0xAA,
                (byte) 0x0C,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00 };

        // Copies at most four password bytes into indexes 2..5. A shorter password leaves the
        // remaining bytes zero, and bytes past the fourth are ignored.
        for(int i=0; i<4 && i<password.length; i++)
            command[i+2] = password[i];

        // The watcher removes itself on the first reply. Only the acknowledgement header reports
        // onPasswordEnabled(true); any other first reply produces no callback.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        removeAnswerWatcher();
                        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x00 && buffer[2] == (byte)0x88)
                            if(modeListener != null)
                                modeListener.onPasswordEnabled(true);
                    }
                }
        );

        writeBuffer.add(new Packet(command));
    }

    // Снять пароль //
    @Override
    public void CommandUnsetPassword(byte[] password) {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        byte[] command = {
                (byte) 0xAA,
                (byte) 0x0D,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00 };

        // Same four-byte layout as CommandSetPassword, with command byte 0x0D instead of 0x0C.
        for(int i=0; i<4 && i<password.length; i++)
            command[i+2] = password[i];

        // On the acknowledgement this reports the password as disabled (false). Any other first
        // reply removes the watcher without a callback.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        removeAnswerWatcher();
                        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x00 && buffer[2] == (byte)0x88)
                            if(modeListener != null)
                                modeListener.onPasswordEnabled(false);
                    }
                }
        );

        writeBuffer.add(new Packet(command));
    }

    @Override
    public void CommandSetMode(boolean finalization, WriteModeOptions mode) {
        if(!extraCommandSet)
            return;

        clearHeapBuffer();
        // The last byte comes from getWriteMode, so a mode with no code is sent as 0x00.
        byte[] command = {
                (byte) 0xAA,
                (byte) 0x0B,
                (byte) (finalization ? 1 : 0),
                getWriteMode(mode)
        };
        writeBuffer.add(new Packet(command));
    }

    @Override
    public byte getWriteMode(WriteModeOptions mode) {
        // Must stay the exact inverse of getWriteMode(byte), because analyze_mode compares
        // received mode bytes against these codes. NULL or any unlisted constant yields 0x00, and
        // a null argument throws NullPointerException from the enum switch.
        switch (mode) {
            case SOURCE    : return 0x31;
            case CONVERSION1 : return 0x32;
            case CONVERSION2 : return 0x33;
            case CONVERSION3   : return 0x34;
            case SAVE : return 0x35;
            case KC07 : return 0x48;
            case RW15 : return 0x52;
            case RW15P : return 0x2B;
        }
        return 0x00;
    }

    @Override
    public WriteModeOptions getWriteMode(byte data) {
        // Maps a received mode byte back to its option. Any byte not listed, including 0x00,
        // returns WriteModeOptions.NULL.
        switch (data) {
            case 0x31 : return WriteModeOptions.SOURCE;
            case 0x32 : return WriteModeOptions.CONVERSION1;
            case 0x33: return WriteModeOptions.CONVERSION2;
            case 0x34: return WriteModeOptions.CONVERSION3;
            case 0x35: return WriteModeOptions.SAVE;
            case 0x48: return WriteModeOptions.KC07;
            case 0x52: return WriteModeOptions.RW15;
            case 0x2B: return WriteModeOptions.RW15P;
        }
        return WriteModeOptions.NULL;
    }

    // Настройка RW-15 //
    @Override
    public void CommandRW15Setting(boolean resistor, int flowSpeed) {
        if(!rw15CommandSet)
            return;

        clearHeapBuffer();
        byte[] command = {
                (byte) 0xAA,
                (byte) 0x15,
                (byte) 0x00,
                (byte) 0x00
        };

        // The resistor flag is always sent. A flowSpeed outside 0..3 leaves that byte at 0x00.
        command[2] = (byte) (resistor ? 0x01 : 0x00);
        if(flowSpeed>=0 && flowSpeed<4)
            command[3] = (byte) flowSpeed;

        // On the first reply the watcher removes itself. On the acknowledgement it passes resistor
        // and flowSpeed to onSetting with true, using the arguments as given rather than the bytes
        // placed in the command.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        removeAnswerWatcher();
                        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x00 && buffer[2] == (byte)0x88)
                            if(rw15SettingListener != null)
                                rw15SettingListener.onSetting(resistor, flowSpeed, true);
                    }
                }
        );

        writeBuffer.add(new Packet(command));
    }

    // Прочитать настройку RW-15 //
    @Override
    public void CommandRW15Status() {
        if(!rw15CommandSet)
            return;

        clearHeapBuffer();
        // The device's 0x55 0x16 reply is decoded later by analyze_rw15.
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x16} ));
    }

    // Начать запись DS1996 (режим записи) //
    @Override
    public void CommandWriteDS1996() {
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x12} ));

        // This watcher never removes itself, so every reply calls onKeyWrite(-1) until another
        // watcher replaces it. The call happens once per keyTypes entry with id 13.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        if (memoryKeyListener != null)
                            for(KeyTypes.KeyType keyType : keyTypes)
                                if (keyType.id == 13)
                                    memoryKeyListener.onKeyWrite(-1);
                    }
                }
        );
    }

    // Записать блок памяти DS1996 //
    @Override
    public void CommandWriteBlockDS1996(int packet) {
        for(KeyTypes.KeyType keyType : keyTypes)
            if (keyType.id == 13) {
                // Packet indexes run from 0 up to the number of whole MemoryKeyPacketSize blocks
                // in memoryBuffer. An index at or past that limit sends nothing, and the method
                // still returns at the first id-13 entry.
                if (packet < keyType.memoryBuffer.length / MemoryKeyPacketSize) {
                    clearHeapBuffer();
                    // Stores the index, which the watchers below report back through onKeyWrite.
                    keyType.memoryPacketsCount = packet;
                    int memoryAddress = packet * MemoryKeyPacketSize;
                    byte[] command = new byte[36];

                    command[0] = (byte) 0xAA;
                    command[1] = (byte) 0x96;
                    // The byte address is split big-endian into bytes 2 and 3. For example, an
                    // address of 0x0120 is sent as 0x01, then 0x20.
                    command[2] = (byte) ((memoryAddress >>> 8) & 0xff);  //memory address
                    command[3] = (byte) (memoryAddress & 0xff);

                    // Block data goes from index 4 onward. The copy stops at the end of
                    // memoryBuffer even when fewer than MemoryKeyPacketSize bytes remain.
                    for (int i = 0; i < MemoryKeyPacketSize && memoryAddress < keyType.memoryBuffer.length; i++, memoryAddress++)
                        command[i + 4] = keyType.memoryBuffer[memoryAddress];

                    writeBuffer.add(new Packet(command));

                    // Any block except the last gets a watcher that stays installed and reports
                    // each acknowledged block index. The caller is expected to send the next block
                    // in response.
                    if (packet < keyType.memoryBuffer.length / MemoryKeyPacketSize - 1)
                        setAnswerWatcher(
                                new AnswerWatcher() {
                                    @Override
                                    public void onReadAnswer(byte[] buffer) {
                                        if (buffer.length < 3)
                                            return;

                                        if (buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0x88 && memoryKeyListener != null)
                                            for (int i = 0; i < keyTypes.length; i++)
                                                if (keyTypes[i].id == 13)
                                                    memoryKeyListener.onKeyWrite(keyType.memoryPacketsCount);
                                    }
                                }
                        );
                    else if (packet >= keyType.memoryBuffer.length / MemoryKeyPacketSize - 1)
                        setAnswerWatcher(
                                new AnswerWatcher() {
                                    // The final block's watcher removes itself only on an
                                    // acknowledgement. It then reports onFinishWrite and sends a
                                    // read-mode command to request a fresh reading.
                                    @Override
                                    public void onReadAnswer(byte[] buffer) {
                                        if (buffer.length < 3)
                                            return;

                                        if (buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0x88) {
                                            removeAnswerWatcher();

                                            if (memoryKeyListener != null)
                                                for (int i = 0; i < keyTypes.length; i++)
                                                    if (keyTypes[i].id == 13)
                                                        memoryKeyListener.onFinishWrite();

                                            CommandReadMode(0x00);
                                        }
                                    }
                                }
                        );
                }
                return;
            }
    }

    // Команды //
    @Override
    public void CommandReadTM2004() {
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x13} ));
    }

    // Начать запись TM2004 (режим записи) //
    @Override
    public void CommandWriteTM2004() {
        writeBuffer.add(new Packet(
                new byte[]{
                        (byte) 0xAA,
                        (byte) 0x14} ));

        // Same pattern as CommandWriteDS1996: the watcher stays installed and reports
        // onKeyWrite(-1) for each id-105 entry on every reply until it is replaced.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        if (memoryKeyListener != null)
                            for(KeyTypes.KeyType keyType : keyTypes)
                                if (keyType.id == 105)
                                    memoryKeyListener.onKeyWrite(-1);
                    }
                }
        );
    }

    // Записать блок памяти TM2004 //
    @Override
    public void CommandWriteBlockTM2004(int packet) {
        for(KeyTypes.KeyType keyType : keyTypes)
            if (keyType.id == 105) {
                // Valid packet indexes are the same as for DS1996, but the index is sent as a
                // single byte in byte 3 after a zero byte, not as a byte address.
                if (packet < keyType.memoryBuffer.length / MemoryKeyPacketSize) {
                    clearHeapBuffer();
                    keyType.memoryPacketsCount = packet;
                    byte[] command = new byte[45];
                    int iMemory;

                    command[0] = (byte) 0xAA;
                    command[1] = (byte) (0x90);

                    command[2] = 0; // high byte of the packet number is always 0x00
                    command[3] = (byte) packet;

                    iMemory = packet * MemoryKeyPacketSize;
                    for (int i = 0; i < MemoryKeyPacketSize && iMemory < keyType.memoryBuffer.length; i++, iMemory++)
                        command[i + 4] = keyType.memoryBuffer[iMemory];

                    // When memoryUidFlag is set, the tail of the command is a 0xAA marker at index
                    // 36 and then keyType.buffer in reverse. The copy breaks after index 44, so at
                    // most eight bytes are sent. For example, an 8-byte buffer puts buffer[7] at
                    // index 37 and buffer[0] at index 44.
                    if (keyType.memoryUidFlag) {
                        command[36] = (byte) 0xAA;
                        for (int i = keyType.buffer.length - 1, j = 37; i >= 0; i--, j++) {
                            command[j] = keyType.buffer[i];
                            if (j + 1 >= command.length)
                                break;
                        }
                    } else {
                        // Without the flag, the tail from index 36 to 44 is all zero.
                        for (int i = 36; i < 45; i++)
                            command[i] = 0;
                    }

                    writeBuffer.add(new Packet(command));

                    // As for DS1996, every block but the last leaves a persistent watcher that
                    // reports the block index on each acknowledgement.
                    if (packet < keyType.memoryBuffer.length / MemoryKeyPacketSize - 1)
                        setAnswerWatcher(
                                new AnswerWatcher() {
                                    @Override
                                    public void onReadAnswer(byte[] buffer) {
                                        if (buffer.length < 3)
                                            return;

                                        if (buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0x88) {
                                            if (memoryKeyListener != null)
                                                for (int i = 0; i < keyTypes.length; i++)
                                                    if (keyTypes[i].id == 105)
                                                        memoryKeyListener.onKeyWrite(keyType.memoryPacketsCount);
                                        }
                                    }
                                }
                        );
                    else if (packet >= keyType.memoryBuffer.length / MemoryKeyPacketSize - 1)
                        setAnswerWatcher(
                                new AnswerWatcher() {
                                    @Override
                                    public void onReadAnswer(byte[] buffer) {
                                        if (buffer.length < 3)
                                            return;

                                        // The last block's acknowledgement removes the watcher,
                                        // reports onFinishWrite and starts a new TM2004 read.
                                        if (buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x00 && buffer[2] == (byte) 0x88) {
                                            removeAnswerWatcher();
                                            if (memoryKeyListener != null)
                                                for (int i = 0; i < keyTypes.length; i++)
                                                    if (keyTypes[i].id == 105)
                                                        memoryKeyListener.onFinishWrite();

                                            CommandReadTM2004();
                                        }
                                    }
                                }
                        );
                }
                return;
            }
    }

    // Проверить, находится ли устройство в режиме обновления //
    @Override
    public void CommandIsBootMode() {
        clearHeapBuffer();
        // The watcher stays installed until one of two replies arrives. A 0x59 reply whose second
        // byte is 0x22 to 0x25 sets bootMode and passes that byte to onBootMode. A 0x55 0xFF 0xBD
        // reply clears bootMode and passes 0x00. Any other reply leaves the watcher waiting.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        if(buffer[0] == (byte) 0x59 &&
                                (buffer[1] == (byte) 0x23 || buffer[1] == (byte) 0x22 || buffer[1] == (byte) 0x24 || buffer[1] == (byte) 0x25)) { //Mode Update
                            bootMode = true;
                            removeAnswerWatcher();
                            if(bootListener != null)
                                bootListener.onBootMode(buffer[1]);
                        }
                        else if(buffer[0] == (byte) 0x55 && buffer[1] == (byte)0xFF && buffer[2] == (byte) 0xBD) { //RegimMain
                            bootMode = false;
                            removeAnswerWatcher();
                            if(bootListener != null)
                                bootListener.onBootMode((byte)0x00);
                        }
                    }
                }
        );

        writeBuffer.add(new Packet(
                new byte[]{} ));
    }

    @Override
    public void CommandBootMode() {
        clearHeapBuffer();
        writeBuffer.add(new Packet(
                new byte[]{} ));
    }

    @Override
    public void CommandFirmwareCleanMemory() {
        clearHeapBuffer();
        // Only the two reply patterns below remove the watcher and report onCleanMemory(true).
        // Other replies leave it installed, and there is no failure callback.
        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        if((buffer[0] == (byte) 0x59 && buffer[1] == (byte)0x01 && buffer[2] == (byte) 0xA6)
                                || buffer[0] == (byte) 0x59 && buffer[1] == (byte)0x88 && buffer[2] == (byte) 0x88 ) {
                            removeAnswerWatcher();
                            if(updateListener != null)
                                updateListener.onCleanMemory(true);
                        }
                    }
                }
        );

        writeBuffer.add(new Packet(
                new byte[]{} ));
    }

    @Override
    public void CommandFirmwareEmulateAnswer() {
        // Sends the array through push as if the device had sent it, so push's size check and
        // analyzers apply to it.
        push(new byte[]{
        });
    }

    @Override
    public void CommandFirmwareWriteBlock(int firmPacket, int bank) {
        clearHeapBuffer();
        // These prefixes are copied to the start of the last-chunk, bank-0 and bank-1 commands
        // respectively.
        byte[] c1 = {}, c2 = {}, c3 = {};

        if(updateData.file == null)
            return;

        // The packet index is stored so the watchers report the block they acknowledge.
        updateData.packetCount = firmPacket;
        // The first 16 bytes of the file are skipped, and each packet covers 64 bytes. For
        // example, firmPacket 2 starts at offset 144.
        int pos = updateData.packetCount * 32 * 2 + 16;

        // Past the end of the file nothing is sent, and completion (true) is reported at once.
        if(updateData.file.length <= pos) {
            if(updateListener != null)
                updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
            return;
        }

        int SIZE;
        // A chunk is at most 64 bytes. For example, a 200-byte file at packet 2 leaves 56 bytes,
        // which makes this the last chunk.
        if(updateData.file.length - pos < 0x40) SIZE = updateData.file.length - pos;
        else SIZE = 0x40;

        if(updateListener != null)
            updateListener.onCheckCRC("" + SIZE, true);

        // A short chunk is sent in one command of SIZE + 5 bytes, with its length in byte 4 and
        // the data from byte 5. In the 200-byte example that is a 61-byte command with byte 4 set
        // to 56.
        if(SIZE < 0x40) {   // Last Index
            byte[] command = new byte[SIZE + 5];

            for (int i = 0; i < c3.length; i++)
                command[i] = c3[i];
            command[4] = (byte) SIZE;

            for (int i = 0; i < SIZE; i++)
                command[i + 5] = updateData.file[i + pos];
            setAnswerWatcher(
                    new AnswerWatcher() {
                        @Override
                        public void onReadAnswer(byte[] buffer) {
                            if ((buffer[0] == (byte) 0x59 && buffer[1] == (byte) 0x03 && buffer[2] == (byte) 0xA6)
                                    || buffer[0] == (byte) 0x59 && buffer[1] == (byte) 0x88 && buffer[2] == (byte) 0x88) {
                                removeAnswerWatcher();
                                if (updateListener != null)
                                    updateListener.onWriteBlock(updateData.packetCount, updateData.blockNumber, true);
                            }
                        }
                    }
            );

            writeBuffer.add(new Packet(command));
        }
        else
        if(bank == 0) {
            byte[] command = new byte[37];
            for (int i = 0; i < c1.length; i++)
                command[i] = c1[i];

            for (int i = 0; i < 32; i++)
                command[i + c1.length] = updateData.file[i + pos];

            setAnswerWatcher(
                    new AnswerWatcher() {
                        @Override
                        public void onReadAnswer(byte[] buffer) {
                            if ((buffer[0] == (byte) 0x59 && buffer[1] == (byte) 0x02 && buffer[2] == (byte) 0xA6)
                                    || buffer[0] == (byte) 0x59 && buffer[1] == (byte) 0x88 && buffer[2] == (byte) 0x88) {
                                removeAnswerWatcher();
                                if (updateListener != null)
                                    updateListener.onWriteBlock(updateData.packetCount, 1, false);
                            }
                        }
                    }
            );

            writeBuffer.add(new Packet(command));
        }
        else {
            byte[] command = new byte[37];

            for(int i=0; i<c2.length; i++)
                command[i] = c2[i];

            for(int i=0; i<32; i++)
                command[i + c2.length] = updateData.file[i + pos + 32];

            setAnswerWatcher(
                    new AnswerWatcher() {
                        @Override
                        public void onReadAnswer(byte[] buffer) { if((buffer[0] == (byte) 0x59 && buffer[1]
                                == (byte)0x02 && buffer[2] == (byte) 0xA6) || buffer[0] == (byte) 0x59 && buffer[1] == (byte)0x88
                                && buffer[2] == (byte) 0x88) {
                                removeAnswerWatcher();
                                if (updateListener != null)
                                    updateListener.onWriteBlock(updateData.packetCount, 0, false);
                            }
                        }
                    }
            );

            writeBuffer.add(new Packet(command));
        }
    }

    public void CommandFirmwareCheckCRC() {
    }

    @Override
    public void CommandFirmwareCheck() {
        clearHeapBuffer();
        if(updateData.file == null)
            return;

        byte[] c1 = {};

        byte[] command = new byte[64];
        // Bytes not set below are filled with 0x30.
        for(int i=0; i<command.length; i++)
            command[i] = 0x30;
        for(int i=0; i<c1.length; i++)
            command[i] = c1[i];
        // Bytes 4 and 5 hold the firmware length without the 16-byte header, low byte first. For
        // example, a 200-byte file gives 184, sent as 0xB8, 0x00.
        command[4] = (byte)(((updateData.file.length-16) >> 0) & 0xFF);
        command[5] = (byte)(((updateData.file.length-16) >> 8) & 0xFF);

        setAnswerWatcher(
                new AnswerWatcher() {
                    @Override
                    public void onReadAnswer(byte[] buffer) {
                        // Removed on the first reply. 0x59 0x04 0xA6 or 0x59 0x88 0x88 reports
                        // success, 0x59 0xFF 0xA6 reports failure, and any other reply reports
                        // nothing.
                        removeAnswerWatcher();
                        if((buffer[0] == (byte) 0x59 && buffer[1] == (byte)0x04 && buffer[2] == (byte) 0xA6)
                                || buffer[0] == (byte) 0x59 && buffer[1] == (byte)0x88 && buffer[2] == (byte) 0x88) {
                            if(updateListener != null)
                                updateListener.onCheckUpdate(true);
                        } else
                        if(buffer[0] == (byte) 0x59 && buffer[1] == (byte)0xFF
                                && buffer[2] == (byte) 0xA6) {
                            if(updateListener != null)
                                updateListener.onCheckUpdate(false);
                        }
                    }
                }
        );

        writeBuffer.add(new Packet(command));
    }

    @Override
    public void CommandFirmwareQuit() {
        clearHeapBuffer();
        writeBuffer.add(new Packet(
                new byte[]{} ));
    }

    // Анализ ключа в основном режиме //
    @Override
    protected boolean analyze_key(byte[] buffer) {
        // Only 0x55 0x01 frames are key reports. Any other frame, or a key id that getKeyLength
        // does not know, returns false so the next analyzer in push can try it.
        if(! (buffer[0] == (byte)0x55 && buffer[1] == (byte)0x01) )
            return false;

        // The id is read unsigned for the lookup, but the branch tests below use the signed byte,
        // so ids of 128 and above match no branch.
        int id = Utils.toUnsignedInt(buffer[2]);

        if(getKeyLength(id) <= 0)
            return false;

        // For ids 1 to 10 and 15, the code is stored in reverse, ending at index length + shift +
        // 2. For example, with length 5 and shift 0, code[0] comes from buffer[7] and code[4] from
        // buffer[3].
        if((buffer[2] >=1 && buffer[2] <=10) || buffer[2] ==15 )
        {
            int j = getKeyLength(id)+(getKeyShift(id)+2);
            byte[] code = new byte[getKeyLength(id)];
            for(int i=0; i<getKeyLength(id); i++, j--)
                code[i] = buffer[j];

            if(keyInputListener != null)
                keyInputListener.onKeyInput(id, code);
            return true;
        }
        else if(buffer[2] == 0x0B)
        {
            int j = 3;
            byte[] code = new byte[getKeyLength(id)];
            for(int i=0; i<getKeyLength(id); i++, j++)
                code[i] = buffer[j];

            if(keyInputListener != null)
                keyInputListener.onKeyInput(id, code);
            return true;
        }
        else if(buffer[2] == 13) // DS1996
        {
            int j = getKeyLength(id) +(getKeyShift(id)+2);
            byte[] code = new byte[getKeyLength(id)];
            for(int i=0; i<getKeyLength(id); i++, j--)
                code[i] = buffer[j];

            if(keyInputListener != null)
                keyInputListener.onKeyInput(1, code);
            return true;
        }
        // Ids 12, 14 and any other id with a known length are not consumed here.
        return false;
    }



    // Анализ полученного режима //
    @Override
    protected boolean analyze_mode(byte[] buffer) {
        // A mode report carries three ASCII version characters in bytes 2 to 4. For example, '1',
        // '2', '3' is shown as "Version 1.23" after the device name. The signed comparison rejects
        // any byte 2 of 0x80 or more.
        if((buffer[0] == (byte)0x55 && (buffer[1] == (byte)0x01 || buffer[1] == (byte)0x05)) && buffer[2] >= (byte)0x30) {

            byte[] version = {buffer[2], buffer[3], buffer[4]};

            if(modeListener != null)
                modeListener.onReadMode(version);
            if(versionListener != null)
                versionListener.onVersion(String.format(name + " Version %c.%c%c", (char)buffer[2], (char)buffer[3], (char)buffer[4]));
            return true;
        }

        // Анализ окончания записи кода //
        if(buffer[0] == (byte) 0x55 && buffer[1] == (byte)0x02) {

            byte[] version = {buffer[2], buffer[3], buffer[4]};


            int id = Utils.toUnsignedInt(buffer[5]);

            // An unknown id still consumes the frame (returns true) but makes no callback.
            if(getKeyLength(id) <= 0)
                return true;

            byte[] code = new byte[getKeyLength(id)];
            // The code sits three bytes further on than in analyze_key. For example, with length 5
            // and shift 0, it is read from buffer[10] down to buffer[6].
            for(int i=0, j = getKeyLength(id)+(getKeyShift(id)+2) + 3; i<getKeyLength(id); i++, j--)
                code[i] = buffer[j];

            boolean finalization = buffer[14] != 0x00;
            byte writeMode = buffer[15];

            if(modeListener != null)
                modeListener.onWriteMode(version, id, code, finalization, writeMode);
            if(versionListener != null)
                versionListener.onVersion(String.format(name + " Version %c.%c%c", (char)buffer[2], (char)buffer[3], (char)buffer[4]));

            return true;
        }

        // This report has no version field; its id is in byte 2, finalization in byte 12 and the
        // write mode in byte 13.
        if(buffer[0] == (byte) 0x55 && buffer[1] == (byte)0x0A) {

            int id = Utils.toUnsignedInt(buffer[2]), codeId = Utils.toUnsignedInt(buffer[2]);

            byte writeMode = buffer[13];
            boolean finalization = buffer[12] != 0x00;

            // For ids 3 and 4 in one of the three conversion modes, the code is laid out as key
            // type 1, so it is decoded with id 1's length and shift. The listener still receives
            // the original id, so id 4 with mode 0x33 decodes as type 1 and is reported as 4.
            if(id == 3 || id == 4) {
                if(writeMode == getWriteMode(WriteModeOptions.CONVERSION1)
                        || writeMode == getWriteMode(WriteModeOptions.CONVERSION2)
                        || writeMode == getWriteMode(WriteModeOptions.CONVERSION3))
                    codeId = 1;
            }

            if(getKeyLength(codeId) <= 0)
                return true;

            int j = getKeyLength(codeId)+(getKeyShift(codeId)+2);
            byte[] code = new byte[getKeyLength(codeId)];
            for(int i=0; i<getKeyLength(codeId); i++, j--)
                code[i] = buffer[j];

            // No version is present, so three '0' characters (0x30) are passed.
            byte[] version = {0x30, 0x30, 0x30};

            if(modeListener != null)
                modeListener.onWriteMode(version, id, code, finalization, writeMode);

            return true;
        }

        return false;
    }

    // Очистка TM-01 //
    @Override
    protected boolean analyze_clean(byte[] buffer) {
        if(!extraCommandSet)
            return false;

        // Очистка //
        if(buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x03) {

            // Version text here puts a dot between all three characters, so '1', '2', '3' becomes
            // "Version 1.2.3", not analyze_mode's "1.23".
            byte[] version = {buffer[2], buffer[3], buffer[4]};

            if(cleanTM01Listener != null)
                cleanTM01Listener.onClean(version);
            if(versionListener != null)
                versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char)buffer[2], (char)buffer[3], (char)buffer[4]));

            return true;
        }

        // Настройка //
        if(buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x06) {

            byte[] version = {buffer[2], buffer[3], buffer[4]};
            // The settings report carries level in byte 5, duration in byte 6 and the finalization
            // flag in byte 7.
            byte level = buffer[5], duration = buffer[6];
            boolean finalization = buffer[7] != 0x00;

            if(cleanTM01Listener != null)
                cleanTM01Listener.onSetting(version, level, duration, finalization);
            if(versionListener != null)
                versionListener.onVersion(String.format(name + " Version %c.%c.%c", (char)buffer[2], (char)buffer[3], (char)buffer[4]));

            return true;
        }

        return false;
    }

    // Настройка антизалипания //
    @Override
    protected boolean analyze_rw15(byte[] buffer) {
        if(!rw15CommandSet)
            return false;

        // Настройка //
        if(buffer[0] == (byte) 0x55 && buffer[1] == (byte) 0x16) {


            // Only a value of exactly 1 means the resistor is on; any other byte means off.
            boolean resistor = buffer[2]==1; // true - on
            int flowSpeed = buffer[3];


            // Passes false as the last argument, which separates a status reading from the
            // acknowledgement that CommandRW15Setting reports with true.
            if(rw15SettingListener != null)
                rw15SettingListener.onSetting(resistor, flowSpeed, false);

            return true;
        }

        return false;
    }

    // Анализ полученного кода в режиме записи DS1996 //
    @Override
    protected boolean analyze_DS1996(byte[] buffer) {
        // In DS1996 mode only 0x55 0x01 frames with id 13 are consumed. Their code is decoded in
        // reverse, as in analyze_key, and goes to memoryKeyListener instead of keyInputListener.
        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x01) {
            byte id = buffer[2];
            if(getKeyLength(id) <= 0)
                return false;
            if(buffer[2] == 13) {
                byte[] code = new byte[getKeyLength(id)];
                for(int i=0, j = getKeyLength(id) +(getKeyShift(id)+2); i<getKeyLength(id); i++, j--)
                    code[i] = buffer[j];

                if(memoryKeyListener != null)
                    memoryKeyListener.onKeyInput(13, code);
                return true;
            }
        }
        else
        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x0B) {
            // This 0x0B report is consumed silently only when byte 2 is 0x31. Other values fall
            // through and return false.
            if(buffer[2] == 0x31) {
                return true;
            }
        }
        else
        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x96) {
            // Memory chunks carry a big-endian byte address in bytes 2 and 3 and the data from
            // byte 4. For example, 0x01, 0x20 gives address 288.
            int address = (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
            byte[] packet = new byte[MemoryKeyPacketSize];
            for(int i=0; i<packet.length; i++)
                packet[i] = buffer[i + 4];
            for(int i=0; i<keyTypes.length; i++)
                if(keyTypes[i].id == 13) {
                    for(int j=address; j<MemoryKeyPacketSize+address; j++)
                        keyTypes[i].memoryBuffer[j] = buffer[j - address + 4];
                    // The block index is derived from the byte address, so address 0 is block 0.
                    keyTypes[i].memoryPacketsCount = address / MemoryKeyPacketSize;
                    if(memoryKeyListener != null)
                        memoryKeyListener.onDataInput(address, keyTypes[i].memoryPacketsCount, packet);
                    // Until the last whole block has arrived, a follow-up packet is queued to ask
                    // for the next chunk. At the last block the full memoryBuffer goes to
                    // onFinishInput instead.
                    if(keyTypes[i].memoryPacketsCount < keyTypes[i].memoryBuffer.length / MemoryKeyPacketSize - 1)
                        writeBuffer.add(new Packet(new byte[]{}));
                    else if(memoryKeyListener != null)
                        memoryKeyListener.onFinishInput(keyTypes[i].memoryBuffer);
                    break;
                }
            return true;
        }
        return false;
    }

    // Анализ полученного кода в режиме записи TM2004 //
    @Override
    protected boolean analyze_TM2004(byte[] buffer) {
        // A normal mode report while in TM2004 mode means the device has left that mode, so only
        // onQuitFromMode is raised.
        if((buffer[0] == (byte)0x55 && (buffer[1] == (byte)0x01 || buffer[1] == (byte)0x05)) && buffer[2] >= (byte)0x30) {
            if(memoryKeyListener != null)
                memoryKeyListener.onQuitFromMode();
            return true;
        }
        else
        if(buffer[0] == (byte)0x55 && buffer[1] == (byte)0x90) {
            // TM2004 chunks carry a block index in byte 11, not a byte address. The index is
            // multiplied by MemoryKeyPacketSize, and because byte 11 is signed, indexes of 128 and
            // above come out negative.
            int address = buffer[11] * MemoryKeyPacketSize;
            // Only the first block also carries the key code: getKeyLength(1) bytes from byte 2 in
            // forward order, reported as id 105.
            if(address == 0) {
                byte[] code = new byte[getKeyLength(1)];
                for(int i=0; i<getKeyLength(1); i++)
                    code[i] = buffer[i+2];
                if(memoryKeyListener != null)
                    memoryKeyListener.onKeyInput(105, code);
            }
            // Block data starts at byte 12 in this frame, not byte 4 as in DS1996.
            byte[] packet = new byte[MemoryKeyPacketSize];
            for(int i=0; i<packet.length; i++)
                packet[i] = buffer[i + 12];
            for(int i=0; i<keyTypes.length; i++)
                if(keyTypes[i].id == 105) {
                    for(int j=address; j<MemoryKeyPacketSize+address; j++)
                        keyTypes[i].memoryBuffer[j] = buffer[j - address + 12];
                    keyTypes[i].memoryPacketsCount = buffer[11];
                    if(memoryKeyListener != null)
                        memoryKeyListener.onDataInput(address, keyTypes[i].memoryPacketsCount, packet);
                    // Same request-next and finish rule as analyze_DS1996, here driven by the
                    // index taken from byte 11.
                    if(keyTypes[i].memoryPacketsCount < keyTypes[i].memoryBuffer.length / MemoryKeyPacketSize - 1)
                        writeBuffer.add(new Packet(new byte[]{}));
                    else if(memoryKeyListener != null)
                        memoryKeyListener.onFinishInput(keyTypes[i].memoryBuffer);
                    break;
                }
            return true;
        }
        return false;
    }

    @Override
    protected boolean analyze_update(byte[] buffer) {
        // Every frame that starts with 0x59 is consumed here with no further decoding, so push
        // stops before any other analyzer. These replies are matched by the watchers the firmware
        // and boot commands install.
        if (buffer[0] == (byte)0x59) {
            return true;
        }
        return false;
    }

    public void CommandReadDS1996() {
    }
}
