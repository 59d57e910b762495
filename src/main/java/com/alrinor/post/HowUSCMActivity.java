/*
 * Shows a how-to screen whose single button closes it through the standard back-press handling.
 */
package com.alrinor.post;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class HowUSCMActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_uscm);
        Button btGot = (Button) findViewById(R.id.btGot);
        btGot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The qualified super call runs AppCompatActivity's back handling, which finishes
                // this screen.
                HowUSCMActivity.super.onBackPressed();

            }
        });
    }
}
