/*
 * Wraps a cursor over book_devices_data and builds one LegacyBookDeviceData from the current row:
 * book id, reading position, length, device name and last-opened time.
 */
package co.ixtara.app.database.legacy.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import co.ixtara.app.database.legacy.LegacyDatabaseQuery;
import co.ixtara.app.database.legacy.data.LegacyBookDeviceData;

import java.util.Date;

/**
 * This is a Cursor which can create book device data instance from the data it has.
 * <p/>
 */
public class LegacyBookDevicesCursor extends CursorWrapper {
    private static final String TAG = "LegacyBookDevicesCursor";

    public LegacyBookDevicesCursor(Cursor c) {
        super(c);
    }

    public LegacyBookDeviceData getBookDeviceData() {
        // Returns null off a row without closing the cursor. Position and length are read as long
        // here, while the book cursor reads the same columns as int.
        if (isAfterLast() || isBeforeFirst()) {
            return null;
        }

        final LegacyBookDeviceData bookDeviceData = new LegacyBookDeviceData();
        bookDeviceData.setBookId(getInt(getColumnIndex(LegacyDatabaseQuery.BOOK_ID)));
        bookDeviceData.setPosition(getLong(getColumnIndex(LegacyDatabaseQuery.POSITION)));
        bookDeviceData.setLength(getLong(getColumnIndex(LegacyDatabaseQuery.LENGTH)));
        bookDeviceData.setDeviceName(getString(getColumnIndex(LegacyDatabaseQuery.DEVICE_NAME)));
        bookDeviceData.setLastOpened(new Date(getLong(getColumnIndex(LegacyDatabaseQuery.LAST_OPENED))));
        return bookDeviceData;
    }

}
