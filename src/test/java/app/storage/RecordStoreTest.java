/*
 * Checks RecordStore. Records are added with an offset and a length, saved, and read back from a
 * fresh open as ids 1 to N in the order they were added. An id that is not there throws
 * RecordNotFoundException. Each test gives AndroidActivityNimbus an activity first.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.solsaria.piup.AndroidActivityNimbus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

	@Before
	public void setUp() {
		AndroidActivityNimbus.instance = Robolectric.buildActivity(Activity.class).get();
	}

	@Test
	public void recordsComeBackAfterSaveAndOpenAsIdsOneToN() throws Exception {
		RecordStore store = RecordStore.open("scores", true);
		// Offset 1 and length 2 of {9, 1, 2} store {1, 2}.
		store.addRecord(new byte[] {9, 1, 2}, 1, 2);
		store.addRecord(new byte[] {3}, 0, 1);
		store.save();

		RecordStore reopened = RecordStore.open("scores", true);
		// Ids count from 1 in the order the records were added.
		assertEquals(2, reopened.getNumRecords());
		assertArrayEquals(new byte[] {1, 2}, reopened.getRecord(1));
		assertArrayEquals(new byte[] {3}, reopened.getRecord(2));
	}

	@Test(expected = RecordNotFoundException.class)
	public void missingIdThrows() throws Exception {
		RecordStore.open("scores", true).getRecord(1);
	}

}
