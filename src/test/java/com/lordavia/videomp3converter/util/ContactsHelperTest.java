/*
 * Checks that ContactsHelper.queryContacts turns rows of the Contacts provider into ContactInfo
 * objects and builds its selection from an optional name filter. It also checks that updateContact
 * writes a contact back to its own row. A RoboCursor registered on the shadowed content resolver
 * serves as the query result. It records the selection and arguments of the latest query, so each
 * assertion reads the call just before it.
 */
package com.lordavia.videomp3converter.util;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.lordavia.videomp3converter.model.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

    @Test
    public void queryFiltersByNameAndUpdateWritesTheContactsRow() {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(asList(Contacts._ID, Contacts.CUSTOM_RINGTONE, Contacts.DISPLAY_NAME,
                Contacts.LAST_TIME_CONTACTED, Contacts.STARRED, Contacts.TIMES_CONTACTED));
        // Ann has every field set and is starred; Dan has a null ringtone and zero counts.
        cursor.setResults(new Object[][]{{7L, "content://media/external/audio/media/3", "Ann", 50L, 1, 4L},
                {9L, null, "Dan", 0L, 0, 0L}});
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.setCursor(Contacts.CONTENT_URI, cursor);

        List<ContactInfo> contacts = ContactsHelper.queryContacts(null);
        // A null filter queries with no selection at all.
        assertNull(cursor.selection);
        assertNull(cursor.selectionArgs);
        assertEquals(2, contacts.size());
        ContactInfo ann = contacts.get(0);
        assertEquals(7, ann.getId());
        assertEquals("content://media/external/audio/media/3", ann.getCustomRingtone());
        assertEquals("Ann", ann.getDisplayName());
        assertEquals(50, ann.getLastTimeContacted());
        // The STARRED column holds the int 1, read as true; Dan's 0 gives false.
        assertTrue(ann.isStarred());
        assertEquals(4, ann.getTimesContacted());
        assertFalse(contacts.get(1).isStarred());

        // A name filter matches anywhere in the name, as an argument; an empty one lists all.
        ContactsHelper.queryContacts("an");
        assertEquals("(DISPLAY_NAME LIKE ?)", cursor.selection);
        assertArrayEquals(new String[]{"%an%"}, cursor.selectionArgs);
        ContactsHelper.queryContacts("");
        assertNull(cursor.selection);
        assertNull(cursor.selectionArgs);

        ann.setCustomRingtone("content://media/external/audio/media/5");
        ContactsHelper.updateContact(ann);
        // The first statement, since no other update happens in this test.
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        // The row's URI is CONTENT_URI with the contact's id, 7, appended.
        assertEquals(Uri.parse("content://com.android.contacts/contacts/7"), update.getUri());
        assertEquals("content://media/external/audio/media/5", update.getContentValues().getAsString(Contacts.CUSTOM_RINGTONE));
        // The update carries the starred flag and contact count read earlier, not just the changed
        // ringtone.
        assertEquals(Boolean.TRUE, update.getContentValues().getAsBoolean(Contacts.STARRED));
        assertEquals(Long.valueOf(4), update.getContentValues().getAsLong(Contacts.TIMES_CONTACTED));
    }
}
