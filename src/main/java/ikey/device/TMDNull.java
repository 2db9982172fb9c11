/*
 * Holds capability flags, a key-type table, the memory-key mode and one slot per listener kind,
 * while every Command method has no effect and every analyze_ handler returns false. Lookups by id
 * scan keyTypes in array order and use the first entry whose id matches, except setMemoryUidFlag,
 * which updates every match; an unknown id yields an empty name, 0, null or false. Each listener
 * slot holds at most one listener, replaced by its setter and set to null by its remover. The
 * nested interfaces declare the callbacks those slots carry, and the two enums name memory-key and
 * write modes.
 */
package ikey.device;

import java.util.ArrayList;

public class TMDNull extends NullDevice {

    /**
     * Set only by setBootWatcher and cleared only by removeBootWatcher; removeAllListeners leaves
     * it in place.
     */
    protected BootModeListener bootListener = null;

    public int ID =0;
    /**
     * Empty by default, so until a subclass assigns a table every lookup by id takes its not-found
     * branch and getKeys returns an empty list.
     */
    public KeyTypes.KeyType[] keyTypes = new KeyTypes.KeyType[0];
    /**
     * Starts at 64 and changes only through setBufferSize, which rejects values of 15 or less.
     */
    protected int BufferSize = 64;
    protected int MemoryKeyPacketSize = 32;
    /**
     * Returned as is by hasExtraCommandSet and hasRW15CommandSet; both start false.
     */
    protected boolean extraCommandSet = false;
    protected boolean rw15CommandSet = false;

    /**
     * Always MAIN in this class, since both setMemoryKeyMode and setMemoryKeyModeDefault assign
     * MAIN.
     */
    protected MemoryKeyMode memoryKeyMode = MemoryKeyMode.MAIN;

    /**
     * Listener slots, one per callback kind, all null at first; each setter overwrites the
     * previous listener rather than adding to a list.
     */
    protected KeyInputListener keyInputListener = null;
    protected WriteKeyListener writeKeyListener = null;
    protected ModeListener modeListener = null;
    protected CleanTM01Listener cleanTM01Listener = null;
    protected RW15SettingListener rw15SettingListener = null;
    protected MemoryKeyListener memoryKeyListener = null;
    protected iKeyDevice.UpdateListener updateListener = null;
    protected DumpListener dumpListener = null;
    protected DumpEndListener dumpEndListener = null;
    protected CellDataListener cellDataListener = null;
    protected GetCaptureDataListener getCaptureDataListener = null;
    protected SettingsListener settingsListener = null;
    protected DeviceListener deviceListener = null;
    /**
     * Not cleared by removeAllListeners; only removeWriteQueueListener resets it.
     */
    protected WriteQueueListener writeQueueListener = null;

    /**
     * Package-private, so instances can only be created from within this package.
     */
    TMDNull() {
        // clearAll runs before updateData is assigned, so whatever clearAll does, updateData ends
        // up as this new 64-sized object.
        clearAll();
        updateData = new NullDevice.UpdateData( 64 );
    }

    @SuppressWarnings("unused")
    public void setBootWatcher(BootModeListener bootListener) {
        this.bootListener = bootListener;
    }
    public void removeBootWatcher() {
        this.bootListener = null;
    }

    /**
     * For example, 16 is stored while 15, 0 or a negative size leaves the current value unchanged.
     */
    public void setBufferSize(int size) {
        if (size>15) this.BufferSize = size;
    }

    /**
     * answerWatcher is not declared here, so this slot is inherited from NullDevice, and
     * TMD6AnswerWatcher empties it again as the first step of handling an answer.
     */
    public void setAnswerWatcher(iKeyDevice.AnswerWatcher answerWatcher) {
        this.answerWatcher = answerWatcher;
    }

    public void removeAnswerWatcher() {
        this.answerWatcher = null;
    }

    public void setKeyInputListener(KeyInputListener keyInputListener) {
        this.keyInputListener = keyInputListener;
    }

