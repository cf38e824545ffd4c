/*
 * Keeps one signed-in account in the waple_acc table of WapleDatabase. setAccount clears the table
 * before inserting, getAccount reads the first row back as an AccountInfo (or null), and delete
 * empties the table.
 */
package net.norvito.waple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.norvito.waplesdk.WapleDatabase;

public class AccountDao {

    /**
     * Plain holder for one row; its fields map to the NAME, ID and PROFILE columns.
     */
    public static class AccountInfo {
        String name;
        String accountId;
        String profileUrl;
    }


    /**
     * Returns a new object on each call. The class has no fields, so every instance works on the
     * same table.
     */
    public static AccountDao getInstance() {
        return new AccountDao();
    }

    /**
     * Only the first row is read, and an empty table gives null. The cursor is closed before
     * either return.
     */
    public AccountInfo getAccount(Context context) {
        Cursor cursor = WapleDatabase.getInstance(context).rawQuery("select * from waple_acc", null);

        if(cursor.getCount() > 0) {
            cursor.moveToNext();
            int idxName = cursor.getColumnIndex("NAME");
            int idxId = cursor.getColumnIndex("ID");
            int idxProfile = cursor.getColumnIndex("PROFILE");

            AccountInfo info = new AccountInfo();
            info.name =  cursor.getString(idxName);
            info.accountId = cursor.getString(idxId);
            info.profileUrl = cursor.getString(idxProfile);

            if(!cursor.isClosed()) {
                cursor.close();
            }

            return info;
        }

        if(!cursor.isClosed()) {
            cursor.close();
        }

        return null;
    }

    /**
     * Deleting first keeps the table at one row through this method. info.profileUrl must not be
     * null, since contains is called on it.
     */
    public void setAccount(Context context, AccountInfo info) {
        delete(context);
        ContentValues cv = new ContentValues();
        cv.put("NAME", info.name);
        cv.put("ID", info.accountId);

        String profileUrl = info.profileUrl;
        // store the profile image url with size 250
        if(profileUrl.contains("sz=")){
            // Everything from the first sz= on is replaced. A URL ending in ?sz=50 is stored
            // ending in ?sz=250, and any parameters after sz= are dropped.
            profileUrl = profileUrl.substring(0, profileUrl.indexOf("sz="))+"sz=250";
            cv.put("PROFILE", profileUrl);
        } else {
            cv.put("PROFILE", profileUrl);
        }

        WapleDatabase.getInstance(context).insert("waple_acc", null, cv);
    }

    public void delete(Context context) {
        WapleDatabase.getInstance(context).delete("waple_acc", null, null);
    }
}
