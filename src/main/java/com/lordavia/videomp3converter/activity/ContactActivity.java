package com.lordavia.videomp3converter.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lordavia.videomp3converter.image.BaseAsyncTask;
import com.lordavia.videomp3converter.model.ContactInfo;
import com.lordavia.videomp3converter.util.ContactsHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a contact and makes the intent's audio (its data Uri) that contact's ringtone. The field
 * above the list filters the contacts by name.
 */
public class ContactActivity extends BaseActivity {

    private List<ContactInfo> contacts = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        getTitleBar().setTitle(R.string.list_contact_title);

        ListView listView = (ListView) findViewById(R.id.lv_contacts);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                assignRingtone(contacts.get(position));
            }
        });

        EditText filterEdit = (EditText) findViewById(R.id.et_contact_filter);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                new LoadContactsTask().execute(s.toString());
            }
        });
        new LoadContactsTask().execute((String) null);
    }

    private void assignRingtone(ContactInfo contact) {
        Uri audioUri = getIntent().getData();
        contact.setCustomRingtone(audioUri.toString());
        ContactsHelper.updateContact(contact);
        Toast.makeText(this, getString(R.string.list_contact_ringtone_set, contact.getDisplayName()),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    private class LoadContactsTask extends BaseAsyncTask<String, Integer, List<ContactInfo>> {

        @Override
        protected List<ContactInfo> doInBackground(String[] params) {
            return ContactsHelper.queryContacts(params[0]);
        }

        @Override
        protected void onPostExecute(List<ContactInfo> result) {
            contacts = result;
            List<String> names = new ArrayList<>();
            for (ContactInfo contact : result) {
                names.add(contact.getDisplayName());
            }
            adapter.clear();
            adapter.addAll(names);
        }
    }
}
