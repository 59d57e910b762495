/*
 * Shows a static help layout whose single button closes the screen by running the inherited
 * back-press handling, as the system Back key would.
 */
package com.ellador.ym;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class HowUActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_u);


        Button btGot = (Button) findViewById(R.id.btGot);
        btGot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HowUActivity.super.onBackPressed();
            }
        });
    }
}
