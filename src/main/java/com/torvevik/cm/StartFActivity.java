/*
 * Builds the start screen and wires four buttons, each of which starts one activity of this
 * package when tapped. The browser and scanner buttons put the text of txtUrl, as it stands at the
 * tap, into the intent, even when the field is empty. The other two buttons start their screens
 * with no data. No state outlives a click.
 */
package com.torvevik.cm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The app's launcher: opens the browser or the page scanner on the typed address, or the how-to
 * and tab screens.
 */
public class StartFActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Captured by the listeners as a view, so its text is read at each click rather than
        // frozen when onCreate runs.
        final EditText txtUrl = (EditText) findViewById(R.id.txtUrl);
        Button btOpenBrowser = (Button) findViewById(R.id.btOpenBrowser);
        btOpenBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartFActivity.this, WebFActivity.class);
                // "URL" here and "url" for the scanner are different keys, because extras are
                // case-sensitive. Each key has to stay equal to the one its receiving activity
                // looks up.
                intent.putExtra("URL", txtUrl.getText().toString());
                startActivity(intent);
            }
        });
        Button btOpenScanner = (Button) findViewById(R.id.btOpenScanner);
        btOpenScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartFActivity.this, DownFActivity.class);
                intent.putExtra("url", txtUrl.getText().toString());
                startActivity(intent);
            }
        });
        Button btOpenHowTo = (Button) findViewById(R.id.btOpenHowTo);
        btOpenHowTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartFActivity.this, HUActivity.class));
            }
        });
        Button btOpenTab = (Button) findViewById(R.id.btOpenTab);
        btOpenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartFActivity.this, Tab1FActivity.class));
            }
        });
    }
}
