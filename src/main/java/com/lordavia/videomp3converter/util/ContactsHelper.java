/*
 * Reads and writes device contacts through the Contacts content provider using the application
 * context. queryContacts can narrow rows by a display-name substring, sorts them, and copies six
 * columns of each row into a ContactInfo. updateContact writes five of those fields back to the
 * contact row addressed by its id. Both calls run synchronously on the calling thread.
 */
package com.lordavia.videomp3converter.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The utility helper for handling contacts.
 */

public class ContactsHelper {

        /**
         * Retrieve contacts. If the filter is not empty, retrieve only the
         * contacts whose display name contains the filter.
         *
         * @param filter The filter term, or null.
         * @return The list of {@link ContactInfo} containing contact
         * information.
         * @see ContactInfo
         */
        public static List<ContactInfo> queryContacts(String filter) {
            // Where criteria for contacts to be retrieved.
            String where = null;
            String[] whereArgs = null;
            // A null or empty filter leaves where and whereArgs null, so every contact is
            // returned.
            if (filter != null && filter.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                sb.append("DISPLAY_NAME");
                sb.append(" LIKE ?");
                sb.append(")");
                where = sb.toString();
                // The filter is passed as a bound argument wrapped in %, which gives a substring
                // match: "an" matches both "Dan" and "Anna", because SQLite LIKE ignores ASCII
                // case. A % or _ typed in the filter still acts as a wildcard.
                whereArgs = new String[]{"%" + filter + "%"};

            }

            // The sort order puts starred contacts first, then the most often and most recently
            // contacted, with the name as the final tie-breaker.
            Cursor cursor = MyApp.getAppContext().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.CUSTOM_RINGTONE,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.LAST_TIME_CONTACTED,
                            ContactsContract.Contacts.STARRED,
                            ContactsContract.Contacts.TIMES_CONTACTED},
                    where,
                    whereArgs,
                    "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC");
            List<ContactInfo> contacts = new ArrayList<ContactInfo>();
            // The resolver can return null, in which case an empty list is returned rather than
            // null.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {


                            ContactInfo contact = new ContactInfo();
                            contact.setId(cursor.getLong(cursor
                                    .getColumnIndex(ContactsContract.Contacts._ID)));
                            contact.setCustomRingtone(cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE)));
                            contact.setDisplayName(cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                            contact.setLastTimeContacted(cursor.getLong(cursor
                                    .getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED)));
                            // STARRED is stored as an integer, and only the value 1 is read as
                            // starred.
                            contact.setStarred(cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1);
                            contact.setTimesContacted(cursor.getLong(cursor
                                    .getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED)));
                            contacts.add(contact);
                        } while (cursor.moveToNext());
                    }
                }
                finally{
                    if(cursor != null){
                        cursor.close();
                    }
                }

            }
            return contacts;
        }

        /**
         * Update the contact information.
         *
         * @param contact The {@link ContactInfo} object.
         */
        public static void updateContact(ContactInfo contact) {
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(contact.getId()));
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, contact.getCustomRingtone());
            values.put(ContactsContract.Contacts.DISPLAY_NAME, contact.getDisplayName());
            values.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, contact.getLastTimeContacted());
            values.put(ContactsContract.Contacts.STARRED, contact.isStarred());
            values.put(ContactsContract.Contacts.TIMES_CONTACTED, contact.getTimesContacted());

            // No selection is passed because the URI already names the row, and the returned row
            // count is not checked.
            MyApp.getAppContext().getContentResolver()
                    .update(uri, values, null, null);

        }

}
