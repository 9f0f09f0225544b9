/*
 * Shows a toolbar-topped list of the open-source libraries returned by OpenSourceLicenses, with
 * each row giving a library's name on its first line and its licence address on its second.
 * Tapping a row asks the system to view that address. The toolbar's navigation arrow closes the
 * screen.
 */
package com.sollavex.filemanager.oss;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sollavex.filemanager.OpenSourceLicenses;
import com.sollavex.filemanager.R;

import java.util.List;

/**
 * Lists the open-source libraries the app uses, each with the address of its licence. Tapping an
 * entry opens that licence in a browser.
 */
public class OssLicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar first, so that getSupportActionBar
        // returns a bar backed by it and the title and up arrow appear on this toolbar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.open_source_licenses);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow just finishes this activity, returning to whichever screen started it,
        // rather than navigating to a declared parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This one list feeds both the adapter and the click listener, so a clicked position
        // always indexes the same entry that the row shows.
        final List<OssLicense> licenses = OpenSourceLicenses.getLicenses();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<OssLicense>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1, licenses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter reuses or inflates the two-line row and puts toString (the
                // name) into text1; both lines are then set explicitly.
                View v = super.getView(position, convertView, parent);
                OssLicense license = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(license.getName());
                ((TextView) v.findViewById(android.R.id.text2)).setText(license.getUrl());
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(licenses.get(position).getUrl()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OssLicenseActivity.this, R.string.no_application,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
