/*
 * Shows the activity_tab1_fscm layout and adds no behaviour of its own.
 */
package com.alrinor.post;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Tab1FSCMActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab1_fscm);
    }
}
