/*
 * Stores taxi data in a local SQLite database: zone status snapshots, a queue of messages with a
 * confirmed flag, and invoice and invoice item records. A nested SQLiteOpenHelper creates the four
 * tables and, on a schema version change, drops and recreates them. Each public method gets a
 * writable database from the one static helper, runs its queries, and closes the database before
 * it returns. Because the helper is static, constructing a new DataManager replaces the helper for
 * every instance.
 */
package android.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.taxi.model.ZoneStatus;
import android.taxi.service.DreamCatcher.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataManager {

    /**
     * Primary key column shared by the zone and message tables; the invoice table uses its own
     * local id as its key.
     */
    public static final String C_ID = "_id";

    /**
     * Table selectors for insertOrIgnore, which acts only on the zone and message values and does
     * nothing for the others.
     */
    public static final int IDX_T_ZONE_STATUS = 0;
    public static final int IDX_T_MESSAGE_QUEUE = 1;
    public static final int IDX_T_INVOICE = 2;
    public static final int IDX_T_INVOICE_ITEM = 3;

//    Tables and their column names

    public final static String T_ZONE_STATUS = "zonestatus";
    public final static String C_ZONE_NAME = "name";
    public final static String C_ZONE_FREE = "free";
    public final static String C_ZONE_TAKEN = "taken";
    public final static String C_ZONE_TAKEN_DRIVING = "taken_driving";
    private static final String CREATE_TABLE_ZONES = "create table " + T_ZONE_STATUS
            + "(" + C_ID + " integer primary key autoincrement, "
            + C_ZONE_NAME + " text not null,"
            + C_ZONE_FREE + " integer,"
            + C_ZONE_TAKEN + " integer,"
            + C_ZONE_TAKEN_DRIVING + " integer);";

    public final static String T_MESSAGE_QUEUE = "messagequeue";
    public final static String C_MESSAGE_COMMAND = "command";
    public final static String C_MESSAGE_BODY = "body";
    public final static String C_MESSAGE_DATE_TIME = "datetime";
    public final static String C_MESSAGE_CONFIRMED = "messageconfirmed";
    /**
     * The confirmed column holds 0 for pending and 1 for confirmed: the select methods filter on 0
     * and the confirmation method writes 1.
     */
    private static final String CREATE_TABLE_MESSAGE_QUEUE = "create table " + T_MESSAGE_QUEUE
            + "(" + C_ID + " integer primary key autoincrement, "
            + C_MESSAGE_COMMAND + " text not null,"
            + C_MESSAGE_BODY + " text not null,"
            + C_MESSAGE_DATE_TIME + " text not null,"
            + C_MESSAGE_CONFIRMED + " int);";

    public final static String T_INVOICE = "invoices";
    public final static String C_ID_INVOICE_LOCAL = "id_invoice_local";
    public final static String C_ID_INVOICE = "id_invoice";
    public final static String C_ID_LEGAL_ENTITY = "id_legal_entity";
    public final static String C_ID_BUSINESS_PREMISE = "id_business_premise";
    public final static String C_ID_REGISTER = "id_register";
    /**
     * Sits at index 5 of allColumnsInvoices, which is the position selectLastInvoiceNumber reads.
     */
    public final static String C_INVOICE_NUMBER = "invoice_year";
    public final static String C_ISSUE_DATETIME = "issue_datetime";
    public final static String C_AMOUNT = "amount";
    public final static String C_RETURNS_AMOUNT = "returns_amount";
    public final static String C_VALUE = "value";
    public final static String C_OPERATOR_VAT = "operator_vat_number";
    public final static String C_ZOI = "zoi";
    public final static String C_EOR = "eor";
    public final static String C_CUSTOMER_VAT = "customer_vat_number";
    public final static String C_CUSTOMER_TITLE = "customer_title";
    public final static String C_CUSTOMER_ADDRESS = "customer_address";
    public final static String C_CUSTOMER_POST = "customer_post";
    public final static String C_DOCUMENT_TYPE = "document_type";
    private static final String CREATE_TABLE_INVOICES = "create table " + T_INVOICE
            + "(" + C_ID_INVOICE_LOCAL + " integer primary key autoincrement, "
            + C_ID_INVOICE + " integer, "
            + C_ID_LEGAL_ENTITY + " integer, "
            + C_ID_BUSINESS_PREMISE + " integer, "
            + C_ID_REGISTER + " integer, "
            + C_INVOICE_NUMBER + " integer, "
            + C_ISSUE_DATETIME + " text, "
            + C_AMOUNT + " text, "
            + C_RETURNS_AMOUNT + " text, "
            + C_VALUE + " text, "
            + C_OPERATOR_VAT + " text, "
            + C_ZOI +  " text, "
            + C_EOR +  " text, "
            + C_CUSTOMER_VAT +  " text, "
            + C_CUSTOMER_TITLE +  " text, "
            + C_CUSTOMER_ADDRESS +  " text, "
            + C_CUSTOMER_POST +  " text, "
            + C_DOCUMENT_TYPE +  " integer);";

    /**
     * Links an item row to its invoice; the stored column name is the same text as C_ID_INVOICE's,
     * but the column lives in the items table.
     */
    public final static String C_II_ID_INVOICE_LOCAL = "id_invoice";
    public final static String C_II_TITLE = "title";
    public final static String C_II_PRICE = "price";
    public final static String C_II_AMOUNT = "amount";
    public final static String C_II_VALUE = "value";
    public final static String T_INVOICE_ITEM = "invoice_items";
    /**
     * Has no primary key, so identical item rows can be stored more than once.
     */
    private static final String CREATE_TABLE_INVOICE_ITEMS = "create table " + T_INVOICE_ITEM
            + "(" + C_II_ID_INVOICE_LOCAL + " integer, "
            + C_II_TITLE + " text, "
            + C_II_PRICE + " text, "
            + C_II_AMOUNT + " text, "
            + C_II_VALUE + " text);";

    /**
     * The order of these arrays fixes the cursor indices the row readers use, for example index 0
     * for _id and 4 for taken_driving in zones; reordering them shifts every getX(n) call.
     */
    private static String[] allColumnsZones = {C_ID,C_ZONE_NAME,C_ZONE_FREE,C_ZONE_TAKEN,C_ZONE_TAKEN_DRIVING};
    private static String[] allColumnsMessageQueue = {C_ID,C_MESSAGE_COMMAND,C_MESSAGE_BODY,C_MESSAGE_DATE_TIME,C_MESSAGE_CONFIRMED};
    private static String[] allColumnsInvoices = {C_ID_INVOICE_LOCAL,C_ID_INVOICE,C_ID_LEGAL_ENTITY,C_ID_BUSINESS_PREMISE
            ,C_ID_REGISTER,C_INVOICE_NUMBER,C_ISSUE_DATETIME,C_AMOUNT,C_RETURNS_AMOUNT,C_VALUE
            ,C_OPERATOR_VAT,C_ZOI,C_EOR, C_CUSTOMER_VAT, C_CUSTOMER_TITLE, C_CUSTOMER_ADDRESS, C_CUSTOMER_POST,C_DOCUMENT_TYPE};
    private static String[] allColumnsInvoiceItem = {C_II_ID_INVOICE_LOCAL, C_II_TITLE,C_II_PRICE,C_II_AMOUNT,C_II_VALUE};

    private static final String DATABASE_NAME = "androidtaxi.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * Shared by all instances and replaced by each constructor call, so close() on any instance
     * closes the current helper.
     */
    private static AndroidTaxiSQLiteHelper dbHelper = null;

    public DataManager(Context context) {
        dbHelper = new AndroidTaxiSQLiteHelper(context);
        Log.i(TAG, "Initialized data");
    }

    public void close () {
        this.dbHelper.close();
    }

    /**
     * A full table scan with no ORDER BY, so the list follows SQLite's row order; an empty table
     * leaves the cursor after the last row at once and yields an empty list.
     */
    public List<ZoneStatus> selectZoneStatusList () {
        List<ZoneStatus> zoneStatusList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(T_ZONE_STATUS, allColumnsZones, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ZoneStatus zoneStatus = cursorToZoneStatus(cursor);
            zoneStatusList.add(zoneStatus);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return zoneStatusList;
    }

    /**
     * Replaces the whole zone table with the given list: every row is deleted first, so the name
     * lookup can only find rows inserted earlier in this same loop.
     */
    public void insertOrIgnoreZoneList (List<ZoneStatus> zoneStatusList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(T_ZONE_STATUS,null,null);
        for (ZoneStatus zoneStatus : zoneStatusList) {

            Cursor cursor =
                    db.query(T_ZONE_STATUS,
                            new String[] { C_ID,C_ZONE_NAME,C_ZONE_FREE,C_ZONE_TAKEN,C_ZONE_TAKEN_DRIVING },
                            C_ZONE_NAME + "=?",
                            new String[] { String.valueOf(zoneStatus.getName()) }, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();

            ContentValues values = new ContentValues();
            values.put(C_ZONE_NAME, zoneStatus.getName());
            values.put(C_ZONE_FREE, zoneStatus.getFreeNo());
            values.put(C_ZONE_TAKEN, zoneStatus.getZoneTakenNo());
            values.put(C_ZONE_TAKEN_DRIVING, zoneStatus.getZoneTakenDrivingNo());

            // With a duplicate name, the later entry overwrites the earlier row: for a list
            // [A(free 3), B, A(free 5)], A and B are inserted, then the third entry updates A's
            // row to free 5 and does not get an id set.
            if (cursor.getCount()>0) {//if row id exists then update
                // updating row
                db.update(T_ZONE_STATUS, values, C_ID + " = ?",
                        new String[]{String.valueOf(cursor.getLong(0))});
            } else {//if row not existing then insert
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
                // goes into the object as its id.
                Long zoneId = db.insert(T_ZONE_STATUS, null, values);
                zoneStatus.setId(zoneId);
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns pending messages newest first; the ORDER BY is appended to the selection text, so it
     * follows the WHERE clause, and datetime is compared as text.
     */
    public ArrayList<Message> selectUnconfirmedMessages () throws IllegalStateException {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<Message> messageList = new ArrayList<>();
        Cursor cursor = null;
        try{
            cursor =
                    db.query(T_MESSAGE_QUEUE, allColumnsMessageQueue, C_MESSAGE_CONFIRMED + "=?" + " ORDER BY " + C_MESSAGE_DATE_TIME + " DESC",
                            new String[] {String.valueOf(0)},
                            null,
                            null,
                            null,
                            null);
        } catch (SQLiteException e) {
            // the queue table is unusable, so it is recreated empty
            db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGE_QUEUE);
            db.execSQL(CREATE_TABLE_MESSAGE_QUEUE);
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = cursorToMessage(cursor);
                messageList.add(message);
                cursor.moveToNext();
            }
        }
        // Errors while closing are ignored so the collected list is still returned.
        try {
            cursor.close();
            db.close();
        } catch (Exception e) {}
        return messageList;
    }

    /**
     * Confirms at most one message per call: the newest pending row whose command equals type is
     * set to 1. It returns true if a row was updated and false if none was pending. For two
     * pending rows of the same command, a first call marks the later datetime, a second call marks
     * the other, and a third returns false.
     */
    public boolean insertOrIgnoreMessageConfirmation (String criteria, String type) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor =
                db.query(T_MESSAGE_QUEUE, allColumnsMessageQueue, C_MESSAGE_COMMAND + "=?" + " AND " + C_MESSAGE_CONFIRMED + "=?" + " ORDER BY " + C_MESSAGE_DATE_TIME + " DESC",
                        new String[] {type, String.valueOf(0)},
                        null,
                        null,
                        null,
                        null);
        if (cursor != null) {
            cursor.moveToFirst();

            ContentValues values = new ContentValues();
            values.put(C_MESSAGE_CONFIRMED, 1);

            if (cursor.getCount()>0) {//if row id exists then update
                // Column 0 is _id because allColumnsMessageQueue starts with C_ID.
                int id = cursor.getInt(0);
                // updating row
                db.update(T_MESSAGE_QUEUE, values, C_ID + " = ?",
                        new String[] { String.valueOf(id) });
                cursor.close();
                db.close();
                return true;
            } else {//if row not existing, message is already confirmed
                cursor.close();
                db.close();
                return false;
            }
        } else {
            db.close();
            return false;
        }
    }

//    This method fills in zonestatus object from database record
    private ZoneStatus cursorToZoneStatus(Cursor cursor) {

        ZoneStatus zoneStatus;
        // Cursors from selectZoneStatusList always have five columns, so the first branch is used
        // there; a cursor with four or fewer columns gets -1 in place of the taken-while-driving
        // count.
        if (cursor.getColumnCount() > 4)
            zoneStatus = new ZoneStatus(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 0);
        else
            zoneStatus = new ZoneStatus(cursor.getString(1),cursor.getInt(2),cursor.getInt(3),-1,0);

        // Column 0 is the table's autoincrement _id.
        zoneStatus.setId(cursor.getLong(0));

        return zoneStatus;
    }

//    This method fills in message object from database record
    private static Message cursorToMessage(Cursor cursor) {

        // Built from command, body, datetime and the confirmed flag; the row's _id is not passed
        // on.
        Message message = new Message(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4)
        );

        return message;
    }

    /**
     * Reads the invoice number from the register's row with the highest local id, that is the most
     * recently inserted one. It returns 0 when the register has no invoices or the query throws an
     * SQLiteException.
     */
    public int selectLastInvoiceNumber (int idRegister) throws IllegalStateException {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int invoiceNumber = 0;
        try {
            cursor = db.query(
                    T_INVOICE,
                    allColumnsInvoices,
                    C_ID_REGISTER + "=?" + " ORDER BY " + C_ID_INVOICE_LOCAL + " DESC",
                    new String[]{String.valueOf(idRegister)},
                    null,
                    null,
                    null,
                    null);
        } catch (SQLiteException e) {}

        if (cursor != null && cursor.moveToFirst()) {
            // Index 5 is C_INVOICE_NUMBER in allColumnsInvoices; the stored value is read as text
            // and parsed as an int.
            invoiceNumber = Integer.parseInt(cursor.getString(5));
        }
        try {
            cursor.close();
            db.close();
        } catch (Exception e) {}
        return invoiceNumber;
    }

    private static class AndroidTaxiSQLiteHelper extends SQLiteOpenHelper
    {
        public AndroidTaxiSQLiteHelper (Context context) {
            // Opening with a higher DATABASE_VERSION than the file on disk makes SQLiteOpenHelper
            // call onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate (SQLiteDatabase db) {
            // Runs only when the database file is first created, or through onUpgrade after the
            // old tables are dropped.
            db.execSQL(CREATE_TABLE_ZONES);
            db.execSQL(CREATE_TABLE_MESSAGE_QUEUE);
            db.execSQL(CREATE_TABLE_INVOICES);
            db.execSQL(CREATE_TABLE_INVOICE_ITEMS);
        }

        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(AndroidTaxiSQLiteHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // IF EXISTS lets the drops succeed even when a table was never created, so onCreate
            // always starts from an empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + T_ZONE_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGE_QUEUE);
            db.execSQL("DROP TABLE IF EXISTS " + T_INVOICE);
            db.execSQL("DROP TABLE IF EXISTS " + T_INVOICE_ITEM);
            onCreate(db);
        }
    }

    /**
     * Used by the constructor's log call.
     */
    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Inserts raw column values into the zone or message table. With CONFLICT_IGNORE, a row that
     * breaks a constraint, such as a missing NOT NULL command, body or datetime in the message
     * table, is skipped instead of raising an error.
     */
    public void insertOrIgnore(ContentValues values, int table) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            if (table == IDX_T_ZONE_STATUS) {
                db.insertWithOnConflict(T_ZONE_STATUS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            else if (table == IDX_T_MESSAGE_QUEUE) {
                db.insertWithOnConflict(T_MESSAGE_QUEUE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } finally {
            // The finally block closes the database even when the insert throws.
            db.close();
        }
    }



}
