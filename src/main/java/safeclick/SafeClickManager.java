/*
 * Drives a Bluetooth LE panic button from discovery to alarm. A state machine on its own
 * HandlerThread scans for known profiles, bonds, opens a GATT connection, discovers services and
 * enables notifications. Each failure is retried with a counter before it falls back to
 * rescanning, a delayed reconnect or giving up. State changes travel as Handler messages whose
 * `what` is a SafeClickState code, and java.util.Timer tasks guard each phase with a timeout. Once
 * connected, GATT operations are serialized through a single-thread executor and a one-permit
 * semaphore, released by the matching GATT callback. Button notifications are matched against a
 * stored click pattern to raise the alarm, and listeners and the status notification are updated
 * on the main thread.
 */
package safeclick;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.avarnsecurity.personalarm.R;

import app.device.climax.AlertBleButton;
import app.device.climax.BatteryBleButton;
import app.device.climax.BleButtonDevice;
import app.device.climax.ClimaxDeviceProfile;

import logging.Logger;

import android.util.Pair;

import com.skygd.alarmnew.ui.activity.MainActivity;

import alarm.AlarmService;
import alarm.ProgressListener;
import alarm.ProgressTopic;

import settings.SettingsActions;

import preferences.AppPreferences;

import timer.CountdownTimer;

