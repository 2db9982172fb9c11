/*
 * Keeps a local SQLite store of addresses, the keys attached to each address, one map point per
 * address and named slots that group addresses. The inner helper creates the four tables and
 * upgrades older files. The outer class loads rows into RecordData, Key, Slot, DuplicateRecordData
 * and GpsPoint objects, writes edits back, and keeps each address's point in step with its keys.
 * It can also replace or merge the whole content from another database file and copy the local
 * file out as a backup or in an export layout. The list loaders and the file restore and import
 * wait on the shared _lock flag and report through the optional DataLoadListener; setGpsData waits
 * on its own _gp_lock, and Close waits on _lock before closing the helper.
 */
package obdabex.com;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ikey.device.KeyTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import utils.Utils;

/**
 * The inner classes other than SqlStr are not static, so RecordData, Key, Slot, GpsPoint and
 * DuplicateRecordData objects can only be made through a SqlContent instance, as the loaders here
 * do with new RecordData() and new Key().
 */
public class SqlContent
{

    // Copy methods

    public enum CopyMethod
    {
        /**
         * Chooses the file name in copyDB(Context, ...) and whether copyDB(CopyMethod, int) stops
         * after the raw file copy or goes on to exportDB. With _BACKUP the copied file is left
         * exactly as the local database file.
         */
        _BACKUP,
        /**
         * After the raw copy, exportDB rebuilds the copy in the export layout with all addresses
         * of one slot and their keys.
         */
        _EXPORT,
        /**
         * Like _EXPORT, but only addresses whose Checked column is 1 go into the export, and the
         * file gets its own name.
         */
        _EXPORT_SELECTED
    }

    // class SqlStr
    // описание стобцов таблиц

    public static class SqlStr
    {

        // ADDRESSES
        static final String CREATE_ADDRESSES =
                "create table addresses (" + //
                        "ID integer primary key autoincrement," + // Уникальный номер адреса
                        "slot_id integer not null default 0," + // Уникальный номер слота
                        "StreetString text," + // строка улицы для поиска
                        "Street text," + // название улицы
                        "HouseInteger integer," + // номер дома  в int, если возможно
                        "HouseString text," + // уточнение номера дома для поиска
                        "House text," + // номер дома
                        "Body integer," + // корпус
                        "BodyString text," + // буквенная часть корпуса
                        "Porch integer," + // подъезд
                        "Room integer," + // квартира
                        "Checked integer DEFAULT 0," + // признак выборки
                        "AddressComment text" + ");";// комментарий
        /**
         * These names must match the columns written in CREATE_ADDRESSES, since every query here
         * is built by string concatenation from them. StreetString, HouseString and BodyString
         * hold upper-case search copies made by insert and update, while HouseInteger and Body
         * hold the leading digits parsed from the typed house and body.
         */
        static final String ADDRESSES_TABLE = "addresses";
        static final String ADDRESSES_ID = "ID";
        static final String ADDRESSES_SLOT = "slot_id";
        /**
         * Upper-case form of the street name after Utils.getStreetName; search, ordering and the
         * duplicate check all use this column rather than Street.
         */
        static final String ADDRESSES_STREETSTRING = "StreetString";
        static final String ADDRESSES_STREET = "Street";
        /**
         * Leading digits of the house number as an integer, so that ordering puts house 9 before
         * house 10; it holds 0 when the house has no leading digits.
         */
        static final String ADDRESSES_HOUSEINTEGER = "HouseInteger";
        /**
         * The part of the house number after its leading digits, upper-cased, for example "A" for
         * house "12a".
         */
        static final String ADDRESSES_HOUSESTRING = "HouseString";
        static final String ADDRESSES_HOUSE = "House";
        /**
         * The constant is named HOUSING but the column is Body: the integer part of the body
         * number, 0 when there is none.
         */
        static final String ADDRESSES_HOUSING = "Body";
        /**
         * Letter part of the body, stored upper-case; the loaders append it in lower case to the
         * Body number to rebuild RecordData.Housing.
         */
        static final String ADDRESSES_HOUSINGSTRING = "BodyString";
        static final String ADDRESSES_PORCH = "Porch";
        static final String ADDRESSES_ROOM = "Room";
        /**
         * Latitude and Longitude are not columns of the local addresses table; they name the
         * columns of the export file's addresses table, which exportDB writes and importDB reads.
         */
        static final String ADDRESSES_LATITUDE = "Latitude";
        static final String ADDRESSES_LONGITUDE = "Longitude";
        /**
         * 1 marks an address as selected; setCheckedData, setData with addonly_checked and the
         * _EXPORT_SELECTED export filter on this value.
         */
        static final String ADDRESSES_CHECKED = "Checked";
        /**
         * Added to existing files by the upgrade to version 24; the export layout calls this
         * column Comment instead.
         */
        static final String ADDRESSES_COMMENT = "AddressComment";

        // KEYS
        static final String CREATE_KEYS =
                "create table keys (" + //
                        "ID integer primary key autoincrement," + // Уникальный номер ключа
                        "Idx integer not null," + // ID адреса
                        "Checked integer DEFAULT 0," + // признак выборки
                        "Code blob," + // код ключа
                        "KeyType integer not null," + // тип ключа
                        "Comment text," + //комментарий
                        "Dump blob," + // дамп MIFARE
                        "CodeString text," + // код ключа для поиска
                        "Priority INTEGER NOT NULL DEFAULT 0" + // приоритет
                        ");";
        /**
         * Keys hang off addresses through Idx, which holds the ID of the owning address row. No
         * foreign key is declared in the local schema, so address deletes in this class remove the
         * keys themselves.
         */
        static final String KEYS_TABLE = "keys";
        static final String KEY_ID = "ID";
        static final String KEY_IDX = "Idx";
        static final String KEY_CHECKED = "Checked";
        /**
         * Raw key bytes as a blob; delete(int, byte[]) matches them through SQLite's hex() of this
         * column.
         */
        static final String KEY_CODE = "Code";
        static final String KEY_KEYTYPE = "KeyType";
        static final String KEY_COMMENT = "Comment";
        /**
         * Written only for the key types listed in insert and update; for a type-102 key it is the
         * 65-byte dump plus, when extraFlag is set, a 66th byte.
         */
        static final String KEY_DUMP = "Dump";
        /**
         * Text form of Code produced by Utils.getCode, used for LIKE searches in setData, the
         * exact match in findKeys and the ordering in setDuplicateData.
         */
        static final String KEY_CODESTRING = "CodeString";
        /**
         * Added by the upgrade to version 26 with NOT NULL DEFAULT 0, so keys that existed before
         * it read back as priority 0.
         */
        static final String KEY_PRIORITY = "Priority";

        // POINTS
        static final String CREATE_POINTS =
                "create table points (" + //
                        "id integer primary key autoincrement," + // Уникальный номер точки
                        "address_id integer not null default 0," + // номер адреса
                        "key_id integer not null default 0," + // номер ключа
                        "set_id integer not null default 1," + // номер набора
                        "type_id integer not null default 1," + // Тип точки метки
                        "KeyType integer not null," + // тип ключа
                        "Code blob," + // код ключа
                        "latitude real not null default 0," + // широта
                        "longitude real not null default 0," + // долгота
                        "label text" + ");";// подпись
        // POINTS
        static final String POINTS_TABLE = "points";
        /**
         * The point's own autoincrement key; insert(GpsPoint) lets SQLite choose it, while
         * recoverDB copies it from the source file.
         */
        static final String POINTS_ID = "id";
        /**
         * Address the point belongs to; insert(GpsPoint) first deletes the points of the same
         * address, so inserts made through it leave one point per address.
         */
        static final String POINTS_ADDRESS_ID = "address_id";
        /**
         * ID of the key whose code the point carries; update(int, int, GpsPoint) finds points by
         * this column alone.
         */
        static final String POINTS_KEY_ID = "key_id";
        static final String POINTS_SET_ID = "set_id";
        /**
         * 0 marks a placeholder point that setGpsData does not return; 1 marks a point tied to a
         * key, which setGpsData does return. resetKey and makeGpsPoint(RecordData, null) produce
         * 0, makeGpsPoint with a key produces 1.
         */
        static final String POINTS_TYPE_ID = "type_id";
        static final String POINTS_KEYTYPE = "KeyType";
        /**
         * Bytes copied from the key by makeGpsPoint: the code, the dump, or for some types the
         * memory buffer followed by the code.
         */
        static final String POINTS_CODE = "Code";
        static final String POINTS_LATITUDE = "latitude";
        static final String POINTS_LONGITUDE = "longitude";
        static final String POINTS_LABEL = "label";

        // SLOTS
        static final String CREATE_SLOTS =
                "create table slots (" + //
                        "id integer primary key autoincrement," + // Уникальный номер слота
                        "label text," + // название слота
                        "comment text" + ");";// комментарий
        /**
         * Slot rows name groups of addresses; addresses.slot_id refers to slots.id, and slot 0
         * "Default" is created with the table.
         */
        static final String SLOTS_TABLE = "slots";
        static final String SLOTS_ID = "id";
        static final String SLOTS_LABEL = "label";
        static final String SLOTS_COMMENT = "comment";

        // SLOTS_INDEX
        static final String KEY_CODE_INDEX_NAME = "Key_Code_Index";
        /**
         * The three index names are used only by exportDB, which drops them from the copied file;
         * only the Lat_Lon index is created again there, on the export addresses table.
         */
        static final String KEY_TYPE_INDEX_NAME = "Key_Type_Index";
        static final String LAT_LON_INDEX_NAME = "Lat_Lon";
    }

    /**
     * In-memory form of a points row. insert(GpsPoint) stores all fields except ID, Dump and
     * distance; ID is left to SQLite and the other two are never written by this class.
     */
    public class GpsPoint
    {
        /**
         * Trimmed when stored by insert(GpsPoint); makeGpsLabel builds it from the address fields.
         */
        public String Label = ""; // дом, корпус, пад кв
        public int ID = 0; // Номер точки
        public int Address_ID = 0; // Номер адреса
        public int Set_ID = 0; // Номер набора
        public int Type_ID = 0; // Тип точки
        public int Key_ID = 0; // ключ точки
        /**
         * Overwritten by both constructors, so the initial value 1 is never what a constructed
         * point holds.
         */
        public int KeyType = 1; // тип ключа
        /**
         * The no-argument constructor replaces this array with the default type's code; the other
         * constructor stores the caller's array itself, not a copy.
         */
        public byte[] Code = new byte[8]; // Код ключа
        public byte[] Dump = new byte[0]; // дамп МФ
        public double Latitude = 0;
        public double Longitude = 0;
        /**
         * Not read from or written to the table; callers can fill it for sorting or display.
         */
        public float distance = 0; // расстояние до точки

        /**
         * Takes the key type and code of the first entry of KeyTypes.AllTypes, the same defaults
         * that Key() uses, so a blank point and a blank key agree.
         */
        GpsPoint()
        {
            KeyType = KeyTypes.AllTypes[0].id;
            Code = KeyTypes.AllTypes[0].getCode();
        }

        /**
         * Sets only label, key type, code and coordinates; Address_ID, Key_ID, Type_ID and Set_ID
         * stay 0 until the caller fills them.
         */
        GpsPoint(String label, int keyType, byte[] code, double lat, double lon)
        {
            Label = label;
            KeyType = keyType;
            Code = code;
            Latitude = lat;
            Longitude = lon;
        }
    }

    // VERSION database
    class DatabaseIKey extends SQLiteOpenHelper
    {

        /**
         * The file name "IKEYDB" and version 26 decide which file is opened and whether onCreate
         * or onUpgrade runs on first access; copyDB reads the file by the same name, so both must
         * change together.
         */
        public DatabaseIKey(Context context)
        {
            super(context, "IKEYDB", null, 26);
            Log.e("HELPER", " VER 26");
        }

        /**
         * Builds all four tables directly at the current schema, so a new file never goes through
         * onUpgrade, and then seeds slot 0 so addresses with slot_id 0 have a slot row.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.e("HELPER", " ON CREATE 26");
            db.execSQL(SqlStr.CREATE_ADDRESSES);
            db.execSQL(SqlStr.CREATE_KEYS);
            db.execSQL(SqlStr.CREATE_POINTS);
            db.execSQL(SqlStr.CREATE_SLOTS);
            insertSlot0(db);
        }

        /**
         * The steps are cumulative, each gated on the stored version. A file at version 20 runs
         * all five blocks in order: points table, BodyString, slots table with slot_id and slot 0,
         * AddressComment, Priority. A file at version 24 runs only the Priority block.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The points table exists only from version 21 on.
            if (oldVersion < 21) {
                db.execSQL(SqlStr.CREATE_POINTS);
            }
            // Every database before version 22 gains BodyString here.
            if (oldVersion <= 21) {
                // A file at version 20 or older gains BodyString here, after the points block has
                // already run for it.
                db.execSQL("ALTER TABLE " + SqlStr.ADDRESSES_TABLE + " ADD COLUMN " + SqlStr.ADDRESSES_HOUSINGSTRING + " TEXT;");
            }
            if (oldVersion <= 22) { // 22 VERSION
                // slot_id is added with default 0, so every existing address lands in slot 0,
                // which insertSlot0 then creates.
                db.execSQL(SqlStr.CREATE_SLOTS);
                db.execSQL("ALTER TABLE " + SqlStr.ADDRESSES_TABLE + " ADD COLUMN " + SqlStr.ADDRESSES_SLOT + " integer not null default 0;");
                insertSlot0(db);
            }
            if (oldVersion <= 23) { // 23 VERSION
                db.execSQL("ALTER TABLE " + SqlStr.ADDRESSES_TABLE + " ADD COLUMN " + SqlStr.ADDRESSES_COMMENT + " TEXT;");
            }
            // The NOT NULL column needs its DEFAULT 0 so SQLite can add it to a table that already
            // has rows.
            if (oldVersion <= 25) { // 25 VERSION
                Log.e("HELPER", " UPGRADE 26");
                db.execSQL("ALTER TABLE " + SqlStr.KEYS_TABLE + " ADD COLUMN " + SqlStr.KEY_PRIORITY + " INTEGER NOT NULL DEFAULT 0;");
            }
        }

        /**
         * The base SQLiteOpenHelper throws on a downgrade; this empty override instead opens a
         * newer file unchanged with its existing schema.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

        /**
         * Writes id 0 explicitly, which the autoincrement column accepts; label and comment match
         * the defaults of Slot(), which recoverDB also uses for files without slots. db.insert
         * returns -1 instead of throwing when the row already exists.
         */
        private void insertSlot0(SQLiteDatabase db)
        {
            ContentValues newValues = new ContentValues();
            newValues.put(SqlStr.SLOTS_ID, 0);
            newValues.put(SqlStr.SLOTS_LABEL, "Default");
            newValues.put(SqlStr.SLOTS_COMMENT, "Default slot");
            db.insert(SqlStr.SLOTS_TABLE, null, newValues);
        }
    }

    // class RecordData
    // описание строчки из таблиц ADDRESSES и KEYS
    public class RecordData
    {
        /**
         * Slot the address belongs to; insert and update use it in the duplicate check, but update
         * does not move an address to another slot.
         */
        public int SlotId; // ID слота
        public int ID; // ID записи
        /**
         * Mirrors addresses.Checked; the loaders set it from the column value 1.
         */
        boolean Checked; // выбрана ли запись?
        public String Street; // Улица
        public String House; // Номер дома
        /**
         * Display form of the body: the Body number, left out when 0, followed by the lower-case
         * letter part. For example, Body 12 with BodyString "B" loads as "12b", and insert splits
         * "12b" back into 12 and "B".
         */
        public String Housing; // корпус
        public String Comment; // коментарий к адресу
        /**
         * Defaults to 1, so an address imported without a porch value gets porch 1 and
         * makeGpsLabel shows it.
         */
        public int Porch; // подъезд
        public int Room; // номер квартиры
        /**
         * None of the loaders in this class set it; cloneRecordData copies it.
         */
        public boolean isGpsPoint; // имеет ли запись точки GPS
        /**
         * Filled by the loaders with the rows of keys whose Idx equals ID; insert(RecordData,
         * GpsPoint) writes the ones not already stored.
         */
        public ArrayList<Key> keys; // связанные с записью ключи

        public RecordData()
        {
            // Defaults for a new, unsaved address; an ID of 0 never matches a stored row, because
            // IDs are taken from max(ID) + 1 and start at 1.
            Checked = false; // по умолчанию
            ID = 0; // по умолчанию
            SlotId = 0; // по умолчанию
            Street = ""; // по умолчанию
            House = ""; // по умолчанию
            Housing = ""; // по умолчанию
            Comment = "";
            Porch = 1; // по умолчанию
            Room = 0; // по умолчанию
            isGpsPoint = false; // по умолчанию
            keys = new ArrayList<Key>();
        }
    }

    // class DuplicateRecordData
    // описание строчки из таблиц ADDRESSES и KEYS
    // для проверки дублирования ключей
    public class DuplicateRecordData
    {
        /**
         * Holds the owning address's ID, read from keys.Idx, not the key's own ID.
         */
        public int ID; // ID записи
        public String Street; // Улица
        public String House; // Номер дома
        /**
         * Built the same way as RecordData.Housing: the Body number, left out when 0, plus the
         * lower-case letter part.
         */
        public String Housing; // корпус
        public int Porch; // подъезд
        public int Room; // номер квартиры
        /**
         * Text code of the key; setDuplicateData orders by it, so equal codes come out next to
         * each other.
         */
        String CodeString; // string код ключа
        byte[] Code; // код ключа в формате байтов

        public DuplicateRecordData()
        {
            ID = 0; // по умолчанию
            Street = ""; // по умолчанию
            House = ""; // по умолчанию
            Housing = ""; // по умолчанию
            Porch = 1; // по умолчанию
            Room = 0; // по умолчанию
            CodeString = "";
            Code = new byte[8];
        }
    }

    // class Key - описание строчки из таблицы KEYS
    public class Key
    {
        /**
         * Key row ID; insert(RecordData) assigns max(ID) + 1, insert(Key) leaves it to SQLite, and
         * update(Key) and delete(Key) select the row by it.
         */
        int ID; // ID записи
        /**
         * ID of the address the key belongs to; it is the column that ties keys to addresses and
         * points to keys' addresses.
         */
        int Idx; // ID родительский
        boolean Checked; // выбран ли ключ по умолчанию нет
        public byte[] Code; // код ключа в массиве байтов
        public int KeyType; // тип ключа
        public String Comment; // комментарий к ключу
        public byte[] Dump; // дамп
        /**
         * Kept only for type 102: makeDump sets it to 1 or 2 from the 66th byte of a stored dump,
         * or to 0 when that byte is neither, and getFinalDump writes it back as that byte.
         */
        int extraFlag; // дополнительный признак для 1356
        /**
         * Read from the Priority column by setData and importDB, not by setCheckedData, so keys
         * loaded there keep 0.
         */
        int _Priority; // приоритет ключа

