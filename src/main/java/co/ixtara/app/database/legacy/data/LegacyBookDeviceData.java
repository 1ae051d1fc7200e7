/*
 * Mutable bean with one getter and setter per column: book id, read position, length, device name
 * and last-opened time. No setter checks its value, so any number or null is stored as given.
 */
package co.ixtara.app.database.legacy.data;

import java.util.Date;

/**
 * Row of the old database's book_devices_data table: how far a book was read on one device.
 */
public class LegacyBookDeviceData {

    private int bookId;
    private long position;
    private long length;
    private String deviceName;
    /**
     * Null until set; setLastOpened keeps the given Date object itself, not a copy, so later
     * changes to that Date show here.
     */
    private Date lastOpened;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Date getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(Date lastOpened) {
        this.lastOpened = lastOpened;
    }
}
