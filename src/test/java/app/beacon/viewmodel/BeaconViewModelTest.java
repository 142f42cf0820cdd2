/*
 * Checks that BeaconViewModel hands out the same LiveData object for the count and for the list on
 * every call, and that values set on them read back.
 */
package app.beacon.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconViewModelTest {
    @Test
    public void liveDataHoldersAreTheSameOnEveryRead() {
        BeaconViewModel model = new BeaconViewModel();
        assertSame(model.getBeaconCount(), model.getBeaconCount());
        assertSame(model.getBeacons(), model.getBeacons());
        // Calling setValue directly is allowed because Robolectric runs the test on the main
        // thread.
        model.getBeaconCount().setValue(3);
        model.getBeacons().setValue(Collections.emptyList());
        assertEquals(Integer.valueOf(3), model.getBeaconCount().getValue());
        assertTrue(model.getBeacons().getValue().isEmpty());
    }
}
