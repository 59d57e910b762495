/*
 * Shows the activity_hu layout; its single btGot button runs the base class back handling, which
 * by default leaves the screen.
 */
package com.torvevik.cm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class HUActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hu);
        Button btGot = (Button)findViewById(R.id.btGot);
        btGot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HUActivity.super.onBackPressed();
            }
        });
    }
}