import core.AppComponent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Class for managing functionality of BLE button
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class SafeClickManager {
    /**
     * Actions set on the MainActivity content intent of the disconnected notification, one for the
     * need-reset case and one for the not-found-to-connect case; the package-name prefix keeps
     * them distinct from other apps' actions.
     */
    public static final String ACTION_CONNECTION_FAILED_NEED_RESET = SafeClickManager.class.getPackage().getName() + ".BLE_SAFECLICK_CONNECTION_FAILED_NEED_RESET";
    public static final String ACTION_NOT_FOUND_TO_CONNECT = SafeClickManager.class.getPackage().getName() + ".BLE_SAFECLICK_NOT_FOUND_TO_CONNECT";
    /**
     * Static monitor shared by every instance; it guards batteryHistory, which addBatteryReading
     * appends to from GATT callback threads and cancelSafeClickWork clears from the state thread.
     */
    private static final Object STATE_LOCK = new Object();

    /**
     * The phase timeout timers are static, so all instances share them. Each pair is created by
     * its start method and torn down by its cancel method while holding the looper monitor. Each
     * task re-reads its own field under that monitor before posting a failure, so a phase
     * cancelled just before the timer fires does not fail late.
     */
    private static TimerTask discoverServicesTimerTask = null;
    private static Timer discoverServicesTimer = null;
    private static TimerTask connectTimerTask = null;
    private static Timer connectTimer = null;
    private static TimerTask bondTimerTask = null;
    private static Timer bondTimer = null;
    private static TimerTask commandTimerTask = null;
    private static Timer commandTimer = null;

    /**
     * Weak references keep listeners collectable; entries whose referent is gone are dropped
     * during the next notify pass, and CopyOnWriteArrayList lets that removal happen while the
     * list is being iterated.
     */
    private final CopyOnWriteArrayList<WeakReference<SafeClickListener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Commands in submission order; the head is the command currently running on the executor and
     * is popped by dequeueCommand once its GATT callback arrives. Every access synchronizes on the
     * list itself.
     */
    private final LinkedList<BleCommand> commandQueue = new LinkedList<>();
    /**
     * Looper of handlerThread; besides driving commandHandler and scanHandler, it is used as the
     * monitor that guards the static timer fields.
     */
    private final Looper looper;
    private Logger logger = Logger.forClass(SafeClickManager.class);
    /**
     * Registered lazily by bondRunnable together with bondStateReceiver and unregistered with it.
     * It confirms a pairing request automatically, but only when the request is for the device
     * behind the open GATT connection; requests for any other device are just logged.
     */
    private final BroadcastReceiver pairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            logger.info("mPairingRequestBroadcastReceiver onReceive, mBluetoothGatt:" + mBluetoothGatt + ",device name:" + device.getName() + ",device.address:" + device.getAddress()
                    + ",bondState:" + device.getBondState());
            if (mBluetoothGatt != null) {
                logger.info("mPairingRequestBroadcastReceiver onReceive, mBluetoothGatt device name:" + mBluetoothGatt.getDevice().getName() + ",device.address:" + mBluetoothGatt.getDevice().getAddress()
                        + ",bondState:" + mBluetoothGatt.getDevice().getBondState());
            }
            // Matching by address rather than object identity, because the broadcast carries its
            // own BluetoothDevice instance.
            if (mBluetoothGatt != null && device.getAddress().equals(mBluetoothGatt.getDevice().getAddress())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    device.setPairingConfirmation(true);
                }
            }
        }
    };
    /**
     * Scan candidates, de-duplicated by address through FoundDevice.equals. stopScanRunnable sorts
     * them strongest signal first; index 0 is the device being worked on, and the failure branches
     * fall back to index 1 before removing index 0.
     */
    private ArrayList<FoundDevice> foundDevices = new ArrayList<>();
    private boolean mStateReceiverRegistered = false;
    private boolean mBondReceiversRegistered = false;
    /**
     * Recreated with a single fair permit on every transition to CONNECTED, so at most one queued
     * command runs at a time: CommandRunnable takes the permit and dequeueCommand returns it.
     */
    private Semaphore commandSemaphore;
    /**
     * Single worker thread, so queued commands start in submission order; cancelCommandQueue shuts
     * it down and swaps in a fresh executor.
     */
    private ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Time of the last matched click step; a later step arriving more than 2 s (press handling) or
     * 4 s (handleClickSequence) afterwards restarts the sequence.
     */
    private long lastClickTime;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager bluetoothManager;
    private BluetoothDevice currentDevice;
    private AppPreferences preferences;
    private SafeClickState safeClickState;
    /**
     * -1 means no averaged reading yet; getBatteryIconResource returns 0 in that case, and
     * cancelSafeClickWork resets it to -1.
     */
    private int batteryLevel = -1;
    private boolean isBeeping;
    /**
     * Stored click pattern with every '0' removed, captured at the start of each sequence; for
     * example a stored "2010" becomes "21" with patternLength 2.
     */
    private String clickPattern;
    private int patternLength;
    /**
     * Newest reading first, trimmed to the profile's retry count so the average covers only the
     * latest readings.
     */
    private LinkedList<Integer> batteryHistory = new LinkedList<>();
    /**
     * True while a new button is being paired: scans skip the last connected address, and failures
     * disable the option instead of scheduling a reconnect. It is cleared once a connection
     * succeeds.
     */
    private boolean addNewSafeClick;
    /**
     * Index in clickPattern of the next expected step; 0 means no sequence is in progress.
     */
    private int currentClickNumber = 0;

    /**
     * Count of clicks inside the current 3 s window when the pattern is "111"; the window is open
     * while tripleClickTimer is non-null.
     */
    private int tripleClickCounter = 0;
    private CountdownTimer longPressTimer;
    private CountdownTimer tripleClickTimer;
    private CountdownTimer validateClickTimer;

    private Context context;
    private BleCommand currentCommand;
    private int executingBleCommandsAttempts;
    /**
     * Volatile because it is read from GATT binder threads, Timer threads, the executor and the
     * state thread. It may be null until a profile is matched.
     */
    private volatile BleButtonDevice safeClickProfile;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    /**
     * Main-thread handler for listener callbacks, the alarm trigger and delayed notifications;
     * message `what` 1 carries a SafeClickState code in arg1 for showDisconnectedNotification.
     */
    private Handler uiHandler = new NotificationHandler(Looper.getMainLooper());

    /**
     * Together with visibleNotificationState, this stops the same disconnected notification from
     * being rebuilt and re-alerting while it is already showing.
     */
    private boolean isNotificationVisible = false;
    private SafeClickState visibleNotificationState = SafeClickState.SAFECLICK_NOT_USED;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Start of the current scan; lets a single result end the scan once at least 10 s have passed.
     */
    private long scanStartTime;
    private Handler scanHandler;
    /**
     * Attempt counters for each phase: each is reset to 1 on entering its phase from elsewhere and
     * incremented when re-entered from that phase's failure state.
     */
    private int discoverAttempts;
    /**
     * Reason extra from the last BOND_NONE broadcast, -1 when none has been recorded.
     */
    private int bondReason;
    private String lastConnectedAddress;
    private String lastConnectedClassName;
    /**
     * Set by beepSafeClickOff and consulted by beepSafeClickOnTimed before it schedules another
     * timed beep.
     */
    private boolean beepOffRequested;
    private int scanAttempts;
    private int bondAttempts;
    private HandlerThread handlerThread;
    private Handler commandHandler;
    /**
     * Time of the first connection failure in the current outage, cleared on CONNECTED; if the
     * outage was shorter than the beep limit, the reconnect beep is skipped.
     */
    private Long firstDisconnectTime;
    private int connectAttempts;
    /**
     * Start of the current outage and the base for getDelayBeforeReconnect; it is set before each
     * reconnect delay is computed and cleared on CONNECTED.
     */
    private Long disconnectedSince;
    /**
     * Profiles keyed by class; the simple class name is persisted on connect and later matched
     * against these keys to recover the profile.
     */
    private Map<Class, BleButtonDevice> profilesByClass = new HashMap<>();

    /**
     * The constructor only sets up threads and profiles; initializeSafeClickAndConnect starts the
     * work and stop ends it. The HandlerThread started here runs every state transition and every
     * runnable posted to commandHandler or scanHandler.
     */
    public SafeClickManager(final Context context) {
        logger.info("call constructor");
        this.context = context;
        safeClickState = SafeClickState.SAFECLICK_NOT_USED;
        addNewSafeClick = false;
        handlerThread = new HandlerThread("SafeClickManager");
        handlerThread.start();
        looper = handlerThread.getLooper();
        commandHandler = new StateHandler(looper);
        scanHandler = new Handler(looper);
        // -1 means no bond failure reason has been recorded yet.
        bondReason = -1;
        preferences = AppComponent.getInstance().getPreferences();
        initProfiles();
    }

    /**
     * Removes the pending delayed message 1 first, so a notification scheduled with the beep-limit
     * delay cannot reappear after this cancel. The id 101 is the same one
     * showDisconnectedNotification posts under.
     */
    private void cancelDisconnectedNotification() {
        logger.info("cancelDisconnectedSafeClickNotification");
        uiHandler.removeMessages(1);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
        isNotificationVisible = false;
    }


    /**
     * Drops both the pending discovery request and its 15 s timeout; nulling the task field under
     * the looper monitor also makes a timer already firing see null and skip the failure.
     */
    private void cancelDiscoverServices() {
        logger.info("cancelDiscoverServices");
        Log.d(SafeClickManager.class.getSimpleName(), "cancelDiscoverServices");
        commandHandler.removeCallbacks(discoverServicesRunnable);
        synchronized (looper) {
            if (discoverServicesTimer != null) {
                discoverServicesTimer.cancel();
                discoverServicesTimer = null;
            }
            if (discoverServicesTimerTask != null) {
                discoverServicesTimerTask.cancel();
                discoverServicesTimerTask = null;
            }
        }
    }


    /**
     * Tears down every phase in order: scan, connect, discovery, bonding, GATT, queued commands
     * and click timers. A NullPointerException from any of these steps is logged and skips the
     * steps after it, but bond receivers are still unregistered and battery state is still reset.
     */
    private void cancelSafeClickWork() {
        logger.info("cancelWorkWithBlEButLeftBlStateReceiver");
        Log.d(SafeClickManager.class.getSimpleName(), "cancelWorkWithBlEButLeftBlStateReceiver");
        try {
            stopScanning();
            cancelConnectDevice();
            cancelDiscoverServices();
            cancelBonding();
            closeGatt();
            cancelCommandQueue();
            cancelClickTimers();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            logger.error("cancelWorkWithBlEButLeftBlStateReceiver null pointer crash", ex);
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so that
        // exception is swallowed and the flag is cleared regardless.
        if (mBondReceiversRegistered) {
            try {
                context.unregisterReceiver(bondStateReceiver);
                context.unregisterReceiver(pairingRequestReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            mBondReceiversRegistered = false;
        }
        // Battery readings from a previous connection must not mix into the next average, so both
        // the level and the history are reset here.
        isBeeping = false;
        batteryLevel = -1;
        synchronized (STATE_LOCK) {
            batteryHistory.clear();
        }
    }

    /**
     * Removes the pending stop-buzz follow-up and the command timeout. When commands are pending,
     * it clears them and shuts down the executor, interrupting its worker, then creates a new
     * executor for later commands. It releases size + 2 permits so any runnable blocked in
     * acquireUninterruptibly can return and then skip its command on the interrupted check. The
     * next CONNECTED replaces the semaphore, so those extra permits do not carry over.
     */
    private void cancelCommandQueue() {
        logger.info("cancelWorkWithBluetoothCommandQueue");
        commandHandler.removeCallbacks(stopBuzzRunnable);
        cancelCommandFailedTask();
        synchronized (commandQueue) {
            int size = commandQueue.size();
            logger.info("cancelWorkWithBluetoothCommandQueue,size:" + size);
            if (size > 0) {
                commandQueue.clear();
                commandExecutor.shutdownNow();
                commandExecutor = Executors.newSingleThreadExecutor();
                currentCommand = null;
                commandSemaphore.release(size + 2);
            }
        }
    }

    /**
     * Cancels all three click timers and resets both counters, so a reconnect starts with no
     * partial click sequence.
     */
    private void cancelClickTimers() {
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
        if (tripleClickTimer != null) {
            tripleClickTimer.cancel();
            tripleClickTimer = null;
        }
        if (validateClickTimer != null) {
            validateClickTimer.cancel();
            validateClickTimer = null;
        }
        tripleClickCounter = 0;
        currentClickNumber = 0;
    }

    /**
     * Unregisters the settings listener and drops everything pending on the state thread before
     * queueing CLEAR. CLEAR cancels all work, the notification and the receivers without notifying
     * listeners of a lost connection.
     */
    public void stop() {
        AppComponent.getInstance().getEventBus().unregister(settingsListener);
        commandHandler.removeCallbacksAndMessages(null);
        postState(SafeClickState.SAFECLICK_CLEAR, true);
    }

    /**
     * With postHandler true the transition is queued to the state thread, which is how callbacks,
     * Timer threads and the executor hand over. With false, changeState runs immediately;
     * changeState uses that to chain one state into the next within the same pass on the state
     * thread.
     */
    private void postState(final SafeClickState newState, boolean postHandler) {
        if (postHandler) {
            commandHandler.sendEmptyMessage(newState.getCode());
        } else {
            changeState(newState);
        }
    }

    /**
     * Clears the field before disconnecting, so GATT callbacks arriving during teardown see null
     * and return early instead of posting another failure.
     */
    private void closeGatt() {
        logger.info("closeGatt");
        Log.d(SafeClickManager.class.getSimpleName(), "closeGatt");
        BluetoothGatt bluetoothGatt = mBluetoothGatt;
        if (bluetoothGatt != null) {
            mBluetoothGatt = null;
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }


    /**
     * Connects after a 500 ms pause and arms a 35 s guard; if the state is still CONNECTING when
     * the guard fires, FailedConnectTimerTask posts CONNECT_FAILED.
     */
    private void startConnect() {
        logger.info("connectToSafeClick");
        Log.d(SafeClickManager.class.getSimpleName(), "connectToSafeClick");
        commandHandler.postDelayed(connectRunnable, 500);
        synchronized (looper) {
            connectTimer = new Timer();
            connectTimerTask = new FailedConnectTimerTask();
            connectTimer.schedule(connectTimerTask, 35000);
        }
    }

    /**
     * Completes the command at the head of the queue: it pops it, clears currentCommand, stops its
     * timeout and returns the semaphore permit so the next CommandRunnable can run. It is called
     * from the success callbacks, after retries run out, and when a command throws or finds the
     * button disconnected.
     */
    private void dequeueCommand() {
        logger.info("dequeueCommand");
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                commandQueue.pop();
            } else {
                logger.info("trying dequeue empty command queue, smth. is wrong!");
            }
            logger.info("queueCommand,commandQueue size:" + commandQueue.size());
        }
        currentCommand = null;
        cancelCommandFailedTask();
        commandSemaphore.release();
    }

    /**
     * Turns the feature off in preferences; a later initializeSafeClickAndConnect reads the same
     * key in the Bluetooth-off handling.
     */
    private void disableSafeClickOption() {
        Log.d(SafeClickManager.class.getSimpleName(), "disableSafeClickOption");
        logger.info("disableSafeClickOption");
        preferences.putBoolean(context.getString(R.string.key_safe_click), false);
        cancelDisconnectedNotification();
    }

    /**
     * From the second attempt on, discovery starts after 500 ms rather than immediately; the 15 s
     * guard posts DISCOVER_FAILED if onServicesDiscovered has not moved the state on.
     */
    private void discoverServices() {
        logger.info("discoverServices");
        Log.d(SafeClickManager.class.getSimpleName(), "discoverServices");
        if (discoverAttempts >= 2) {
            commandHandler.postDelayed(discoverServicesRunnable, 500);
        } else {
            commandHandler.post(discoverServicesRunnable);
        }
        synchronized (looper) {
            discoverServicesTimer = new Timer();
            discoverServicesTimerTask = new FailedDiscoverTimerTask();
            discoverServicesTimer.schedule(discoverServicesTimerTask, 15 * 1000L);
        }
    }

    /**
     * Runs on the state thread and is the only place safeClickState is assigned. The new state is
     * stored before the switch, so helpers such as startScanning and isSafeClickConnected already
     * see it. Branches may call postState(..., false) to chain directly into a further state, and
     * every pass ends with one UI refresh.
     */
    private void changeState(final SafeClickState newState) {
        logger.info("changeState, newBleButtonStatus:" + newState + ", prevBleButtonStatus:" + safeClickState);
        Log.d(SafeClickManager.class.getSimpleName(), "changeState, newBleButtonStatus:" + newState + ", prevBleButtonStatus:" + safeClickState);
        // Kept because several branches decide by where the machine came from, either to continue
        // an attempt counter or to choose between retrying and giving up.
        final SafeClickState prevBleButtonStatus = safeClickState;
        safeClickState = newState;
        switch (newState) {
            // CLEAR intentionally falls through into NOT_USED. The inner check then picks between
            // them: NOT_USED tells listeners there is no connection, while CLEAR only cancels the
            // notification. Both continue with a full teardown and unregister the receivers.
            case SAFECLICK_CLEAR: {
            }
            case SAFECLICK_NOT_USED: {
                if (newState == SafeClickState.SAFECLICK_NOT_USED) {
                    notifyNotConnection(addNewSafeClick);
                } else {
                    cancelDisconnectedNotification();
                }
                cancelSafeClickWork();
                if (mStateReceiverRegistered) {
                    try {
                        context.unregisterReceiver(bluetoothStateReceiver);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    mStateReceiverRegistered = false;
                }
                if (mBondReceiversRegistered) {
                    try {
                        context.unregisterReceiver(bondStateReceiver);
                        context.unregisterReceiver(pairingRequestReceiver);
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                    mBondReceiversRegistered = false;
                }
                break;
            }
            // With a remembered device, this reports not found, schedules the notification after
            // the beep limit, starts the outage clock if needed and retries an address scan after
            // the backoff delay. When no device is remembered, the feature is disabled instead.
            case SAFECLICK_NOT_FOUND_TO_CONNECT: {
                if (shouldReconnectLastDevice()) {
                    notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.CanNotFoundToConnect);
                    showDisconnectedNotification(SafeClickState.SAFECLICK_NOT_FOUND_TO_CONNECT, true);
                    if (disconnectedSince == null) {
                        disconnectedSince = System.currentTimeMillis();
                    }
                    commandHandler.postDelayed(notFoundRunnable, getDelayBeforeReconnect());
                } else {
                    disableSafeClickOption();
                    notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.NoNeedReset);
                }
                break;
            }
            // Both targeted scan states start a fresh scan; startScanning picks its filter from
            // safeClickState, which already holds the new value.
            case SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK:
            case SAFECLICK_SCAN_GIVEN_SAFECLICK: {
                cancelSafeClickWork();
                startScanning();
                break;
            }
            // scanAttempts restarts at 1 unless this scan follows CAN_NOT_FIND_ANY. After a scan
            // started from here it is at least 1, so CAN_NOT_FIND_ANY takes its give-up branch
            // rather than scanning again.
            case SAFECLICK_SCAN: {
                if (prevBleButtonStatus != SafeClickState.SAFECLICK_CAN_NOT_FIND_ANY) {
                    scanAttempts = 1;
                } else {
                    scanAttempts++;
                }
                Log.d(SafeClickManager.class.getSimpleName(), "scanAttempts:" + scanAttempts);
                logger.info("scanAttempts:" + scanAttempts);
                cancelSafeClickWork();
                startScanning();
                break;
            }
            // A targeted scan that found nothing becomes NOT_FOUND_TO_CONNECT. For a general scan
            // that gives up while adding a new button, already bonded matching devices, other than
            // the last one used, are tried before failing.
            case SAFECLICK_CAN_NOT_FIND_ANY: {
                if (prevBleButtonStatus == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK || prevBleButtonStatus == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK) {
                    postState(SafeClickState.SAFECLICK_NOT_FOUND_TO_CONNECT, false);
                } else {
                    Log.d(SafeClickManager.class.getSimpleName(), "scanAttempts:" + scanAttempts);
                    logger.info("scanAttempts:" + scanAttempts);
                    if (scanAttempts < 1) {
                        postState(SafeClickState.SAFECLICK_SCAN, false);
                    } else {
                        scanAttempts = 0;
                        // Bonded devices are eligible only when some profile matches them and
                        // supports RSSI. Work starts on the first candidate for which
                        // currentDevice ends up set, and the method returns at once so the failure
                        // handling below is skipped.
                        if (addNewSafeClick && bluetoothAdapter != null) {
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            if (pairedDevices != null && pairedDevices.size() > 0) {
                                foundDevices.clear();
                                for (BluetoothDevice bd : pairedDevices) {
                                    if (isSafeClickDevice(bd)) {
                                        if (!TextUtils.isEmpty(lastConnectedAddress)) {
                                            if (!TextUtils.equals(bd.getAddress().toLowerCase(), lastConnectedAddress.toLowerCase())) {
                                                foundDevices.add(new FoundDevice(null, bd, 0));
                                            }
                                        } else {
                                            foundDevices.add(new FoundDevice(null, bd, 0));
                                        }
                                    }
                                }
                                if (foundDevices.size() > 0) {
                                    logger.info("SAFECLICK_CAN_NOT_FIND_ANY, bonded devices size:" + foundDevices.size());
                                    Log.d(SafeClickManager.class.getSimpleName(), "SAFECLICK_CAN_NOT_FIND_ANY, bonded devices size:" + foundDevices.size());
                                    do {
                                        setCurrentSafeclick(new FoundDevice(null, bluetoothAdapter.getRemoteDevice(foundDevices.get(0).device.getAddress()), 0));
                                        if (currentDevice != null) {
                                            startWorkWithSafeClick();
                                            return;
                                        }
                                        foundDevices.remove(0);
                                    } while (foundDevices.size() > 0);
                                }
                            }
                        }
                        // No candidate was usable. With a remembered device and no pairing in
                        // progress, this reports failure and moves to DISCONNECTED, which
                        // schedules a reconnect; otherwise the feature is disabled and the machine
                        // stops.
                        if (!addNewSafeClick && !TextUtils.isEmpty(lastConnectedAddress)) {
                            notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.NoNeedReset);
                            showDisconnectedNotification(SafeClickState.SAFECLICK_FAILED_NO_NEED_RESET, true);
                            postState(SafeClickState.SAFECLICK_DISCONNECTED, false);
                        } else {
                            disableSafeClickOption();
                            notifyCanNotFindAny(addNewSafeClick);
                            postState(SafeClickState.SAFECLICK_NOT_USED, false);
                        }
                    }
                }
                break;
            }
            // Reached from the targeted scan after connecting, bonding or discovery ran out of
            // attempts, so even a found device ends in a failure state; only the reason is decided
            // here. The address filter should give exactly one entry. RSSI below -95 dBm, for
            // example -97, means TOO_FAR; otherwise a low-power profile means NEED_RESET and any
            // other profile NO_NEED_RESET.
            case SAFECLICK_FOUND_GIVEN_SAFECLICK: {
                stopScanning();
                if (foundDevices.size() == 1) {
                    logger.info("safeclick.getRssi():" + foundDevices.get(0).getRssi() + ",bondedState:" + foundDevices.get(0).getDevice().getBondState());
                    Log.d(SafeClickManager.class.getSimpleName(), "safeclick.getRssi():" + foundDevices.get(0).getRssi() + ",bondedState:" + foundDevices.get(0).getDevice().getBondState());
                    if (foundDevices.get(0).getRssi() < -95) {
                        postState(SafeClickState.SAFECLICK_FAILED_TOO_FAR, false);
                    } else {
                        BleButtonDevice profile = findProfileForDevice(foundDevices.get(0).device);
                        postState(profile != null && profile.isLowPower() ? SafeClickState.SAFECLICK_FAILED_NEED_RESET : SafeClickState.SAFECLICK_FAILED_NO_NEED_RESET, false);
                    }
                } else {
                    logger.info("SAFECLICK_FOUND_GIVEN_SAFECLICK  smth. is wrong");
                    Log.d(SafeClickManager.class.getSimpleName(), "SAFECLICK_FOUND_GIVEN_SAFECLICK  smth. is wrong");
                    postState(SafeClickState.SAFECLICK_FAILED_NO_NEED_RESET, false);
                }
                break;
            }
            // With the limit of 4 in CONNECT_FAILED, a sequence makes four connection tries.
            // CONNECTED does not reset the counter, so a drop after connecting on the second try
            // continues at 3.
            case SAFECLICK_CONNECTING: {
                if (prevBleButtonStatus != SafeClickState.SAFECLICK_CONNECT_FAILED) {
                    connectAttempts = 1;
                } else {
                    connectAttempts++;
                }
                // Bonding may just have succeeded; its pending runnable and 10 s guard must not
                // fire during the connect.
                cancelBonding();
                startConnect();
                break;
            }
            // Counts tries across both bond failure states; with the limit of 8 in the failure
            // branch, bonding is tried eight times before falling back.
            case SAFECLICK_BONDING: {
                if (prevBleButtonStatus != SafeClickState.SAFECLICK_BOND_FAILED && prevBleButtonStatus != SafeClickState.SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE) {
                    bondAttempts = 1;
                } else {
                    bondAttempts++;
                }
                startBonding();
                break;
            }
            // The link is up, so the 35 s connect guard is cancelled before discovery gets its own
            // 15 s guard; with the limit of 4, discovery is tried four times.
            case SAFECLICK_DISCOVERING_SERVICES: {
                if (prevBleButtonStatus != SafeClickState.SAFECLICK_DISCOVER_FAILED) {
                    discoverAttempts = 1;
                } else {
                    discoverAttempts++;
                }
                cancelConnectDevice();
                discoverServices();
                break;
            }
            // safeClickState is already CONNECTED here, so the queueing helpers below accept
            // commands. A fresh one-permit semaphore must exist before anything is queued. The
            // address and profile class name are persisted for the next launch, and
            // addNewSafeClick is cleared so later drops reconnect instead of disabling.
            case SAFECLICK_CONNECTED: {
                disconnectedSince = null;
                commandSemaphore = new Semaphore(1, true);
                notifyConnected(addNewSafeClick);
                cancelDisconnectedNotification();
                cancelDiscoverServices();
                preferences.putString(context.getString(R.string.key_last_connected_safe_click), currentDevice.getAddress());
                preferences.putString(context.getString(R.string.key_last_connected_safe_click_classname), safeClickProfile.getClass().getSimpleName());
                lastConnectedAddress = currentDevice.getAddress();
                lastConnectedClassName = safeClickProfile.getClass().getSimpleName();
                addNewSafeClick = false;
                executeCommandsAfterConnection();
                setMonitoringOn();
                // The beep limit preference is in seconds, default 15. The beep plays only for
                // auto-reconnect profiles on a first connection or after an outage longer than the
                // limit: a drop at t=0 with reconnect at t=10 s stays silent, while reconnect at
                // t=20 s beeps.
                long beepLimit = TimeUnit.SECONDS.toMillis(preferences.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15));
                logger.info("beepLimit:" + beepLimit + ",timeOfTheFirstDisconnect:" + firstDisconnectTime + ",currentTime:" + System.currentTimeMillis());
                if (safeClickProfile.isAutoReconnect() &&
                        (firstDisconnectTime == null ||
                                System.currentTimeMillis() - firstDisconnectTime > beepLimit)) {
                    beepSafeClickOn();
                    beepSafeClickOff();
                }
                // One read per history slot, so addBatteryReading can fill the history and publish
                // an average; requestBatteryLevel queues nothing for profiles that report battery
                // over the alert characteristic.
                for (int i = 0; i < safeClickProfile.getRetryCount(); i++) {
                    requestBatteryLevel();
                }
                // Clearing here means the next outage starts its beep-limit measurement afresh.
                firstDisconnectTime = null;
                break;
            }
            // Reached from timeouts, write failures and GATT disconnects, including drops while
            // connected. The first failure time is recorded, any queued discovery result and
            // pending timed beep are dropped, and everything is torn down before the next step is
            // chosen.
            case SAFECLICK_CONNECT_FAILED: {
                if (firstDisconnectTime == null) {
                    firstDisconnectTime = System.currentTimeMillis();
                }
                commandHandler.removeMessages(SafeClickState.SAFECLICK_DISCOVERING_SERVICES.getCode());
                commandHandler.removeCallbacks(beepOnTimeoutRunnable);
                cancelSafeClickWork();
                if (connectAttempts < 4) {
                    Log.d(SafeClickManager.class.getSimpleName(), "connectAttempts:" + connectAttempts);
                    logger.info("connectAttempts:" + connectAttempts);
                    postState(SafeClickState.SAFECLICK_CONNECTING, false);
                } else {
                    connectAttempts = 0;
                    // After four failed tries: for a remembered device or a single candidate, a
                    // failure coming straight from CONNECTED ends as NO_NEED_RESET, which
                    // schedules a reconnect, while any other failure rescans by address to
                    // classify it. With several candidates, the next strongest device (index 1) is
                    // chosen and the head removed, so it becomes index 0.
                    if (shouldReconnectLastDevice() || foundDevices.size() == 1) {
                        if (prevBleButtonStatus == SafeClickState.SAFECLICK_CONNECTED) {
                            postState(SafeClickState.SAFECLICK_FAILED_NO_NEED_RESET, false);
                        } else {
                            postState(SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK, false);
                        }
                    } else {
                        setCurrentSafeclick(foundDevices.get(1));
                        foundDevices.remove(0);
                        logger.info("before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                        Log.d(SafeClickManager.class.getSimpleName(), "before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                        startWorkWithSafeClick();
                    }
                }
                break;
            }
            // BOND_FAILED falls through into the timeout case and both are handled alike.
            case SAFECLICK_BOND_FAILED: {
            }
            // A CONNECTING message already queued by bondStateReceiver is removed first; if the
            // device turned out bonded anyway, connecting follows directly. Otherwise bonding is
            // retried until bondAttempts reaches 8.
            case SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE: {
                commandHandler.removeMessages(SafeClickState.SAFECLICK_CONNECTING.getCode());
                cancelBonding();
                if (currentDevice != null && currentDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    postState(SafeClickState.SAFECLICK_CONNECTING, false);
                } else {
                    if (bondAttempts < 8) {
                        Log.d(SafeClickManager.class.getSimpleName(), "bondAttempts:" + bondAttempts);
                        logger.info("bondAttempts:" + bondAttempts);
                        postState(SafeClickState.SAFECLICK_BONDING, false);
                    } else {
                        bondAttempts = 0;
                        if (shouldReconnectLastDevice() || foundDevices.size() == 1) {
                            postState(SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK, false);
                        } else {
                            setCurrentSafeclick(foundDevices.get(1));
                            foundDevices.remove(0);
                            logger.info("before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                            Log.d(SafeClickManager.class.getSimpleName(), "before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                            startWorkWithSafeClick();
                        }
                    }
                }
                break;
            }
            // A late onServicesDiscovered may already have queued CONNECTED; it is removed so the
            // retry or fallback is not overridden.
            case SAFECLICK_DISCOVER_FAILED: {
                commandHandler.removeMessages(SafeClickState.SAFECLICK_CONNECTED.getCode());
                cancelDiscoverServices();
                if (discoverAttempts < 4) {
                    Log.d(SafeClickManager.class.getSimpleName(), "discoverServiceAttempts:" + discoverAttempts);
                    logger.info("discoverServiceAttempts:" + discoverAttempts);
                    postState(SafeClickState.SAFECLICK_DISCOVERING_SERVICES, false);
                } else {
                    discoverAttempts = 0;
                    if (shouldReconnectLastDevice() || foundDevices.size() == 1) {
                        postState(SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK, false);
                    } else {
                        setCurrentSafeclick(foundDevices.get(1));
                        foundDevices.remove(0);
                        logger.info("before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                        Log.d(SafeClickManager.class.getSimpleName(), "before start work with new safe click, name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
                        startWorkWithSafeClick();
                    }
                }
                break;
            }
            // Terminal failure: with a remembered device, the notification is scheduled after the
            // beep limit and DISCONNECTED schedules a reconnect; otherwise the feature is
            // disabled. In both cases listeners receive the reason, as in the two branches below.
            case SAFECLICK_FAILED_NO_NEED_RESET: {
                if (shouldReconnectLastDevice()) {
                    showDisconnectedNotification(newState, true);
                    postState(SafeClickState.SAFECLICK_DISCONNECTED, false);
                } else {
                    disableSafeClickOption();
                }
                notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.NoNeedReset);
                break;
            }
            case SAFECLICK_FAILED_NEED_RESET: {
                if (shouldReconnectLastDevice()) {
                    showDisconnectedNotification(newState, true);
                    postState(SafeClickState.SAFECLICK_DISCONNECTED, false);
                } else {
                    disableSafeClickOption();
                }
                notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.NeedReset);
                break;
            }
            case SAFECLICK_FAILED_TOO_FAR: {
                if (shouldReconnectLastDevice()) {
                    showDisconnectedNotification(newState, true);
                    postState(SafeClickState.SAFECLICK_DISCONNECTED, false);
                } else {
                    disableSafeClickOption();
                }
                notifyConnectionFailed(addNewSafeClick, ConnectionFailReason.TooFar);
                break;
            }
            // A stale timed beep is dropped. The outage clock starts only once, so repeated
            // failures back off from the first disconnect; each retry re-enters through
            // startWorkWithSafeClick.
            case SAFECLICK_DISCONNECTED: {
                commandHandler.removeCallbacks(beepOnTimeoutRunnable);
                if (disconnectedSince == null) {
                    disconnectedSince = System.currentTimeMillis();
                }
                commandHandler.postDelayed(reconnectRunnable, getDelayBeforeReconnect());
                break;
            }
            // Unlike the failure states, the notification is shown at once (needSpecialTimout
            // false), because Bluetooth itself is off.
            case SAFECLICK_BT_OFF: {
                notifyNotConnection(addNewSafeClick);
                cancelSafeClickWork();
                showDisconnectedNotification(SafeClickState.SAFECLICK_FAILED_NO_NEED_RESET, false);
                break;
            }
            // Scan failures end here. Disabling the adapter leads bluetoothStateReceiver to see
            // STATE_OFF while this state is current, so it re-enables the adapter after 500 ms;
            // STATE_ON then reinitializes after 5 s.
            case SAFECLICK_RESTART_BLUETOOTH_ADAPTER: {
                cancelSafeClickWork();
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.disable();
                }
                break;
            }
            default:
                break;
        }
        // Posted rather than run, so several transitions in one pass give listeners a single
        // update.
        refreshUi();
    }

    /**
     * Runs on the executor thread, and for retries on the GATT callback or event-bus thread that
     * calls it. It pauses about 500 ms first to space out GATT operations. An interrupt during
     * that pause means the executor was shut down, so the command is skipped without being
     * dequeued. An exception, or a button that is no longer connected, dequeues the command so the
     * queue keeps moving.
     */
    private void executeCommand(BleCommand nextCommand) {
        boolean interrupted = false;
        try {
            synchronized (Thread.currentThread()) {
                Thread.currentThread().wait(500);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            interrupted = true;
        }
        logger.info("executeCommand,command class name:" + nextCommand.getClass().getName() + "interrupted:" + interrupted);
        if (!interrupted) {
            if (isSafeClickConnected()) {
                try {
                    nextCommand.execute(mBluetoothGatt);
                } catch (Exception ex) {
                    logger.error("exception in during of executing command:", ex);
                    dequeueCommand();
                }
            } else {
                logger.info("ExecuteCommandRunnable,!isSafeClickConnected");
                Log.d(SafeClickManager.class.getSimpleName(), "ExecuteCommandRunnable,!isSafeClickConnected");
                dequeueCommand();
            }
        }
    }

    /**
     * Backoff tiers by outage length, with all preference values in seconds: up to t1 (default
     * 3600 s) the delay is 10 s, up to t1 + t2 (default 90000 s) it is 60 s, and beyond that 300
     * s. A 30-minute outage gives 10000 ms, a 2-hour outage 60000 ms and a 2-day outage 300000 ms.
     * disconnectedSince must be set first, and both callers set it.
     */
    private long getDelayBeforeReconnect() {
        long reconnectTime = System.currentTimeMillis() - disconnectedSince;
        long delay10s = preferences.getLong(context.getString(R.string.key_scan_time1), 10);
        long delay1min = preferences.getLong(context.getString(R.string.key_scan_time2), 60);
        long delay5min = preferences.getLong(context.getString(R.string.key_scan_time3), 300);
        long t1 = preferences.getLong(context.getString(R.string.key_scan_period1), 3600);
        long t2 = preferences.getLong(context.getString(R.string.key_scan_period2), 86400);

        long delay;
        long countSeconds = TimeUnit.MILLISECONDS.toSeconds(reconnectTime);
        if (countSeconds <= t1) {
            delay = delay10s;
        } else {
            if (countSeconds <= t1 + t2) {
                delay = delay1min;
            } else {
                delay = delay5min;
            }
        }
        delay = delay * 1000;
        Log.d(SafeClickManager.class.getSimpleName(), "getDelayBeforeReconnect:" + delay);
        return delay;
    }

    /**
     * Returns the first profile that claims the device, in HashMap iteration order, or null when
     * the device is null or no profile matches.
     */
    private BleButtonDevice findProfileForDevice(BluetoothDevice device) {
        if (device != null) {
            for (BleButtonDevice profile : profilesByClass.values()) {
                if (profile.matchesDevice(device)) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * Handles release events for profiles that need write confirmation. Profiles that require
     * bonding raise the alarm on any release. Pattern "200" alarms on a battery-report event, and
     * "111" counts battery-alert events within a 3 s window. Any other pattern is walked step by
     * step, '2' matching a report event and '1' an alert event; for example "12" alarms on an
     * alert followed by a report within 4 s.
     */
    private void handleClickSequence(BluetoothGattCharacteristic characteristic, String safeClickPattern) {
        if (safeClickProfile.requiresBonding()) {
            logger.info("Alarm Timer event, sending Alarm");
            uiHandler.removeCallbacks(alarmRunnable);
            uiHandler.post(alarmRunnable);
        } else if (TextUtils.equals(safeClickPattern, "200")) {
            if (safeClickProfile.isBatteryReport(characteristic)) {
                logger.info("Alarm Timer timeout, sending Alarm");
                uiHandler.removeCallbacks(alarmRunnable);
                uiHandler.post(alarmRunnable);
            } else {
                logger.info("Alarm Canceled, longpress aborted...");
            }

        } else if (TextUtils.equals(safeClickPattern, "111")) {
            if (safeClickProfile.isBatteryAlert(characteristic)) {
                // The first click opens a 3 s window and counts as 1; the timer's onFinish resets
                // the count and clears the timer, closing the window.
                if (tripleClickCounter == 0) {
                    tripleClickTimer = new CountdownTimer(looper, 3000, 1000) {

                        @Override
                        public void onFinish() {
                            logger.info("TripleClickTimer timeout, resetting " + tripleClickCounter + " clicks");
                            tripleClickCounter = 0;
                            tripleClickTimer = null;
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                    }.start();
                    tripleClickCounter++;
                } else {
                    // Clicks count only while the window is open. The third clears the count and
                    // triggers the alarm; a click after the window expired resets the count
                    // without being counted, so the next click opens a new window.
                    if (tripleClickTimer != null) {
                        tripleClickCounter++;
                        if (tripleClickCounter >= 3) {
                            logger.info("TripleClick activated, Sending Alarm!");
                            uiHandler.removeCallbacks(alarmRunnable);
                            uiHandler.post(alarmRunnable);
                            tripleClickCounter = 0;
                        }
                    } else {
                        tripleClickCounter = 0;
                    }
                }
            }
            logger.info("TripleClickTimer, tripleClickCounter:  " + tripleClickCounter + " clicks");
        } else {
            // The pattern is re-read only at the start of a sequence, so a setting changed
            // mid-sequence takes effect on the next sequence.
            if (currentClickNumber == 0) {
                clickPattern = safeClickPattern.replaceAll("0", "");
                patternLength = clickPattern.length();
                currentClickNumber = 0;
            }
            logger.info("safeClickPatternTransformed:" + clickPattern + ",currentClickNumber:" + currentClickNumber);
            // More than 4 s since the last matched step abandons the sequence and re-matches this
            // event from the first step.
            if (currentClickNumber > 0 && System.currentTimeMillis() - lastClickTime > 4000) {
                currentClickNumber = 0;
                Log.d(SafeClickManager.class.getSimpleName(), "currentClickNumber setting 0 because time limit");
            }
            // A mismatching event abandons the sequence. A full match posts the alarm and resets
            // the index; a partial match records the time for the 4 s gap check.
            if ((clickPattern.charAt(currentClickNumber) == '2' &&
                    safeClickProfile.isBatteryReport(characteristic)) ||
                    (clickPattern.charAt(currentClickNumber) == '1' &&
                            safeClickProfile.isBatteryAlert(characteristic))) {
                currentClickNumber += 1;
                logger.info("currentClickNumber increasing:" + currentClickNumber);
                if (currentClickNumber == patternLength) {
                    currentClickNumber = 0;
                    logger.info("Alarm Timer timeout, sending Alarm");
                    uiHandler.removeCallbacks(alarmRunnable);
                    uiHandler.post(alarmRunnable);
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
            } else {
                currentClickNumber = 0;
            }
        }
    }

    /**
     * Release handling for profiles without write confirmation, paired with the press handling in
     * onCharacteristicChanged. A release before the long-press timer fires cancels it. For other
     * patterns, a release while validateClickTimer still runs counts as a short press. For "21":
     * hold past 2 s and release (index 1), then press and release within 1 s, which completes the
     * pattern and posts the alarm.
     */
    private void handleButtonRelease(String safeClickPattern) {
        if (TextUtils.equals(safeClickPattern, "200")) {
            if (longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer = null;
                logger.info("Alarm Canceled, longpress aborted...");
            }
        } else if (TextUtils.equals(safeClickPattern, "111")) {
            if (tripleClickTimer != null) {
                tripleClickCounter++;
                if (tripleClickCounter >= 3) {
                    logger.info("TripleClick activated, Sending Alarm!");
                    uiHandler.removeCallbacks(alarmRunnable);
                    uiHandler.post(alarmRunnable);
                    tripleClickCounter = 0;
                }
            } else {
                tripleClickCounter = 0;
            }
            logger.info("TripleClickTimer, tripleClickCounter:  " + tripleClickCounter + " clicks");
        } else if (clickPattern.charAt(currentClickNumber) == '2' &&
                currentClickNumber == patternLength - 1) {
            if (longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer = null;
                currentClickNumber = 0;
                logger.info("Alarm Canceled, longpress aborted...");
            }
        } else {
            // A running validate timer means the press was short: it completes a '1' step but
            // breaks a '2' step.
            if (validateClickTimer != null) {
                validateClickTimer.cancel();
                validateClickTimer = null;
                //depending on the clickpattern increase the number or not
                if (clickPattern.charAt(currentClickNumber) == '2') {
                    currentClickNumber = 0;
                    logger.info("Alarm Canceled, validateClickPressWaitTimer aborted...");
                } else {
                    currentClickNumber += 1;
                    if (currentClickNumber == patternLength) {
                        currentClickNumber = 0;
                        uiHandler.removeCallbacks(alarmRunnable);
                        uiHandler.post(alarmRunnable);
                    } else {
                        lastClickTime = System.currentTimeMillis();
                    }
                }
            } else {
                // No timer means the press outlasted its wait (2 s for '2', 1 s for '1'): a long
                // press completes a '2' step but breaks a '1' step.
                if (clickPattern.charAt(currentClickNumber) == '2') {
                    currentClickNumber += 1;
                    lastClickTime = System.currentTimeMillis();
                } else {
                    currentClickNumber = 0;
                }
            }
        }
    }

    /**
     * Each profile gets its own scan callback bound to it, so a scan result carries the profile
     * whose filter produced it; the callback type follows the platform level.
     */
    private void initProfiles() {
        profilesByClass.put(BatteryBleButton.class, new BatteryBleButton());
        profilesByClass.put(AlertBleButton.class, new AlertBleButton());
        profilesByClass.put(ClimaxDeviceProfile.class, new ClimaxDeviceProfile());

        for (BleButtonDevice profile : profilesByClass.values()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                profile.setScanCallback(new LollipopScanCallback(profile));
            } else {
                profile.setLeScanCallback(new PreLollipopScanCallback(profile));
            }
        }
    }

    /**
     * A candidate must both match a profile and have that profile support RSSI; the
     * CAN_NOT_FIND_ANY fallback uses this to filter bonded devices.
     */
    private boolean isSafeClickDevice(BluetoothDevice device) {
        if (device != null) {
            for (BleButtonDevice profile : profilesByClass.values()) {
                if (profile.matchesDevice(device) && profile.supportsRssi()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each notify method posts the listener call to the main thread and removes references whose
     * listener has been collected; the iteration works on a snapshot, so that removal is allowed
     * mid-loop.
     */
    private void notifyCanNotFindAny(final boolean addNewSafeClick) {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickCanNotFindAny(addNewSafeClick);
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Passes addNewSafeClick as captured at the time of the call, so listeners can tell a fresh
     * pairing from a reconnect.
     */
    private void notifyConnected(final boolean addNewSafeClick) {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickConnected(addNewSafeClick);
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * The reason lets listeners show device-specific guidance, such as a reset request or a
     * too-far message.
     */
    private void notifyConnectionFailed(final boolean addNewSafeClick, final ConnectionFailReason reason) {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickConnectionFailed(addNewSafeClick, reason);
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Used when beeping stops or a press should silence it; the call runs on the main thread like
     * the other callbacks.
     */
    private void notifyDismissBeep() {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickDismissBeep();
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Sent on NOT_USED and when Bluetooth is switched off.
     */
    private void notifyNotConnection(final boolean addNewSafeClick) {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickNotConnection(addNewSafeClick);
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Run only through updateUiRunnable, so repeated refreshUi calls collapse into one call per
     * listener.
     */
    private void notifyUpdateUI() {
        for (WeakReference<SafeClickListener> weakRef : listeners) {
            final SafeClickListener listener = weakRef.get();
            if (listener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.safeClickUpdateUI();
                    }
                });
            } else {
                listeners.remove(weakRef);
            }
        }
    }

    /**
     * Appending to the queue and submitting the runnable under the same lock keeps queue order
     * equal to execution order. Each runnable then waits on the semaphore until the command before
     * it has been dequeued.
     */
    private void queueCommand(BleCommand nextCommand) {
        logger.info("queueCommand");
        synchronized (commandQueue) {
            commandQueue.add(nextCommand);
            logger.info("queueCommand,commandQueue size:" + commandQueue.size());
            CommandRunnable commandRunnable = new CommandRunnable(nextCommand);
            commandExecutor.execute(commandRunnable);
        }
    }

    /**
     * Prefers the profile that claims the device; otherwise it keeps the profile attached at scan
     * time. Devices built from a stored or bonded address carry a null profile, so
     * safeClickProfile may end up null here.
     */
    private void setCurrentSafeclick(FoundDevice safeClick) {
        Log.d(SafeClickManager.class.getSimpleName(), "setCurrentSafeclick,device name:" + safeClick.getDevice().getName() + ",device address:" + safeClick.getDevice().getAddress() + ",uuids:" + safeClick.getDevice().getUuids());
        currentDevice = safeClick.getDevice();
        safeClickProfile = findProfileForDevice(safeClick.getDevice());
        if (safeClickProfile == null) {
            safeClickProfile = safeClick.getProfile();
        }
        Log.d(SafeClickManager.class.getSimpleName(), "setCurrentSafeclick,currentSafeClickInterface:" + safeClickProfile);
    }

    /**
     * The profile supplies a preference key plus default minimum and maximum; the range between
     * them is split into quarters. With min 2000 and max 3000 each quarter is 250, so a level of
     * 2100 shows 25, 2600 shows 75 and 2900 shows 100. The result is 0 when not connected or no
     * average exists yet.
     */
    public int getBatteryIconResource() {
        int res = 0;
        if (isSafeClickConnected() && getBatteryLevel() > -1) {
            Pair<String, Pair<Integer, Integer>> limits = safeClickProfile.getBatteryLimits();
            int min = preferences.getInt(limits.first, limits.second.first);
            float max = limits.second.second;
            float range = (max - min) / 4.f;
            if (getBatteryLevel() <= min) {
                res = R.drawable.safeclick_battery_0;
            } else if (Float.compare(getBatteryLevel(), min + range) <= 0) {
                res = R.drawable.safeclick_battery_25;
            } else if (Float.compare(getBatteryLevel(), min + 2 * range) <= 0) {
                res = R.drawable.safeclick_battery_50;
            } else if (Float.compare(getBatteryLevel(), min + 3 * range) <= 0) {
                res = R.drawable.safeclick_battery_75;
            } else {
                res = R.drawable.safeclick_battery_100;
            }
        }
        return res;
    }

    /**
     * Chooses instructions by the profile class name stored at the last connection.
     */
    public String getNotFoundInstruction() {
        if (TextUtils.equals(lastConnectedClassName, ClimaxDeviceProfile.class.getSimpleName())) {
            return context.getString(R.string.safeclick_climax_not_found_to_connect_instruction, context.getString(R.string.ble_button));
        } else {
            return context.getString(R.string.safeclick_not_found_to_connect_instruction);
        }
    }

    /**
     * In delayed mode, any pending message is replaced with one that fires after the beep limit;
     * NotificationHandler then calls back in immediate mode. Immediate mode builds the
     * notification only when nothing is showing or a different state is showing. Its content and
     * action depend on the state, and id 101 is the one cancelDisconnectedNotification removes.
     */
    private void showDisconnectedNotification(final SafeClickState safeClickNotificationState, boolean needSpecialTimout) {
        if (needSpecialTimout) {
            final long beepLimit = TimeUnit.SECONDS.toMillis(preferences.getInt("BLEBUTTON_RECONNECT_BEEPLIMIT", 15));
            logger.info("showSafeclickDisconnectedNotification runnable postDelayed,safeClickState:" + safeClickNotificationState + ",millis:" + beepLimit);
            uiHandler.removeMessages(1);
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 1, safeClickNotificationState.getCode(), 0), beepLimit);
        } else if (!isNotificationVisible || visibleNotificationState != safeClickNotificationState) {
            logger.info("showSafeclickDisconnectedNotification,safeClickState:" + safeClickNotificationState);
            Log.d(SafeClickManager.class.getSimpleName(), "showDisconnectedSafeClickNotification,safeClickState:" + safeClickNotificationState);
            Intent intent = new Intent(context, MainActivity.class);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, AppComponent.getInstance().getNotificationChannelId())
                            .setSmallIcon(R.drawable.notification_icon)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setColor(ContextCompat.getColor(context, R.color.primary));
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            String contentTitle = "";
            String contentText = "";

            // Only need-reset and not-found-to-connect set an intent action, so MainActivity can
            // react to those two; the other states open it plainly.
            if (safeClickNotificationState == SafeClickState.SAFECLICK_FAILED_NEED_RESET) {
                intent.setAction(ACTION_CONNECTION_FAILED_NEED_RESET);

                mBuilder.setContentTitle(contentTitle = context.getString(R.string.safeclick_cannot_connect));
                mBuilder.setContentText(contentText = context.getString(R.string.safeclick_click_instructions));
            } else {
                if (safeClickNotificationState == SafeClickState.SAFECLICK_FAILED_TOO_FAR) {
                    contentTitle = context.getString(R.string.app_name);
                    contentText = context.getString(R.string.safeclick_connection_lost);
                    mBuilder.setContentTitle(contentTitle);
                    mBuilder.setContentText(contentText);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.safeclick_is_too_far)));
                } else {
                    if (safeClickNotificationState == SafeClickState.SAFECLICK_NOT_FOUND_TO_CONNECT) {
                        intent.setAction(ACTION_NOT_FOUND_TO_CONNECT);
                        contentTitle = context.getString(R.string.safeclick_not_found_to_connect);
                        contentText = context.getString(R.string.safeclick_click_instructions);
                        mBuilder.setContentTitle(contentTitle);
                        mBuilder.setContentText(contentText);
                    } else {
                        contentTitle = context.getString(R.string.app_name);
                        contentText = context.getString(R.string.safeclick_connection_lost);
                        mBuilder.setContentTitle(contentTitle);
                        mBuilder.setContentText(contentText);
                    }
                }
            }
            // Android 12 (API 31) and later require PendingIntents to declare mutability, so
            // FLAG_IMMUTABLE is used there.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            // The too-far notification keeps the standard layout because it relies on
            // BigTextStyle; the others use the custom layout with the battery image hidden and a
            // time stamp.
            if (safeClickNotificationState != SafeClickState.SAFECLICK_FAILED_TOO_FAR) {

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
                contentView.setViewVisibility(R.id.imageViewBatteryLevel, View.GONE);
                contentView.setViewVisibility(R.id.icon, View.VISIBLE);
                contentView.setViewVisibility(R.id.time, View.VISIBLE);
                contentView.setImageViewResource(R.id.icon, R.drawable.notification_icon);
                contentView.setTextViewText(R.id.title, contentTitle);
                contentView.setTextViewText(R.id.text, contentText);
                contentView.setTextViewText(R.id.time, timeFormat.format(new Date()));
                mBuilder.setContent(contentView);
            }

            // If building or posting throws a NullPointerException, the visibility fields are left
            // unchanged, so a later call tries again.
            Notification note = null;
            try {
                note = mBuilder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(101, note);
                isNotificationVisible = true;
                visibleNotificationState = safeClickNotificationState;
            } catch (NullPointerException ex) {
                logger.error("NullPointerException in during of showSafeclickDisconnectedNotification,ex:", ex);
            }
        } else {
            logger.info("!showSafeclickDisconnectedNotification,safeClickState:" + safeClickNotificationState + ",isNotificationVisible:" + isNotificationVisible + ",safeClickStateForVisibleNotification:" + visibleNotificationState);
        }
    }

    /**
     * Started for each GATT operation attempt, and only while a command is current. If no callback
     * cancels it within 15 s, FailedCommandTimerTask posts CONNECT_FAILED.
     */
    private void startCommandFailedTimer() {
        synchronized (looper) {
            logger.info("startBluetoothCommandFailedTask");
            if (currentCommand != null) {
                commandTimer = new Timer();
                commandTimerTask = new FailedCommandTimerTask();
                commandTimer.schedule(commandTimerTask, 15 * 1000L);
            }
        }
    }

    /**
     * The level changes only once the history holds exactly retry-count readings. With a retry
     * count of 3 and readings 80, 82 and 84, the history becomes [84, 82, 80] and the level
     * becomes round(82.0) = 82. Until the history is full, the previous level, -1 after a reset,
     * stays.
     */
    private void addBatteryReading(int batteryReading) {
        synchronized (STATE_LOCK) {
            batteryHistory.addFirst(batteryReading);
            if (batteryHistory.size() > safeClickProfile.getRetryCount()) {
                batteryHistory.removeLast();
            }
            if (batteryHistory.size() == safeClickProfile.getRetryCount()) {
                float average = 0;
                for (int history : batteryHistory) {
                    average += history;
                }
                average = average / batteryHistory.size();
                batteryLevel = Math.round(average);
                refreshUi();
            }
            Log.d(SafeClickManager.class.getSimpleName(), "new average of safeClickBatteryLevel:" + batteryLevel + ", history size:" + batteryHistory.size());
            logger.info("new average of safeClickBatteryLevel:" + batteryLevel + ", history size:" + batteryHistory.size());
        }
    }

    /**
     * From the second attempt on, bonding starts after 1.5 s rather than immediately; the 10 s
     * guard posts the timeout failure if the state is still BONDING.
     */
    private void startBonding() {
        logger.info("startBonding");
        Log.d(SafeClickManager.class.getSimpleName(), "startBonding");
        if (bondAttempts >= 2) {
            commandHandler.postDelayed(bondRunnable, 1500);
        } else {
            commandHandler.post(bondRunnable);
        }
        synchronized (looper) {
            bondTimer = new Timer();
            bondTimerTask = new FailedBondTimerTask();
            bondTimer.schedule(bondTimerTask, 10 * 1000L);
        }
    }

    /**
     * The filter depends on the current state. SCAN_GIVEN matches only currentDevice's address
     * with its profile's callback. SCAN_TO_CONNECT matches the last address with the remembered
     * profile, or with every profile when no class name is stored. Any other scan starts one scan
     * per profile filtered by its service UUIDs. Results arrive on the per-profile callbacks, and
     * stopScanRunnable makes the decision.
     */
    private void startScanning() {
        logger.info("startScanning");
        Log.d(SafeClickManager.class.getSimpleName(), "startScanning");
        foundDevices.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ArrayList<ScanFilter> filters = new ArrayList<>();

                if (safeClickState == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK) {
                    ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(currentDevice.getAddress()).build();
                    filters.add(filter);
                    leScanner.startScan(filters, scanSettings, safeClickProfile.getScanCallback());
                } else {
                    if (safeClickState == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK) {
                        ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(lastConnectedAddress).build();
                        filters.add(filter);
                        if (!TextUtils.isEmpty(lastConnectedClassName)) {
                            for (Map.Entry<Class, BleButtonDevice> entry : profilesByClass.entrySet()) {
                                if (TextUtils.equals(entry.getKey().getSimpleName(), lastConnectedClassName)) {
                                    // Selecting the profile here means a found device keeps the
                                    // remembered profile even when setCurrentSafeclick cannot
                                    // match one.
                                    safeClickProfile = entry.getValue();
                                    leScanner.startScan(filters, scanSettings, safeClickProfile.getScanCallback());
                                    break;
                                }
                            }
                        } else {
                            for (BleButtonDevice profile : profilesByClass.values()) {
                                leScanner.startScan(filters, scanSettings, profile.getScanCallback());
                            }
                        }
                    } else {
                        for (BleButtonDevice profile : profilesByClass.values()) {
                            // Each profile's scan gets only its own service UUID filters.
                            filters.clear();
                            for (UUID uuid : profile.getServiceUuids()) {
                                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                                filters.add(filter);
                            }
                            leScanner.startScan(filters, scanSettings, profile.getScanCallback());
                        }
                    }
                }
                // A hard stop after 60 s, plus an early stop at 10 s that takes effect only if
                // something was already found.
                scanHandler.postDelayed(stopScanRunnable, 60000L);
                scanHandler.postDelayed(earlyStopScanRunnable, 10000L);
            }
        } else {
            if (bluetoothAdapter != null) {
                // The pre-Lollipop API can filter only by service UUID, not address, so the
                // address checks are made in PreLollipopScanCallback instead.
                if (safeClickState == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK) {
                    bluetoothAdapter.startLeScan(safeClickProfile.getServiceUuids(), safeClickProfile.getLeScanCallback());
                } else {
                    if (safeClickState == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK) {
                        if (!TextUtils.isEmpty(lastConnectedClassName)) {
                            for (Map.Entry<Class, BleButtonDevice> entry : profilesByClass.entrySet()) {
                                if (TextUtils.equals(entry.getKey().getSimpleName(), lastConnectedClassName)) {
                                    safeClickProfile = entry.getValue();
                                    bluetoothAdapter.startLeScan(safeClickProfile.getServiceUuids(), safeClickProfile.getLeScanCallback());
                                    break;
                                }
                            }
                        } else {
                            for (BleButtonDevice profile : profilesByClass.values()) {
                                bluetoothAdapter.startLeScan(profile.getServiceUuids(), profile.getLeScanCallback());
                            }
                        }
                    } else {
                        for (BleButtonDevice profile : profilesByClass.values()) {
                            bluetoothAdapter.startLeScan(profile.getServiceUuids(), profile.getLeScanCallback());
                        }
                    }
                }
                scanHandler.postDelayed(stopScanRunnable, 60000L);
                scanHandler.postDelayed(earlyStopScanRunnable, 10000L);
            }
        }
        // Recorded after the scans start; the callbacks compare against it for the 10 s rule.
        scanStartTime = System.currentTimeMillis();
    }

    /**
     * On KitKat and later, for profiles that support RSSI, the bond state picks the next step:
     * unbonded goes to bonding, bonded to connecting, and bonding in progress to the bond timeout
     * state, which rechecks the bond and retries. Other profiles connect directly. Every
     * transition is queued to the state thread, so this can be called from runnables and from
     * changeState itself.
     */
    private void startWorkWithSafeClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && safeClickProfile.supportsRssi()) {
            Log.d(SafeClickManager.class.getSimpleName(), "startWorkWithSafeClick currentSafeClickBleDevice.getBondState():" + currentDevice.getBondState() + ", name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
            logger.info("startWorkWithSafeClick currentSafeClickBleDevice.getBondState():" + currentDevice.getBondState() + ", name:" + currentDevice.getName() + ",address:" + currentDevice.getAddress());
            switch (currentDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    postState(SafeClickState.SAFECLICK_BONDING, true);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    postState(SafeClickState.SAFECLICK_CONNECTING, true);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    postState(SafeClickState.SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE, true);
                    break;
                default:
                    break;
            }
        } else {
            postState(SafeClickState.SAFECLICK_CONNECTING, true);
        }
    }

    /**
     * Stops every profile's callback, whichever ones were started. An IllegalStateException or
     * NullPointerException from the platform, for example with the adapter going down, is logged
     * so the pending stop runnables are still removed.
     */
    private void stopScanning() {
        logger.info("stopScanning");
        Log.d(SafeClickManager.class.getSimpleName(), "stopScanning");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (leScanner != null) {
                    for (BleButtonDevice profile : profilesByClass.values()) {
                        leScanner.stopScan(profile.getScanCallback());
                    }
                }
            } else {
                if (bluetoothAdapter != null) {
                    for (BleButtonDevice profile : profilesByClass.values()) {
                        bluetoothAdapter.stopLeScan(profile.getLeScanCallback());
                    }
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            logger.error("stopScanning", ex);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            logger.error("stopScanning", ex);
        }
        if (scanHandler != null) {
            scanHandler.removeCallbacks(stopScanRunnable);
            scanHandler.removeCallbacks(earlyStopScanRunnable);
        }
    }

    /**
     * Removing before posting keeps at most one UI update pending.
     */
    private void refreshUi() {
        uiHandler.removeCallbacks(updateUiRunnable);
        uiHandler.post(updateUiRunnable);
    }

    /**
     * Holds the looper monitor like the timer tasks, so a command timeout firing now either sees
     * the cleared field or has already posted.
     */
    private void cancelCommandFailedTask() {
        synchronized (looper) {
            logger.info("cancelBluetoothCommandFailedTask");
            if (commandTimer != null) {
                commandTimer.cancel();
                commandTimer = null;
            }
            if (commandTimerTask != null) {
                commandTimerTask.cancel();
                commandTimerTask = null;
            }
        }
    }

    /**
     * Removes a bond request not yet started as well as its guard; bonding already under way in
     * the platform is not cancelled here.
     */
    private void cancelBonding() {
        logger.info("cancelBonding");
        Log.d(SafeClickManager.class.getSimpleName(), "cancelBonding");
        commandHandler.removeCallbacks(bondRunnable);

        synchronized (looper) {
            if (bondTimer != null) {
                bondTimer.cancel();
                bondTimer = null;
            }
            if (bondTimerTask != null) {
                bondTimerTask.cancel();
                bondTimerTask = null;
            }
        }
    }

    /**
     * Called when discovery begins and during teardown; stops both the delayed connect call and
     * its 35 s guard.
     */
    private void cancelConnectDevice() {
        logger.info("cancelConnectDevice");
        Log.d(SafeClickManager.class.getSimpleName(), "cancelConnectDevice");
        commandHandler.removeCallbacks(connectRunnable);
        synchronized (looper) {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }
            if (connectTimerTask != null) {
                connectTimerTask.cancel();
                connectTimerTask = null;
            }
        }

    }

    /**
     * Queues the profile's setup writes in order; each one completes through onCharacteristicWrite
     * before the next runs.
     */
    public void executeCommandsAfterConnection() {
        if (isSafeClickConnected()) {
            logger.info("executeCommandsAfterConnection");
            List<BleWriteRequest> commands = safeClickProfile.getSetupCommands();
            if (commands != null) {
                for (BleWriteRequest req : commands) {
                    queueCommand(new WriteCharacteristicCommand(req));
                }
            }
        } else {
            logger.info("executeCommandsAfterConnection, the safe click is not connected");
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public SafeClickState getSafeClickState() {
        return safeClickState;
    }

    /**
     * True only when not pairing a new button and an address is remembered; failure handling uses
     * it to choose reconnecting over disabling.
     */
    public boolean shouldReconnectLastDevice() {
        return !addNewSafeClick && !TextUtils.isEmpty(lastConnectedAddress);
    }

    /**
     * Entry point, also re-run 5 s after Bluetooth turns on. It returns early without BLE support
     * and registers the adapter-state receiver once. If the adapter is off, it asks the user to
     * enable it and waits for STATE_ON. Otherwise it drops pending state work and chooses a path:
     * a general scan when adding or with nothing remembered, direct work with the remembered
     * device when its profile is known, or an address scan to recover it.
     */
    public void initializeSafeClickAndConnect(boolean addNewSafeClick) {
        AppComponent.getInstance().getEventBus().register(settingsListener);
        logger.info("initializeSafeClickAndConnect, addNewSafeClick:" + addNewSafeClick);
        Log.d(SafeClickManager.class.getName(), "initializeSafeClickAndConnect, addNewSafeClick:" + addNewSafeClick);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logger.info("initializeSafeClickAndConnect, this device does not support bluetooth le");
            Log.d(SafeClickManager.class.getName(), "initializeSafeClickAndConnect, this device does not support bluetooth le");
            return;
        }
        // Read only for the log line here; the same key is checked again when Bluetooth is
        // switched off.
        boolean isSafeClickOn = preferences.getBoolean(context.getString(R.string.key_safe_click), false);

        logger.info("initializeSafeClickAndConnect, isSafeClickOn is " + isSafeClickOn);
        Log.d(SafeClickManager.class.getName(), "initializeSafeClickAndConnect, isSafeClickOn is " + isSafeClickOn);

        this.addNewSafeClick = addNewSafeClick;
        if (!mStateReceiverRegistered) {
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mStateReceiverRegistered = true;
        }

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            logger.info("initializeSafeClickAndConnect, bluetooth is disabled");
            Log.d(SafeClickManager.class.getSimpleName(), "initializeSafeClickAndConnect, bluetooth is disabled");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        } else {
            // Pending retries and reconnects from an earlier run are dropped so they cannot
            // interleave with the new start.
            commandHandler.removeCallbacksAndMessages(null);
            lastConnectedAddress = preferences.getString(context.getString(R.string.key_last_connected_safe_click), null);
            lastConnectedClassName = preferences.getString(context.getString(R.string.key_last_connected_safe_click_classname), null);
            if (addNewSafeClick) {
                postState(SafeClickState.SAFECLICK_SCAN, true);
            } else {
                if (!TextUtils.isEmpty(lastConnectedAddress)) {
                    BluetoothDevice lastDevice = bluetoothAdapter.getRemoteDevice(lastConnectedAddress);
                    if (lastDevice != null) {
                        setCurrentSafeclick(new FoundDevice(null, lastDevice, 0));
                        // The stored class name recovers the profile when no profile claims the
                        // remembered device by itself.
                        if (safeClickProfile == null && !TextUtils.isEmpty(lastConnectedClassName)) {
                            for (Map.Entry<Class, BleButtonDevice> entry : profilesByClass.entrySet()) {
                                if (TextUtils.equals(entry.getKey().getSimpleName(), lastConnectedClassName)) {
                                    safeClickProfile = entry.getValue();
                                    break;
                                }
                            }
                        }
                        // Without a profile, the device cannot be driven, so it is found again by
                        // scanning for its address.
                        if (safeClickProfile == null) {
                            postState(SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK, true);
                        } else {
                            startWorkWithSafeClick();
                        }
                    } else {
                        postState(SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK, true);
                    }
                } else {
                    postState(SafeClickState.SAFECLICK_SCAN, true);
                }
            }
        }
    }

    public boolean hasSafeClickProfile() {
        return safeClickProfile != null && safeClickProfile.isExtendedProfile();
    }

    public boolean isSafeClickBeeping() {
        return isBeeping;
    }

    /**
     * True when no profile is set or the profile does not require bonding.
     */
    public boolean isProfileNotInAlarm() {
        return safeClickProfile == null || (!safeClickProfile.requiresBonding());
    }

    public boolean isSafeClickConnected() {
        return safeClickState == SafeClickState.SAFECLICK_CONNECTED;
    }

    /**
     * Removes by identity; a listener added twice would still be stored once, because addListener
     * skips duplicates.
     */
    public void removeListener(SafeClickListener toRemove) {
        if (toRemove != null) {
            for (WeakReference<SafeClickListener> weakRef : listeners) {
                if (weakRef.get() != null && weakRef.get() == toRemove) {
                    listeners.remove(weakRef);
                }
            }
        }
    }

    /**
     * Queues a read only for profiles without an alert configuration; profiles that have one
     * report battery through notifications on that characteristic, handled in
     * onCharacteristicChanged.
     */
    @SuppressLint("NewApi")
    public void requestBatteryLevel() {
        if (isSafeClickConnected() && safeClickProfile.getAlertConfig() == null) {
            logger.info("requestUpdateSafeClickBatteryLevel");
            queueCommand(new BatteryStatusCommand(safeClickProfile.getBatteryReadInfo()));
        } else {
            logger.info("requestUpdateSafeClickBatteryLevel, the safe click is not connected");
        }
    }

    /**
     * The button-event subscription is always queued; a second subscription is added when the
     * profile defines an alert characteristic. Each completes in onDescriptorWrite.
     */
    public void setMonitoringOn() {
        if (isSafeClickConnected()) {
            logger.info("setMonitoringOn");
            queueCommand(new SetMonitoringOnCommand(safeClickProfile.getNotifyConfig()));
            GattNotificationConfig config = safeClickProfile.getAlertConfig();
            if (config != null) {
                queueCommand(new SetMonitoringOnCommand(config));
            }
        } else {
            logger.info("setMonitoringOn, the safe click is not connected");
        }
    }

    /**
     * Ignores a listener already present, comparing by identity, so repeated registration does not
     * produce duplicate callbacks.
     */
    public void addListener(SafeClickListener toAdd) {
        if (toAdd != null) {
            for (WeakReference<SafeClickListener> weakRef : listeners) {
                if (weakRef.get() != null && weakRef.get() == toAdd) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(toAdd));
        }
    }

    /**
     * The flag is set even when disconnected, so it affects the next timed beep. A pending timed
     * repeat is cancelled. When the profile has no init commands, no write callback will clear
     * isBeeping, so it is cleared and dismissal is announced here.
     */
    public void beepSafeClickOff() {
        beepOffRequested = true;
        if (isSafeClickConnected()) {
            logger.info("beepSafeClickOff");
            commandHandler.removeCallbacks(beepOnTimeoutRunnable);
            if (safeClickProfile.getInitCommands().size() == 0) {
                isBeeping = false;
                notifyDismissBeep();
            }
            for (BleWriteRequest req : safeClickProfile.getInitCommands()) {
                queueCommand(new WriteCharacteristicCommand(req));
            }
        } else {
            logger.info("beepSafeClickOff, the safe click is not connected");
        }
    }

    public void beepSafeClickOn() {
        beepSafeClickOnTimed(false);
    }

    /**
     * beepSafeClickOn calls this without the timeout and beepOnTimeoutRunnable calls it with it.
     * It queues the profile's cleanup writes, whose write callback sets isBeeping when they match
     * the profile's alert-max command.
     */
    public void beepSafeClickOnTimed(boolean timeout) {
        if (isSafeClickConnected()) {
            logger.info("beepSafeClickOn");
            for (BleWriteRequest req : safeClickProfile.getCleanupCommands()) {
                queueCommand(new WriteCharacteristicCommand(req));
            }
            // repeat the beep after the profile timeout unless it was switched off meanwhile
            if (timeout && safeClickProfile.getTimeoutMillis() >= 0 && (!isBeeping || !beepOffRequested)) {
                beepOffRequested = false;
                commandHandler.postDelayed(beepOnTimeoutRunnable, safeClickProfile.getTimeoutMillis());
            }
        } else {
            logger.info("beepSafeClickOn, the safe click is not connected");
        }
    }

    /**
     * Queues the profile's alert writes; 1.5 s later stopBuzzRunnable queues its connect writes.
     * cancelCommandQueue removes that follow-up.
     */
    public void buzzSafeClick() {
        if (isSafeClickConnected()) {
            logger.info("buzzSafeClick");
            for (BleWriteRequest req : safeClickProfile.getAlertCommands()) {
                queueCommand(new WriteCharacteristicCommand(req));
            }
            commandHandler.postDelayed(stopBuzzRunnable, 1500);
        } else {
            logger.info("buzzSafeClick, the safe click is not connected");
        }
    }

    /**
     * Result of AdvertisingDataParser; only the name is read, as a fallback when the platform
     * reports no device name.
     */
    private static final class ParsedAdvertisement {
        private List<UUID> uuids;
        private String name;

        public ParsedAdvertisement(List<UUID> uuids, String name) {
            this.uuids = uuids;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Enables or disables a notification or indication in two stages. First,
     * setCharacteristicNotification is tried up to 32 times, 500 ms apart; this call needs no GATT
     * round trip, so no timeout runs for it. Then the descriptor is set to the indication,
     * notification or disable value from the config and written up to 32 times. onDescriptorWrite
     * completes the command, and any missing service, characteristic or descriptor, or exhausted
     * retries, posts CONNECT_FAILED.
     */
    private final class SetMonitoringOnCommand extends BleCommand {
        private GattNotificationConfig config;

        public SetMonitoringOnCommand(GattNotificationConfig config) {
            this.config = config;
        }

        @Override
        public void execute(BluetoothGatt bluetoothGatt) {

            boolean connected = isSafeClickConnected();
            logger.info("WriteSetMonitoringOnCommand,isSafeClickConnected:" + connected);
            Log.d(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand,isSafeClickConnected:" + connected);
            // When onDescriptorWrite re-executes this command, the previous attempt's timeout is
            // stopped first.
            cancelCommandFailedTask();
            BluetoothGattService gattService = bluetoothGatt.getService(config.getServiceUuid());

            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(config.getCharacteristicUuid());
                if (characteristic != null) {
                    boolean interrupted = false;
                    int countAttempts = 0;
                    boolean setCharacteristicResult = false;
                    do {
                        if (countAttempts > 0) {
                            logger.info("WriteSetMonitoringOnCommand setCharacteristicNotification countAttempts:" + countAttempts);
                            Log.d(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand setCharacteristicNotification countAttempts:" + countAttempts);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                                interrupted = true;
                                break;
                            }
                        }
                        setCharacteristicResult = bluetoothGatt.setCharacteristicNotification(characteristic, config.isEnabled());
                        countAttempts++;
                    } while (setCharacteristicResult == false && countAttempts < 32);
                    // An interrupt means the executor was shut down, so the command ends silently
                    // instead of posting a failure.
                    if (!interrupted && !setCharacteristicResult) {
                        logger.info("WriteSetMonitoringOnCommand fail write characteristic");
                        Log.d(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand fail write characteristic");
                        postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        return;
                    } else if (!interrupted) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(config.getDescriptorUuid());
                        if (null != descriptor) {
                            boolean status = descriptor.setValue(
                                    config.isEnabled() ?
                                            (config.isIndication() ?
                                                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) :
                                            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                            );
                            if (status) {
                                interrupted = false;
                                countAttempts = 0;
                                boolean writeDescriptorResult = false;
                                do {
                                    if (countAttempts > 0) {
                                        logger.info("WriteSetMonitoringOnCommand writeDescriptor countAttempts:" + countAttempts);
                                        Log.d(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand writeDescriptor countAttempts:" + countAttempts);
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                            interrupted = true;
                                            break;
                                        }
                                    }
                                    // The 15 s timeout restarts for each write attempt, so it
                                    // measures from the attempt the platform accepted.
                                    cancelCommandFailedTask();
                                    startCommandFailedTimer();
                                    writeDescriptorResult = bluetoothGatt.writeDescriptor(descriptor);
                                    countAttempts++;
                                } while (writeDescriptorResult == false && countAttempts < 32);
                                // When no write was accepted, no callback will come to cancel the
                                // timeout, so it is cancelled here.
                                if (interrupted || writeDescriptorResult == false) {
                                    cancelCommandFailedTask();
                                }
                                if (!interrupted && !writeDescriptorResult) {
                                    logger.info("WriteSetMonitoringOnCommand fail write descriptor");
                                    Log.d(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand fail write descriptor");
                                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                                }
                            } else {
                                logger.info("descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) status = false");
                                Log.e(SafeClickManager.class.getSimpleName(), "descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) status = false");
                                postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                            }
                        } else {
                            logger.info("setMonitoringOn, descriptor == null. ");
                            Log.e(SafeClickManager.class.getSimpleName(), "setMonitoringOn, descriptor == null. ");
                            postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        }
                    }
                } else {
                    logger.info("WriteSetMonitoringOnCommand,trying to switch off BLE button beep mode, btchar == null.");
                    Log.e(SafeClickManager.class.getSimpleName(), "WriteSetMonitoringOnCommand trying to switch off BLE button beep mode, btchar == null.");
                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                }
            } else {
                Log.w(SafeClickManager.class.getSimpleName(), "bgs service not found, cant set monitoring on ");
                logger.info("bgs service not found, cant set monitoring on ");
                postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
            }
        }
    }

    /**
     * Sets the characteristic value and writes it, up to 32 tries 500 ms apart.
     * onCharacteristicWrite completes the command or re-runs it on a failed status. A missing
     * service or characteristic, a rejected value or exhausted retries posts CONNECT_FAILED.
     */
    private final class WriteCharacteristicCommand extends BleCommand {
        private BleWriteRequest request;

        public WriteCharacteristicCommand(BleWriteRequest request) {
            this.request = request;
        }

        @Override
        public void execute(BluetoothGatt bluetoothGatt) {

            boolean connected = isSafeClickConnected();
            logger.info("WriteCharacteristicCommand,isSafeClickConnected:" + connected);
            Log.d(SafeClickManager.class.getSimpleName(), "WriteCharacteristicCommand,isSafeClickConnected:" + connected);
            cancelCommandFailedTask();
            BluetoothGattService gattService = bluetoothGatt.getService(request.getServiceUuid());

            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(request.getCharacteristicUuid());
                if (characteristic != null) {
                    boolean setValueResult = characteristic.setValue(request.getValue());
                    if (setValueResult) {
                        boolean interrupted = false;
                        int countAttempts = 0;
                        boolean writeCharacteristicResult = false;
                        do {
                            if (countAttempts > 0) {
                                logger.info("WriteCharacteristicCommand countAttempts:" + countAttempts);
                                Log.d(SafeClickManager.class.getSimpleName(), "WriteCharacteristicCommand countAttempts:" + countAttempts);
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    interrupted = true;
                                    break;
                                }
                            }
                            cancelCommandFailedTask();
                            startCommandFailedTimer();
                            writeCharacteristicResult = bluetoothGatt.writeCharacteristic(characteristic);
                            countAttempts++;
                        } while (writeCharacteristicResult == false && countAttempts < 32);
                        // A write the platform never accepted gets no callback, so its timeout is
                        // cancelled here; an interrupt also ends the command without posting a
                        // failure.
                        if (interrupted || writeCharacteristicResult == false) {
                            cancelCommandFailedTask();
                        }
                        if (!interrupted && !writeCharacteristicResult) {
                            logger.info("WriteCharacteristicCommand fail write characteristic");
                            Log.d(SafeClickManager.class.getSimpleName(), "WriteCharacteristicCommand fail write characteristic");
                            postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        }
                    } else {
                        postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        logger.info("WriteCharacteristicCommand fail btchar.setValue");
                        Log.d(SafeClickManager.class.getSimpleName(), "WriteCharacteristicCommand fail btchar.setValue");
                    }
                } else {
                    logger.info("WriteCharacteristicCommand, btchar == null.");
                    Log.e(SafeClickManager.class.getSimpleName(), "WriteCharacteristicCommand, btchar == null.");
                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                }
            } else {
                logger.info("bgs service not found, service uuid:" + request.getServiceUuid() + ",characteristic uuid:" + request.getCharacteristicUuid() + "value:" + request.getValue());
                postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
            }
        }

        /**
         * Read by onCharacteristicWrite to tell whether the completed write switched beeping on or
         * off.
         */
        public BleWriteRequest getRequest() {
            return request;
        }
    }

    /**
     * Reads the profile's battery characteristic, up to 32 tries 500 ms apart.
     * onCharacteristicRead consumes the value and dequeues; a missing service or characteristic,
     * or exhausted tries, posts CONNECT_FAILED.
     */
    private final class BatteryStatusCommand extends BleCommand {
        private BatteryCharacteristicInfo info;

        public BatteryStatusCommand(BatteryCharacteristicInfo batteryReadInfo) {
            this.info = batteryReadInfo;
        }

        @Override
        public void execute(BluetoothGatt bluetoothGatt) {

            boolean connected = isSafeClickConnected();
            logger.info("BatteryStatusCommand,isSafeClickConnected:" + connected);
            Log.d(SafeClickManager.class.getSimpleName(), "BatteryStatusCommand,isSafeClickConnected:" + connected);
            cancelCommandFailedTask();
            BluetoothGattService gattService = bluetoothGatt.getService(info.getServiceUuid());

            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(info.getCharacteristicUuid());
                if (characteristic != null) {

                    boolean interrupted = false;
                    int countAttempts = 0;
                    boolean readCharacteristicResult = false;
                    do {
                        if (countAttempts > 0) {
                            logger.info("ReadBatteryStatusCommand countAttempts:" + countAttempts);
                            Log.d(SafeClickManager.class.getSimpleName(), "ReadBatteryStatusCommand countAttempts:" + countAttempts);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                                interrupted = true;
                                break;
                            }
                        }
                        cancelCommandFailedTask();
                        startCommandFailedTimer();
                        readCharacteristicResult = bluetoothGatt.readCharacteristic(characteristic);
                        countAttempts++;
                    } while (readCharacteristicResult == false && countAttempts < 32);
                    // As with writes, a read never accepted gets no callback, so its timeout is
                    // cancelled here.
                    if (interrupted || readCharacteristicResult == false) {
                        cancelCommandFailedTask();
                    }
                    if (!interrupted && !readCharacteristicResult) {
                        logger.info("BatteryStatusCommand readCharacteristicResult = fail");
                        Log.d(SafeClickManager.class.getSimpleName(), "BatteryStatusCommand readCharacteristicResult = fail");
                        postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                    }
                } else {
                    logger.info("Battery level not found!");
                    Log.d(SafeClickManager.class.getSimpleName(), "Battery level not found!");
                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                }
            } else {
                logger.info("Battery service not found!");
                Log.d(SafeClickManager.class.getSimpleName(), "Battery service not found!");
                postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
            }
        }
    }

    /**
     * Walks length-type-value records in raw advertisement bytes, where the length byte counts the
     * type byte plus the data. A zero length, or a record longer than the bytes left, ends the
     * walk. The buffer is little-endian, so multi-byte values are read low byte first.
     */
    private static final class AdvertisingDataParser {
        public static ParsedAdvertisement parse(byte[] advertisedData) {
            List<UUID> uuids = new ArrayList<UUID>();
            String name = null;
            if (advertisedData == null) {
                return new ParsedAdvertisement(uuids, name);
            }

            ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() > 2) {
                int length = buffer.get() & 0xFF;
                if (length == 0x00) {
                    break;
                }

                byte type = buffer.get();
                if (length - 1 > buffer.remaining()) {
                    break;
                }
                switch (type) {
                    case 0x02:
                    case 0x03:
                        while (length >= 2 && buffer.remaining() >= 2) {
                            // Each 2-byte value is widened into a full UUID by substituting it
                            // into the fixed base string.
                            uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;

                    case 0x06:
                    case 0x07:
                        while (length >= 16 && buffer.remaining() >= 16) {
                            // The low half comes first in this byte order, so it is read before
                            // the high half and passed as the second constructor argument.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            uuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;
                    case 0x09:
                        // The data after the type byte is taken whole as a UTF-8 name.
                        byte[] nameBytes = new byte[length - 1];
                        buffer.get(nameBytes);
                        name = new String(nameBytes, StandardCharsets.UTF_8);
                        break;
                    default:
                        // Other record types are skipped by their data length.
                        buffer.position(buffer.position() + length - 1);
                        break;
                }
            }

            return new ParsedAdvertisement(uuids, name);
        }
    }

    /**
     * Runs on the Timer thread. Under the looper monitor it checks that cancelConnectDevice has
     * not cleared the task and that connecting is still in progress before queueing the failure,
     * so a timeout that raced a successful connect is ignored.
     */
    private class FailedConnectTimerTask extends TimerTask {
        @Override
        public void run() {
            logger.info("TimerTaskFailedConnect,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedConnect,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            if (!Thread.currentThread().isInterrupted()) {
                synchronized (looper) {
                    if (connectTimerTask != null) {
                        if (safeClickState == SafeClickState.SAFECLICK_CONNECTING) {
                            postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        }
                    }
                }
            } else {
                logger.info("TimerTaskFailedConnect,interrupted");
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedConnect,interrupted");
            }
        }
    }

    /**
     * Same pattern as the connect guard, for discovery: it fails only if its task is still
     * registered and the state is still DISCOVERING_SERVICES.
     */
    private class FailedDiscoverTimerTask extends TimerTask {
        @Override
        public void run() {
            logger.info("TimerTaskFailedDiscoverServices,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedDiscoverServices,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            if (!Thread.currentThread().isInterrupted()) {
                synchronized (looper) {
                    if (discoverServicesTimerTask != null) {
                        if (safeClickState == SafeClickState.SAFECLICK_DISCOVERING_SERVICES) {
                            postState(SafeClickState.SAFECLICK_DISCOVER_FAILED, true);
                        }
                    }
                }
            } else {
                logger.info("TimerTaskFailedDiscoverServices,interrupted");
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedDiscoverServices,interrupted");
            }
        }
    }

    /**
     * Fails bonding only if the task is still registered and the state is still BONDING; a bond
     * completed through bondStateReceiver has already moved the state on.
     */
    private class FailedBondTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!Thread.currentThread().isInterrupted()) {
                logger.info("TimerTaskFailedBond,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedBond,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
                synchronized (looper) {
                    if (bondTimerTask != null) {
                        if (safeClickState == SafeClickState.SAFECLICK_BONDING) {
                            postState(SafeClickState.SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE, true);
                        }
                    }
                }
            } else {
                logger.info("TimerTaskFailedBond,interrupted");
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedBond,interrupted");
            }
        }
    }

    /**
     * Unlike the phase guards, it does not check the state; it queues CONNECT_FAILED whenever it
     * fires.
     */
    private class FailedCommandTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!Thread.currentThread().isInterrupted()) {
                logger.info("TimerTaskFailedBluetoothCommand,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress());
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedBluetoothCommand,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress());
                postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
            } else {
                logger.info("TimerTaskFailedBluetoothCommand,interrupted");
                Log.d(SafeClickManager.class.getSimpleName(), "TimerTaskFailedBluetoothCommand,interrupted");
            }
        }
    }

    /**
     * Runs on the executor thread. It skips the command if the button is not connected when it
     * starts, then blocks for the semaphore permit. After an interrupt from executor shutdown, it
     * skips the command even if a permit arrived. It resets the per-command attempt counter that
     * the GATT callbacks use for retries.
     */
    private class CommandRunnable implements Runnable {
        BleCommand command;

        public CommandRunnable(BleCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            if (isSafeClickConnected()) {
                if (!Thread.currentThread().isInterrupted()) {
                    logger.info("ExecuteCommandRunnable before acquireUninterruptibly instance:" + this);
                    commandSemaphore.acquireUninterruptibly();
                }

                logger.info("ExecuteCommandRunnable after acquireUninterruptibly instance:" + this);

                if (!Thread.currentThread().isInterrupted()) {
                    currentCommand = command;
                    executingBleCommandsAttempts = 1;
                    executeCommand(command);
                }
            } else {
                logger.info("ExecuteCommandRunnable safe click is not connected");
            }
        }
    }

    /**
     * A scan candidate. Equality and hash use only the address, so repeated advertisements or hits
     * from several profile callbacks count once. compareTo puts stronger signals first: a device
     * at -60 sorts ahead of one at -80, because compareTo returns -80 - (-60) = -20.
     */
    private class FoundDevice implements Comparable {
        private BleButtonDevice profile;
        private BluetoothDevice device;
        private int rssi;

        FoundDevice(BleButtonDevice profile, BluetoothDevice bd, int rssi) {
            if (bd != null) {
                logger.info("BleDeviceRSSI,bd.getName():" + bd.getName() + ",bd.getAddress():" + bd.getAddress() + ",rssi:" + rssi + ",bd.getBondState():" + bd.getBondState());
                Log.d(SafeClickManager.class.getSimpleName(), "BleDeviceRSSI,bd.getName():" + bd.getName() + ",bd.getAddress():" + bd.getAddress() + ",rssi:" + rssi + ",bd.getBondState():" + bd.getBondState());
            } else {
                logger.info("BleDeviceRSSI,bd is null");
                Log.d(SafeClickManager.class.getSimpleName(), "BleDeviceRSSI,bd is null");
            }

            this.profile = profile;
            device = bd;
            this.rssi = rssi;
        }

        @Override
        public int compareTo(Object another) {
            return ((FoundDevice) another).rssi - rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FoundDevice that = (FoundDevice) o;
            return !(device.getAddress() != null ? !device.getAddress().equals(that.device.getAddress()) : that.device.getAddress() != null);
        }

        @Override
        public int hashCode() {
            return device.getAddress() != null ? device.getAddress().hashCode() : 0;
        }

        public int getRssi() {
            return rssi;
        }

        public BleButtonDevice getProfile() {
            return profile;
        }
    }

    /**
     * Runnables posted here are dispatched normally. After dispatch, message 1 rebuilds the
     * notification from the state code in arg1, in immediate mode, which completes the delayed
     * mode of showDisconnectedNotification.
     */
    private class NotificationHandler extends Handler {
        public NotificationHandler(Looper main) {
            super(main);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                showDisconnectedNotification(SafeClickState.fromCode(msg.arg1), false);
            }
        }
    }

    /**
     * Runnables posted to commandHandler do not reach handleMessage, so only state codes sent with
     * sendEmptyMessage arrive here, and each becomes a changeState call on the state thread.
     */
    private class StateHandler extends Handler {
        public StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message != null) {
                SafeClickState newState = SafeClickState.fromCode(message.what);
                changeState(newState);
            }
        }
    }

    /**
     * Passed to listeners with safeClickConnectionFailed to say why a connection attempt ended.
     */
    public enum ConnectionFailReason {
        NeedReset, NoNeedReset, CanNotFoundToConnect, TooFar
    }

    /**
     * Each code must stay unique and be mapped in fromCode, because states travel through Handler
     * messages as ints and removeMessages cancels queued transitions by these codes.
     */
    public enum SafeClickState {
        SAFECLICK_NOT_USED(0),
        SAFECLICK_CLEAR(1),
        SAFECLICK_CAN_NOT_FIND_ANY(2),
        SAFECLICK_FOUND_GIVEN_SAFECLICK(3),
        SAFECLICK_SCAN(4),
        SAFECLICK_SCAN_GIVEN_SAFECLICK(5),
        SAFECLICK_BONDING(6),
        SAFECLICK_CONNECTING(7),
        SAFECLICK_DISCOVERING_SERVICES(8),
        SAFECLICK_CONNECT_FAILED(9),
        SAFECLICK_BOND_FAILED(10),
        SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE(11),
        SAFECLICK_DISCOVER_FAILED(12),
        SAFECLICK_FAILED_NO_NEED_RESET(13),
        SAFECLICK_FAILED_NEED_RESET(14),
        SAFECLICK_FAILED_TOO_FAR(15),
        SAFECLICK_DISCONNECTED(16),
        SAFECLICK_CONNECTED(17),
        SAFECLICK_BT_OFF(18),
        SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK(19),
        SAFECLICK_RESTART_BLUETOOTH_ADAPTER(20),
        SAFECLICK_NOT_FOUND_TO_CONNECT(21);

        private final int code;

        SafeClickState(int code) {
            this.code = code;
        }

        /**
         * An unknown code yields null.
         */
        public static SafeClickState fromCode(int code) {
            switch (code) {
                case 0:
                    return SAFECLICK_NOT_USED;
                case 1:
                    return SAFECLICK_CLEAR;
                case 2:
                    return SAFECLICK_CAN_NOT_FIND_ANY;
                case 3:
                    return SAFECLICK_FOUND_GIVEN_SAFECLICK;
                case 4:
                    return SAFECLICK_SCAN;
                case 5:
                    return SAFECLICK_SCAN_GIVEN_SAFECLICK;
                case 6:
                    return SAFECLICK_BONDING;
                case 7:
                    return SAFECLICK_CONNECTING;
                case 8:
                    return SAFECLICK_DISCOVERING_SERVICES;
                case 9:
                    return SAFECLICK_CONNECT_FAILED;
                case 10:
                    return SAFECLICK_BOND_FAILED;
                case 11:
                    return SAFECLICK_BOND_FAILED_TIMEOUT_OR_INCORRECT_STATE;
                case 12:
                    return SAFECLICK_DISCOVER_FAILED;
                case 13:
                    return SAFECLICK_FAILED_NO_NEED_RESET;
                case 14:
                    return SAFECLICK_FAILED_NEED_RESET;
                case 15:
                    return SAFECLICK_FAILED_TOO_FAR;
                case 16:
                    return SAFECLICK_DISCONNECTED;
                case 17:
                    return SAFECLICK_CONNECTED;
                case 18:
                    return SAFECLICK_BT_OFF;
                case 19:
                    return SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK;
                case 20:
                    return SAFECLICK_RESTART_BLUETOOTH_ADAPTER;
                case 21:
                    return SAFECLICK_NOT_FOUND_TO_CONNECT;
                default:
                    return null;
            }
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Every callback is delivered on the main thread through uiHandler.
     */
    public interface SafeClickListener {
        void safeClickCanNotFindAny(boolean addNewSafeClick);

        void safeClickConnected(boolean addNewSafeClick);

        void safeClickConnectionFailed(boolean addNewSafeClick, ConnectionFailReason reason);

        void safeClickDismissBeep();

        void safeClickNotConnection(boolean addNewSafeClick);

        void safeClickUpdateUI();
    }

    /**
     * Null below API 18. Callbacks arrive on a binder thread, and each one checks mBluetoothGatt
     * and the current state so events from a closed or not-yet-ready connection are ignored.
     */
    @SuppressLint("NewApi")
    private final BluetoothGattCallback gattCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? null : new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            String uuidStr = uuid.toString();
            Log.w(SafeClickManager.class.getSimpleName(), "BluetoothGattCallback  onCharacteristicChanged gatt:" + bluetoothGatt + ",characteristic:" + characteristic + ",uuid:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            logger.info("BluetoothGattCallback  onCharacteristicChanged gatt:" + bluetoothGatt + ",characteristic:" + characteristic + ",uuid:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            if (mBluetoothGatt == null || safeClickState != SafeClickState.SAFECLICK_CONNECTED) {
                return;
            }

            // The notify characteristic carries button events; its bytes are hex-formatted only
            // for logging. The pattern preference is read on every event, and the profile
            // classifies the event as press, release or another press event.
            if (safeClickProfile.getNotifyConfig().getCharacteristicUuid().equals(uuid)) {
                byte[] dataByte = characteristic.getValue();
                if (null != dataByte && dataByte.length > 0) {
                    StringBuilder sb = new StringBuilder(dataByte.length);
                    for (byte byteChar : dataByte)
                        sb.append(String.format("%02X ", byteChar));
                    String dataString = sb.toString();
                    logger.info("BleService broadcastUpdate ,dataString:" + dataString);
                    Log.d(SafeClickManager.class.getSimpleName(), "BleService broadcastUpdate ,dataString:" + dataString);

                    String safeClickPattern = preferences.getString(context.getString(R.string.key_safe_click_pattern), context.getString(R.string.default_safe_click_pattern));
                    logger.info("safeClickPattern:" + safeClickPattern);
                    Log.d(SafeClickManager.class.getSimpleName(), "safeClickPattern:" + safeClickPattern);

                    // Press handling. "200" restarts a 2 s timer that raises the alarm unless the
                    // release cancels it first. "111" opens the 3 s counting window if none is
                    // open. Other patterns start a long-press timer for a final '2'; otherwise
                    // they start a validate timer of 2 s for '2' or 1 s for '1', which the release
                    // reads to tell long from short.
                    if (safeClickProfile.isStateOn(characteristic)) {
                        Log.w("panicbtn", "BroadcastReceiver, DATA_AVAILABLE BUTTON PRESSED: " + dataString);
                        if (TextUtils.equals(safeClickPattern, "200")) {
                            logger.info("Start Longpress Alarm Timer...");
                            if (longPressTimer != null) {
                                longPressTimer.cancel();
                                longPressTimer = null;
                                logger.info("Alarm Canceled, longpress aborted...");
                            }
                            longPressTimer = new CountdownTimer(looper, 2000, 1000) {

                                @Override
                                public void onFinish() {
                                    logger.info("Alarm Timer timeout, sending Alarm");
                                    uiHandler.removeCallbacks(alarmRunnable);
                                    uiHandler.post(alarmRunnable);
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                            }.start();
                        } else if (TextUtils.equals(safeClickPattern, "111")) {
                            if (tripleClickCounter == 0) {
                                tripleClickTimer = new CountdownTimer(looper, 3000, 1000) {

                                    @Override
                                    public void onFinish() {
                                        logger.info("TripleClickTimer timeout, reseting " + tripleClickCounter + " clicks");
                                        tripleClickCounter = 0;
                                        tripleClickTimer = null;
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                }.start();
                            }
                        } else {
                            if (currentClickNumber == 0) {
                                clickPattern = safeClickPattern.replaceAll("0", "");
                                patternLength = clickPattern.length();
                                currentClickNumber = 0;
                            }
                            // Press gaps longer than 2 s restart the sequence, tighter than the 4
                            // s used by handleClickSequence.
                            if (currentClickNumber > 0 && System.currentTimeMillis() - lastClickTime > 2000) {
                                currentClickNumber = 0;
                            }

                            if (clickPattern.charAt(currentClickNumber) == '2' &&
                                    currentClickNumber == patternLength - 1) {
                                if (longPressTimer != null) {
                                    longPressTimer.cancel();
                                    longPressTimer = null;
                                    logger.info("Alarm Canceled, longpress aborted...");
                                }
                                longPressTimer = new CountdownTimer(looper, 2000, 1000) {
                                    @Override
                                    public void onFinish() {
                                        logger.info("Alarm Timer timeout, sending Alarm");
                                        currentClickNumber = 0;
                                        uiHandler.removeCallbacks(alarmRunnable);
                                        uiHandler.post(alarmRunnable);
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                }.start();
                            } else {
                                long waitTime = clickPattern.charAt(currentClickNumber) == '2' ? 2000 : 1000;
                                if (validateClickTimer != null) {
                                    validateClickTimer.cancel();
                                    validateClickTimer = null;
                                    logger.info("Alarm Canceled, validateClickPressWaitTimer aborted...");
                                }
                                validateClickTimer = new CountdownTimer(looper, waitTime, 1000) {
                                    @Override
                                    public void onFinish() {
                                        logger.info("Validate click press wait timeout,currentClick:" + currentClickNumber);
                                        validateClickTimer = null;
                                    }

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                }.start();
                            }
                        }
                    } else if (safeClickProfile.isStateOff(characteristic)) {
                        logger.info("BroadcastReceiver, DATA_AVAILABLE BUTTON RELEASED: " + dataString);
                        if (isBeeping && safeClickProfile.isScannable()) {
                            beepSafeClickOff();
                        }
                        if (safeClickProfile.needsWriteConfirm()) {
                            handleClickSequence(characteristic, safeClickPattern);
                        } else {
                            handleButtonRelease(safeClickPattern);
                        }
                    } else if (safeClickProfile.isPressEvent(characteristic)) {
                        logger.info("BroadcastReceiver, DATA_AVAILABLE UNKNOWN: " + dataString);
                        if (isSafeClickBeeping()) {
                            logger.info("Trying to stop beeping ");
                            notifyDismissBeep();
                        }
                    } else {
                        logger.info("BroadcastReceiver, DATA_AVAILABLE UNKNOWN: " + dataString);
                    }
                }
            } else if (safeClickProfile.getAlertConfig() != null &&
                    safeClickProfile.getAlertConfig().getCharacteristicUuid().equals(uuid)) {

                if (safeClickProfile.supportsBatteryLevel()) {
                    int newSafeClickBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    Log.d(SafeClickManager.class.getSimpleName(), "newSafeClickBatteryLevel:" + newSafeClickBatteryLevel);
                    logger.info("newSafeClickBatteryLevel:" + newSafeClickBatteryLevel);

                    addBatteryReading(newSafeClickBatteryLevel);
                } else {
                    int readingLevel = safeClickProfile.getReadFormat(characteristic);
                    Log.d(SafeClickManager.class.getSimpleName(), "newSafeClickBatteryLevel:" + readingLevel);
                    logger.info("newSafeClickBatteryLevel:" + readingLevel);
                    addBatteryReading(readingLevel);
                }
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            String uuidStr = uuid.toString();
            Log.w(SafeClickManager.class.getSimpleName(), "onCharacteristicRead received status: " + status + ", uuidStr:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            logger.info("BluetoothGattCallback  onCharacteristicRead gatt:" + bluetoothGatt + ",status:" + status + ",characteristic:" + characteristic + ", uuidStr:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);

            if (mBluetoothGatt == null || safeClickState != SafeClickState.SAFECLICK_CONNECTED) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (safeClickProfile.getBatteryReadInfo() != null && safeClickProfile.getBatteryReadInfo().getCharacteristicUuid().equals(uuid)) {
                    if (currentCommand != null && currentCommand instanceof BatteryStatusCommand) {
                        if (safeClickProfile.supportsBatteryLevel()) {
                            int newSafeClickBatteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                            Log.d(SafeClickManager.class.getSimpleName(), "newSafeClickBatteryLevel:" + newSafeClickBatteryLevel);
                            logger.info("newSafeClickBatteryLevel:" + newSafeClickBatteryLevel);

                            addBatteryReading(newSafeClickBatteryLevel);
                        } else {
                            int readingLevel = safeClickProfile.getReadFormat(characteristic);
                            Log.d(SafeClickManager.class.getSimpleName(), "newSafeClickBatteryLevel:" + readingLevel);
                            logger.info("newSafeClickBatteryLevel:" + readingLevel);
                            addBatteryReading(readingLevel);
                        }
                        dequeueCommand();
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicRead failed smth. is wrong");
                        logger.info("onCharacteristicRead failed smth. is wrong");
                    }
                } else {
                    Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicRead failed read unknown characteristic callback,uuidStr:" + uuidStr);
                    logger.info("onCharacteristicRead failed read unknown characteristic callback,uuidStr:" + uuidStr);
                }
            } else {
                if (safeClickProfile.getBatteryReadInfo() != null && safeClickProfile.getBatteryReadInfo().getCharacteristicUuid().equals(uuid)) {
                    if (currentCommand != null && currentCommand instanceof BatteryStatusCommand) {
                        executingBleCommandsAttempts++;
                        if (executingBleCommandsAttempts < 32) {
                            executeCommand(currentCommand);
                        } else {
                            dequeueCommand();
                        }
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicRead failed smth. is wrong");
                        logger.info("onCharacteristicRead failed smth. is wrong");
                    }
                } else {
                    Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicRead failed read unknown characteristic callback,uuidStr:" + uuidStr);
                    logger.info("onCharacteristicRead failed read unknown characteristic callback,uuidStr:" + uuidStr);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            String uuidStr = uuid.toString();
            Log.w(SafeClickManager.class.getSimpleName(), "onCharacteristicWrite received status: " + status + ", uuidStr:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            logger.info("BluetoothGattCallback  onCharacteristicWrite gatt:" + bluetoothGatt + ",status:" + status + ",characteristic:" + characteristic + ", uuidStr:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            if (mBluetoothGatt != null && safeClickState == SafeClickState.SAFECLICK_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (currentCommand != null && currentCommand instanceof WriteCharacteristicCommand) {
                        if (safeClickProfile.isAlertLevelUuid(uuid)) {
                            BleWriteRequest command = ((WriteCharacteristicCommand) currentCommand).getRequest();
                            if (safeClickProfile.isAlertMaxCommand(command)) {
                                isBeeping = true;
                            } else if (safeClickProfile.isAlertOffCommand(command)) {
                                isBeeping = false;
                                if (safeClickProfile.isScannable()) {
                                    notifyDismissBeep();
                                }
                            }
                        }
                        Log.d(SafeClickManager.class.getSimpleName(), "isSafeClickBeeping:" + isBeeping);
                        dequeueCommand();
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicWrite failed smth. is wrong");
                        logger.info("onCharacteristicWrite failed smth. is wrong");
                    }
                } else {
                    if (currentCommand != null && currentCommand instanceof WriteCharacteristicCommand) {
                        executingBleCommandsAttempts++;
                        if (executingBleCommandsAttempts < 32) {
                            executeCommand(currentCommand);
                        } else {
                            dequeueCommand();
                        }
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onCharacteristicWrite failed smth. is wrong");
                        logger.info("onCharacteristicWrite failed smth. is wrong");
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {
            Log.w(SafeClickManager.class.getSimpleName(), "BluetoothGattCallback onConnectionStateChange,gatt:" + bluetoothGatt + ",status:" + status + ",newState:" + newState + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            logger.info("BluetoothGattCallback onConnectionStateChange,gatt:" + bluetoothGatt + ",status:" + status + ",newState:" + newState + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            if (mBluetoothGatt == null) {
                return;
            }
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (safeClickState == SafeClickState.SAFECLICK_CONNECTING) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            postState(SafeClickState.SAFECLICK_DISCOVERING_SERVICES, true);
                        } else {
                            postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                        }
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            Log.w(SafeClickManager.class.getSimpleName(), "onDescriptorRead received... ");
            logger.info("BluetoothGattCallback onDescriptorRead gatt:" + bluetoothGatt + ",status:" + status + ",descriptor:" + bluetoothGattDescriptor);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor descriptor, final int status) {
            final UUID uuid = descriptor.getUuid();
            String uuidStr = uuid.toString();
            Log.w(SafeClickManager.class.getSimpleName(), "BluetoothGattCallback onDescriptorWrite gatt:" + bluetoothGatt + ",status:" + status + ",descriptor:" + descriptor + ", uuid:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            logger.info("BluetoothGattCallback onDescriptorWrite gatt:" + bluetoothGatt + ",status:" + status + ",descriptor:" + descriptor + ", uuid:" + uuidStr + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState);
            if (mBluetoothGatt != null && safeClickState == SafeClickState.SAFECLICK_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (safeClickProfile.getNotifyConfig().getDescriptorUuid().equals(uuid) ||
                            (safeClickProfile.getAlertConfig() != null && safeClickProfile.getAlertConfig().getDescriptorUuid().equals(uuid))) {
                        if (currentCommand != null && currentCommand instanceof SetMonitoringOnCommand) {
                            dequeueCommand();
                        } else {
                            Log.e(SafeClickManager.class.getSimpleName(), "onDescriptorWrite failed smth. is wrong");
                            logger.info("onDescriptorWrite failed smth. is wrong");
                        }
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onDescriptorWrite failed write unknown characteristic callback,uuidStr:" + uuidStr);
                        logger.info("onDescriptorWrite failed write unknown characteristic callback,uuidStr:" + uuidStr);
                    }
                } else {
                    if (safeClickProfile.getNotifyConfig().getDescriptorUuid().equals(uuid) ||
                            (safeClickProfile.getAlertConfig() != null && safeClickProfile.getAlertConfig().getDescriptorUuid().equals(uuid))) {
                        if (currentCommand != null && currentCommand instanceof SetMonitoringOnCommand) {
                            executingBleCommandsAttempts++;
                            logger.info("executingBleCommandsAttempts:" + executingBleCommandsAttempts);
                            if (executingBleCommandsAttempts < 32) {
                                executeCommand(currentCommand);
                            } else {
                                dequeueCommand();
                            }
                        } else {
                            Log.e(SafeClickManager.class.getSimpleName(), "onDescriptorWrite failed smth. is wrong");
                            logger.info("onDescriptorWrite failed smth. is wrong");
                        }
                    } else {
                        Log.e(SafeClickManager.class.getSimpleName(), "onDescriptorWrite failed write unknown characteristic callback,uuidStr:" + uuidStr);
                        logger.info("onDescriptorWrite failed write unknown characteristic callback,uuidStr:" + uuidStr);
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
            Log.w(SafeClickManager.class.getSimpleName(), "onMtuChanged received...");
            logger.info("BluetoothGattCallback onMtuChanged gatt:" + bluetoothGatt + ",status:" + status + ",mtu:" + mtu);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
            Log.w(SafeClickManager.class.getSimpleName(), "onReadRemoteRssi received...");
            logger.info("BluetoothGattCallback onReadRemoteRssi gatt:" + bluetoothGatt + ",status:" + status + ",rssi:" + rssi);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status) {
            Log.w(SafeClickManager.class.getSimpleName(), "onReliableWriteCompleted received...");
            logger.info("BluetoothGattCallback onMtuChanged gatt:" + bluetoothGatt + ",status:" + status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, final int status) {
            logger.info("BluetoothGattCallback  onServicesDiscovered gatt:" + bluetoothGatt + ",status:" + status + ",bluetoothGatt:" + mBluetoothGatt + " ,safeClickState:" + safeClickState + ",services:" + bluetoothGatt.getServices());
            if (mBluetoothGatt != null && safeClickState == SafeClickState.SAFECLICK_DISCOVERING_SERVICES) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (bluetoothGatt.getServices().size() < safeClickProfile.getServiceUuids().length) {
                        postState(SafeClickState.SAFECLICK_DISCOVER_FAILED, true);
                    } else {
                        postState(SafeClickState.SAFECLICK_CONNECTED, true);
                    }
                } else {
                    postState(SafeClickState.SAFECLICK_DISCOVER_FAILED, true);
                }
            }
        }
    };

    /**
     * Legacy-API scan callback, one per profile. The name from the scan record is used only for
     * logging. Targeted scans accept only the expected address; a general scan while pairing skips
     * the last connected address.
     */
    private class PreLollipopScanCallback implements BluetoothAdapter.LeScanCallback {
        BleButtonDevice profile;

        public PreLollipopScanCallback(BleButtonDevice profile) {
            this.profile = profile;
        }

        @Override
        public void onLeScan(final BluetoothDevice bd, final int rssi, final byte[] scanRecord) {

            String deviceName = bd.getName();
            Log.e(SafeClickManager.class.getSimpleName(), "blePreLollipopScanCallback deviceName:" + deviceName + ",device.address:" + bd.getAddress());
            logger.info("blePreLollipopScanCallback deviceName:" + deviceName + ",device.address:" + bd.getAddress());
            if (deviceName == null) {
                ParsedAdvertisement result = AdvertisingDataParser.parse(scanRecord);
                deviceName = result.getName();
                Log.d(SafeClickManager.class.getSimpleName(), "blePreLollipopScanCallback deviceName by parse advertised data:" + deviceName);
                logger.info("blePreLollipopScanCallback deviceName by parse advertised data:" + deviceName);
            }
            if (safeClickState == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK) {
                if (!TextUtils.equals(bd.getAddress(), currentDevice.getAddress())) {
                    return;
                }
                FoundDevice safeclick = new FoundDevice(profile, bd, rssi);
                if (foundDevices.indexOf(safeclick) == -1) {
                    Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    foundDevices.add(safeclick);
                }

                scanHandler.removeCallbacks(null);
                // For the targeted scan, one hit is enough to classify the failure, so
                // FOUND_GIVEN_SAFECLICK is queued directly.
                postState(SafeClickState.SAFECLICK_FOUND_GIVEN_SAFECLICK, true);
            } else {
                if (safeClickState == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK) {
                    if (!TextUtils.equals(bd.getAddress(), lastConnectedAddress)) {
                        return;
                    }
                    FoundDevice safeclick = new FoundDevice(profile, bd, rssi);
                    if (foundDevices.indexOf(safeclick) == -1) {
                        Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        foundDevices.add(safeclick);
                        // Reconnecting to the remembered address needs only that device, so the
                        // scan is ended as soon as it is seen.
                        scanHandler.removeCallbacks(null);
                        scanHandler.post(stopScanRunnable);
                    }
                } else {
                    if (addNewSafeClick && TextUtils.equals(lastConnectedAddress, bd.getAddress())) {
                        return;
                    }
                    FoundDevice safeclick = new FoundDevice(profile, bd, rssi);
                    if (foundDevices.indexOf(safeclick) == -1) {
                        Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        foundDevices.add(safeclick);

                        // A general scan ends once two candidates exist, or once a single
                        // candidate shows up after 10 s of scanning, so the strongest can be
                        // chosen.
                        if ((foundDevices.size() > 1) || (foundDevices.size() == 1 && (System.currentTimeMillis() - scanStartTime) >= 10000L)) {

                            scanHandler.removeCallbacks(null);
                            scanHandler.post(stopScanRunnable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lollipop scan callback, one per profile; it applies the same acceptance and stop rules as
     * the legacy callback.
     */
    private class LollipopScanCallback extends ScanCallback {

        BleButtonDevice profile;

        public LollipopScanCallback(BleButtonDevice profile) {
            this.profile = profile;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i(SafeClickManager.class.getSimpleName(), "ScanResult - Results:" + sr.toString());
                logger.info("ScanResult - Results:" + sr.toString());
                // Batch results skip only the last connected address during pairing, then stop the
                // scan under the same rules as single results.
                if (!addNewSafeClick || !TextUtils.equals(lastConnectedAddress, sr.getDevice().getAddress())) {
                    FoundDevice safeclick = new FoundDevice(profile, sr.getDevice(), sr.getRssi());
                    if (foundDevices.indexOf(safeclick) == -1) {
                        Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                        foundDevices.add(safeclick);
                    }
                }
            }
            if (safeClickState == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK || (foundDevices.size() > 1) || (foundDevices.size() == 1 && (System.currentTimeMillis() - scanStartTime) >= 10000L)) {
                scanHandler.removeCallbacks(null);
                scanHandler.post(stopScanRunnable);
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(SafeClickManager.class.getSimpleName(), "Scan Failed, Error Code: " + errorCode);
            logger.info("Scan Failed, Error Code: " + errorCode);
            // Any scan failure leads to a full adapter restart through the
            // RESTART_BLUETOOTH_ADAPTER state.
            postState(SafeClickState.SAFECLICK_RESTART_BLUETOOTH_ADAPTER, true);
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {

            logger.info("bleLollipopScanCallback callbackType " + callbackType + ",result:" + result.toString() + ", device name:" + result.getDevice().getName());
            Log.i(SafeClickManager.class.getSimpleName(), "callbackType:" + callbackType + ", result:" + result.toString() + ", device name:" + result.getDevice().getName());
            if (safeClickState == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK) {
                if (!TextUtils.equals(result.getDevice().getAddress(), currentDevice.getAddress())) {
                    return;
                }
                FoundDevice safeclick = new FoundDevice(profile, result.getDevice(), result.getRssi());
                if (foundDevices.indexOf(safeclick) == -1) {
                    Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    foundDevices.add(safeclick);
                }

                scanHandler.removeCallbacks(null);
                postState(SafeClickState.SAFECLICK_FOUND_GIVEN_SAFECLICK, true);
            } else {
                if (addNewSafeClick && TextUtils.equals(lastConnectedAddress, result.getDevice().getAddress())) {
                    return;
                }

                FoundDevice safeclick = new FoundDevice(profile, result.getDevice(), result.getRssi());
                if (foundDevices.indexOf(safeclick) == -1) {
                    Log.i(SafeClickManager.class.getSimpleName(), "added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    logger.info("added bleDevice in foundDevices list with address:" + safeclick.getDevice().getAddress());
                    foundDevices.add(safeclick);

                    if ((safeClickState == SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK) || (foundDevices.size() > 1) || (foundDevices.size() == 1 && (System.currentTimeMillis() - scanStartTime) >= 10000L)) {
                        scanHandler.removeCallbacks(null);
                        scanHandler.post(stopScanRunnable);
                    }
                }
            }
        }
    }

    /**
     * Registered once in initializeSafeClickAndConnect. On STATE_OFF it drops all pending state
     * work. During a requested restart, it re-enables the adapter after 500 ms. Otherwise it
     * reports BT_OFF when the feature is on and no pairing is under way, or disables pairing and
     * stops. STATE_ON reinitializes after 5 s with the same pairing mode.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            logger.info("bluetoothStateReceiver onReceive,state:" + state);
            switch (state) {
                case BluetoothAdapter.STATE_OFF: {
                    Log.d(SafeClickManager.class.getSimpleName(), "bluetoothStateReceiver, got:STATE_OFF");
                    commandHandler.removeCallbacksAndMessages(null);


                    if (safeClickState == SafeClickState.SAFECLICK_RESTART_BLUETOOTH_ADAPTER) {
                        commandHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bluetoothAdapter != null) {
                                    bluetoothAdapter.enable();
                                }
                            }
                        }, 500);
                    } else {
                        if (preferences.getBoolean(SafeClickManager.this.context.getString(R.string.key_safe_click), false) && !addNewSafeClick) {
                            postState(SafeClickState.SAFECLICK_BT_OFF, true);
                        } else {
                            if (addNewSafeClick) {
                                disableSafeClickOption();
                            }
                            postState(SafeClickState.SAFECLICK_NOT_USED, true);
                        }
                    }
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_ON: {
                    Log.d(SafeClickManager.class.getSimpleName(), "bluetoothStateReceiver, got:STATE_TURNING_ON");
                    break;
                }
                case BluetoothAdapter.STATE_ON: {
                    Log.d(SafeClickManager.class.getSimpleName(), "bluetoothStateReceiver, got:STATE_ON");
                    commandHandler.postDelayed(reinitializeRunnable, 5000);
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    Log.d(SafeClickManager.class.getSimpleName(), "bluetoothStateReceiver, got:STATE_TURNING_OFF");
                    break;
                }
                default:
                    break;
            }
        }
    };

    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            notifyUpdateUI();
        }
    };

    /**
     * Considers only broadcasts for currentDevice. A return to BOND_NONE records the reason extra
     * and queues BOND_FAILED; reaching BOND_BONDED queues CONNECTING, which the bond failure
     * branch removes if it runs first.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            if (currentDevice != null && device != null && TextUtils.equals(device.getAddress(), currentDevice.getAddress())) {
                Log.d(SafeClickManager.class.getSimpleName(), "Bond state changed for: " + device.getAddress() + " new state: "
                        + bondState + " previous: " + prevBondState);
                logger.info("Bond state changed for: " + device.getAddress() + " new state: "
                        + bondState + " previous: " + prevBondState);
                if (bondState == BluetoothDevice.BOND_NONE) {
                    bondReason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
                    Log.d(SafeClickManager.class.getSimpleName(), "Cannot bond, the reason is: " + bondReason);
                    logger.info("Cannot bond, the reason is: " + bondReason);
                    postState(SafeClickState.SAFECLICK_BOND_FAILED, true);
                } else {
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        postState(SafeClickState.SAFECLICK_CONNECTING, true);
                    }
                }
            }
        }
    };
    /**
     * Queued 1.5 s after buzzSafeClick, it sends the profile's connect writes.
     */
    private Runnable stopBuzzRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSafeClickConnected()) {
                for (BleWriteRequest req : safeClickProfile.getConnectCommands()) {
                    queueCommand(new WriteCharacteristicCommand(req));
                }
            }
        }
    };

    /**
     * Runs on the main thread; callers remove it before posting, so a burst of matching events
     * leaves one trigger pending.
     */
    private Runnable alarmRunnable = new Runnable() {
        @Override
        public void run() {
            AppComponent.getInstance().getAlarmController().triggerAlarm(AlarmService.AlarmSource.AlarmSourceSafeClick);
        }
    };
    /**
     * Re-issues the beep with the timeout enabled, so it reschedules itself until beepSafeClickOff
     * or the beep-state check stops it.
     */
    private Runnable beepOnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            beepSafeClickOnTimed(true);
        }
    };
    /**
     * The 10 s early stop ends the scan only if something was found; otherwise the 60 s stop
     * applies.
     */
    private Runnable earlyStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (foundDevices.size() > 0) {
                stopScanRunnable.run();
            }
        }
    };
    /**
     * Runs on the state thread after the optional delay and acts only if discovery is still the
     * current phase; a refused request fails at once instead of waiting for the 15 s guard.
     */
    private Runnable discoverServicesRunnable = new Runnable() {
        @Override
        public void run() {
            logger.info("discover services,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",bluetoothGatt:" + mBluetoothGatt + ",safeClickState:" + safeClickState);
            Log.d(SafeClickManager.class.getSimpleName(), "discover services,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",bluetoothGatt:" + mBluetoothGatt + ",safeClickState:" + safeClickState);
            if (safeClickState == SafeClickState.SAFECLICK_DISCOVERING_SERVICES && mBluetoothGatt != null) {
                if (!mBluetoothGatt.discoverServices()) {
                    Log.w(SafeClickManager.class.getSimpleName(), "BluetoothGattCallback !bluetoothGatt.discoverServices()");
                    logger.info("BluetoothGattCallback !bluetoothGatt.discoverServices()");
                    postState(SafeClickState.SAFECLICK_DISCOVER_FAILED, true);
                }
            }
        }
    };
    /**
     * Bond receivers are registered once here and kept until teardown. The reason is reset before
     * each attempt, and a refused createBond fails at once instead of waiting for the 10 s guard.
     */
    private Runnable bondRunnable = new Runnable() {
        @Override
        public void run() {
            logger.info("start bonding,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            Log.d(SafeClickManager.class.getSimpleName(), "start bonding,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            if (safeClickState == SafeClickState.SAFECLICK_BONDING) {
                if (!mBondReceiversRegistered) {
                    context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                    context.registerReceiver(pairingRequestReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
                    mBondReceiversRegistered = true;
                }
                bondReason = -1;
                boolean resultCallBond = currentDevice.createBond();
                logger.info("start bonding,resultCallBond:" + resultCallBond);
                Log.d(SafeClickManager.class.getSimpleName(), "start bonding,resultCallBond:" + resultCallBond);
                if (!resultCallBond) {
                    postState(SafeClickState.SAFECLICK_BOND_FAILED, true);
                }
            }
        }
    };
    /**
     * After the backoff delay, restarts from the bond check in startWorkWithSafeClick.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            startWorkWithSafeClick();
        }
    };
    /**
     * Acts only if still CONNECTING when the 500 ms delay ends. autoConnect is false in both
     * calls. If reflection fails, the public overload is used; a null GATT fails at once, and
     * otherwise the outcome arrives through onConnectionStateChange.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            logger.info("connecting,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            Log.d(SafeClickManager.class.getSimpleName(), "connecting,currentSafeClickBleDevice.getAddress():" + currentDevice.getAddress() + ",safeClickState:" + safeClickState);
            if (safeClickState == SafeClickState.SAFECLICK_CONNECTING) {
                boolean success = false;
                // prefer the LE transport through the hidden connectGatt overload
                try {
                    Method m = currentDevice.getClass().getDeclaredMethod("connectGatt",
                            Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    // The transport constant is read from the static field with the same
                    // reflection, so the value comes from the platform.
                    int transportMode = currentDevice.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                    mBluetoothGatt = (BluetoothGatt) m.invoke(currentDevice, context, false, gattCallback, transportMode);
                    success = true;
                } catch (NoSuchMethodException e) {
                    logger.error("connectToSafeClick exception", e);
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    logger.error("connectToSafeClick exception", e);
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    logger.error("connectToSafeClick exception", e);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    logger.error("connectToSafeClick exception", e);
                    e.printStackTrace();
                }
                if (!success) {
                    mBluetoothGatt = currentDevice.connectGatt(context, false, gattCallback);
                }
                if (mBluetoothGatt == null) {
                    postState(SafeClickState.SAFECLICK_CONNECT_FAILED, true);
                }
            }
        }
    };
    /**
     * Decides after a scan: nothing found leads to CAN_NOT_FIND_ANY, a targeted hit to
     * FOUND_GIVEN_SAFECLICK, and otherwise the strongest candidate becomes current and work starts
     * on it.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
            Log.d(SafeClickManager.class.getSimpleName(), "handlerStopScanning foundDevicesList.size():" + foundDevices.size() + ",isNeededAddNewSafeClick:" + addNewSafeClick + ",lastConnectedSafeClickMacAddress:" + lastConnectedAddress);
            logger.info("handlerStopScanning foundDevicesList.size():" + foundDevices.size() + ",isNeededAddNewSafeClick:" + addNewSafeClick + ",lastConnectedSafeClickMacAddress:" + lastConnectedAddress);
            if (foundDevices.size() == 0) {
                postState(SafeClickState.SAFECLICK_CAN_NOT_FIND_ANY, true);
            } else {
                if (safeClickState == SafeClickState.SAFECLICK_SCAN_GIVEN_SAFECLICK) {
                    postState(SafeClickState.SAFECLICK_FOUND_GIVEN_SAFECLICK, true);
                } else {
                    Collections.sort(foundDevices);
                    setCurrentSafeclick(foundDevices.get(0));
                    startWorkWithSafeClick();
                }
            }

        }
    };
    /**
     * Posted on commandHandler, so it already runs on the state thread and can change state
     * directly.
     */
    private Runnable notFoundRunnable = new Runnable() {
        @Override
        public void run() {
            postState(SafeClickState.SAFECLICK_SCAN_TO_CONNECT_GIVEN_SAFECLICK, false);
        }
    };
    /**
     * Re-runs initialization 5 s after the adapter reports STATE_ON, keeping the pairing mode in
     * effect at that time.
     */
    private Runnable reinitializeRunnable = new Runnable() {
        @Override
        public void run() {
            initializeSafeClickAndConnect(addNewSafeClick);
        }
    };
    /**
     * When a setting changes while connected, each persisted command whose key appears in the
     * changed data is re-sent. It calls executeCommand directly on the event-bus thread instead of
     * queueing, so these writes do not wait for the semaphore.
     */
    private ProgressListener<ProgressTopic, HashMap<String, String>> settingsListener = new ProgressListener<ProgressTopic, HashMap<String, String>>() {
        @Override
        public void onProgress(ProgressTopic topic, String action, HashMap<String, String> data) {
            super.onProgress(topic, action, data);
            if (TextUtils.equals(SettingsActions.ACTION_SETTING_CHANGED, action) && isSafeClickConnected()) {
                List<Pair<String, BleWriteRequest>> pairs = safeClickProfile.getPersistedCommands();
                if (pairs != null) {
                    for (Pair<String, BleWriteRequest> pair : pairs) {
                        if (data.containsKey(pair.first)) {
                            logger.info("settings changed, before write characteristic execution");
                            executeCommand(new WriteCharacteristicCommand(pair.second));
                        }
                    }
                }
            }
        }
    };
}