    public void removeKeyInputListener() {
        this.keyInputListener = null;
    }

    public void setWriteKeyListener(WriteKeyListener writeKeyListener) {
        this.writeKeyListener = writeKeyListener;
    }
    public void removeWriteKeyListener() {
        this.writeKeyListener = null;
    }

    /**
     * versionListener is also an inherited field; removeAllListeners clears it too.
     */
    public void setVersionListener(iKeyDevice.VersionListener versionListener) {
        this.versionListener = versionListener;
    }
    public void removeVersionListener() {
        this.versionListener = null;
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }
    public void removeModeListener() {
        this.modeListener = null;
    }

    public void setCleanTM01Listener(CleanTM01Listener cleanTM01Listener) {
        this.cleanTM01Listener = cleanTM01Listener;
    }
    public void removeCleanTM01Listener() {
        this.cleanTM01Listener = null;
    }

    public void setRW15SettingListener(RW15SettingListener rw15SettingListener) {
        this.rw15SettingListener = rw15SettingListener;
    }
    public void removeRW15SettingListener() {
        this.rw15SettingListener = null;
    }

    public void setMemoryKeyListener(MemoryKeyListener memoryKeyListener) {
        this.memoryKeyListener = memoryKeyListener;
    }
    public void removeMemoryKeyListener() {
        this.memoryKeyListener = null;
    }

    public void setUpdateListener(iKeyDevice.UpdateListener updateListener) {
        this.updateListener = updateListener;
    }
    public void removeUpdateListener() {
        this.updateListener = null;
    }

    public void setDumpListener(DumpListener dumpListener) {
        this.dumpListener = dumpListener;
    }
    public void removeDumpListener() {
        this.dumpListener = null;
    }

    public void setDumpEndListener(DumpEndListener dumpEndListener) {this.dumpEndListener = dumpEndListener;}
    public void removeDumpEndListener() {
        this.dumpEndListener = null;
    }

    public void setCellDataListener(CellDataListener cellDataListener) {
        this.cellDataListener = cellDataListener;
    }
    public void removeCellDataListener() {
        this.cellDataListener = null;
    }

    public void setCaptureDataListener(GetCaptureDataListener getCaptureDataListener) {this.getCaptureDataListener = getCaptureDataListener;}
    public void removeCaptureDataListener() {
        this.getCaptureDataListener = null;
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }
    public void removeSettingsListener() {
        this.settingsListener = null;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }
    public void removeDeviceListener() {
        this.deviceListener = null;
    }

    public void setWriteQueueListener(WriteQueueListener writeQueueListener) {
        this.writeQueueListener = writeQueueListener;
    }
    public void removeWriteQueueListener() {
        this.writeQueueListener = null;
    }

    /**
     * Clears the answer watcher and fourteen listener slots; the order has no effect because each
     * call only nulls one field.
     */
    public void removeAllListeners() {
        removeAnswerWatcher();

        removeKeyInputListener();
        removeWriteKeyListener();
        removeVersionListener();
        removeModeListener();
        removeCleanTM01Listener();
        removeRW15SettingListener();
        removeMemoryKeyListener();
        removeUpdateListener();
        removeDumpListener();
        removeDumpEndListener();
        removeCellDataListener();
        removeCaptureDataListener();
        removeSettingsListener();
        removeDeviceListener();
    }

    /**
     * The argument is ignored, so any requested mode becomes MAIN; keeping any other mode requires
     * overriding this method.
     */
    public void setMemoryKeyMode(MemoryKeyMode mode) {
        setMemoryKeyModeDefault();
    }

    public void setMemoryKeyModeDefault() {
        memoryKeyMode = MemoryKeyMode.MAIN;
    }

    public MemoryKeyMode getMemoryKeyMode() {return memoryKeyMode;}

    /**
     * Maps every id to NULL; the reverse overload below maps every mode to 0.
     */
    public WriteModeOptions getWriteMode(byte id) {
        return WriteModeOptions.NULL;
    }

