/*
 * Syncs beacons from the stored app JSON into SQLite and reads the table back as text. It checks
 * inserts, updates by id, disabling of beacons that disappear, and that JSON without beacons
 * changes nothing.
 */
package com.dalderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dalderio.AppsBuilderApplication.ABResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

public class BeaconsTest extends AppTestBase {

	/**
	 * A %d slot takes the beacon id and a %s slot takes its message. Every other field is fixed.
	 */
	private static final String BEACON = "{\"id\": %d, \"enabled\": true, \"uuid\": \"u\", \"major\": 1, \"minor\": 2, "
			+ "\"longitude\": 9.5, \"latitude\": 45.5, \"message\": \"%s\", \"redirect_url\": \"http://localhost/\", "
			+ "\"distance\": \"near\", \"timeout\": 60}";

	/**
	 * A one-element array, so the anonymous callback can store the result.
	 */
	private final ABResult[] result = new ABResult[1];

	private void sync(String json) throws Exception {
		result[0] = null;
		AppsBuilderApplication.setJsonApp(activity, new JSONObject(json));
		app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {

			@Override
			public void callback(ABResult jobResult) {
				result[0] = jobResult;
			}
		});
		// Checked right after the call, so the job must report SUCCESS before beacons returns.
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	/**
	 * Each stored row, its columns separated by spaces, one a line.
	 */
	private String stored() {
		// A fresh adapter, so the rows are read as stored, not from the sync's own connection.
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor cursor = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Columns appear in table order. Booleans read back as 1 or 0, and REAL values as
				// their decimal text, such as 9.5.
				rows.append(cursor.getString(i)).append(i < cursor.getColumnCount() - 1 ? " " : "\n");
			}
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsAreStoredThenUpdatedOrDisabled() throws Exception {
		// Cleared so that only resources left open by this sync are reported.
		ShadowCloseGuard.reset();
		sync("{\"beacons\": [" + String.format(BEACON, 1, "Welcome") + ", " + String.format(BEACON, 2, "Offers") + "]}");
		assertTrue("the sync leaves nothing open: " + ShadowCloseGuard.getErrors(), ShadowCloseGuard.getErrors().isEmpty());
		assertEquals("1 1 u 1 2 9.5 45.5 Welcome http://localhost/ near 60\n2 1 u 1 2 9.5 45.5 Offers http://localhost/ near 60\n",
				stored());
		// Beacon 1 gets its new message in place, while beacon 2, missing from this sync, keeps
		// its row with enabled 0.
		sync("{\"beacons\": [" + String.format(BEACON, 1, "Welcome back") + "]}");
		assertEquals("1 1 u 1 2 9.5 45.5 Welcome back http://localhost/ near 60\n2 0 u 1 2 9.5 45.5 Offers http://localhost/ near 60\n",
				stored());
	}

	@Test
	public void appJsonWithoutBeaconsTouchesNothing() throws Exception {
		sync("{\"beacons\": [" + String.format(BEACON, 2, "Offers") + "]}");
		// Neither an app JSON without beacons nor an empty beacons array disables the stored
		// beacon.
		sync("{\"categories\": [{}]}");
		sync("{\"beacons\": []}");
		assertEquals("2 1 u 1 2 9.5 45.5 Offers http://localhost/ near 60\n", stored());
	}
}
