/*
 * Shows the activity_tab1_f layout and nothing else; it keeps no state and sets no handlers.
 */
package com.torvevik.cm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Tab1FActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab1_f);
    }
}