        /**
         * The Dump starts as an empty array, so getFinalDump of a fresh type-102 key with a flag
         * set yields 65 zero bytes followed by the flag.
         */
        public Key()
        {
            ID = 0;
            Checked = false;
            KeyType = KeyTypes.AllTypes[0].id;
            Code = KeyTypes.AllTypes[0].getCode();
            Comment = "";
            Dump = new byte[0];
            extraFlag = 0;
            _Priority = 0;
        }

        // формируем дамп для записи с дополнительным байтом A/B для 1356
        byte[] getFinalDump()
        {
            // Builds the dump to store, the reverse of makeDump. For type 102 with a flag it
            // returns a 66-byte array holding the first 65 dump bytes, zero-padded if shorter,
            // then the flag byte. For example, a 65-byte dump with extraFlag 2 becomes 66 bytes
            // ending in 2. Otherwise the Dump array itself is returned.
            byte[] dm;
            if (KeyType == 102
                    && extraFlag > 0) {
                dm = new byte[66];
                for (int i = 0; i < 65; i++) {
                    if (i >= Dump.length) {
                        break;
                    }
                    dm[i] = Dump[i];
                }
                // Flag 1 gives byte 1; any other positive flag gives byte 2.
                dm[65] = (byte)(extraFlag == 1 ? 1 : 2);
                return dm;
            }
            else {
                return Dump;
            }
        }

        // убираем из дампа признак A/B для 1356
        void makeDump()
        {
            // Brings a type-102 dump to exactly 65 bytes by cutting longer ones and zero-padding
            // shorter ones. A 10-byte dump gains 55 zero bytes. A dump already 65 bytes long is
            // left alone and extraFlag is not touched; other key types are never changed.
            if (KeyType == 102
                    && Dump.length != 65) {
                // создаем массив как надо
                byte[] dm = new byte[65];
                for (int i = 0; i < 65; i++) {
                    if (i >= Dump.length) {
                        break;
                    }
                    dm[i] = Dump[i];
                }
                // Only a 66-byte source carries the A/B byte; for a 70-byte or 40-byte source the
                // bytes are reshaped but extraFlag keeps its previous value.
                if (Dump.length == 66) {
                    //запоминаем -очень важно
                    if (Dump[65] == 1) {
                        extraFlag = 1;
                    }
                    else{
                        if (Dump[65] == 2) {
                            extraFlag = 2;
                        }
                        else{
                            extraFlag = 0;
                        }
                    }
                }
                // Dump now points at the new 65-byte array, so arrays shared with a clone or a
                // cursor result are not modified.
                Dump = dm;
            }
        }
    }

    // class Slot - описание строчки из таблицы SLOTS
    public class Slot
    {
        /**
         * Slot row ID; 0 is the default slot that onCreate, the upgrade and recoverDB create.
         */
        int Id; // ID записи
        String Label;
        String Comment;

        /**
         * Defaults match the row insertSlot0 writes, and recoverDB stores exactly these values
         * when the source file has no usable slots.
         */
        public Slot()
        {
            Id = 0; // по умолчанию
            Label = "Default";
            Comment = "Default slot";
        }
    }

    // what to do when data loaded will be called when done data refresh or error
    public interface DataLoadListener
    {
        /**
         * Called at the end of the loaders, recoverDB, copyDB, exportDB and importDB. It gets
         * false only from recoverDB and importDB when the reopened file or the helper is missing;
         * the loaders report true even when the helper is null.
         */
        void onDataLoad(boolean success);

        /**
         * Called with a running count and the table's row count during recoverDB, exportDB and
         * importDB; the count restarts at 1 for each table.
         */
        void onDataLoading(int progress, int total);

        /**
         * recoverDB and importDB send 1 when the addresses columns fail the check and 2 when the
         * keys columns fail; importDB sends 50 for a file that has search columns; 0 covers
         * exceptions, a corrupt file and an empty path in copyDB.
         */
        void onError(int errCode);
    }

    // private vars
    private DatabaseIKey dbIkey = null; // выбранная база
    /**
     * Plain boolean flag: a caller waits in a 10 ms sleep loop while it is true, then sets it.
     * setData, setCheckedData, setDuplicateData, setSlotData, recoverDB and importDB take it, and
     * Close waits for it; the insert, update and delete methods do not.
     */
    private boolean _lock = false; // для синхронизации
    /**
     * Taken only by setGpsData, so loading map points does not wait for a list load or file import
     * holding _lock.
     */
    private boolean _gp_lock = false; // для синхронизации
    /**
     * Set by Close and never cleared; the row loops of the loaders and of importDB stop after the
     * current row once it is true.
     */
    private boolean exit_status = false; // признак выхода
    /**
     * Checked only by the address loop of setData, which does not reset it, so a caller that sets
     * it must clear it before the next load to get full results.
     */
    private boolean break_status = false; // признак выхода
    /**
     * Used for the label strings in makeGpsLabel and for locating the local database file in
     * copyDB.
     */
    private final Context activityContext; // контекст
    /**
     * Target file of copyDB and exportDB; set by setFullPath or computed by copyDB(Context, ...).
     */
    private String fullPathName = ""; // полный путь
    private DataLoadListener dataLoadListener = null; // реагирование на завершение

    // конструктор
    // инициализация базы
    SqlContent(Context context)
    {
        // Creating the helper does not open the file; the first getReadableDatabase or
        // getWritableDatabase call creates or upgrades it.
        activityContext = context;
        dbIkey = new DatabaseIKey(context);
        exit_status = false; // выхода нет
        break_status = false; // выхода нет
    }

    // спец метод для закрытия базы и синхронизации
    public void Close()
    {
        // exit_status goes up first so a loader in progress leaves its row loop; the 100 ms sleep
        // gives it time to start on that, and the poll then waits until the loader has cleared
        // _lock before the helper is closed under it.
        exit_status = true;
        try {
            Thread.sleep(100);
        }
        catch (Exception ignored) {
        }
        // setGpsData is not waited for, since it uses _gp_lock.
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        // exit_status stays true afterward, so any later loader call adds only its first row,
        // because the do-while checks the flag after adding a row.
        dbIkey.close();
    }

    // клонируем запись
    public RecordData cloneRecordData(RecordData data)
    {
        // Copies the address fields and makes new Key objects, but the Code and Dump arrays are
        // shared with the source, so changing bytes inside them changes both records; replacing
        // the whole array changes only one.
        RecordData record = new RecordData();
        record.ID = data.ID;
        record.SlotId = data.SlotId;
        record.Street = data.Street;
        record.House = data.House;
        record.Housing = data.Housing;
        record.Porch = data.Porch;
        record.Room = data.Room;
        record.Checked = data.Checked;
        record.Comment = data.Comment;
        record.isGpsPoint = data.isGpsPoint;
        // Key IDs and Idx values are copied too, so the clone still refers to the same stored
        // rows.
        for (int i = 0; i < data.keys.size(); i++) {
            Key mKey = new Key();
            mKey.ID = data.keys.get(i).ID;
            mKey.Idx = data.keys.get(i).Idx;
            mKey.Code = data.keys.get(i).Code;
            mKey.KeyType = data.keys.get(i).KeyType;
            mKey.Comment = data.keys.get(i).Comment;
            mKey.Dump = data.keys.get(i).Dump;
            mKey.Checked = data.keys.get(i).Checked;
            mKey.extraFlag = data.keys.get(i).extraFlag;
            mKey._Priority = data.keys.get(i)._Priority;
            record.keys.add(mKey);
        }
        return record;
    }

    // установим путь базы
    public void setFullPath(String pathName)
    {
        // A null or empty path is ignored, so this setter cannot clear the path; copyDB(Context,
        // ...) clears it itself.
        if (pathName != null && !pathName.isEmpty()) {
            fullPathName = pathName;
        }
    }

    //  вернем путь базы
    public final String getFullPath()
    {
        return fullPathName;
    }

    // установим реагирование на операции
    public void setDataLoadListener(DataLoadListener listener)
    {
        // Only one listener is held; a new one replaces the old, and events are sent on the
        // calling thread.
        dataLoadListener = listener;
    }

    // снимем реагирование на операции
    public void removeDataLoadListener()
    {
        dataLoadListener = null;
    }

    // проверка синхронизатора
    public boolean isLocked()
    {
        return _lock;
    }

    // установим завершение операции
    public void setBreakStatus(boolean breakStatus)
    {
        // Lets the caller cut a running setData short; other loaders ignore it.
        break_status = breakStatus;
    }

    // добавление в список адреса и ключей по условиям
    public void setData(ArrayList<RecordData> list, String street_find, String key_find, int find_mode, boolean addonly_checked, int id_slot)
    {
        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        // Loads into list every address that meets all given filters, with its keys, in the order
        // street, house number, house suffix, body, body letters, porch, room. find_mode 0 matches
        // the text anywhere, 1 exactly, and any other value at the start. A negative id_slot means
        // all slots. The lock is held for the whole load, and the listener hears onDataLoad(true)
        // at the end.
        _lock = true;
        // проверка базы
        if (dbIkey == null) {
            // Without a helper the list is left as it was, not cleared, and success is still
            // reported.
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoad(true);
            }
            return;
        }

