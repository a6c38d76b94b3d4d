package ee.zalsalix.client;

import android.app.Activity;
import android.os.Bundle;

/**
 * A marker activity that finishes immediately.
 */
public class SelfFinishingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishes during onCreate, so it never shows any content.
		finish();
	}
}
