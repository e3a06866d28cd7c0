/*
 * Activity that closes itself as soon as it is created, showing no interface.
 */
package com.lansabex.service.util;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.finish();
    }

}