    public byte getWriteMode(WriteModeOptions mode){
        return 0;
    }

    /**
     * Keeps table order and includes only entries with visibleSpecial set; a table with no such
     * entry gives an empty list, never null.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i< keyTypes.length; i++)
            if (keyTypes[i].visibleSpecial) ids.add(keyTypes[i].name);
        return ids;
    }

    /**
     * Calls clear on every entry in place; the table keeps its size and order.
     */
    public void clearKeys() {
        for (int i=0;i< keyTypes.length; i++) {
            keyTypes[i].clear();
        }
    }

    /**
     * Returns the first matching name, or an empty string when no entry has this id.
     */
    public String getKeyName(int id) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].name;
        return "";
    }

    /**
     * A result of 0 means either no entry has this id or the entry's length is 0; use isValidKey
     * to tell them apart.
     */
    public int getKeyLength(int id) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].length;
        return 0;
    }

    /**
     * Same first-match rule as getKeyLength, with 0 also standing for an unknown id.
     */
    public int getKeyShift(int id) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].shiftPosition;
        return 0;
    }

    public boolean isValidKey(int id) {
        for (int i=0;i< keyTypes.length; i++) if (keyTypes[i].id == id) return true;
        return false;
    }

    /**
     * Fails for an unknown id, for a type without a CRC, or when the CRC's low byte differs from
     * code[0]; for example a getCRC result of 0x1A5 is cut to 0xA5 before the comparison.
     */
    public boolean isValidKeyCRC(int id, byte[] code) {
        int i;
        // After the loop i is the first matching index, or keyTypes.length when nothing matched.
        for (i = 0; i< keyTypes.length; i++) if (keyTypes[i].id == id) break;
        if (i >= keyTypes.length) return false;
        // hasCRC is checked first, so code[0] is read only for types with a CRC; then code must
        // hold at least one byte or indexing throws.
        return keyTypes[i].hasCRC && (byte) keyTypes[i].getCRC(code) == code[0];
    }

    /**
     * version is an inherited field; nothing in this class assigns it.
     */
    public String getVersion()
    {
        return this.version;
    }

    public boolean hasExtraCommandSet() {
        return extraCommandSet;
    }

    public boolean hasRW15CommandSet() {
        return rw15CommandSet;
    }

    /**
     * True as soon as any entry has id 13, wherever it sits in the table.
     */
    public boolean hasMemoryKeyDS1996() {
        for (int i=0;i< keyTypes.length; i++) if (keyTypes[i].id == 13) return true;
        return false;
    }

    /**
     * Same scan as above, for id 105.
     */
    public boolean hasMemoryKeyTM2004() {
        for (int i=0;i< keyTypes.length; i++) if (keyTypes[i].id == 105) return true;
        return false;
    }

    /**
     * Returns the first matching entry's getCode result, or null when the id is unknown, so
     * callers must check for null.
     */
    public byte[] getKeyCode(int id) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].getCode();
        return null;
    }

    /**
     * An unknown id is ignored with no error or return value, so the caller cannot tell that
     * nothing was stored.
     */
    public void setKeyCode(int id, byte[] code) {
        int i;
        for (i=0;i< keyTypes.length; i++) if (keyTypes[i].id == id) break;
        if (i >= keyTypes.length) return;
        keyTypes[i].setCode(code);
    }

    /**
     * Null for an unknown id, like getKeyCode.
     */
    public byte[] getMemoryCode(int id) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].getMemoryCode();
        return null;
    }

    /**
     * Returns the matching entry's own result, so false can mean either an unknown id or a refusal
     * by that entry.
     */
    public boolean setMemoryCode(int id, byte[] code) {
        for (int i=0;i< keyTypes.length; i++)
            if (keyTypes[i].id == id) return keyTypes[i].setMemoryCode(code);
        return false;
    }

    /**
     * Unlike the other lookups by id, this does not stop at the first match: every entry with this
     * id gets the flag, and an unknown id changes nothing.
     */
    public void setMemoryUidFlag(int id, boolean flag) {
        for (int i=0;i< keyTypes.length; i++) if (keyTypes[i].id == id) keyTypes[i].memoryUidFlag = flag;
    }

    // обработка ответа в зависимости от типа ключа
    protected boolean analyze_key(byte[] answer)
    {
        // Every analyze_ handler in this class ignores its answer and returns false.
        return false;
    }

    // обработка ответа в зависимости от типа данных
    protected boolean analyze_update(byte[] answer) {
        return false;
    }

    protected boolean analyze_mode(byte[] answer)
    {
        return false;
    }

    protected boolean analyze_rw15(byte[] answer)
    {
        return false;
    }

    protected boolean analyze_clean(byte[] answer)
    {
        return false;
    }

    protected boolean analyze_MIFARE(byte[] answer) {
        return false;
    }

    protected boolean analyze_DS1996(byte[] answer) {
        return false;
    }

    protected boolean analyze_TM2004(byte[] answer) {
        return false;
    }

    /**
     * Only MAIN is reachable through the setters in this class.
     */
    public enum MemoryKeyMode {
        MAIN,
        DS1996,
        TM2004
    }

    /**
     * NULL is the value getWriteMode(byte) returns here for any id.
     */
    public enum WriteModeOptions {NULL, SOURCE, CONVERSION1, CONVERSION2, CONVERSION3, SAVE, KC07, RW15, RW15P}

    /**
     * Every Command method here has an empty body, so calling one on this base class sends nothing
     * and triggers no listener.
     */
    public void CommandVersion()
    {
    }

    public void CommandStatus()
    {
    }

    public void CommandBootReset()
    {
    }

    public void CommandBootMode()
    {
    }

    public void CommandIsBootMode()
    {
    }

    public void CommandCleanTM01()
    {
    }

    public void CommandSettingTM01(@SuppressWarnings("unused") int level, @SuppressWarnings("unused") int duration, @SuppressWarnings("unused") boolean finalization)
    {
    }


    public void CommandKeyFromMemory() {
    }

    // команда отсылки ключа записи на контроллер
    public void CommandWriteKey(int keyID, byte[] code) {
    }

    public void CommandWriteKey(int keyID, byte[] code1, byte code2, byte code3) {
    }

    // устанавливаем режим
    public void CommandSetMode(@SuppressWarnings("unused") boolean finalization, @SuppressWarnings("unused") WriteModeOptions mode) {
    }

    // удаление блока из памяти ключей
    public void CommandDeleteCell(int number) {
    }

    // запись ячейки в накопитель
    public void CommandWriteCell(int number, String label, int keyType, byte[] code) {
    }

    // размер сохраненных кодов в памяти
    public int CommandSizeCell(boolean lite) {
        // Returns 0 whatever the lite flag is.
        return 0;
    }

    public void CommandSizeCell() {
    }

    // размер сохраненных кодов в архиве
    public void CommandSizeArch() {
    }

    public void CommandGetCell(@SuppressWarnings("unused") int cellNumber) {
    }

    public void CommandGetCellArch(@SuppressWarnings("unused") int cellNumber) {
    }

    public void CommandReadDump(@SuppressWarnings("unused") int block) {
    }

    public void CommandSetDump(int block, byte[] data) {
    }

    public void CommandSetDump(int block, byte[] code, byte[] hash) {
    }

    public void CommandDumpWriteBlock(int block, int size) {
    }

    public void CommandDumpRealKeyStatus() {
    }

    // режим чтения считывателя
    public void CommandReadMode(@SuppressWarnings("unused") int mode) {
    }

    public void CommandCaptureMode() {

    }

    public void CommandCaptureData(byte setting, byte[] code, byte size) {

    }

    public void CommandCaptureCheck(byte key, byte[] code, byte extra, int type) {
    }

    // команда установки пароля
    public void CommandSetPassword(byte[] code) {
    }

    public void CommandSetPassword(@SuppressWarnings("unused") byte[] password, @SuppressWarnings("unused") boolean bCheckLength) {
    }

    // команда удаления пароля
    public void CommandUnsetPassword(@SuppressWarnings("unused") boolean full) {
    }

    public void CommandUnsetPassword(@SuppressWarnings("unused") byte[] password) {
    }

    public void CommandReadTM2004() {
    }

    public void CommandWriteBlockTM2004(@SuppressWarnings("unused") int block) {
    }

    public void CommandWriteTM2004() {
    }

    public void CommandWriteBlockDS1996(@SuppressWarnings("unused") int block) {
    }

    public void CommandWriteDS1996() {
    }

    public void CommandRW15Setting(@SuppressWarnings("unused") boolean resistor, @SuppressWarnings("unused") int flowSpeed) {
    }

    public void CommandRW15Status() {
    }

    public void CommandFirmwareCleanMemory() {
    }

    public void CommandFirmwareEmulateAnswer() {
    }

    public void CommandFirmwareQuit() {
    }

    public void CommandFirmwareCheck() {
    }

    public void CommandFirmwareWriteBlock(@SuppressWarnings("unused") int block, @SuppressWarnings("unused") int size) {
    }

    public interface KeyInputListener {
        void onKeyInput(int keyID, byte[] code);
    }

    public interface WriteKeyListener {
        void onWriteKey(boolean state);
    }

    /**
     * Overloads onReadMode and onWriteMode, so an implementation must supply all eight methods.
     */
    public interface ModeListener {
        void onCaptureMode();
        void onWriteMode(int id);
        void onReadMode(int id);
        void onReadMode(int id, byte[] code);
        void onReadMode(byte[] answer);
        void onWriteMode(byte[] version, int id, byte[] key, boolean finalization, byte mode);
        void onPasswordEnabled(boolean state);
        void onPasswordKey(byte[] code);
    }

    public interface CleanTM01Listener {
        void onClean(byte[] ans);
        void onSetting(byte[] ans, int level, int duration, boolean finalization);
    }

    public interface RW15SettingListener {
        void onSetting(boolean resistor, int flowSpeed, boolean newMode);
    }

    public interface MemoryKeyListener {
        void onKeyInput(int keyID, byte[] code);
        void onDataInput(int offset, int size, byte[] code);
        void onFinishInput(byte[] code);
        void onKeyWrite(int keyID);
        void onFinishWrite();
        void onQuitFromMode();
    }

    public interface DumpListener {
        void onStart();
        void onReadBlock(int offset, int size);
        void onWriteBlock(int offset, int size, int writeKeys);
        void onEnd();
        void onError(int status);
        void onKeyWriteStatus(boolean state);
    }

    /**
     * Has its own slot, separate from DumpListener.onEnd, so both can be set at once.
     */
    public interface DumpEndListener {
        void onEnd();
    }

    public interface CellDataListener {
        void onSize(int count);
        /**
         * TMD6AnswerWatcher passes status 0 or 1, a time string built from five bytes with the
         * pattern %02d:%02d %02d.%02d.%02d, type 0x66 unless the stored record gives another, and
         * a 65-byte code.
         */
        void onGetCellData(int status, String time, int type, byte[] code);
        void onEmptyCell(int status);
        void onDeleteCell(int cell);
        void onWriteCell(int cell);
        void onError(int error);
        void onReadBlock(int offset, int size);
    }

    public interface GetCaptureDataListener {
        void onGetKey(byte key, byte[] code, byte subkey);
        void onGetData(byte key, byte[] code, byte subkey);
        void onCheck(int status, byte key, byte[] code, byte subkey, int flag);
        void onError(int error);
    }

    /**
     * Held in bootListener, which has its own setter and remover outside removeAllListeners.
     */
    public interface BootModeListener {
        void onBootMode(byte status);
    }

    public interface SettingsListener {
        void onSound(boolean state);
    }

    public interface DeviceListener {
        void onShutdown();
    }

    public interface WriteQueueListener {
        void onWriteByQueue(boolean state, int offset, byte[] code);
    }

}