        try {
            Cursor cursor;
            Cursor cursor_key;
            ArrayList<String> conditions;
            ArrayList<String> args;

            // The caller's list is emptied before querying, so on a corrupt file it holds whatever
            // rows were read before the exception.
            list.clear();

            SQLiteDatabase db = dbIkey.getReadableDatabase();

            // The two wildcards wrap the search text. For "len": mode 0 gives "%LEN%", mode 1
            // gives "LEN" with no wildcard so LIKE acts as equality, and mode 2 gives "LEN%".
            String mLike1 = "%";
            String mLike2 = "%";
            switch (find_mode) {
                case 0: // полное вхождение
                    break;
                case 1: // точное совпадение
                    mLike1 = "";
                    mLike2 = "";
                    break;
                default: // только начало
                    mLike1 = "";
                    break;
            }
            // используем строку шаблона для создания запроса
            // для этого используем ArrayList, значения передаются параметрами
            conditions = new ArrayList<>();
            args = new ArrayList<>();
            // Restricts to addresses whose Checked column is 1.
            if (addonly_checked) {
                conditions.add(" " + SqlStr.ADDRESSES_CHECKED + "=1 ");
            }

            if (!street_find.isEmpty()) {
                // The value "0-9" selects streets whose search string starts with a digit; the ten
                // LIKE patterns are literal text and add no arguments.
                if (street_find.equalsIgnoreCase("0-9")) {
                    conditions.add(
                            " (" + SqlStr.ADDRESSES_STREETSTRING + " like '0%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '1%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '2%' or " +
                                    " " + SqlStr.ADDRESSES_STREETSTRING + " like '3%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '4%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '5%' or " +
                                    " " + SqlStr.ADDRESSES_STREETSTRING + " like '6%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '7%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '8%' or " +
                                    SqlStr.ADDRESSES_STREETSTRING + " like '9%') "
                    );
                }
                else {
                    // "*" adds no condition and lists all streets, the same as an empty
                    // street_find.
                    if (street_find.equalsIgnoreCase("*")) {
                        // вывод всего
                    }
                    else {
                        // The text is upper-cased to match the upper-case StreetString; SQLite's
                        // built-in LIKE folds case only for ASCII, so this matters for other
                        // alphabets.
                        String cond = " " + SqlStr.ADDRESSES_STREETSTRING + " like ? ";
                        args.add(mLike1 + street_find.toUpperCase() + mLike2);
                        // In substring mode the same text may also match the House column, always
                        // as "%TEXT%".
                        if (find_mode == 0) {
                            cond += " or " + SqlStr.ADDRESSES_HOUSE + " like ? ";
                            args.add("%" + street_find.toUpperCase() + "%");
                        }
                        // The brackets keep the OR inside one term of the AND chain built below.
                        conditions.add("(" + cond + ")");
                    }
                }
            }
            // Keeps addresses that own at least one key whose CodeString matches. KEY_ID equals
            // "ID", which on the outer addresses query names the address ID, so this reads
            // addresses.ID in (Idx of matching keys).
            if (!key_find.isEmpty()) {
                conditions.add(
                        " " + SqlStr.KEY_ID + " in (" +
                                "select " + SqlStr.KEY_IDX + " from " + SqlStr.KEYS_TABLE + " " +
                                "where " + SqlStr.KEY_CODESTRING + " like ? " +
                                ") "
                );
                // The arguments go into args in the order their ? marks appear in the conditions:
                // street, house, then key, which rawQuery needs.
                args.add(mLike1 + key_find.toUpperCase() + mLike2);
            }
            // The slot number is an int, so it is written into the SQL directly without an
            // argument.
            if (id_slot >= 0) {
                conditions.add(
                        SqlStr.ADDRESSES_SLOT + "=" + id_slot + " "
                );
            }

            // Запрос адресов
            String where = "";
            // Joins the conditions with " and " after " where ". Checked plus slot 3 gives " where
            // Checked=1 and slot_id=3 ", and no conditions leave the query unfiltered.
            if (conditions.size() > 0) {
                where += " where ";
            }
            for (int i = 0; i < conditions.size(); i++) {
                where += conditions.get(i);
                if (i + 1 < conditions.size()) {
                    where += " and ";
                }
            }

            int portion_count = Options._DB_SHOW_LIMIT; // как много отображать
            String sQuery = "select * from " + SqlStr.ADDRESSES_TABLE + where +
                    " order by " + SqlStr.ADDRESSES_STREETSTRING +
                    "," + SqlStr.ADDRESSES_HOUSEINTEGER +
                    "," + SqlStr.ADDRESSES_HOUSESTRING +
                    "," + SqlStr.ADDRESSES_HOUSING +
                    "," + SqlStr.ADDRESSES_HOUSINGSTRING +
                    "," + SqlStr.ADDRESSES_PORCH +
                    "," + SqlStr.ADDRESSES_ROOM +
                    " ";

            cursor = db.rawQuery(sQuery, args.toArray(new String[0]));
            // если данные есть
            if (cursor.moveToFirst()) {
                // индексы столбцов адресов
                int idx_address_id = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx_address_slotId = cursor.getColumnIndex(SqlStr.ADDRESSES_SLOT);
                int idx_address_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx_address_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx_address_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx_address_housingstring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSINGSTRING);
                int idx_address_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx_address_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
                int idx_address_checked = cursor.getColumnIndex(SqlStr.ADDRESSES_CHECKED);
                int idx_address_comment = cursor.getColumnIndex(SqlStr.ADDRESSES_COMMENT);

                int idx_key_id;
                int idx_key_idx;
                int idx_key_checked;
                int idx_key_code;
                int idx_key_keytype;
                int idx_key_comment;
                int idx_key_dump;
                int idx_key__priority;
                RecordData mRecordData;
                Key mKey;
                do {
                    // Адрес
                    mRecordData = new RecordData();
                    mRecordData.ID = cursor.getInt(idx_address_id);
                    mRecordData.SlotId = cursor.getInt(idx_address_slotId);
                    mRecordData.Street = cursor.getString(idx_address_street);
                    mRecordData.House = cursor.getString(idx_address_house);
                    // Body 0 shows as blank, so Body 0 with BodyString "A" becomes "a", while Body
                    // 12 with BodyString "B" becomes "12b".
                    mRecordData.Housing = (cursor.getInt(idx_address_housing) == 0) ? "" : "" + cursor.getInt(idx_address_housing);
                    // getColumnIndex returns -1 when the column is missing, and the check skips
                    // the letter part in that case.
                    if (idx_address_housingstring > -1) {
                        if (!cursor.isNull(idx_address_housingstring)) {
                            if (cursor.getString(idx_address_housingstring) != null) {
                                mRecordData.Housing += cursor.getString(idx_address_housingstring).toLowerCase();
                            }
                        }
                    }
                    mRecordData.Porch = cursor.getInt(idx_address_porch);
                    mRecordData.Room = cursor.getInt(idx_address_room);
                    mRecordData.Checked = (cursor.getInt(idx_address_checked) == 1);
                    mRecordData.Comment = cursor.getString(idx_address_comment);
                    // делаем запрос ключей с индексом
                    sQuery = "select * from " + SqlStr.KEYS_TABLE + " where "
                            + SqlStr.KEY_IDX + "=" + mRecordData.ID;
                    cursor_key = db.rawQuery(sQuery, null);
                    // если данные есть
                    if (cursor_key.moveToFirst()) {
                        // индексы столбцов ключей
                        idx_key_id = cursor_key.getColumnIndex(SqlStr.KEY_ID);
                        idx_key_idx = cursor_key.getColumnIndex(SqlStr.KEY_IDX);
                        idx_key_checked = cursor_key.getColumnIndex(SqlStr.KEY_CHECKED);
                        idx_key_code = cursor_key.getColumnIndex(SqlStr.KEY_CODE);
                        idx_key_keytype = cursor_key.getColumnIndex(SqlStr.KEY_KEYTYPE);
                        idx_key_comment = cursor_key.getColumnIndex(SqlStr.KEY_COMMENT);
                        idx_key_dump = cursor_key.getColumnIndex(SqlStr.KEY_DUMP);
                        idx_key__priority = cursor_key.getColumnIndex(SqlStr.KEY_PRIORITY);
                        do {
                            // Ключ
                            mKey = new Key();
                            mKey.ID = cursor_key.getInt(idx_key_id);
                            mKey.Idx = cursor_key.getInt(idx_key_idx);
                            mKey.Checked = (cursor_key.getInt(idx_key_checked) == 1);
                            mKey.Code = cursor_key.getBlob(idx_key_code);
                            mKey.KeyType = cursor_key.getInt(idx_key_keytype);
                            mKey._Priority = cursor_key.getInt(idx_key__priority);

                            // Key types that KeyTypes has no name for are shown as type 101.
                            if (KeyTypes.getKeyName(mKey.KeyType).isEmpty()) {
                                mKey.KeyType = 101;
                            }

                            mKey.Comment = cursor_key.getString(idx_key_comment);
                            // A NULL dump becomes the one-byte array {0}, not an empty one; a
                            // stored dump goes through makeDump, which gives type 102 its 65-byte
                            // form and keeps the A/B flag.
                            if (cursor_key.isNull(idx_key_dump)) {
                                mKey.Dump = new byte[]{0};
                            }
                            else {
                                mKey.Dump = cursor_key.getBlob(idx_key_dump);
                                mKey.makeDump();
                            }
                            mRecordData.keys.add(mKey);
                        } while (cursor_key.moveToNext());
                    }
                    cursor_key.close();
                    // The address is added even when it has no keys.
                    list.add(mRecordData);
                } while (!exit_status && !break_status && cursor.moveToNext());
            }
            cursor.close();
            conditions.clear();
        }
        catch (SQLiteDatabaseCorruptException e) {
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
        }
        _lock = false;
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
    }

    // добавление в список отмеченных адресов и их ключей
    public void setCheckedData(ArrayList<RecordData> list, int id_slot)
    {
        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same load as setData with fixed filters: only addresses whose Checked is 1, optionally
        // in one slot, with no search text. It does not read Priority and does not check
        // break_status, and it has no exception handler of its own.
        _lock = true;
        // проверка базы
        if (dbIkey == null) {
            // Without a helper the list is left untouched and success is reported.
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoad(true);
            }
            return;
        }

        list.clear();

        SQLiteDatabase db = dbIkey.getReadableDatabase();

        Cursor cursor;
        Cursor cursor_key;

        // Запрос адресов
        String additional_slot = "";
        // The slot term starts with " and " because it follows the fixed Checked condition.
        if (id_slot >= 0) {
            additional_slot = " and " + SqlStr.ADDRESSES_SLOT + "=" + id_slot;
        }

        String sQuery = "select * from " + SqlStr.ADDRESSES_TABLE +
                " where " + SqlStr.ADDRESSES_CHECKED + "=1 " +
                additional_slot +
                " order by " + SqlStr.ADDRESSES_STREETSTRING +
                "," + SqlStr.ADDRESSES_HOUSEINTEGER +
                "," + SqlStr.ADDRESSES_HOUSESTRING +
                "," + SqlStr.ADDRESSES_HOUSING +
                "," + SqlStr.ADDRESSES_HOUSINGSTRING +
                "," + SqlStr.ADDRESSES_PORCH +
                "," + SqlStr.ADDRESSES_ROOM +
                " ";
        // The query has no arguments; the slot number is an int written into the SQL.
        cursor = db.rawQuery(sQuery, null);
        // если данные есть
        if (cursor.moveToFirst()) {
            // индексы столбцов адресов
            int idx_address_id = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
            int idx_address_slotId = cursor.getColumnIndex(SqlStr.ADDRESSES_SLOT);
            int idx_address_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
            int idx_address_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
            int idx_address_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
            int idx_address_housingstring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSINGSTRING);
            int idx_address_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
            int idx_address_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
            int idx_address_checked = cursor.getColumnIndex(SqlStr.ADDRESSES_CHECKED);
            int idx_address_comment = cursor.getColumnIndex(SqlStr.ADDRESSES_COMMENT);

            int idx_key_id;
            int idx_key_idx;
            int idx_key_checked;
            int idx_key_code;
            int idx_key_keytype;
            int idx_key_comment;
            int idx_key_dump;
            RecordData mRecordData;
            Key mKey;
            do {
                // Адрес
                mRecordData = new RecordData();
                mRecordData.ID = cursor.getInt(idx_address_id);
                mRecordData.SlotId = cursor.getInt(idx_address_slotId);
                mRecordData.Street = cursor.getString(idx_address_street);
                mRecordData.House = cursor.getString(idx_address_house);
                // Housing is rebuilt from Body and BodyString exactly as in setData.
                mRecordData.Housing = (cursor.getInt(idx_address_housing) == 0) ? "" : "" + cursor.getInt(idx_address_housing);
                if (idx_address_housingstring > -1) {
                    if (!cursor.isNull(idx_address_housingstring)) {
                        if (cursor.getString(idx_address_housingstring) != null) {
                            mRecordData.Housing += cursor.getString(idx_address_housingstring).toLowerCase();
                        }
                    }
                }
                mRecordData.Porch = cursor.getInt(idx_address_porch);
                mRecordData.Room = cursor.getInt(idx_address_room);
                mRecordData.Comment = cursor.getString(idx_address_comment);
                mRecordData.Checked = (cursor.getInt(idx_address_checked) == 1);
                // делаем запрос ключей
                sQuery = "select * from " + SqlStr.KEYS_TABLE + " " +
                        "where " + SqlStr.KEY_IDX + "=" + mRecordData.ID;
                // Keys are read per address just as in setData; _Priority is not read here.
                cursor_key = db.rawQuery(sQuery, null);
                // если данные есть
                if (cursor_key.moveToFirst()) {
                    // индексы столбцов ключей
                    idx_key_id = cursor_key.getColumnIndex(SqlStr.KEY_ID);
                    idx_key_idx = cursor_key.getColumnIndex(SqlStr.KEY_IDX);
                    idx_key_checked = cursor_key.getColumnIndex(SqlStr.KEY_CHECKED);
                    idx_key_code = cursor_key.getColumnIndex(SqlStr.KEY_CODE);
                    idx_key_keytype = cursor_key.getColumnIndex(SqlStr.KEY_KEYTYPE);
                    idx_key_comment = cursor_key.getColumnIndex(SqlStr.KEY_COMMENT);
                    idx_key_dump = cursor_key.getColumnIndex(SqlStr.KEY_DUMP);
                    do {
                        // Ключ
                        mKey = new Key();
                        mKey.ID = cursor_key.getInt(idx_key_id);
                        mKey.Idx = cursor_key.getInt(idx_key_idx);
                        mKey.Checked = (cursor_key.getInt(idx_key_checked) == 1);
                        mKey.Code = cursor_key.getBlob(idx_key_code);
                        mKey.KeyType = cursor_key.getInt(idx_key_keytype);

                        // Types without a name in KeyTypes are shown as 101, as in setData.
                        if (KeyTypes.getKeyName(mKey.KeyType).isEmpty()) {
                            mKey.KeyType = 101;
                        }

                        mKey.Comment = cursor_key.getString(idx_key_comment);
                        if (cursor_key.isNull(idx_key_dump)) {
                            // A NULL dump again becomes {0}, and a stored dump goes through
                            // makeDump.
                            mKey.Dump = new byte[]{0};
                        }
                        else {
                            mKey.Dump = cursor_key.getBlob(idx_key_dump);
                            mKey.makeDump();
                        }
                        mRecordData.keys.add(mKey);
                    } while (cursor_key.moveToNext());
                }
                cursor_key.close();
                list.add(mRecordData);
            } while (!exit_status && cursor.moveToNext());
        }
        cursor.close();
        _lock = false;
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
    }

    // получение всех дубликатов
    public void setDuplicateData(ArrayList<DuplicateRecordData> list, int id_slot)
    {
        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        // Fills list with one entry for every key that has an address in the chosen slot, joined
        // to that address and ordered by the key's text code. Keys with the same code come out
        // next to each other, so the caller can find repeats by comparing neighbours. A negative
        // id_slot covers all slots.
        _lock = true;
        // проверка базы
        if (dbIkey == null) {
            // Without a helper the list is left untouched and success is reported.
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoad(true);
            }
            return;
        }
        SQLiteDatabase db;
        try {
            db = dbIkey.getReadableDatabase();

            list.clear();

            Cursor cursor;

            String additional_slot = "";
            // Appended after the join condition, which is why it starts with " and ".
            if (id_slot >= 0) {
                additional_slot = " and " + SqlStr.ADDRESSES_SLOT + "=" + id_slot;
            }
            // Implicit join on addresses.ID = keys.Idx. The selected column names are left
            // unqualified because each one exists in only one of the two tables.
            cursor = db.rawQuery("select "
                            + SqlStr.KEY_CODESTRING + "," + SqlStr.KEY_CODE + "," + SqlStr.KEY_IDX + ","
                            + SqlStr.ADDRESSES_STREET + "," + SqlStr.ADDRESSES_HOUSE + "," + SqlStr.ADDRESSES_HOUSING + ","
                            + SqlStr.ADDRESSES_HOUSINGSTRING + "," + SqlStr.ADDRESSES_PORCH + "," + SqlStr.ADDRESSES_ROOM + " " +
                            "from " + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                            "where " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + "=" + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + " " + additional_slot + " " +
                            "order by " + SqlStr.KEY_CODESTRING, null
            );

            if (cursor.moveToFirst()) {
                // индексы столбцов
                int idx_address_id = cursor.getColumnIndex(SqlStr.KEY_IDX);
                int idx_address_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx_address_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx_address_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx_address_housingstring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSINGSTRING);
                int idx_address_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx_address_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
                int idx_key_code = cursor.getColumnIndex(SqlStr.KEY_CODE);
                int idx_key_string = cursor.getColumnIndex(SqlStr.KEY_CODESTRING);

                DuplicateRecordData mRecordData;

                do {
                    // дубликат
                    mRecordData = new DuplicateRecordData();
                    mRecordData.ID = cursor.getInt(idx_address_id);
                    mRecordData.Street = cursor.getString(idx_address_street);
                    mRecordData.House = cursor.getString(idx_address_house);
                    // Housing is built from Body and BodyString as in setData.
                    mRecordData.Housing = (cursor.getInt(idx_address_housing) == 0) ? "" : "" + cursor.getInt(idx_address_housing);
                    if (idx_address_housingstring > -1) {
                        if (!cursor.isNull(idx_address_housingstring)) {
                            if (cursor.getString(idx_address_housingstring) != null) {
                                mRecordData.Housing += cursor.getString(idx_address_housingstring).toLowerCase();
                            }
                        }
                    }
                    mRecordData.Porch = cursor.getInt(idx_address_porch);
                    mRecordData.Room = cursor.getInt(idx_address_room);
                    // Both forms of the code are kept: the bytes for display and the text for
                    // comparing neighbours.
                    mRecordData.Code = cursor.getBlob(idx_key_code);
                    mRecordData.CodeString = cursor.getString(idx_key_string);

                    list.add(mRecordData);
                } while (!exit_status && cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteDatabaseCorruptException e) {
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
        }
        _lock = false;
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
    }

    // добавление в список слотов
    public void setSlotData(ArrayList<Slot> list)
    {

        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        // Reads all slot rows into list in the table's own order, since the query has no ORDER BY,
        // under the shared lock.
        _lock = true;

        // проверка базы
        if (dbIkey == null) {
            // Without a helper the list is left untouched and success is reported.
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoad(true);
            }
            return;
        }

        SQLiteDatabase db;
        try {
            db = dbIkey.getReadableDatabase();

            list.clear();

            Cursor cursor;

            // если данные есть
            cursor = db.rawQuery("select "
                    + SqlStr.SLOTS_ID + ","
                    + SqlStr.SLOTS_LABEL + ","
                    + SqlStr.SLOTS_COMMENT + " "
                    + "from " + SqlStr.SLOTS_TABLE + " ",
                    null);

            if (cursor.moveToFirst()) {
                // индексы столбцов
                int idx_id = cursor.getColumnIndex(SqlStr.SLOTS_ID);
                int idx_label = cursor.getColumnIndex(SqlStr.SLOTS_LABEL);
                int idx_comment = cursor.getColumnIndex(SqlStr.SLOTS_COMMENT);

                Slot mSlot;

                do {
                    // слот
                    mSlot = new Slot();
                    // Id, label and comment come straight from the row; a NULL comment comes back
                    // as null, not as the Slot default.
                    mSlot.Id = cursor.getInt(idx_id);
                    mSlot.Label = cursor.getString(idx_label);
                    mSlot.Comment = cursor.getString(idx_comment);

                    list.add(mSlot);
                } while (!exit_status && cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteDatabaseCorruptException e) {
            _lock = false;
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
        }
        _lock = false;
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
    }

    // вставка слота
    public boolean insert(Slot slot, boolean set_id)
    {
        // проверка базы
        if (dbIkey == null || slot.Label.isEmpty()) {
            return false;
        }
        // Adds a slot row without taking _lock. An empty label is refused. With set_id true the
        // caller's Id is written; otherwise SQLite picks the next one. It returns false when
        // db.insert reports -1, for example when the Id already exists.
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field of slot.

        if (set_id) {
            newValues.put(SqlStr.SLOTS_ID, slot.Id);
        }
        newValues.put(SqlStr.SLOTS_LABEL, slot.Label);
        newValues.put(SqlStr.SLOTS_COMMENT, slot.Comment);

        //Insert the row.
        long rowID = db.insert(SqlStr.SLOTS_TABLE, null, newValues);
        return (rowID != -1);
    }

    // вставка записи
    public boolean insert(RecordData record) // прокси на другую версию
    {
        // Same as inserting with no map point.
        return insert(record, null);
    }

    public boolean insert(RecordData record, GpsPoint point)
    {
        // Merges one address into its slot. The street is normalized, the house and body are split
        // into leading digits and the rest, and an address with the same normalized fields in the
        // slot is looked up. If one exists, its comment is replaced, its points are rewritten and
        // only new keys are added; otherwise a new row gets ID next_id. The given point, if any,
        // ends up tied to the first key matched or written.
        int next_id = getNextAddressesId();
        // проверка базы
        if (dbIkey == null || next_id <= 0) {
            return false;
        }
        try {
            // база и шаблон
            SQLiteDatabase db = dbIkey.getWritableDatabase();
            // Street spelling is normalized by Utils.getStreetName, depending on
            // Options._FIX_WRITING, before it is compared or stored.
            String mStreet = Utils.getStreetName(record.Street, Options._FIX_WRITING);
            // Spaces are removed first, so "12 a" and "12a" split the same way.
            String mHouseString = record.House.replaceAll(" ", "");
            String mHouse = "";
            int idx;
            int mHouseInt;
            int mBodyInt;
            String mHouseSuffix;
            String mBodyString;

            // номер дома: цифровая часть и остаток
            for (idx = 0; idx < mHouseString.length(); idx++) {
                char mChar = mHouseString.charAt(idx);
                if (!Character.isDigit(mChar)) {
                    break;
                }
                mHouse += mChar;
            }
            mHouseSuffix = "";
            while (idx < mHouseString.length()) {
                mHouseSuffix += mHouseString.charAt(idx);
                idx++;
            }
            try {
                // No digits, or a digit run beyond the int range such as "99999999999", makes
                // parseInt throw, and the number becomes 0.
                mHouseInt = Integer.parseInt(mHouse);
            }
            catch (Exception ignore) {
                mHouseInt = 0;
            }

            // корпус: цифровая часть и остаток
            String mHousing = record.Housing.replaceAll(" ", "");
            // mHouse is reused as the buffer for the body digits, so it must be emptied first.
            mHouse = "";
            for (idx = 0; idx < mHousing.length(); idx++) {
                char mChar = mHousing.charAt(idx);
                if (!Character.isDigit(mChar)) {
                    break;
                }
                mHouse += mChar;
            }
            mBodyString = "";
            while (idx < mHousing.length()) {
                mBodyString += mHousing.charAt(idx);
                idx++;
            }
            try {
                mBodyInt = Integer.parseInt(mHouse);
            }
            catch (Exception ignore) {
                mBodyInt = 0;
            }

            // проверим запись на дублирование
            // -------------------------
            String
                    SqlQuery = "select " + SqlStr.ADDRESSES_ID + " " +
                    "from " + SqlStr.ADDRESSES_TABLE + " " +
                    "where " + " " + SqlStr.ADDRESSES_SLOT + "=" + record.SlotId +
                    " and " + SqlStr.ADDRESSES_STREETSTRING + "=? " +
                    " and " + SqlStr.ADDRESSES_HOUSEINTEGER + "=" + mHouseInt +
                    " and " + SqlStr.ADDRESSES_HOUSESTRING + "=? " +
                    " and " + SqlStr.ADDRESSES_HOUSING + "=" + mBodyInt +
                    " and " + SqlStr.ADDRESSES_HOUSINGSTRING + "=? " +
                    " and " + SqlStr.ADDRESSES_PORCH + "=" + record.Porch +
                    " and " + SqlStr.ADDRESSES_ROOM + "=" + record.Room;
            // The duplicate test compares the slot, all normalized fields, porch and room. The
            // text parts go in as upper-cased arguments in the order street, house suffix, body
            // letters, matching their ? marks, while the int parts are concatenated.
            Cursor cursor = db.rawQuery(SqlQuery, new String[]{mStreet.toUpperCase(), mHouseSuffix.toUpperCase(),
                    mBodyString.toUpperCase()});
            // Holds the keys already stored under the matching address; it stays empty for a new
            // address, so every incoming key is then written.
            ArrayList<Key> ktmp = new ArrayList<>();
            int reference;
            // Stays true for a matched address; for a new one it becomes the outcome of the
            // address insert.
            boolean result = true;
            if (cursor.moveToFirst()) {
                // update comment
                reference = cursor.getInt(cursor.getColumnIndex(SqlStr.ADDRESSES_ID));
                cursor.close();

                ContentValues values = new ContentValues();
                values.put(SqlStr.ADDRESSES_COMMENT, record.Comment);
                // Only the comment changes on a matched address, since every other stored field
                // already equals the normalized input.
                db.update(SqlStr.ADDRESSES_TABLE, values, SqlStr.ADDRESSES_ID + " = ?",
                        new String[]{Integer.toString(reference)});

                // с этим адресом есть адрес и точка
                db.delete(SqlStr.POINTS_TABLE, SqlStr.POINTS_ADDRESS_ID + " = ?", new String[]{Integer.toString(reference)});
                // вставляем пустышку
                if (point != null) {
                    // Every earlier point of the address was deleted just above. The new point is
                    // written with Key_ID 0 and Type_ID 0, the placeholder type that setGpsData
                    // does not return until a key written or matched below, or by insert(Key),
                    // makes it a key point.
                    point.Address_ID = reference;
                    point.Key_ID = 0;
                    point.Type_ID = 0;
                    // insert(GpsPoint) itself deletes the address's points again before writing
                    // this one.
                    insert(point);
                }

                // The stored keys are collected so the loop below can skip keys that are already
                // present. A null comment is read as "" and a null dump as {0}; makeDump gives a
                // stored type 102 dump the 65-byte form that the incoming keys have.
                String sQuery = "select * from " + SqlStr.KEYS_TABLE + " where "
                        + SqlStr.KEY_IDX + "=" + reference;
                cursor = db.rawQuery(sQuery, null);
                // если данные есть
                if (cursor.moveToFirst()) {
                    // индексы столбцов ключей
                    int idx_key_id = cursor.getColumnIndex(SqlStr.KEY_ID);
                    int idx_key_code = cursor.getColumnIndex(SqlStr.KEY_CODE);
                    int idx_key_keytype = cursor.getColumnIndex(SqlStr.KEY_KEYTYPE);
                    int idx_key_comment = cursor.getColumnIndex(SqlStr.KEY_COMMENT);
                    int idx_key_dump = cursor.getColumnIndex(SqlStr.KEY_DUMP);
                    do {
                        Key mKey = new Key();
                        mKey.ID = cursor.getInt(idx_key_id);
                        mKey.Code = cursor.getBlob(idx_key_code);
                        mKey.KeyType = cursor.getInt(idx_key_keytype);
                        if (cursor.isNull(idx_key_comment)) {
                            mKey.Comment = "";
                        }
                        else {
                            mKey.Comment = cursor.getString(idx_key_comment);
                        }
                        if (cursor.isNull(idx_key_dump)) {
                            mKey.Dump = new byte[]{0};
                        }
                        else {
                            mKey.Dump = cursor.getBlob(idx_key_dump);
                        }
                        // Applied to each stored dump; it only changes type-102 dumps that are not
                        // already 65 bytes, so the stored form compares with the incoming key's
                        // dump.
                        mKey.makeDump();
                        ktmp.add(mKey);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            else {
                cursor.close();
                // New address: every search and display column is written here, in the same forms
                // setData and the duplicate test read.
                ContentValues newValues = new ContentValues();
                //Assign values for each field.
                newValues.put(SqlStr.ADDRESSES_ID, next_id);
                newValues.put(SqlStr.ADDRESSES_SLOT, record.SlotId);
                newValues.put(SqlStr.ADDRESSES_STREET, mStreet);
                newValues.put(SqlStr.ADDRESSES_STREETSTRING, mStreet.toUpperCase());
                // House keeps its typed form minus spaces for display; HouseInteger and
                // HouseString carry the searchable parts.
                newValues.put(SqlStr.ADDRESSES_HOUSE, record.House.replaceAll(" ", ""));
                newValues.put(SqlStr.ADDRESSES_HOUSEINTEGER, mHouseInt);
                newValues.put(SqlStr.ADDRESSES_HOUSESTRING, mHouseSuffix.toUpperCase());
                newValues.put(SqlStr.ADDRESSES_HOUSING, mBodyInt);
                newValues.put(SqlStr.ADDRESSES_HOUSINGSTRING, mBodyString.toUpperCase());
                newValues.put(SqlStr.ADDRESSES_PORCH, record.Porch);
                newValues.put(SqlStr.ADDRESSES_ROOM, record.Room);
                newValues.put(SqlStr.ADDRESSES_COMMENT, record.Comment);
                long rowID = db.insert(SqlStr.ADDRESSES_TABLE, null, newValues);
                result = (rowID != -1);
                // The point is tied to the new address as a placeholder with type 0 and key 0; a
                // written key below may make it a key point.
                if (point != null) {
                    point.Address_ID = next_id; // жесткая добавка
                    point.Key_ID = 0;
                    point.Type_ID = 0;
                    insert(point);
                }
                // From here on, reference is the address that the keys are stored under, whichever
                // branch ran.
                reference = next_id;
            }

            // добавление ключей
            int count_before = ktmp.size();
            for (int i = 0; i < record.keys.size(); i++) {
                boolean do_add = true;
                for (int j = 0; j < count_before; j++) {
                    // A stored key counts as the same only if type, code bytes, dump bytes and
                    // comment, ignoring case, all match; the first difference moves on to the next
                    // stored key.
                    if (ktmp.get(j).KeyType != record.keys.get(i).KeyType) {
                        continue;
                    }
                    if (Utils.isEqual(ktmp.get(j).Code, record.keys.get(i).Code) == false) {
                        continue;
                    }
                    if (Utils.isEqual(ktmp.get(j).Dump, record.keys.get(i).Dump) == false) {
                        continue;
                    }
                    if (ktmp.get(j).Comment.equalsIgnoreCase(record.keys.get(i).Comment) == false) {
                        continue;
                    }
                    // если все сошлось - не добавляем
                    do_add = false;
                    // The stored key takes the address's point, as a written key would.
                    if (point != null) {
                        // makeGpsPoint(Key) gives type 1 and the stored key's ID and code, and
                        // update(int, GpsPoint) writes them to every point of the address.
                        update(reference, makeGpsPoint(ktmp.get(j)));
                        // Clearing point makes only the first matched or written key become the
                        // address's point key.
                        point = null;
                    }
                    break;
                }
                if (do_add) {
                    // Create a new row of values to insert.
                    ContentValues newValues = new ContentValues();
                    //Assign values for each field.
                    newValues.put(SqlStr.KEY_ID, getNextKeyId());
                    newValues.put(SqlStr.KEY_IDX, reference);
                    newValues.put(SqlStr.KEY_CHECKED, record.keys.get(i).Checked ? 1 : 0);
                    newValues.put(SqlStr.KEY_CODE, record.keys.get(i).Code);
                    // CodeString is derived from the bytes with Utils.getCode, the form setData
                    // and findKeys search.
                    newValues.put(SqlStr.KEY_CODESTRING, Utils.getCode(record.keys.get(i).Code));
                    newValues.put(SqlStr.KEY_KEYTYPE, record.keys.get(i).KeyType);
                    newValues.put(SqlStr.KEY_COMMENT, record.keys.get(i).Comment);
                    newValues.put(SqlStr.KEY_PRIORITY, record.keys.get(i)._Priority);
                    // прячем дамп
                    if (record.keys.get(i).KeyType == 102 || record.keys.get(i).KeyType == 16
                            || record.keys.get(i).KeyType == 14 || record.keys.get(i).KeyType == 17
                            || record.keys.get(i).KeyType == 105
                            || record.keys.get(i).KeyType == 13
                            || record.keys.get(i).KeyType == 21
                            || record.keys.get(i).KeyType == 22
                            || record.keys.get(i).KeyType == 23
                            || record.keys.get(i).KeyType == 24) {
                        newValues.put(SqlStr.KEY_DUMP, record.keys.get(i).getFinalDump());
                    }
                    //Insert the row.
                    long rowID = db.insert(SqlStr.KEYS_TABLE, null, newValues); // без логирования
                    // A failed key insert ends the method with false; the address row and keys
                    // already written by this call remain.
                    if (rowID == -1) {
                        return (false);
                    }
                    // The point written above becomes the first written key's point, as insert(Key)
                    // makes it for a key added later.
                    if (point != null) {
                        GpsPoint keyPoint = makeGpsPoint(record.keys.get(i));
                        // The point's key_id is set from the row just written, because the
                        // incoming Key object may carry another ID.
                        keyPoint.Key_ID = (int) rowID;
                        update(reference, keyPoint);
                        point = null;
                    }
                }
            }
            // True when the address was matched or inserted and no key insert failed.
            return (result);
        }
        catch (SQLiteException e) {
            // Any SQLiteException during the merge is logged and reported as false; writes already
            // made are kept.
            Log.e("Exception", "Here we go exception", e);
            return false;
        }
    }

    // изменение слота
    public boolean update(Slot slot)
    {
        // проверка базы
        if (dbIkey == null || slot.Id < 0) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field to slot.
        newValues.put(SqlStr.SLOTS_LABEL, slot.Label);
        // Only label and comment change; the Id picks the row, and negative Ids are refused above.
        newValues.put(SqlStr.SLOTS_COMMENT, slot.Comment);
        //Insert the row.
        int rowID = db.update(SqlStr.SLOTS_TABLE, newValues, SqlStr.SLOTS_ID + "=?",
                new String[]{"" + slot.Id});
        return (rowID != -1);
    }

    // изменение записи
    public boolean update(RecordData record)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // нужно проверить есть ли в этом слоте такой адрес если да - ссылаемся на него, а иначе
        String mStreet = Utils.getStreetName(record.Street, Options._FIX_WRITING);
        // Saves an edited address. It is normalized exactly as insert does. If another address in
        // the same slot now has identical fields, the keys of this one move to it and this row is
        // deleted. Otherwise the row record.ID gets the new fields and its point gets a new label.
        // Slot and Checked are not written here.
        String mHouseString = record.House.replaceAll(" ", "");
        String mHouse = "";
        int idx;
        int mHouseInt;
        int mBodyInt;
        String mHouseSuffix;
        String mBodyString;

        // номер дома: цифровая часть и остаток
        for (idx = 0; idx < mHouseString.length(); idx++) {
            char mChar = mHouseString.charAt(idx);
            if (!Character.isDigit(mChar)) {
                break;
            }
            mHouse += mChar;
        }
        mHouseSuffix = "";
        while (idx < mHouseString.length()) {
            mHouseSuffix += mHouseString.charAt(idx);
            idx++;
        }
        try {
            // As in insert, an empty or out-of-range digit run gives 0.
            mHouseInt = Integer.parseInt(mHouse);
        }
        catch (Exception ignore) {
            mHouseInt = 0;
        }
        // корпус: цифровая часть и остаток
        String mHousing = record.Housing.replaceAll(" ", "");
        mHouse = "";
        for (idx = 0; idx < mHousing.length(); idx++) {
            char mChar = mHousing.charAt(idx);
            if (!Character.isDigit(mChar)) {
                break;
            }
            mHouse += mChar;
        }
        mBodyString = "";
        // The letter part of the body is kept whole, for example "B1" after the digits "2" in
        // "2B1".
        while (idx < mHousing.length()) {
            mBodyString += mHousing.charAt(idx);
            idx++;
        }
        try {
            mBodyInt = Integer.parseInt(mHouse);
        }
        catch (Exception ignore) {
            mBodyInt = 0;
        }

        // проверим запись на дублирование и -
        // -------------------------
        String s_query = "select " + SqlStr.ADDRESSES_ID + " " +
                "from " + SqlStr.ADDRESSES_TABLE + " " +
                "where " + " " + SqlStr.ADDRESSES_SLOT + "=" + record.SlotId +
                " and " + SqlStr.ADDRESSES_STREETSTRING + "=? " +
                " and " + SqlStr.ADDRESSES_HOUSEINTEGER + "=" + mHouseInt +
                " and " + SqlStr.ADDRESSES_HOUSESTRING + "=? " +
                " and " + SqlStr.ADDRESSES_HOUSING + "=" + mBodyInt +
                " and " + SqlStr.ADDRESSES_HOUSINGSTRING + "=? " +
                " and " + SqlStr.ADDRESSES_PORCH + "=" + record.Porch +
                " and " + SqlStr.ADDRESSES_ROOM + "=" + record.Room +
                " and " + SqlStr.ADDRESSES_ID + "!=" + record.ID;
        // Same duplicate test as insert, except that "ID != record.ID" keeps the address from
        // matching itself.
        Cursor cursor = db.rawQuery(s_query, new String[]{mStreet.toUpperCase(), mHouseSuffix.toUpperCase(),
                mBodyString.toUpperCase()});
        if (cursor.moveToFirst()) {
            int reference = cursor.getInt(cursor.getColumnIndex(SqlStr.ADDRESSES_ID));
            cursor.close();
            // мы можем заменить и установить ссылку на найденного
            ContentValues values = new ContentValues();
            // Rewriting Idx moves all keys of the edited address under the address it now
            // duplicates.
            values.put(SqlStr.KEY_IDX, reference);
            int rowID = db.update(SqlStr.KEYS_TABLE, values, SqlStr.KEY_IDX + "=?",
                    new String[]{"" + record.ID}); // ID
            // удаляем запись
            delete(record);
            // delete(record) then removes the old address row and its points; its key delete finds
            // nothing, since the keys have just moved.
            return (rowID != -1);
        }
        else {
            cursor.close();
            // Create a new row of values to insert.
            ContentValues newValues = new ContentValues();
            //Assign values for each field.
            newValues.put(SqlStr.ADDRESSES_STREET, mStreet);
            // Search copies are rewritten together with the display fields so searches and the
            // duplicate test see the edit.
            newValues.put(SqlStr.ADDRESSES_STREETSTRING, mStreet.toUpperCase());
            newValues.put(SqlStr.ADDRESSES_HOUSE, record.House.replaceAll(" ", ""));
            newValues.put(SqlStr.ADDRESSES_HOUSEINTEGER, mHouseInt);
            newValues.put(SqlStr.ADDRESSES_HOUSESTRING, mHouseSuffix.toUpperCase());
            newValues.put(SqlStr.ADDRESSES_HOUSING, mBodyInt);
            newValues.put(SqlStr.ADDRESSES_HOUSINGSTRING, mBodyString.toUpperCase());
            newValues.put(SqlStr.ADDRESSES_PORCH, record.Porch);
            newValues.put(SqlStr.ADDRESSES_ROOM, record.Room);
            newValues.put(SqlStr.ADDRESSES_COMMENT, record.Comment);
            //Insert the row.
            int rowID = db.update(SqlStr.ADDRESSES_TABLE, newValues, SqlStr.ADDRESSES_ID + "=?",
                    new String[]{"" + record.ID}); // ID

            // а теперь установка метки для точки
            update(record.ID, makeGpsLabel(record));

            // The point label is rebuilt from the edited fields through update(int, String); if
            // the address has no point, nothing is written.
            return (rowID != -1);
        }
    }

    // изменение выборки
    public boolean updateAddressCheck(boolean checked, int id)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field to slot.
        newValues.put(SqlStr.ADDRESSES_CHECKED, (checked ? 1 : 0));
        //Insert the row.
        int rowID = db.update(SqlStr.ADDRESSES_TABLE, newValues, SqlStr.ADDRESSES_ID + "=?",
                new String[]{"" + id});
        // Only addresses.Checked of row id changes; the keys' own Checked flags are set by
        // updateKeyCheck.
        return (rowID != -1);
    }

    // изменение выборки
    public boolean selectAddressCheck(boolean checked, int slot_id)
    {
        // проверка базы
        if (dbIkey == null || slot_id < 0) {
            // Unlike the loaders, where a negative slot means all slots, a negative slot_id is
            // refused here; the update sets Checked on every address of the one slot.
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field to slot.
        newValues.put(SqlStr.ADDRESSES_CHECKED, (checked ? 1 : 0));
        //Insert the row.
        int rowID = db.update(SqlStr.ADDRESSES_TABLE, newValues, SqlStr.ADDRESSES_SLOT + "=?",
                new String[]{"" + slot_id});
        return (rowID != -1);
    }

    // удаление слота
    public boolean delete(Slot slot)
    {
        // проверка базы
        if (dbIkey == null || slot == null || slot.Id < 0) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Удаляем все записи
        int rowID = db.delete(SqlStr.KEYS_TABLE, SqlStr.KEY_ID + " in " +
                "(select " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_ID + " from " + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                "where " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + slot.Id + ")",
                null
        );
        // Keys are found through their address rows by slot_id, which is why they go first; points
        // follow for the same reason, then the addresses, then the slot row.
        boolean result = (rowID != -1);
        // Удаляем метки
        rowID = db.delete(SqlStr.POINTS_TABLE, SqlStr.POINTS_ID + " in " +
                "(select " + SqlStr.POINTS_TABLE + "." + SqlStr.POINTS_ID + " from " + SqlStr.POINTS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                "where " + SqlStr.POINTS_TABLE + "." + SqlStr.POINTS_ADDRESS_ID + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + slot.Id + ")",
                null
        );
        if (rowID == -1) {
            result = false;
        }
        // и адреса
        rowID = db.delete(SqlStr.ADDRESSES_TABLE, SqlStr.ADDRESSES_SLOT + "=" + slot.Id, null);
        if (rowID == -1) {
            result = false;
        }
        // а теперь сам слот
        rowID = db.delete(SqlStr.SLOTS_TABLE, SqlStr.SLOTS_ID + "=" + slot.Id, null);
        // True only if none of the four deletes returned -1.
        return (rowID != -1 && result);
    }

    // удаление записи
    public boolean delete(RecordData r)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Удаляем все записи
        int rowID = db.delete(SqlStr.ADDRESSES_TABLE, SqlStr.ADDRESSES_ID + "=" + r.ID, null);
        // Removes the address row, then its keys by Idx, then its points through delete(int); the
        // result covers the address and key deletes, not the point delete.
        boolean result = (rowID != -1);
        // и ключи с заначением ИД
        rowID = db.delete(SqlStr.KEYS_TABLE, SqlStr.KEY_IDX + "=" + r.ID, null);
        // удаляем точку если есть
        delete(r.ID);
        return (rowID != -1 && result);
    }

    // удаление ключа
    public boolean delete(Key k)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Удаляем электронный ключ
        int rowID = db.delete(SqlStr.KEYS_TABLE, SqlStr.KEY_ID + "=" + k.ID, null);
        // теперь изменяем геометку
        resetKey(k.Idx);

        // After the key row is removed, resetKey sets type 0 on every point of address k.Idx, so
        // that point drops out of setGpsData until a key is attached again, whichever key it
        // carried.
        return (rowID != -1);
    }

    // удаление ключа по коду
    public boolean delete(int Idx, byte[] code)
    {
        // A null code deletes nothing and counts as success.
        if (code == null) {
            return (true);
        }
        String vkey = ""; // что находим
        // Builds the upper-case hex that SQLite's hex() returns; the %02X format writes a byte as
        // its unsigned value, so bytes 0x1A, 0x05, 0xFF give "1A05FF".
        for (int i = 0; i < code.length; i++) {
            vkey += String.format("%02X", code[i]);
        }
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        // Удаляем электронный ключ
        int rowID = db.delete(SqlStr.KEYS_TABLE,
                SqlStr.KEY_IDX + "=" + Idx + " and hex(" + SqlStr.KEY_CODE + ")='" + vkey + "'", null);
        // если не удалислсь - выходим
        if (rowID == -1) {
            // db.delete reports counts, so this exit is taken only if -1 comes back.
            return false;
        }
        // теперь изменяем геометку
        resetKey(Idx);
        // resetKey runs even when no key matched the code.
        return (true);
    }

    // добавление ключа
    public boolean insert(Key key)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.KEY_IDX, key.Idx);
        // Writes the key under address key.Idx, letting SQLite choose its ID, and trims the
        // comment. If the address has a placeholder point (type 0), that point is then tied to
        // this key; a point that already carries a key keeps it.
        newValues.put(SqlStr.KEY_CHECKED, key.Checked ? 1 : 0);
        newValues.put(SqlStr.KEY_CODE, key.Code);
        // CodeString is derived from the bytes so setData and findKeys can search the new key.
        newValues.put(SqlStr.KEY_CODESTRING, Utils.getCode(key.Code));
        newValues.put(SqlStr.KEY_KEYTYPE, key.KeyType);
        newValues.put(SqlStr.KEY_COMMENT, key.Comment.trim());
        // прячем дамп
        if (key.KeyType == 102 || key.KeyType == 16
                || key.KeyType == 14 || key.KeyType == 17
                || key.KeyType == 105 || key.KeyType == 13
                || key.KeyType == 21 || key.KeyType == 22
                || key.KeyType == 23 || key.KeyType == 24) {
            // Only these types store a dump, as insert(RecordData) does; for the others the Dump
            // column stays NULL.
            newValues.put(SqlStr.KEY_DUMP, key.getFinalDump());
        }

        //Insert the row.
        long rowID = db.insert(SqlStr.KEYS_TABLE, null, newValues);
        // проверим в базе что у этой записи есть точка и если есть перезапишем информацию
        // получим запись если записи нет - все праильно а если есть - то нужно изменить
        String s_query = "select " + SqlStr.POINTS_ID + " " +
                "from " + SqlStr.POINTS_TABLE +
                " where " + SqlStr.POINTS_ADDRESS_ID + "=" + key.Idx + " AND " + SqlStr.POINTS_TYPE_ID + "=0";
        // Finds whether the address has a placeholder point; only then is the point rewritten.
        Cursor cursor = db.rawQuery(s_query, null);
        if (cursor.moveToFirst()) {
            // запись есть  - а значит нужно чтото делать !!!
            int reference = key.Idx; // изменяем родительскую запись
            GpsPoint p = makeGpsPoint(key); // получаем метку по ключу
            // update(int, GpsPoint) writes type 1, key ID, code and key type to every point of the
            // address.
            update(reference, p);
        }
        cursor.close();
        // The result reflects only the key insert, not the point update.
        return (rowID != -1);
    }

    // изменение записи
    public boolean update(Key key)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        // Create a row of values to update
        ContentValues values = new ContentValues();
        // Rewrites code, its text form, type and trimmed comment of row key.ID. Idx, Checked and
        // Priority are left as stored, and the dump is written only for the dump types, so a key
        // changed to another type keeps its old Dump column.
        values.put(SqlStr.KEY_CODE, key.Code);
        values.put(SqlStr.KEY_CODESTRING, Utils.getCode(key.Code));
        values.put(SqlStr.KEY_KEYTYPE, key.KeyType);
        values.put(SqlStr.KEY_COMMENT, key.Comment.trim());
        // прячем дамп
        if (key.KeyType == 102 || key.KeyType == 16
                || key.KeyType == 14 || key.KeyType == 17
                || key.KeyType == 105 || key.KeyType == 13
                || key.KeyType == 21 || key.KeyType == 22
                || key.KeyType == 23 || key.KeyType == 24) {
            values.put(SqlStr.KEY_DUMP, key.getFinalDump());
        }
        // Write the value to the database
        int rowID = db.update(SqlStr.KEYS_TABLE, values, SqlStr.KEY_ID + "=?", new String[]{"" + key.ID});

        // а теперь обновляем!!!
        int reference = key.Idx; // родительская запись
        int key_id = key.ID; // изменяемый ключ
        // The point bytes are rebuilt from the edited key, since the point stores its own copy of
        // the code or dump.
        GpsPoint p = makeGpsPoint(key); // получаем метку по ключу
        // Only points whose key_id is this key get the new code and type; their address,
        // coordinates and label stay.
        update(reference, key_id, p);

        return (rowID != -1);
    }

    // изменение выборки ключей
    public boolean updateKeyCheck(boolean checked, int id)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();
        //Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field to slot.
        newValues.put(SqlStr.KEY_CHECKED, (checked ? 1 : 0));
        //Insert the row.
        int rowID = db.update(SqlStr.KEYS_TABLE, newValues, SqlStr.KEY_ID + "=?",
                new String[]{"" + id});
        // Only keys.Checked of row id changes.
        return (rowID != -1);
    }

    // получение следующего ID
    public int getNextAddressesId()
    {
        // проверка базы
        if (dbIkey == null) {
            return -1;
        }
        // база
        SQLiteDatabase db = dbIkey.getReadableDatabase();

        // Stays -1 only when the helper exists but the query returns no row; a max() query returns
        // one row even for an empty table, holding NULL.
        int next_id = -1;
        Cursor my_cursor;

        my_cursor = db.rawQuery("select max(" + SqlStr.ADDRESSES_ID + ") as nextid from " + SqlStr.ADDRESSES_TABLE, null);
        if (my_cursor.moveToFirst()) {
            // The alias "nextid" gives the max() column a name that getColumnIndex can find.
            next_id = my_cursor.getInt(my_cursor.getColumnIndex("nextid")) + 1;
        }
        my_cursor.close();
        return (next_id);
    }

    // получение следующего ID
    public int getNextKeyId()
    {
        // проверка базы
        if (dbIkey == null) {
            return -1;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getReadableDatabase();

        // Same max(ID) + 1 scheme as getNextAddressesId, used by insert(RecordData, GpsPoint) for
        // each key it writes.
        int next_id = -1;
        Cursor my_cursor;

        my_cursor = db.rawQuery("select max(" + SqlStr.KEY_ID + ") as nextid from " + SqlStr.KEYS_TABLE, null);
        if (my_cursor.moveToFirst()) {
            next_id = my_cursor.getInt(my_cursor.getColumnIndex("nextid")) + 1;
        }
        my_cursor.close();
        return (next_id);
    }

    // получение следующего ID для слота
    public int getNextSlotId()
    {
        // проверка базы
        if (dbIkey == null) {
            return -1;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getReadableDatabase();

        // Same scheme for slots, for a caller that passes set_id true to insert(Slot).
        int next_id = -1;
        Cursor my_cursor;

        my_cursor = db.rawQuery("select max(" + SqlStr.SLOTS_ID + ") as nextid from " + SqlStr.SLOTS_TABLE, null);
        if (my_cursor.moveToFirst()) {
            next_id = my_cursor.getInt(my_cursor.getColumnIndex("nextid")) + 1;
        }
        my_cursor.close();
        return (next_id);
    }

    // размер базы
    public int getSize()
    {
        // проверка базы
        if (dbIkey == null) {
            return -1;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getReadableDatabase();
        // Counts address rows across all slots; keys and points are not counted.
        int count = -1;
        Cursor c;

        c = db.rawQuery("select count(*) from " + SqlStr.ADDRESSES_TABLE, null);
        if (c.moveToFirst()) {
            // Without an alias, SQLite names the result column after its expression text,
            // "count(*)", which is why that string is looked up.
            count = c.getInt(c.getColumnIndex("count(*)"));
        }
        c.close();
        return (count);
    }

    // есть ли ключ в слоте
    public int findKeys(String keyCode, int slot_id)
    {
        // проверка базы
        if (dbIkey == null) {
            return 0;
        }
        // база
        SQLiteDatabase db = dbIkey.getReadableDatabase();

        // Counts keys in slot slot_id whose CodeString equals keyCode exactly, without wildcards;
        // 0 means none, or no helper.
        int count = 0;
        Cursor c;

        // The inner select picks the IDs of keys whose address is in the slot, and the outer count
        // keeps those with the matching text code.
        c = db.rawQuery("select count(*) from " +
                " " + SqlStr.KEYS_TABLE + " " +
                "where " + SqlStr.KEY_ID + " in " +
                "(select " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_ID + " from " + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                "where " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + slot_id + ") " +
                "and " + SqlStr.KEY_CODESTRING + "=?", new String[]{keyCode}
        );
        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("count(*)"));
        }
        c.close();
        return (count);
    }

    // получим все улицы
    public ArrayList<String> getStreets(int slot_id)
    {
        // подготовленный список строк
        ArrayList<String> list = new ArrayList<>();
        // проверка базы
        if (dbIkey == null) {
            return list;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getReadableDatabase();

        // One entry per address row, so a street with five addresses appears five times in the
        // returned list.
        String vquery =
                "select " + SqlStr.ADDRESSES_STREET + " " +
                        "from " + SqlStr.ADDRESSES_TABLE +
                        ((slot_id >= 0) ? (" where " + SqlStr.ADDRESSES_SLOT + "=" + slot_id + " ") : "") +
                        " order by " + SqlStr.ADDRESSES_STREET;
        // With _FIX_WRITING the upper-case search copy is read, ordered, and passed back through
        // Utils.getStreetName for display.
        if (Options._FIX_WRITING) {
            vquery =
                    "select " + SqlStr.ADDRESSES_STREETSTRING + " " +
                            "from " + SqlStr.ADDRESSES_TABLE +
                            ((slot_id >= 0) ? (" where " + SqlStr.ADDRESSES_SLOT + "=" + slot_id + " ") : "") +
                            " order by " + SqlStr.ADDRESSES_STREETSTRING;
        }

        Cursor cursor = db.rawQuery(vquery, null);
        // если данные есть
        if (cursor.moveToFirst()) {
            do {
                if (Options._FIX_WRITING) {
                    list.add(Utils.getStreetName(cursor.getString(cursor.getColumnIndex(SqlStr.ADDRESSES_STREETSTRING)), Options._FIX_WRITING));
                }
                else {
                    list.add(cursor.getString(cursor.getColumnIndex(SqlStr.ADDRESSES_STREET)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    // ====================================
    // тест GPS
    // ====================================
    public void testGPS()
    {
        try {
            // проверка базы
            if (dbIkey == null) {
                return;
            }
            // база и шаблон
            SQLiteDatabase db = dbIkey.getReadableDatabase();

            Cursor cursor;
            String vquery = "select * from " + SqlStr.POINTS_TABLE;
            cursor = db.rawQuery(vquery, null);
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.POINTS_ID);
                int idx_address_id = cursor.getColumnIndex(SqlStr.POINTS_ADDRESS_ID);
                int idx_set_id = cursor.getColumnIndex(SqlStr.POINTS_SET_ID);
                int idx_type_id = cursor.getColumnIndex(SqlStr.POINTS_TYPE_ID);
                int idx_key_id = cursor.getColumnIndex(SqlStr.POINTS_KEY_ID);
                int idx_code = cursor.getColumnIndex(SqlStr.POINTS_CODE);
                int idx_keytype = cursor.getColumnIndex(SqlStr.POINTS_KEYTYPE);
                int idx_latitude = cursor.getColumnIndex(SqlStr.POINTS_LATITUDE);
                int idx_longitude = cursor.getColumnIndex(SqlStr.POINTS_LONGITUDE);
                int idx_label = cursor.getColumnIndex(SqlStr.POINTS_LABEL);
                do {
                    GpsPoint point = new GpsPoint();
                    point.ID = cursor.getInt(idx_id);
                    point.Address_ID = cursor.getInt(idx_address_id);
                    point.Set_ID = cursor.getInt(idx_set_id);
                    point.Type_ID = cursor.getInt(idx_type_id);
                    point.Key_ID = cursor.getInt(idx_key_id);
                    point.KeyType = cursor.getInt(idx_keytype);
                    point.Code = cursor.getBlob(idx_code);
                    point.Latitude = cursor.getDouble(idx_latitude);
                    point.Longitude = cursor.getDouble(idx_longitude);
                    point.Label = cursor.getString(idx_label);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteDatabaseCorruptException e) {
        }
    }

    // добавление метки в базу данных для прорисовки
    public void setGpsData(ArrayList<GpsPoint> list, double latitude, double longitude,
            double lat_DELTA, double lon_DELTA)
    {
        // заглушка на синхронизацию
        while (_gp_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        // Loads the key points inside a box around a position: lat ± lat_DELTA and lon ±
        // lon_DELTA, with type_id 1 only. For latitude 55.75 and delta 0.01 the bounds are 55.74
        // and 55.76. The list is emptied first and refilled under _gp_lock.
        _gp_lock = true;
        try {
            // проверка базы
            if (dbIkey == null) {
                // Without a helper the list is left as it was.
                _gp_lock = false;
                return;
            }
            // база и шаблон
            SQLiteDatabase db = dbIkey.getReadableDatabase();

            list.clear();

            Cursor cursor;

            // Bounds are written into the SQL as Java double strings; a very small value such as
            // 1.0E-4 appears in exponent form, which SQLite reads as a real.
            String sQuery = "select * from " + SqlStr.POINTS_TABLE + " " +
                    "where (" +
                    SqlStr.POINTS_LATITUDE + ">=" + (latitude - lat_DELTA) + " AND " +
                    SqlStr.POINTS_LATITUDE + "<=" + (latitude + lat_DELTA) + ") AND (" +
                    SqlStr.POINTS_LONGITUDE + ">=" + (longitude - lon_DELTA) + " AND " +
                    SqlStr.POINTS_LONGITUDE + "<=" + (longitude + lon_DELTA) + ") " +
                    "AND " + SqlStr.POINTS_TYPE_ID + "=1";
            cursor = db.rawQuery(sQuery, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.POINTS_ID);
                int idx_address_id = cursor.getColumnIndex(SqlStr.POINTS_ADDRESS_ID);
                int idx_set_id = cursor.getColumnIndex(SqlStr.POINTS_SET_ID);
                int idx_type_id = cursor.getColumnIndex(SqlStr.POINTS_TYPE_ID);
                int idx_key_id = cursor.getColumnIndex(SqlStr.POINTS_KEY_ID);
                int idx_code = cursor.getColumnIndex(SqlStr.POINTS_CODE);
                int idx_keytype = cursor.getColumnIndex(SqlStr.POINTS_KEYTYPE);
                int idx_latitude = cursor.getColumnIndex(SqlStr.POINTS_LATITUDE);
                int idx_longitude = cursor.getColumnIndex(SqlStr.POINTS_LONGITUDE);
                int idx_label = cursor.getColumnIndex(SqlStr.POINTS_LABEL);

                GpsPoint p;
                do {
                    p = new GpsPoint();
                    p.ID = cursor.getInt(idx_id);
                    p.Address_ID = cursor.getInt(idx_address_id);
                    p.Set_ID = cursor.getInt(idx_set_id);
                    p.Type_ID = cursor.getInt(idx_type_id);
                    p.Key_ID = cursor.getInt(idx_key_id);
                    p.KeyType = cursor.getInt(idx_keytype);
                    p.Code = cursor.getBlob(idx_code);
                    p.Latitude = cursor.getDouble(idx_latitude);
                    p.Longitude = cursor.getDouble(idx_longitude);
                    p.Label = cursor.getString(idx_label);
                    // Points left at 0 on either coordinate, or with no code, are not added.
                    if (p.Latitude != 0 && p.Longitude != 0 && p.Code != null) {
                        list.add(p);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteDatabaseCorruptException e) {
            // On a corrupt file the method returns silently; the list keeps whatever rows were
            // added.
            _gp_lock = false;
            return;
        }
        _gp_lock = false;
    }

    // вставка метки gps
    public boolean insert(GpsPoint p)
    {
        // проверка базы
        if (dbIkey == null || p == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // прежде чем вставить удалим метку этого адреса
        delete(p.Address_ID);

        // The delete of the address's points above leaves this the only point of its address; its
        // ID is chosen by SQLite.
        ContentValues newValues = new ContentValues();
        newValues.put(SqlStr.POINTS_ADDRESS_ID, p.Address_ID);
        newValues.put(SqlStr.POINTS_SET_ID, p.Set_ID);
        newValues.put(SqlStr.POINTS_TYPE_ID, p.Type_ID);
        newValues.put(SqlStr.POINTS_KEY_ID, p.Key_ID);
        newValues.put(SqlStr.POINTS_CODE, p.Code);
        newValues.put(SqlStr.POINTS_KEYTYPE, p.KeyType);
        // The label is trimmed here, while update(int, String) stores labels as given.
        newValues.put(SqlStr.POINTS_LABEL, p.Label.trim());
        newValues.put(SqlStr.POINTS_LATITUDE, p.Latitude);
        newValues.put(SqlStr.POINTS_LONGITUDE, p.Longitude);

        long rowID = db.insert(SqlStr.POINTS_TABLE, null, newValues);

        testGPS();

        return (rowID != -1);
    }

    // удаление метки gps
    public boolean delete(int address_id)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // The int here is an address ID; all points of that address are removed.
        int rowID = db.delete(SqlStr.POINTS_TABLE, SqlStr.POINTS_ADDRESS_ID + "=" + address_id, null);

        testGPS();

        return (rowID != -1);
    }

    // изменение геометки
    public boolean update(int reference, GpsPoint point)
    {
        // проверка базы
        if (dbIkey == null || point == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.POINTS_TYPE_ID, point.Type_ID);
        // Changes type, key ID, code and key type of every point of address reference; the point's
        // own address, label and coordinates are not written.
        newValues.put(SqlStr.POINTS_KEY_ID, point.Key_ID);
        newValues.put(SqlStr.POINTS_CODE, point.Code);
        newValues.put(SqlStr.POINTS_KEYTYPE, point.KeyType);
        //Insert the row.
        int rowID = db.update(SqlStr.POINTS_TABLE, newValues, SqlStr.POINTS_ADDRESS_ID + "=?",
                new String[]{"" + reference}); // ID

        testGPS();

        return (rowID != -1);
    }

    //изменение геометки
    public boolean update(int reference, int key_id, GpsPoint point)
    {
        // проверка базы
        if (dbIkey == null || point == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.POINTS_CODE, point.Code);
        // Only code and key type change, on points with this key_id; reference is not
        // part of the filter.
        newValues.put(SqlStr.POINTS_KEYTYPE, point.KeyType);
        //Insert the row.
        int rowID = db.update(SqlStr.POINTS_TABLE, newValues, SqlStr.POINTS_KEY_ID + "=?",
                new String[]{"" + key_id}); // ID

        testGPS();

        return (rowID != -1);
    }

    // изменение координат
    public boolean update(int reference, double latitude, double longitude)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.POINTS_LATITUDE, latitude);
        // Moves every point of the address; nothing is created if the address has no point.
        newValues.put(SqlStr.POINTS_LONGITUDE, longitude);
        //Insert the row.
        int rowID = db.update(SqlStr.POINTS_TABLE, newValues, SqlStr.POINTS_ADDRESS_ID + "=?",
                new String[]{"" + reference}); // ID

        testGPS();

        return (rowID != -1);
    }

    //изменение информации
    public boolean update(int reference, String label)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.POINTS_LABEL, label);
        //Insert the row.
        int rowID = db.update(SqlStr.POINTS_TABLE, newValues, SqlStr.POINTS_ADDRESS_ID + "=?",
                new String[]{"" + reference}); // ID

        // The new label replaces the old one on every point of the address, stored as given
        // without trimming.
        testGPS();

        return (rowID != -1);
    }

    // переинициализируем признак
    public boolean resetKey(int reference)
    {
        // проверка базы
        if (dbIkey == null) {
            return false;
        }
        // база и шаблон
        SQLiteDatabase db = dbIkey.getWritableDatabase();

        // Create a new row of values to insert.
        ContentValues newValues = new ContentValues();
        //Assign values for each field.
        newValues.put(SqlStr.POINTS_TYPE_ID, 0);
        //Insert the row.
        int rowID = db.update(SqlStr.POINTS_TABLE, newValues, SqlStr.POINTS_ADDRESS_ID + "=?",
                new String[]{"" + reference}); // ID

        // Only type_id drops to 0; key_id, code and key type stay until the next update(int,
        // GpsPoint) replaces them.
        testGPS();

        return (rowID != -1);
    }

    // сделать точку из записи
    public GpsPoint makeGpsPoint(RecordData record, Key k)
    {
        if (record == null) {
            return null;
        }
        // Starts a point for the address at the current RunTime position in set 1, labelled from
        // the address; without a key it stays a type 0 placeholder with the default code.
        GpsPoint point = new GpsPoint();
        point.Address_ID = record.ID;
        point.Set_ID = 1;
        point.Type_ID = 0; // по умолчанию
        point.Latitude = RunTime.latitude;
        point.Longitude = RunTime.longitude;
        // лэйбл как название
        point.Label = makeGpsLabel(record);

        // если что то есть -  ключ авто
        if (k != null) {
            // With a key, the point becomes type 1 and carries that key's ID and type.
            point.Type_ID = 1; // автематически ключ
            point.Key_ID = k.ID;
            point.KeyType = k.KeyType;
            // в зависимости от типа ключа
            if (k.KeyType == 16
                    || k.KeyType == 17
                    || k.KeyType == 14
                    || k.KeyType == 102
            ) {
                // для этих типов просто дамп
                point.Code = k.Dump;
            }
            else {
                if (k.KeyType == 13
                        || k.KeyType == 105) {
                    // For these two types the KeyTypes object is loaded with the key's code and
                    // dump, and its two buffers are joined.
                    KeyTypes.KeyType type = KeyTypes.getKey(k.KeyType);
                    type.setCode(k.Code);
                    type.setMemoryCode(k.Dump);
                    // The memory buffer comes first and the code buffer second; with a memory
                    // length of 4 and a code length of 8, bytes 0 to 3 hold memory and bytes 4 to
                    // 11 hold the code.
                    byte[] buff = new byte[type.getMemoryLength() + type.getLength()];
                    // теперь копируем оба буфера
                    int idx = 0; //дамп записываме вначале а код ключа в конце
                    for (int i = 0; i < type.getMemoryLength(); i++, idx++) {
                        buff[idx] = type.memoryBuffer[i];
                    }
                    for (int i = 0; i < type.getLength(); i++, idx++) {
                        buff[idx] = type.buffer[i];
                    }
                    point.Code = buff;
                }
                else {
                    // Other types carry the plain code bytes.
                    point.Code = k.Code;
                }
            }
        }
        return (point);
    }

    // сделать точку из ключа
    public GpsPoint makeGpsPoint(Key k)
    {
        if (k == null) {
            return null;
        }
        // Builds only the key part of a point: type 1, key ID, key type and code bytes chosen as
        // in the two-argument version. Address, label and coordinates stay at their defaults; the
        // callers in this class pass it to update methods that write only the key fields.
        GpsPoint point = new GpsPoint();
        point.Type_ID = 1; // автематически ключ
        point.Key_ID = k.ID;
        point.KeyType = k.KeyType;
        // в зависимости от типа ключа
        if (k.KeyType == 16
                || k.KeyType == 17
                || k.KeyType == 14
                || k.KeyType == 102
        ) {
            // для этих типов просто дамп
            point.Code = k.Dump;
        }
        else {
            if (k.KeyType == 13
                    || k.KeyType == 105) {
                KeyTypes.KeyType type = KeyTypes.getKey(k.KeyType);
                type.setCode(k.Code);
                type.setMemoryCode(k.Dump);
                byte[] buff = new byte[type.getMemoryLength() + type.getLength()];
                // теперь копируем оба буфера
                int idx = 0; //дамп записываме вначале а код ключа в конце
                for (int i = 0; i < type.getMemoryLength(); i++, idx++) {
                    buff[idx] = type.memoryBuffer[i];
                }
                for (int i = 0; i < type.getLength(); i++, idx++) {
                    buff[idx] = type.buffer[i];
                }
                point.Code = buff;
            }
            else {
                point.Code = k.Code;
            }
        }
        // лэйбл назначаем потом
        return (point);
    }

    // сделать лэйбл
    public String makeGpsLabel(RecordData record)
    {
        // A null record gives the fixed text "Empty label".
        if (record == null) {
            return ("Empty label");
        }
        String label = "";
        // Street, then the house after its resource prefix; body, porch and room are added only
        // when set. With Street "Main", House "5", Housing "2a", Porch 1 and Room 0, the label is
        // "Main" plus the house, body and porch parts, and no room part.
        label += record.Street; // дом, корпус, под кв.
        label += " " + activityContext.getString(R.string.database_house) + record.House; // дом, корпус, под кв.
        if (!record.Housing.isEmpty()) {
            label += " " + activityContext.getString(R.string.database_housing) + record.Housing;
        }
        if (record.Porch > 0) {
            label += " " + activityContext.getString(R.string.database_porch) + record.Porch;

        }
        if (record.Room > 0) {
            label += " " + activityContext.getString(R.string.database_room) + record.Room;
        }
        return (label);
    }

    // восстановление базы из файла с полной заменой данных
    public boolean recoverDB(String FullPathName, DatabaseErrorHandler handler)
    {
        // Set when the source's slots table has no rows or lacks a slot column; the copy then
        // writes one default slot instead of the source slots.
        boolean old100change = false;

        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Replaces all local content with the file at FullPathName. The file is first checked
        // read-only, and then the local tables are cleared and the slots, addresses, keys and
        // points are copied row by row with their original IDs. The lock is held throughout, and
        // progress is reported per table.
        _lock = true;

        try {
            // The handler is passed to SQLite for corruption of the source file.
            SQLiteDatabase checkdb = SQLiteDatabase.openDatabase(FullPathName, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, handler);
            // проверка на старые признаки
            Cursor cursor;
            // A source without a slots table makes this query throw, which ends in the catch with
            // onError(0); only an empty or incomplete slots table sets old100change.
            cursor = checkdb.rawQuery("select * from " + SqlStr.SLOTS_TABLE + " limit 1", null);
            // "select * ... limit 1" shows the columns only when a row exists, so an empty
            // addresses or keys table skips its check below.
            if (cursor.moveToFirst()) {
                int idx1 = cursor.getColumnIndex(SqlStr.SLOTS_ID);
                int idx2 = cursor.getColumnIndex(SqlStr.SLOTS_LABEL);
                int idx3 = cursor.getColumnIndex(SqlStr.SLOTS_COMMENT);

                if (idx1 == -1 || idx2 == -1 || idx3 == -1) {
                    old100change = true;
                }
                cursor.close();
            }
            else {
                // слотов нет - считаем базу старой
                old100change = true;
            }
            // проверка на старые признаки
            cursor = checkdb.rawQuery("select * from " + SqlStr.ADDRESSES_TABLE + " limit 1", null);
            if (cursor.moveToFirst()) {
                int idx1 = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx2 = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx3 = cursor.getColumnIndex(SqlStr.ADDRESSES_STREETSTRING);
                int idx4 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx5 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSEINTEGER);
                int idx6 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSESTRING);
                int idx7 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx8 = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx9 = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);

                // All nine listed address columns must exist, or the restore stops with onError(1)
                // before any local data is touched.
                if (idx1 == -1 || idx2 == -1 || idx3 == -1 || idx4 == -1 ||
                        idx5 == -1 || idx6 == -1 || idx7 == -1 || idx8 == -1 || idx9 == -1) {
                    cursor.close();
                    checkdb.close();
                    if (dataLoadListener != null) {
                        dataLoadListener.onError(1);
                    }
                    _lock = false;
                    return (false);
                }
                cursor.close();
            }
            cursor = checkdb.rawQuery("select * from " + SqlStr.KEYS_TABLE + " limit 1", null);
            if (cursor.moveToFirst()) {
                int idx1 = cursor.getColumnIndex(SqlStr.KEY_ID);
                int idx2 = cursor.getColumnIndex(SqlStr.KEY_IDX);
                int idx3 = cursor.getColumnIndex(SqlStr.KEY_CHECKED);
                int idx4 = cursor.getColumnIndex(SqlStr.KEY_CODE);
                int idx5 = cursor.getColumnIndex(SqlStr.KEY_CODESTRING);
                int idx6 = cursor.getColumnIndex(SqlStr.KEY_KEYTYPE);
                int idx7 = cursor.getColumnIndex(SqlStr.KEY_COMMENT);
                int idx8 = cursor.getColumnIndex(SqlStr.KEY_DUMP);

                // All eight listed key columns must exist, or the restore stops with onError(2);
                // Priority is optional.
                if (idx1 == -1 || idx2 == -1 || idx3 == -1 || idx4 == -1 ||
                        idx5 == -1 || idx6 == -1 || idx7 == -1 || idx8 == -1) {
                    cursor.close();
                    checkdb.close();
                    if (dataLoadListener != null) {
                        dataLoadListener.onError(2);
                    }
                    _lock = false;
                    return (false);
                }
                cursor.close();
            }
            // The checking handle is closed here, and the copy below opens the file again.
            checkdb.close();
        }
        catch (Exception e) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            _lock = false;
            return (false);
        }

        try {

            SQLiteDatabase db;
            SQLiteDatabase importdb = SQLiteDatabase.openDatabase(FullPathName, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, handler);
            // Reopening fails by throwing rather than returning null, and a helper created in the
            // constructor is not null, so this branch guards only an unusual state.
            if (importdb == null || dbIkey == null) {
                if (dataLoadListener != null) {
                    dataLoadListener.onDataLoad(false);
                }
                _lock = false;
                return false;
            }

            // база и шаблон
            db = dbIkey.getWritableDatabase();

            // All four local tables are emptied before any reading, so from here the local content
            // holds only the rows copied so far.
            db.delete(SqlStr.SLOTS_TABLE, null, null); // SLOTS
            db.delete(SqlStr.ADDRESSES_TABLE, null, null); // ADDRESSES
            db.delete(SqlStr.KEYS_TABLE, null, null); // KEYS
            db.delete(SqlStr.POINTS_TABLE, null, null); // POINTS

            // просчитаем все слоты для базы ключей
            int total = 0;
            int cnt = 0;

            ContentValues newValues;
            if (old100change == false) {
                // The row count is needed only so onDataLoading can report progress against a
                // total.
                Cursor cursor = importdb.rawQuery("select count(*) from " + SqlStr.SLOTS_TABLE, null);
                if (cursor.moveToFirst()) {
                    total = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
                cursor.close();
            }

            if (old100change == false) {
                // получим весь список слотов
                Cursor cursor = importdb.rawQuery("select * from " + SqlStr.SLOTS_TABLE, null);
                if (cursor.moveToFirst()) {
                    int idx_id = cursor.getColumnIndex(SqlStr.SLOTS_ID);
                    int idx_label = cursor.getColumnIndex(SqlStr.SLOTS_LABEL);
                    int idx_comment = cursor.getColumnIndex(SqlStr.SLOTS_COMMENT);

                    do {
                        newValues = new ContentValues();
                        // Slot IDs are copied as they are, so the addresses' slot_id values still
                        // match.
                        newValues.put(SqlStr.SLOTS_ID, cursor.getInt(idx_id));
                        newValues.put(SqlStr.SLOTS_LABEL, cursor.getString(idx_label));
                        // A NULL source comment is not put into the row, so the local column stays
                        // NULL.
                        if (!cursor.isNull(idx_comment)) {
                            newValues.put(SqlStr.SLOTS_COMMENT, cursor.getString(idx_comment));
                        }
                        db.insert(SqlStr.SLOTS_TABLE, null, newValues);
                        if (dataLoadListener != null) {
                            dataLoadListener.onDataLoading(++cnt, total);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            else { // старая версия - поставим 1 слот
                // A default Slot gives id 0, "Default", "Default slot", the same row that onCreate
                // seeds.
                Slot slot = new Slot();
                newValues = new ContentValues();
                newValues.put(SqlStr.SLOTS_ID, slot.Id);
                newValues.put(SqlStr.SLOTS_LABEL, slot.Label);
                newValues.put(SqlStr.SLOTS_COMMENT, slot.Comment);
                db.insert(SqlStr.SLOTS_TABLE, null, newValues);
            }

            // счетчик
            total = 0;
            Cursor cursor = importdb.rawQuery("select count(*) from " + SqlStr.ADDRESSES_TABLE, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
            cnt = 0; // очищаем счетчик

            cursor = importdb.rawQuery("select * from " + SqlStr.ADDRESSES_TABLE, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx_slot = cursor.getColumnIndex(SqlStr.ADDRESSES_SLOT);
                int idx_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx_streetstring = cursor.getColumnIndex(SqlStr.ADDRESSES_STREETSTRING);
                int idx_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx_houseinteger = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSEINTEGER);
                int idx_housestring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSESTRING);
                int idx_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx_housingstring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSINGSTRING);
                int idx_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
                int idx_checked = cursor.getColumnIndex(SqlStr.ADDRESSES_CHECKED);
                int idx_comment = cursor.getColumnIndex(SqlStr.ADDRESSES_COMMENT);
                do {
                    // Адрес
                    newValues = new ContentValues();
                    // Original address IDs are kept, so keys' Idx and points' address_id still
                    // refer to the right rows.
                    newValues.put(SqlStr.ADDRESSES_ID, cursor.getInt(idx_id));
                    // A source without slot_id leaves the column at its schema default 0.
                    if (idx_slot > -1) {
                        newValues.put(SqlStr.ADDRESSES_SLOT, cursor.getInt(idx_slot));
                    }
                    newValues.put(SqlStr.ADDRESSES_STREET, cursor.getString(idx_street));
                    // Search copies are taken as stored in the source, not recomputed from the
                    // display fields.
                    newValues.put(SqlStr.ADDRESSES_STREETSTRING, cursor.getString(idx_streetstring));
                    newValues.put(SqlStr.ADDRESSES_HOUSE, cursor.getString(idx_house));
                    newValues.put(SqlStr.ADDRESSES_HOUSEINTEGER, cursor.getInt(idx_houseinteger));
                    newValues.put(SqlStr.ADDRESSES_HOUSESTRING, cursor.getString(idx_housestring));
                    newValues.put(SqlStr.ADDRESSES_HOUSING, cursor.getInt(idx_housing));
                    // A source without BodyString leaves that column NULL.
                    if (idx_housingstring > -1) {
                        newValues.put(SqlStr.ADDRESSES_HOUSINGSTRING, cursor.getString(idx_housingstring));
                    }
                    newValues.put(SqlStr.ADDRESSES_PORCH, cursor.getInt(idx_porch));
                    newValues.put(SqlStr.ADDRESSES_ROOM, cursor.getInt(idx_room));
                    newValues.put(SqlStr.ADDRESSES_CHECKED, cursor.getInt(idx_checked));
                    if (idx_comment >= 0) {
                        newValues.put(SqlStr.ADDRESSES_COMMENT, cursor.getString(idx_comment));
                    }
                    db.insert(SqlStr.ADDRESSES_TABLE, null, newValues);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            total = 0;
            cursor = importdb.rawQuery("select count(*) from " + SqlStr.KEYS_TABLE, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
            cnt = 0; // очищаем счетчик

            cursor = importdb.rawQuery("select * from " + SqlStr.KEYS_TABLE, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.KEY_ID);
                int idx_idx = cursor.getColumnIndex(SqlStr.KEY_IDX);
                int idx_checked = cursor.getColumnIndex(SqlStr.KEY_CHECKED);
                int idx_code = cursor.getColumnIndex(SqlStr.KEY_CODE);
                int idx_codestring = cursor.getColumnIndex(SqlStr.KEY_CODESTRING);
                int idx_keytype = cursor.getColumnIndex(SqlStr.KEY_KEYTYPE);
                int idx_comment = cursor.getColumnIndex(SqlStr.KEY_COMMENT);
                int idx_dump = cursor.getColumnIndex(SqlStr.KEY_DUMP);
                int idx_priority = cursor.getColumnIndex(SqlStr.KEY_PRIORITY);
                do {
                    // Ключ
                    newValues = new ContentValues();
                    newValues.put(SqlStr.KEY_ID, cursor.getInt(idx_id));
                    newValues.put(SqlStr.KEY_IDX, cursor.getInt(idx_idx));
                    newValues.put(SqlStr.KEY_CHECKED, cursor.getInt(idx_checked));
                    newValues.put(SqlStr.KEY_CODE, cursor.getBlob(idx_code));
                    newValues.put(SqlStr.KEY_CODESTRING, cursor.getString(idx_codestring));
                    newValues.put(SqlStr.KEY_KEYTYPE, cursor.getInt(idx_keytype));
                    newValues.put(SqlStr.KEY_COMMENT, cursor.getString(idx_comment));
                    // Dumps are copied raw, including any 66th A/B byte.
                    newValues.put(SqlStr.KEY_DUMP, cursor.getBlob(idx_dump));
                    // A source without Priority leaves the local default 0.
                    if (idx_priority > -1) {
                        newValues.put(SqlStr.KEY_PRIORITY, cursor.getInt(idx_priority));
                    }

                    db.insert(SqlStr.KEYS_TABLE, null, newValues);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            total = 0;
            cursor = importdb.rawQuery("select count(*) from " + SqlStr.POINTS_TABLE, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
            cnt = 0; // очищаем счетчик

            cursor = importdb.rawQuery("select * from " + SqlStr.POINTS_TABLE, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.POINTS_ID);
                int idx_address_id = cursor.getColumnIndex(SqlStr.POINTS_ADDRESS_ID);
                int idx_set_id = cursor.getColumnIndex(SqlStr.POINTS_SET_ID);
                int idx_type_id = cursor.getColumnIndex(SqlStr.POINTS_TYPE_ID);
                int idx_key_id = cursor.getColumnIndex(SqlStr.POINTS_KEY_ID);
                int idx_code = cursor.getColumnIndex(SqlStr.POINTS_CODE);
                int idx_keytype = cursor.getColumnIndex(SqlStr.POINTS_KEYTYPE);
                int idx_latitude = cursor.getColumnIndex(SqlStr.POINTS_LATITUDE);
                int idx_longitude = cursor.getColumnIndex(SqlStr.POINTS_LONGITUDE);
                int idx_label = cursor.getColumnIndex(SqlStr.POINTS_LABEL);
                do {
                    // Точки
                    newValues = new ContentValues();
                    // Points are copied whole, including their IDs, type and key_id, so the links
                    // to keys made in the source are kept.
                    newValues.put(SqlStr.POINTS_ID, cursor.getInt(idx_id));
                    newValues.put(SqlStr.POINTS_ADDRESS_ID, cursor.getInt(idx_address_id));
                    newValues.put(SqlStr.POINTS_SET_ID, cursor.getInt(idx_set_id));
                    newValues.put(SqlStr.POINTS_TYPE_ID, cursor.getInt(idx_type_id));
                    newValues.put(SqlStr.POINTS_KEY_ID, cursor.getInt(idx_key_id));
                    newValues.put(SqlStr.POINTS_CODE, cursor.getBlob(idx_code));
                    newValues.put(SqlStr.POINTS_KEYTYPE, cursor.getInt(idx_keytype));
                    newValues.put(SqlStr.POINTS_LATITUDE, cursor.getDouble(idx_latitude));
                    newValues.put(SqlStr.POINTS_LONGITUDE, cursor.getDouble(idx_longitude));
                    newValues.put(SqlStr.POINTS_LABEL, cursor.getString(idx_label));

                    db.insert(SqlStr.POINTS_TABLE, null, newValues);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            importdb.close();

        }
        catch (SQLiteDatabaseCorruptException e) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            _lock = false;
            return false;
        }

        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
        _lock = false;
        // Success reports onDataLoad(true) and releases the lock before returning true.
        return true; // база готова
    }

    // копируем БД
    public boolean copyDB(CopyMethod method, int slot_id)
    {
        // Without a target path nothing is copied and onError(0) is sent.
        if (fullPathName.isEmpty()) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            return (false);
        }
        try {
            // The helper's own database file. "IKEYDB" must equal the name given to DatabaseIKey.
            File data = activityContext.getDatabasePath("IKEYDB");
            // The target is opened with FileOutputStream, which empties an existing file before
            // writing.
            File currentDB = new File(fullPathName);
            // try-with-resources closes both channels even when the transfer throws.
            try (FileChannel src = new FileInputStream(data).getChannel();
                 FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                // copy src to dst
                dst.transferFrom(src, 0, src.size());
            }
            // For exports the raw copy is only the starting point; exportDB rebuilds it in place
            // and sends its own listener events.
            if (method == CopyMethod._EXPORT || method == CopyMethod._EXPORT_SELECTED) {
                return (exportDB(slot_id, method));
            }
            if (dataLoadListener != null) {
                dataLoadListener.onDataLoad(true);
            }
            return (true);
        }
        catch (IOException ignored) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            return false;
        }
    }

    // копируем БД
    public void copyDB(Context context, CopyMethod method, int slot_id)
    {
        // The path is cleared first, so if anything below throws, the path stays empty and later
        // copyDB(CopyMethod, int) calls report onError(0).
        fullPathName = "";
        try {
            // The file name depends on the method, so a backup and the two export kinds do not
            // overwrite each other.
            String destFileName = "IKEYDB.ib2"; // _EXPORT (default)
            if (method == CopyMethod._BACKUP) {
                destFileName = "BACKUP_IKEY_ANDROID.iba";
            }
            else if (method == CopyMethod._EXPORT_SELECTED) {
                destFileName = "IKEYDB_SELECTED.ib2";
            }

            // The copy goes into the app's cache directory under the chosen name; the absolute
            // path is kept in fullPathName.
            File cachePath = context.getCacheDir();
            fullPathName = (new File(cachePath, destFileName)).getAbsolutePath();

            copyDB(method, slot_id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // экспорт базы из программы
    public boolean exportDB(int slot_id, CopyMethod method)
    {

        // Turns the raw copy at fullPathName into the export layout. All local tables and indexes
        // are dropped, new addresses and keys tables are created and the file version is set to
        // 22. Then the addresses of one slot (all of them, or only checked ones) are written with
        // coordinates taken from their point, followed by their keys with type numbers and byte
        // layouts converted.
        SQLiteDatabase exportdb;
        try {
            // Удаляем все существующие элементы в копии
            exportdb = SQLiteDatabase.openDatabase(fullPathName, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS, null);
            // Rows are read from the live local database, not from the copy whose tables are about
            // to be dropped.
            SQLiteDatabase db = dbIkey.getReadableDatabase();
            // Удаляем все таблицы и индексы и создаем структуру экспорта
            exportdb.execSQL("DROP TABLE IF EXISTS " + SqlStr.ADDRESSES_TABLE);
            exportdb.execSQL("DROP TABLE IF EXISTS " + SqlStr.KEYS_TABLE);
            exportdb.execSQL("DROP TABLE IF EXISTS " + SqlStr.POINTS_TABLE);
            exportdb.execSQL("DROP TABLE IF EXISTS " + SqlStr.SLOTS_TABLE);
            exportdb.execSQL("DROP INDEX IF EXISTS " + SqlStr.LAT_LON_INDEX_NAME);
            exportdb.execSQL("DROP INDEX IF EXISTS " + SqlStr.KEY_CODE_INDEX_NAME);
            exportdb.execSQL("DROP INDEX IF EXISTS " + SqlStr.KEY_TYPE_INDEX_NAME);
            // The copy is left holding only the two export tables and the coordinate index.
            exportdb.execSQL("DROP TABLE IF EXISTS android_metadata");
            // In the export layout Body is text, for example "2a", the addresses carry their own
            // coordinates, and the comment column is named Comment.
            exportdb.execSQL("CREATE TABLE addresses " +
                    "(ID integer primary key, Street text, House text, Body text, Porch integer, Room integer," +
                    " Latitude real, Longitude real, Comment TEXT" +
                    ");");
            exportdb.execSQL("CREATE TABLE keys " +
                    "(ID integer primary key, Idx integer not null, Checked integer DEFAULT 0, Code blob," +
                    " KeyType integer not null, Comment text, Dump blob, Priority integer" +
                    ", FOREIGN KEY(Idx) REFERENCES Addresses(ID)" +
                    ");");
            // Индекс записи по координатам
            exportdb.execSQL("CREATE INDEX " + SqlStr.LAT_LON_INDEX_NAME + " ON addresses (" + SqlStr.ADDRESSES_LATITUDE + " ASC, " + SqlStr.ADDRESSES_LONGITUDE + " ASC);");
            // версия формата экспорта
            exportdb.setVersion(22);

            // A negative slot exports slot 0 here, unlike the loaders, where a negative slot means
            // all slots.
            int mSlot = 0;
            if (slot_id >= 0) {
                mSlot = slot_id;
            }
            int total = 0;
            int cnt = 0;

            // получаем все записи и вставляем без ключей
            String vquery = "select count(*) from " + SqlStr.ADDRESSES_TABLE + " " +
                    "where " + SqlStr.ADDRESSES_SLOT + "=" + mSlot +
                    (method == CopyMethod._EXPORT_SELECTED ? " and " + SqlStr.ADDRESSES_CHECKED + "=1" : "");

            // The count is used only for progress reporting.
            Cursor cursor = db.rawQuery(vquery, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();

            vquery = "select * from " + SqlStr.ADDRESSES_TABLE + " " +
                    "where " + SqlStr.ADDRESSES_SLOT + "=" + mSlot +
                    (method == CopyMethod._EXPORT_SELECTED ? " and " + SqlStr.ADDRESSES_CHECKED + "=1" : "");
            cursor = db.rawQuery(vquery, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx_housingstring = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSINGSTRING);
                int idx_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
                int idx_comment = cursor.getColumnIndex(SqlStr.ADDRESSES_COMMENT);
                //Create a new row of values to insert.
                ContentValues newValues;
                Cursor metka;
                double dLatitude;
                double dLongitude;
                do {
                    // получаем координаты

                    dLongitude = dLatitude = 0;
                    // Coordinates come from the address's first point, whatever its type; an
                    // address without a point keeps 0 and 0.
                    metka = db.rawQuery("select " + SqlStr.POINTS_LATITUDE + "," + SqlStr.POINTS_LONGITUDE +
                            " from " + SqlStr.POINTS_TABLE + " " +
                            "where " + SqlStr.POINTS_ADDRESS_ID + "=" + cursor.getInt(idx_id) + " limit 1", null);
                    if (metka.moveToFirst()) {
                        int idx_latitude = metka.getColumnIndex(SqlStr.POINTS_LATITUDE);
                        int idx_longitude = metka.getColumnIndex(SqlStr.POINTS_LONGITUDE);
                        dLatitude = metka.getDouble(idx_latitude);
                        dLongitude = metka.getDouble(idx_longitude);
                    }
                    metka.close();
                    //Assign values for each field.
                    newValues = new ContentValues();
                    newValues.put(SqlStr.ADDRESSES_ID, cursor.getInt(idx_id));
                    newValues.put(SqlStr.ADDRESSES_STREET, cursor.getString(idx_street));
                    newValues.put(SqlStr.ADDRESSES_HOUSE, cursor.getString(idx_house));
                    // корпус в экспорте пишется строкой: число и буквенная часть
                    String housing = cursor.getInt(idx_housing) + "";
                    if (idx_housingstring > -1) {
                        if (!cursor.isNull(idx_housingstring)) {
                            if (cursor.getString(idx_housingstring) != null) {
                                housing += cursor.getString(idx_housingstring).toLowerCase();
                            }
                        }
                    }

                    newValues.put(SqlStr.ADDRESSES_HOUSING, housing);
                    newValues.put(SqlStr.ADDRESSES_PORCH, cursor.getInt(idx_porch));
                    newValues.put(SqlStr.ADDRESSES_ROOM, cursor.getInt(idx_room));
                    // The literal "Comment" is the export column name, while the value is read
                    // from the local AddressComment column.
                    newValues.put("Comment", cursor.getString(idx_comment));
                    // Coordinates are stored only when both are non-zero; otherwise the export
                    // columns stay NULL.
                    if (dLatitude != 0 && dLongitude != 0) { // если метка есть, то можно записать
                        newValues.put(SqlStr.ADDRESSES_LATITUDE, dLatitude);
                        newValues.put(SqlStr.ADDRESSES_LONGITUDE, dLongitude);
                    }
                    //Insert the row.
                    exportdb.insert(SqlStr.ADDRESSES_TABLE, null, newValues);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // переносим ключи с параметрами
            vquery = "select count(*) from "
                    + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                    "where " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                    "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + mSlot +
                    (method == CopyMethod._EXPORT_SELECTED ? " and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_CHECKED + "=1" : "");

            total = 0;
            cursor = db.rawQuery(vquery, null);
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
            cnt = 0; // очищаем

            // ID, Checked and Comment exist in both joined tables, so they are qualified with the
            // keys table; the other columns exist in only one table.
            vquery = "select "
                    + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_ID + ","
                    + SqlStr.KEY_IDX + ","
                    + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_CHECKED + ","
                    + SqlStr.KEY_CODE + ","
                    + SqlStr.KEY_KEYTYPE + ","
                    + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_COMMENT + ","
                    + SqlStr.KEY_DUMP + ","
                    + SqlStr.KEY_PRIORITY + " "
                    + "from " + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " "
                    + "where " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " "
                    + "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + mSlot +
                    (method == CopyMethod._EXPORT_SELECTED ? " and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_CHECKED + "=1" : "");

            cursor = db.rawQuery(vquery, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.KEY_ID);
                int idx_idx = cursor.getColumnIndex(SqlStr.KEY_IDX);
                int idx_checked = cursor.getColumnIndex(SqlStr.KEY_CHECKED);
                int idx_code = cursor.getColumnIndex(SqlStr.KEY_CODE);
                int idx_keytype = cursor.getColumnIndex(SqlStr.KEY_KEYTYPE);
                int idx_comment = cursor.getColumnIndex(SqlStr.KEY_COMMENT);
                int idx_dump = cursor.getColumnIndex(SqlStr.KEY_DUMP);
                int idx_priority = cursor.getColumnIndex(SqlStr.KEY_PRIORITY);

                //Create a new row of values to insert.
                ContentValues newValues;
                Cursor metka;
                do {
                    // провеяем наличие пометки
                    metka = db.rawQuery("select " + SqlStr.POINTS_TYPE_ID +
                            " from " + SqlStr.POINTS_TABLE + " " +
                            "where " + SqlStr.POINTS_ADDRESS_ID + "=" + cursor.getInt(idx_idx) +
                            " AND " + SqlStr.POINTS_KEY_ID + "=" + cursor.getInt(idx_id) + " limit 1", null);
                    metka.close();

                    // The local type number is kept to choose the export type and the byte layouts
                    // below.
                    int _key_type = cursor.getInt(idx_keytype);

                    //Assign values for each field.
                    newValues = new ContentValues();
                    newValues.put(SqlStr.KEY_ID, cursor.getInt(idx_id));
                    newValues.put(SqlStr.KEY_IDX, cursor.getInt(idx_idx));
                    newValues.put(SqlStr.KEY_CHECKED, cursor.getInt(idx_checked));
                    // для совместимости!!!
                    if (_key_type == 105) {
                        newValues.put(SqlStr.KEY_KEYTYPE, 143);
                    }
                    else if (_key_type == 17
                            || _key_type == 18
                            || _key_type == 19
                            || _key_type == 20
                            || _key_type == 22
                            || _key_type == 21
                            || _key_type == 23
                            || _key_type == 24
                    ) {
                        newValues.put(SqlStr.KEY_KEYTYPE, _key_type); // тип не меняется
                    }
                    else {
                        newValues.put(SqlStr.KEY_KEYTYPE, _key_type - 1); // тип уменьшается на 1
                    }
                    // 8-байтовый код для типа 9 дублируем, для типа 19 дополняем до 16 байт
                    if (_key_type == 9) {
                        byte[] buff_code = cursor.getBlob(idx_code);
                        if (buff_code.length == 8) {
                            byte[] buff = new byte[16];
                            System.arraycopy(buff_code, 0, buff, 0, 8);
                            System.arraycopy(buff_code, 0, buff, 8, 8);
                            newValues.put(SqlStr.KEY_CODE, buff);
                        }
                        else {
                            newValues.put(SqlStr.KEY_CODE, buff_code);
                        }
                    }
                    else if (_key_type == 19) {
                        byte[] buff_code = cursor.getBlob(idx_code);
                        if (buff_code.length == 8) {
                            byte[] buff = new byte[16];
                            System.arraycopy(buff_code, 0, buff, 0, 8);
                            newValues.put(SqlStr.KEY_CODE, buff);
                        }
                        else {
                            newValues.put(SqlStr.KEY_CODE, buff_code);
                        }
                    }
                    else {
                        newValues.put(SqlStr.KEY_CODE, cursor.getBlob(idx_code));
                    }
                    newValues.put(SqlStr.KEY_COMMENT, cursor.getString(idx_comment));
                    if (cursor.isNull(idx_dump) == false) {
                        byte[] mDumpBuff = cursor.getBlob(idx_dump);
                        byte[] mDump;
                        // A type-102 dump is rotated: output byte 0 is input byte 64 and output
                        // bytes 1 to 64 are input bytes 0 to 63. A 65-byte [d0..d64] becomes [d64,
                        // d0..d63]; a 66th flag byte is dropped. importDB rotates it back.
                        if (_key_type == 102) {
                            mDump = new byte[65];
                            for (int i = 1; i < 65; i++) {
                                if (i >= mDumpBuff.length) {
                                    break;
                                }
                                mDump[i] = mDumpBuff[i - 1];
                            }
                            if (mDumpBuff.length >= 65) {
                                mDump[0] = mDumpBuff[64];
                            }
                        }
                        else if (_key_type == 17) {
                            mDump = new byte[124];
                            for (int i = 0; i < 120; i++) {
                                if (i >= mDumpBuff.length) {
                                    break;
                                }
                                mDump[i] = mDumpBuff[i];
                            }
                        }
                        else if (_key_type == 14) {
                            mDump = new byte[64];
                            for (int i = 0; i < 64; i++) {
                                if (i >= mDumpBuff.length) {
                                    break;
                                }
                                mDump[i] = mDumpBuff[i];
                            }
                        }
                        else {
                            // Other dumps are copied byte for byte at their own length.
                            mDump = new byte[mDumpBuff.length];
                            for (int i = 0; i < mDumpBuff.length; i++) {
                                mDump[i] = mDumpBuff[i];
                            }
                        }
                        newValues.put(SqlStr.KEY_DUMP, mDump);
                    }
                    newValues.put(SqlStr.KEY_PRIORITY, cursor.getInt(idx_priority));

                    //Insert the row.
                    exportdb.insert(SqlStr.KEYS_TABLE, null, newValues);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // After all keys are written, dumps of type 21 that are 66 bytes keep bytes 2 to 66,
            // and type-22 dumps of 1041 bytes keep bytes 2 to 1041; SQLite's substr counts from 1.
            exportdb.execSQL("UPDATE Keys SET Dump = CAST (substr(Dump, 2, 65) AS BLOB) WHERE KeyType = 21 AND length(Dump) = 66;");
            exportdb.execSQL("UPDATE Keys SET Dump = CAST (substr(Dump, 2, 1040) AS BLOB) WHERE KeyType = 22 AND length(Dump) = 1041;");
            exportdb.close();
        }
        catch (SQLiteDatabaseCorruptException e) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            return false;
        }
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
        // Success reports onDataLoad(true) and returns true.
        return true; // база скопирована
    }

    // импорт базы из другого приложения
    public boolean importDB(boolean deleteSlots, String fullPathName, int slot_id, DatabaseErrorHandler handler)
    {

        // заглушка на синхронизацию
        while (_lock) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ignored) {
            }
        }
        _lock = true;

        try {
            // Merges an export-format file into slot slot_id, where a negative value means slot 0.
            // The file must have the required address and key columns and must not have local
            // search columns. Unless deleteSlots is true, the slot's keys, points and addresses
            // are deleted first. Each address then goes through insert(RecordData, GpsPoint),
            // which merges duplicates and assigns new local IDs; that method does not wait on
            // _lock, so it can run while this one holds it.
            SQLiteDatabase importdb = SQLiteDatabase.openDatabase(fullPathName, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, handler);
            // проверка на старые признаки
            Cursor cursor;
            cursor = importdb.rawQuery("select * from " + SqlStr.ADDRESSES_TABLE + " limit 1", null);
            if (cursor.moveToFirst()) {
                int idx1 = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx2 = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx3 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx4 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx5 = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx6 = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);

                // Six address columns must exist, or the import stops with onError(1).
                if (idx1 == -1 || idx2 == -1 || idx3 == -1 || idx4 == -1 ||
                        idx5 == -1 || idx6 == -1) {
                    cursor.close();
                    importdb.close();
                    if (dataLoadListener != null) {
                        dataLoadListener.onError(1);
                    }
                    _lock = false;
                    return (false);
                }
                int idx7 = cursor.getColumnIndex(SqlStr.ADDRESSES_STREETSTRING);
                int idx8 = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSESTRING);

                // импортируемая база не должна содержать строк поиска
                if (idx7 > -1 || idx8 > -1) {
                    cursor.close();
                    importdb.close();
                    if (dataLoadListener != null) {
                        dataLoadListener.onError(50); // база не поддерживает импорт
                    }
                    _lock = false;
                    return (false);
                }
            }
            cursor.close();
            cursor = importdb.rawQuery("select * from " + SqlStr.KEYS_TABLE + " limit 1", null);
            if (cursor.moveToFirst()) {
                int idx1 = cursor.getColumnIndex(SqlStr.KEY_ID);
                int idx2 = cursor.getColumnIndex(SqlStr.KEY_IDX);
                int idx3 = cursor.getColumnIndex(SqlStr.KEY_CHECKED);
                int idx4 = cursor.getColumnIndex(SqlStr.KEY_CODE);
                int idx5 = cursor.getColumnIndex(SqlStr.KEY_KEYTYPE);
                int idx6 = cursor.getColumnIndex(SqlStr.KEY_COMMENT);

                // Six key columns must exist, or the import stops with onError(2); Dump and
                // Priority are optional.
                if (idx1 == -1 || idx2 == -1 || idx3 == -1 || idx4 == -1 ||
                        idx5 == -1 || idx6 == -1) {
                    cursor.close();
                    importdb.close();
                    if (dataLoadListener != null) {
                        dataLoadListener.onError(2);
                    }
                    _lock = false;
                    return (false);
                }
            }
            cursor.close();
            importdb.close();
        }
        catch (Exception e) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            _lock = false;
            return (false);
        }

        // The target slot; every imported address is written into it whatever slot it came from.
        int mSlot = 0;
        if (slot_id >= 0) {
            mSlot = slot_id;
        }
        try {
            SQLiteDatabase db;
            SQLiteDatabase importdb = SQLiteDatabase.openDatabase(fullPathName, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, handler);
            if (importdb == null || dbIkey == null) {
                if (dataLoadListener != null) {
                    dataLoadListener.onDataLoad(false);
                }
                _lock = false;
                return false;
            }

            String sQuery;
            // счетчик
            Cursor cursor = importdb.rawQuery("select count(*) from " + SqlStr.ADDRESSES_TABLE, null);
            int total = 0; // делаем подсчет записей
            if (cursor.moveToFirst()) {
                total = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();

            int cnt = 0;
            // обращение к нужной базе
            db = dbIkey.getWritableDatabase();
            // если классическая очистка - удаляем данные слота
            if (!deleteSlots) {
                db.delete(SqlStr.KEYS_TABLE,
                        SqlStr.KEY_ID + " in " +
                                "(select " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_ID + " from " + SqlStr.KEYS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                                "where " + SqlStr.KEYS_TABLE + "." + SqlStr.KEY_IDX + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                                "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + mSlot + ")",
                        null
                ); // KEYS
                db.delete(SqlStr.POINTS_TABLE,
                        SqlStr.POINTS_ID + " in " +
                                "(select " + SqlStr.POINTS_TABLE + "." + SqlStr.POINTS_ID + " from " + SqlStr.POINTS_TABLE + "," + SqlStr.ADDRESSES_TABLE + " " +
                                "where " + SqlStr.POINTS_TABLE + "." + SqlStr.POINTS_ADDRESS_ID + "=" + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_ID + " " +
                                "and " + SqlStr.ADDRESSES_TABLE + "." + SqlStr.ADDRESSES_SLOT + "=" + mSlot + ")",
                        null
                );
                db.delete(SqlStr.ADDRESSES_TABLE, SqlStr.ADDRESSES_SLOT + "=" + mSlot, null); // ADDRESSES
            }

            String vquery;
            // Rows are read in street, house, body, porch, room order of the file, which is the
            // order the new local IDs are given in.
            vquery = "select * from " + SqlStr.ADDRESSES_TABLE + " " +
                    "order by " + SqlStr.ADDRESSES_STREET +
                    "," + SqlStr.ADDRESSES_HOUSE +
                    "," + SqlStr.ADDRESSES_HOUSING +
                    "," + SqlStr.ADDRESSES_PORCH +
                    "," + SqlStr.ADDRESSES_ROOM;

            // выполним запрос
            cursor = importdb.rawQuery(vquery, null);
            // если данные есть
            if (cursor.moveToFirst()) {
                int idx_id = cursor.getColumnIndex(SqlStr.ADDRESSES_ID);
                int idx_street = cursor.getColumnIndex(SqlStr.ADDRESSES_STREET);
                int idx_house = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSE);
                int idx_housing = cursor.getColumnIndex(SqlStr.ADDRESSES_HOUSING);
                int idx_porch = cursor.getColumnIndex(SqlStr.ADDRESSES_PORCH);
                int idx_room = cursor.getColumnIndex(SqlStr.ADDRESSES_ROOM);
                int idx_lat = cursor.getColumnIndex(SqlStr.ADDRESSES_LATITUDE);
                int idx_lon = cursor.getColumnIndex(SqlStr.ADDRESSES_LONGITUDE);

                // The export layout names the comment column Comment, not AddressComment.
                int idx_comment = cursor.getColumnIndex("Comment");

                RecordData mRecordData;
                do {
                    // Адрес
                    if (cursor.isNull(idx_id) || cursor.isNull(idx_street)) {
                        continue;
                    }
                    mRecordData = new RecordData();
                    mRecordData.ID = cursor.getInt(idx_id);
                    // SlotId is forced to the target slot, so the duplicate test in insert looks
                    // only there.
                    mRecordData.SlotId = mSlot;
                    mRecordData.Street = cursor.getString(idx_street);
                    // NULL fields keep the RecordData defaults: House "", Porch 1, Housing "",
                    // Room 0.
                    if (!cursor.isNull(idx_house)) {
                        mRecordData.House = cursor.getString(idx_house);
                    }
                    if (!cursor.isNull(idx_porch)) {
                        mRecordData.Porch = cursor.getInt(idx_porch);
                    }
                    if (!cursor.isNull(idx_housing)) {
                        // The export body is text such as "2a"; insert splits it again into Body 2
                        // and BodyString "A".
                        mRecordData.Housing = cursor.getString(idx_housing);
                    }
                    if (!cursor.isNull(idx_room)) {
                        mRecordData.Room = cursor.getInt(idx_room);
                    }
                    if (idx_comment >= 0) {
                        if (!cursor.isNull(idx_comment)) {
                            mRecordData.Comment = cursor.getString(idx_comment);
                        }
                    }
                    // просчитываем метку
                    double dLatitude = 0,
                            dLongitude = 0;
                    // Coordinates are optional; missing or NULL ones stay 0, and then no point is
                    // made.
                    if (idx_lat != -1) {
                        if (!cursor.isNull(idx_lat)) {
                            dLatitude = cursor.getDouble(idx_lat);
                        }
                    }
                    if (idx_lon != -1) {
                        if (!cursor.isNull(idx_lon)) {
                            dLongitude = cursor.getDouble(idx_lon);
                        }
                    }

                    // Добавляем ключи
                    sQuery = "select * from " + SqlStr.KEYS_TABLE + " where "
                            + SqlStr.KEY_IDX + "=" + mRecordData.ID;

                    Cursor cursor_key = importdb.rawQuery(sQuery, null);
                    // если данные есть
                    if (cursor_key.moveToFirst()) {
                        Key mKey;
                        int idx_key_id = cursor_key.getColumnIndex(SqlStr.KEY_ID);
                        int idx_key_idx = cursor_key.getColumnIndex(SqlStr.KEY_IDX);
                        int idx_key_checked = cursor_key.getColumnIndex(SqlStr.KEY_CHECKED);
                        int idx_key_code = cursor_key.getColumnIndex(SqlStr.KEY_CODE);
                        int idx_key_keytype = cursor_key.getColumnIndex(SqlStr.KEY_KEYTYPE);
                        int idx_key_comment = cursor_key.getColumnIndex(SqlStr.KEY_COMMENT);
                        int idx_key_dump = cursor_key.getColumnIndex(SqlStr.KEY_DUMP);
                        int idx_key_priority = cursor_key.getColumnIndex(SqlStr.KEY_PRIORITY);

                        do {
                            // ключ без кода
                            if (cursor_key.isNull(idx_key_code)) {
                                // берем только записи с типом 100
                                if (cursor_key.isNull(idx_key_keytype)) {
                                    continue;
                                }
                                if (cursor_key.getInt(idx_key_keytype) != 100) {
                                    continue;
                                }
                                mKey = new Key();
                                mKey.ID = cursor_key.getInt(idx_key_id);
                                mKey.Idx = cursor_key.getInt(idx_key_idx);
                                if (!cursor_key.isNull(idx_key_checked)) {
                                    mKey.Checked = (cursor_key.getInt(idx_key_checked) == 1);
                                }
                                if (idx_key_priority >= 0) {
                                    if (cursor_key.isNull(idx_key_priority)) {
                                        mKey._Priority = 0;
                                    }
                                    else {
                                        mKey._Priority = cursor_key.getInt(idx_key_priority);
                                    }
                                }
                                else {
                                    mKey._Priority = 0;
                                }
                                mKey.KeyType = 101;
                                if (!cursor_key.isNull(idx_key_comment)) {
                                    mKey.Comment = cursor_key.getString(idx_key_comment);
                                }

                                mKey.Code = new byte[]{0};
                                mKey.Dump = new byte[]{1};

                                mRecordData.keys.add(mKey);
                            }
                            else {
                                // Ключ
                                mKey = new Key();
                                mKey.ID = cursor_key.getInt(idx_key_id);
                                mKey.Idx = cursor_key.getInt(idx_key_idx);
                                if (!cursor_key.isNull(idx_key_checked)) {
                                    mKey.Checked = (cursor_key.getInt(idx_key_checked) == 1);
                                }
                                if (idx_key_priority >= 0) {
                                    if (cursor_key.isNull(idx_key_priority)) {
                                        mKey._Priority = 0;
                                    }
                                    else {
                                        mKey._Priority = cursor_key.getInt(idx_key_priority);
                                    }
                                }
                                else {
                                    mKey._Priority = 0;
                                }

                                // Inverse of the export numbering: 17 to 24 stay, and the rest
                                // rise by 1, so exported 101 becomes 102 again.
                                int _keytype = cursor_key.getInt(idx_key_keytype);
                                if (_keytype == 17
                                        || _keytype == 18
                                        || _keytype == 19
                                        || _keytype == 20
                                        || _keytype == 22
                                        || _keytype == 21
                                        || _keytype == 23
                                        || _keytype == 24
                                ) {
                                    mKey.KeyType = _keytype; // тип не меняется
                                }
                                else {
                                    mKey.KeyType = cursor_key.getInt(idx_key_keytype) + 1; // тип увеличивается на 1
                                }

                                // отдельная обработка для неизвестного
                                if (mKey.KeyType == 144) {
                                    mKey.KeyType = 105;
                                }
                                // для типа 9 16-байтовый код обрезаем до 8 байт
                                if (mKey.KeyType == 9) {
                                    byte[] buff = cursor_key.getBlob(idx_key_code);
                                    if (buff.length == 16) {
                                        mKey.Code = Arrays.copyOfRange(buff, 0, 8);
                                    }
                                    else {
                                        mKey.Code = buff;
                                    }
                                }
                                else {
                                    mKey.Code = cursor_key.getBlob(idx_key_code);
                                }
                                // неизвестный тип
                                if (KeyTypes.getKeyName(mKey.KeyType).isEmpty()) {
                                    mKey.KeyType = 101;
                                }
                                if (!cursor_key.isNull(idx_key_comment)) {
                                    mKey.Comment = cursor_key.getString(idx_key_comment);
                                }

                                if (cursor_key.isNull(idx_key_dump)) {
                                    mKey.Dump = new byte[]{0};
                                }
                                else {
                                    byte[] mDumpBuff = cursor_key.getBlob(idx_key_dump);
                                    // Rotates a type-102 dump back: local bytes 0 to 63 are file
                                    // bytes 1 to 64, and local byte 64 is file byte 0. A file dump
                                    // [d64, d0..d63] gives [d0..d64].
                                    if (mKey.KeyType == 102) {
                                        mKey.Dump = new byte[65];
                                        for (int i = 1; i < 65; i++) {
                                            if (i >= mDumpBuff.length) {
                                                break;
                                            }
                                            mKey.Dump[i - 1] = mDumpBuff[i];
                                        }
                                        if (mDumpBuff.length > 0) {
                                            mKey.Dump[64] = mDumpBuff[0];
                                        }
                                    }
                                    else if (mKey.KeyType == 14) {
                                        mKey.Dump = new byte[65];
                                        for (int i = 0; i < 65; i++) {
                                            if (i >= mDumpBuff.length) {
                                                break;
                                            }
                                            mKey.Dump[i] = mDumpBuff[i];
                                        }
                                    }
                                    else if (mKey.KeyType == 17) {
                                        mKey.Dump = new byte[120];
                                        for (int i = 0; i < 120; i++) {
                                            if (i >= mDumpBuff.length) {
                                                break;
                                            }
                                            mKey.Dump[i] = mDumpBuff[i];
                                        }
                                    }
                                    else {
                                        mKey.Dump = new byte[mDumpBuff.length];
                                        for (int i = 0; i < mDumpBuff.length; i++) {
                                            mKey.Dump[i] = mDumpBuff[i];
                                        }
                                    }
                                    // makeDump leaves these 65-byte type-102 dumps as they are, so
                                    // extraFlag stays 0 for imported keys.
                                    mKey.makeDump();
                                }
                                mRecordData.keys.add(mKey);
                            }
                        } while (cursor_key.moveToNext());
                    }
                    cursor_key.close();
                    // а теперь делаем вставку адреса с ключами
                    if (exit_status) {
                        break;
                    }

                    // Only an address with both coordinates non-zero gets a point: a placeholder
                    // labelled from the address, moved to the file's coordinates, which insert
                    // then ties to the first key.
                    GpsPoint point = null;
                    if (dLatitude != 0 && dLongitude != 0) {
                        point = makeGpsPoint(mRecordData, null);
                        if (point != null) {
                            point.Latitude = dLatitude;
                            point.Longitude = dLongitude;
                        }
                    }
                    // The result of insert is not checked, so an address that fails still counts
                    // in the progress report.
                    insert(mRecordData, point);
                    if (dataLoadListener != null) {
                        dataLoadListener.onDataLoading(++cnt, total);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            importdb.close();

        }
        catch (SQLiteDatabaseCorruptException e) {
            if (dataLoadListener != null) {
                dataLoadListener.onError(0);
            }
            _lock = false;
            return false;
        }

        if (dataLoadListener != null) {
            dataLoadListener.onDataLoad(true);
        }
        _lock = false;
        return (true); // база готова
    }

    // исправление UID в дампах MIFARE по комментарию ключа
    public int _fix_mfsectors()
    {
        // Passes each stored type-102 dump to fix_uid and counts the keys it rewrites; 0 means
        // none was changed.
        int fixed_counter = 0;
        try {
            SQLiteDatabase db = dbIkey.getReadableDatabase();
            Cursor cursor;
            String vquery = "select " + SqlStr.KEY_ID
                    + "," + SqlStr.KEY_COMMENT + "," + SqlStr.KEY_DUMP + " "
                    + "from " + SqlStr.KEYS_TABLE
                    + " where " + SqlStr.KEY_KEYTYPE + "=102";

            cursor = db.rawQuery(vquery, null);
            if (cursor.moveToFirst()) {
                int idx_ID = cursor.getColumnIndex(SqlStr.KEY_ID);
                int idx_comment = cursor.getColumnIndex(SqlStr.KEY_COMMENT);
                int idx_dump = cursor.getColumnIndex(SqlStr.KEY_DUMP);
                do {
                    int id_ = cursor.getInt(idx_ID);
                    String comment_ = cursor.getString(idx_comment);
                    if (!cursor.isNull(idx_dump)) {
                        // Keys without a dump are skipped; the comment is passed as stored.
                        if (fix_uid(id_, comment_, cursor.getBlob(idx_dump))) {
                            fixed_counter++;
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        catch (SQLiteDatabaseCorruptException e) {
        }
        return fixed_counter;
    }

    // установить uid
    public boolean fix_uid(int id_, String comment, byte[] dmp)
    {
        // первая часть комментария до запятой должна содержать UID
        StringTokenizer mTok = new StringTokenizer(comment, ",", false);
        // The comment's text up to the first comma must be at least 15 characters and begin with
        // "UID"; the rest of that token is turned into bytes by Utils.getCode.
        if (mTok.hasMoreTokens()) {
            // используем
            String uid_first = mTok.nextToken();
            // нужно проверить UID ли это?
            boolean is_uid = false;
            // 15 characters means "UID" plus at least 12 more.
            if (uid_first.length() >= 15) {
                if (uid_first.charAt(0) == 'U' && uid_first.charAt(1) == 'I' && uid_first.charAt(2) == 'D') {
                    is_uid = true;
                }
            }

            // в дамп вставим UID
            if (is_uid) {
                byte[] code = Utils.getCode(uid_first.substring(3));
                if (dbIkey == null) {
                    return false;
                }
                // Only a 65-byte dump with byte 64 at 0 is accepted.
                if (dmp.length != 65 || dmp[64] != 0) {
                    return false;
                }
                // Only dumps whose first four bytes are all zero are changed, so a second run
                // leaves rewritten dumps alone.
                if (dmp[0] != 0 || dmp[1] != 0 || dmp[2] != 0 || dmp[3] != 0) {
                    return false;
                }
                SQLiteDatabase db = dbIkey.getWritableDatabase();

                // The first four code bytes go into the passed array itself, which is then stored.
                dmp[0] = code[0];
                dmp[1] = code[1];
                dmp[2] = code[2];
                dmp[3] = code[3];
                // контрольный байт BCC
                byte bcc = 0;
                bcc = (byte)(bcc ^ code[0]);
                bcc = (byte)(bcc ^ code[1]);
                bcc = (byte)(bcc ^ code[2]);
                bcc = (byte)(bcc ^ code[3]);
                // Byte 4 is the XOR of the four bytes: 0x01, 0x02, 0x04 and 0x08 give 0x0F, and
                // 0x0A, 0x0B, 0x0C and 0x0D give 0x00.
                dmp[4] = bcc;
                // Create a new row of values to insert.
                ContentValues values = new ContentValues();
                values.put(SqlStr.KEY_DUMP, dmp);
                // Insert it into the database.
                int rowID = db.update(SqlStr.KEYS_TABLE, values, SqlStr.KEY_ID + "=?", new String[]{"" + id_});
                // The key row is selected by id_; comment, code and type stay as stored.
                return (rowID != -1);
            }
        }
        return false;
    }
}
// ====================
// END class SqlContent
// ====================
