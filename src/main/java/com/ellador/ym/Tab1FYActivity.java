package com.ellador.ym;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Only shows the activity_tab1_fy layout; it has no behaviour of its own.
 */
public class Tab1FYActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab1_fy);
    }
}
