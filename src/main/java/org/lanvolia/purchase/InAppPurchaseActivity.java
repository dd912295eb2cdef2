/*
 * Activity that keeps a static reference to its live instance from onCreate until onDestroy. Its
 * click handler closes it on the cancel button and runs the default back handling on the back
 * button. Results from activities it starts are ignored.
 */
package org.lanvolia.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.lanvolia.R;

public class InAppPurchaseActivity extends Activity implements View.OnClickListener {
    /**
     * Non-null only between onCreate and onDestroy; onDestroy clears it before calling super.
     */
    private static InAppPurchaseActivity instance = null;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel) {
            finish();
        } else if (id == R.id.back) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {

    }
}
