/*
 * Exposes a beacon count and a beacon collection as LiveData. Each is created lazily on first
 * access, and every later read returns that same instance, so observers and writers always share
 * one object.
 */
package app.beacon.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import org.altbeacon.beacon.Beacon

class BeaconViewModel : ViewModel() {
    private val countLiveData: Lazy<MutableLiveData<Int>> = lazy { MutableLiveData<Int>() }
    private val beaconsLiveData: Lazy<MutableLiveData<Collection<Beacon>>> = lazy { MutableLiveData<Collection<Beacon>>() }

    val beaconCount: MutableLiveData<Int>
        get() {
            return countLiveData.value
        }

    val beacons: MutableLiveData<Collection<Beacon>>
        get() {
            return beaconsLiveData.value
        }
}
