/*
 * Wraps a bundled SQLite database that holds saved waybills and the read-only place lists used for
 * rate lookups. Each public method opens its own connection and closes it before returning, so
 * calls need no set order. Waybill queries return WaybillItem lists sorted newest first by
 * insertDate. The place queries each return a DestinationList whose map turns a shown label into
 * its lookup code.
 */
package app.courier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaybillDatabase extends SQLiteAssetHelper {

    public WaybillDatabase(Context context) {
        // Version 6 of the asset database. setForcedUpgrade(4) makes SQLiteAssetHelper replace
        // older copies, up to that version, with the bundled asset instead of running upgrade
        // scripts.
        super(context, "rajaongkir", null, 6);
        setForcedUpgrade(4);
    }

    public Boolean deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row and returns how many were removed.
        int result = db.delete("waybills", null, null);

        boolean affected = result != 0;

        // VACUUM reclaims the freed space and only runs when something was deleted; the method
        // returns true only in that case.
        if (affected) {
            db.execSQL("vacuum");
        }

        db.close();

        return affected ? true : false;
    }

    public Boolean deleteWaybill(String waybillNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on the number alone, so the same number is removed for every courier.
        int result = db.delete("waybills", "waybillNumber=?", new String[] { waybillNumber });

        db.close();

        return result == 0 ? false : true;
    }

    public List<WaybillItem> queryWaybills(String limit, String offset) {
        List<WaybillItem> waybills = new ArrayList<>();

        String[] columns = new String[] { "waybillNumber", "senderName", "receiverName", "courier", "status" };

        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("waybills");

        String insertDateColumn = "insertDate";
        String sortOrder = insertDateColumn + " DESC";

        // SQLite reads "offset,limit" as skip then take, e.g. offset "20" and limit "10" give the
        // 21st to 30th newest rows.
        Cursor c = qb.query(db, columns, null, null, null, null, sortOrder, offset + "," + limit);

        // No rows gives null rather than an empty list, so callers must check for null.
        if (c.getCount() == 0) {
            c.close();
            db.close();

            return null;
        }

        c.moveToFirst();

        if (c.moveToFirst()) {
            do {
                WaybillItem item;

                // A NULL status uses the four-argument constructor; otherwise the status is read
                // as an int.
                if (c.isNull(4)) {
                    item = new WaybillItem(
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3)
                    );
                } else {
                    item = new WaybillItem(
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4)
                    );
                }

                waybills.add(item);

            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return waybills;
    }

    public List<WaybillItem> searchWaybills(String waybillNumber) {
        List<WaybillItem> waybills = new ArrayList<>();

        String[] columns = new String[] { "waybillNumber", "senderName", "receiverName", "courier", "status" };
        String waybillNumberColumn = "waybillNumber";
        // Wraps the input in wildcards so the search matches anywhere in the number, e.g. "123"
        // becomes "%123%".
        String searchString = "%" + waybillNumber + "%";
        String[] selectionArgs = new String[] { searchString };

        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("waybills");

        String insertDateColumn = "insertDate";
        String sortOrder = insertDateColumn + " DESC";

        Cursor c = qb.query(db, columns, waybillNumberColumn + " LIKE ?", selectionArgs, null, null, sortOrder, null);

        // As in queryWaybills, no match gives null rather than an empty list.
        if (c.getCount() == 0) {
            c.close();
            db.close();

            return null;
        }

        c.moveToFirst();

        if (c.moveToFirst()) {
            do {
                WaybillItem item;

                if (c.isNull(4)) {
                    item = new WaybillItem(
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3)
                    );
                } else {
                    item = new WaybillItem(
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4)
                    );
                }

                waybills.add(item);

            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return waybills;
    }

    public Boolean insertWaybill(WaybillItem item) {
        // A waybill already saved for the same number and courier is not inserted again, and the
        // method returns false.
        if (hasWaybill(item)) {
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("waybillNumber", item.getWaybillNumber());
        values.put("senderName", item.getSenderName());
        values.put("receiverName", item.getReceiverName());
        values.put("courier", item.getCourier());

        // A null status is left out, so the column gets no value from this insert.
        if (item.getStatus() != null) {
            values.put("status", item.getStatus());
        }

        long result = db.insert("waybills", null, values);

        db.close();

        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return result == -1 ? false : true;
    }

    /**
     * True only when exactly one row has this number and courier.
     */
    private Boolean hasWaybill(WaybillItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = new String[] { "waybillNumber" };
        String[] selectionArgs = new String[] { item.getWaybillNumber(), item.getCourier(), };

        String where = "waybillNumber=? AND courier=?";

        qb.setTables("waybills");

        Cursor c = qb.query(db, columns, where, selectionArgs, null, null, null);

        Boolean result = c.getCount() == 1;

        c.close();
        db.close();

        return result;
    }

    /**
     * Same check as hasWaybill, but it takes the number and courier directly; true only for
     * exactly one matching row.
     */
    public Boolean hasWaybillForCourier(String waybillNumber, String courier) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = new String[] { "waybillNumber" };
        String[] selectionArgs = new String[] { waybillNumber, courier };

        String where = "waybillNumber=? AND courier=?";

        qb.setTables("waybills");

        Cursor c = qb.query(db, columns, where, selectionArgs, null, null, null);

        Boolean result = c.getCount() == 1;

        c.close();
        db.close();

        return result;
    }

    public Boolean updateStatus(Integer status, String waybillNumber, String courier) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);

        String[] whereArgs = new String[] { waybillNumber, courier };

        int rowsUpdated = db.update("waybills", values, "waybillNumber=? AND courier=?", whereArgs);

        db.close();

        // True when at least one row with this number and courier was changed.
        return rowsUpdated <= 0 ? false : true;
    }

    public DestinationList getDomesticCities() {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = {"id", "kabupaten"};

        qb.setTables("domesticCities");

        Cursor c = qb.query(db, columns, null, null, null, null, null);
        c.moveToFirst();

        List<String> labels = new ArrayList<>();
        Map<String, String> codes = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                labels.add(c.getString(1));
                // Codes take the form "city-" plus the row id, e.g. id 151 gives "city-151". If
                // two rows share a name, both names stay in labels but the map keeps only the
                // later code.
                codes.put(c.getString(1), "city-" + c.getInt(0));
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return new DestinationList(labels, codes);
    }

    public DestinationList getDomesticSubDistricts() {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = {"id", "name", "city"};

        qb.setTables("domesticSubDistricts");

        Cursor c = qb.query(db, columns, null, null, null, null, null);
        c.moveToFirst();

        List<String> labels = new ArrayList<>();
        Map<String, String> codes = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                // Labels join sub-district and city names, e.g. name "Cikini" and city "Jakarta
                // Pusat" give "Cikini, Jakarta Pusat". That same text is the map key, and the code
                // is "subdistrict-" plus the id.
                labels.add(c.getString(1) + ", " + c.getString(2));
                codes.put(c.getString(1) + ", " + c.getString(2), "subdistrict-" + c.getInt(0));
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return new DestinationList(labels, codes);
    }

    public DestinationList getInternationalDestinations() {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = {"id", "country"};

        qb.setTables("internationalDestination");

        Cursor c = qb.query(db, columns, null, null, null, null, null);
        c.moveToFirst();

        List<String> labels = new ArrayList<>();
        Map<String, String> codes = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                labels.add(c.getString(1));
                // International destination codes are the bare id as text, with no prefix.
                codes.put(c.getString(1), String.valueOf(c.getInt(0)));
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return new DestinationList(labels, codes);
    }

    public DestinationList getInternationalOrigins() {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] columns = {"city_id", "city_name"};

        qb.setTables("internationalOrigin");

        Cursor c = qb.query(db, columns, null, null, null, null, null);
        c.moveToFirst();

        List<String> labels = new ArrayList<>();
        Map<String, String> codes = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                labels.add(c.getString(1));
                // Origins also use the bare city_id as text for the code, keyed by city_name.
                codes.put(c.getString(1), String.valueOf(c.getInt(0)));
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return new DestinationList(labels, codes);
    }
}
