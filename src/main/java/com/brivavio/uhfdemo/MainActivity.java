package com.brivavio.uhfdemo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the shared inventory screen and closes the reader when the app finishes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, InventoryFragement.getInstance())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            InventoryFragement.getInstance().closeAPP();
        }
    }
}
