/*
 * Offers the PRO upgrade. The buy button calls BillingService.purchase; a true result stores the
 * PRO flag in shared preferences and in Utils.pIsUpgrade, returns RESULT_OK and closes the screen.
 * A false result only shows a toast and leaves the screen open for another try.
 */
package com.ralvania.incallrecorder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.BillingService;
import com.ralvania.incallrecorder.Tools.Utils;

/**
 * Shows what PRO adds and buys it through Google Play billing. Only a purchase that billing
 * confirms sets the PRO flag; the caller re-reads it on request code 1.
 */
public class UpgradeActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Upgrade to PRO");
		setContentView(R.layout.activity_upgrade);

		Button mbtnBuy = (Button) findViewById(R.id.btn_buy);
		mbtnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (BillingService.purchase(UpgradeActivity.this, Utils.SKU_PRO)) {
					// The preference keeps PRO across restarts, while the static flag updates the
					// running process at once.
					Utils.SetBooleanSharedPreferences(UpgradeActivity.this, Utils.SKU_PRO, true);
					Utils.pIsUpgrade = true;
					Toast.makeText(UpgradeActivity.this, "Thank you, PRO version is active", Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(UpgradeActivity.this, "The purchase was not completed", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
