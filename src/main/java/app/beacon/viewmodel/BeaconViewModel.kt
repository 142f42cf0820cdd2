package app.beacon.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.p_2
import org.altbeacon.beacon.c_2

class BeaconViewModel : ViewModel() {
    /**
     * Created on first access; every read of beaconCount returns that same instance.
     */
    private val countLiveData: Lazy<p_2<Int>> = lazy { p_2<Int>() }
    private val beaconsLiveData: Lazy<p_2<Collection<c_2>>> = lazy { p_2<Collection<c_2>>() }

    val beaconCount: p_2<Int>
        get() {
            return countLiveData.value
        }

    val beacons: p_2<Collection<c_2>>
        get() {
            return beaconsLiveData.value
        }
}
