package com.valvotor.dailydata;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    // Finishes at once without showing anything.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the super call; finish() alone would not satisfy it.
        super.onCreate(savedInstanceState);
        finish();
    }
}
