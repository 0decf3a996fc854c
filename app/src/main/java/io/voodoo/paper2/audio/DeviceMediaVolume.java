/*
 * Tracks whether media playback is inaudible, meaning the music stream volume is zero and no
 * Bluetooth output is in use, and tells Unity through reflection whenever that flag flips. start()
 * captures the application context and AudioManager, registers an audio-device callback and a
 * volume-changed broadcast receiver, seeds the state without notifying, then runs a one-second
 * poll on the main looper. The receiver and the poll refresh only the volume, the device callback
 * refreshes only Bluetooth, and refresh() does both; all of them pass through refreshState, which
 * compares against the shared volatile silent flag. A failure during start unwinds every
 * registration through rollback().
 */
package io.voodoo.paper2.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Tracks device MUSIC volume and Bluetooth output, pushes one Unity notify per
 * state change.
 */
public final class DeviceMediaVolume {
    private static final String TAG = "DeviceMediaVolume";

    private static final String DefaultUnityObject = "DeviceMediaVolumeCallback";
    private static final String DefaultUnityMethod = "OnSilentChanged";
    /**
     * Delay before the first poll after start and between later polls, in milliseconds.
     */
    private static final int PollIntervalMs = 1000;

    /**
     * Runs the poll, the device callbacks and every Unity notify on the main thread.
     */
    private static final Handler MainHandler = new Handler(Looper.getMainLooper());

    private static Context appContext;
    private static AudioManager audioManager;

    /**
     * started gates the poll loop and Unity notifies; the two registered flags tell rollback which
     * unregistration to attempt.
     */
    private static boolean started;
    private static boolean receiverRegistered;
    private static boolean devicesRegistered;
    /**
     * Latches after the first hot-path error so repeated failures are logged once; nothing resets
     * it, not even rollback.
     */
    private static boolean loggedHotPathError;

    /**
     * Last read volume, reused by device-only refreshes that do not read it again; the initial 1
     * counts as audible.
     */
    private static int musicVolume = 1;
    private static boolean bluetoothOutput;

    // music volume is zero AND no Bluetooth output is active
    private static volatile boolean silent;

    private static String unityGameObject = DefaultUnityObject;
    private static String unityMethod = DefaultUnityMethod;

    // Broadcast sent when a stream volume changes, and its stream-type extra.
    private static final String VolumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";
    private static final String ExtraVolumeStreamType = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    /**
     * Reschedules itself only while pumpVolumePoll reports tracking is still on; rollback also
     * removes any pending run.
     */
    private static final Runnable VolumePoll = new Runnable() {
        @Override
        public void run() {
            if (!pumpVolumePoll()) {
                return;
            }

            MainHandler.postDelayed(this, PollIntervalMs);
        }
    };

    private static final BroadcastReceiver VolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null) {
                    return;
                }

                // A broadcast with no stream-type extra defaults to STREAM_MUSIC and so still
                // triggers a refresh.
                if (intent.getIntExtra(ExtraVolumeStreamType, AudioManager.STREAM_MUSIC)
                        != AudioManager.STREAM_MUSIC) {
                    return;
                }

                refreshVolume();
            }
            catch (Throwable t) {
                logHotPath("volume receiver failed", t);
            }
        }
    };

    private static final AudioDeviceCallback DeviceCallback = new AudioDeviceCallback() {
        // Both added and removed events rescan all outputs instead of inspecting the passed
        // arrays.
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            try { refreshDevices(); } catch (Throwable t) { logHotPath("onAudioDevicesAdded failed", t); }
        }

        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            try { refreshDevices(); } catch (Throwable t) { logHotPath("onAudioDevicesRemoved failed", t); }
        }
    };

    private DeviceMediaVolume() {}

    // Application context of Unity's current activity, looked up by reflection.
    private static Context applicationContext() {
        // Returns null when the Unity class or field is absent, no activity is current, or
        // reflection throws; start() then returns false.
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getDeclaredField("currentActivity");
            currentActivity.setAccessible(true);
            Activity activity = (Activity)currentActivity.get(null);
            return activity != null ? activity.getApplicationContext() : null;
        }
        catch (Throwable t) {
            Log.w(TAG, "applicationContext failed", t);
            return null;
        }
    }

    // True when A2DP or SCO is on, or any Bluetooth/LE output device is present.
    private static boolean hasBluetoothOutput() {
        // The A2DP and SCO flags are checked first; the output scan only runs when neither is on.
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            return true;
        }

        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (outputs == null) {
            return false;
        }

        for (AudioDeviceInfo device : outputs) {
            if (device == null) {
                continue;
            }
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    return true;
            }
        }
        return false;
    }

    /**
     * Volatile read, so it can be called from any thread without the class lock.
     */
    public static boolean isSilent() {
        return silent;
    }

    private static void logHotPath(String message, Throwable throwable) {
        if (loggedHotPathError) {
            return;
        }

        loggedHotPathError = true;
        Log.w(TAG, message, throwable);
    }

    // Calls UnityPlayer.UnitySendMessage through reflection.
    private static void notifyUnity(boolean isSilent) {
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayer.getMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class);
            // Silent is sent as "1" and audible as "0".
            sendMessage.invoke(null, unityGameObject, unityMethod, isSilent ? "1" : "0");
        }
        catch (Throwable t) {
            logHotPath("UnitySendMessage failed", t);
        }
    }

    private static void postNotify(final boolean isSilent) {
        // The value is captured when posted, so Unity receives the state that caused the change
        // even if silent flips again before this runs.
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyUnity(isSilent);
            }
        });
    }

    // Re-check `started` under the class lock so the poll loop ends once
    // rollback() has stopped tracking.
    private static boolean pumpVolumePoll() {
        // refreshVolume is also synchronized on the class, and the lock is reentrant, so the check
        // and the refresh happen as one step against rollback.
        synchronized (DeviceMediaVolume.class) {
            if (!started) {
                return false;
            }

            refreshVolume();
            return started;
        }
    }

    /**
     * Reads volume and Bluetooth and notifies on change; does nothing while audioManager is null,
     * before start or after rollback.
     */
    public static synchronized void refresh() {
        refreshState(true, true, true);
    }

    private static synchronized void refreshDevices() {
        refreshState(false, true, true);
    }

    private static void refreshState(boolean refreshVolume, boolean refreshBluetooth, boolean notify) {
        if (audioManager == null) {
            return;
        }

        try {
            if (refreshVolume) {
                musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            if (refreshBluetooth) {
                bluetoothOutput = hasBluetoothOutput();
            }

            // For example, volume 0 with no Bluetooth gives silent true; volume 0 with A2DP on, or
            // volume 3, gives false.
            boolean newSilent = musicVolume <= 0 && !bluetoothOutput;
            boolean changed = newSilent != silent;
            silent = newSilent;

            // The seeding call in start passes notify false and runs while started is still false,
            // so the first state is never sent.
            if (notify && changed && started) {
                postNotify(silent);
            }
        }
        catch (Throwable t) {
            logHotPath("refreshState failed", t);

            // On any read failure the state falls back to audible, and Unity is told only when it
            // had last been silent.
            boolean previous = silent;
            silent = false;
            if (notify && previous && started) {
                postNotify(false);
            }
        }
    }

    private static synchronized void refreshVolume() {
        refreshState(true, false, true);
    }

    // RECEIVER_NOT_EXPORTED requires API 33+; if registering with it fails, fall back to EXPORTED.
    private static void registerVolumeReceiver(Context context) {
        IntentFilter filter = new IntentFilter(VolumeChangedAction);

        // Android 13 and later need an explicit export flag; earlier versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                context.registerReceiver(VolumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            catch (Throwable t) {
                Log.w(TAG, "RECEIVER_NOT_EXPORTED failed, retrying EXPORTED", t);
                // An exception from this fallback propagates to start(), which then rolls back.
                context.registerReceiver(VolumeReceiver, filter, Context.RECEIVER_EXPORTED);
            }
        }
        else {
            context.registerReceiver(VolumeReceiver, filter);
        }
    }

    /**
     * Only called from start(), which already holds the class lock; silent is cleared without
     * notifying Unity.
     */
    private static void rollback() {
        MainHandler.removeCallbacks(VolumePoll);

        if (devicesRegistered && audioManager != null) {
            try {
                audioManager.unregisterAudioDeviceCallback(DeviceCallback);
            }
            catch (Throwable t) {
                // The flag is cleared even if unregistration throws, so a later start registers
                // afresh.
                Log.w(TAG, "unregisterAudioDeviceCallback failed", t);
            }
            devicesRegistered = false;
        }

        if (receiverRegistered && appContext != null) {
            try {
                appContext.unregisterReceiver(VolumeReceiver);
            }
            catch (Throwable t) {
                Log.w(TAG, "unregisterReceiver failed", t);
            }
            receiverRegistered = false;
        }

        audioManager = null;
        appContext = null;
        started = false;
        silent = false;
    }

    // Non-empty arguments replace the notify target, also on a repeat call;
    // null or empty arguments keep the current one.
    public static synchronized boolean start(String gameObject, String method) {
        // Non-empty arguments replace the notify target, also on a repeat call; null or empty
        // arguments keep the current one.
        if (gameObject != null && gameObject.length() > 0) {
            unityGameObject = gameObject;
        }

        if (method != null && method.length() > 0) {
            unityMethod = method;
        }

        if (started) {
            return true;
        }

        // Nothing has been acquired on these early returns, so no rollback is needed, though a new
        // target set above is kept.
        Context context = applicationContext();
        if (context == null) {
            return false;
        }

        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return false;
        }

        // Assigned before registering so that rollback can unregister through them if a later step
        // fails.
        appContext = context;
        audioManager = manager;

        try {
            manager.registerAudioDeviceCallback(DeviceCallback, MainHandler);
            devicesRegistered = true;

            // The receiver is registered on the application context, the same one rollback later
            // unregisters it from.
            registerVolumeReceiver(context);
            receiverRegistered = true;

            // Seed the initial state without notifying Unity.
            refreshState(true, true, false);

            // started flipped last so a failed start never leaves the flag set,
            // failure rolls back every resource already acquired.
            started = true;
            MainHandler.postDelayed(VolumePoll, PollIntervalMs);
            return true;
        }
        catch (Throwable t) {
            Log.w(TAG, "start failed", t);
            rollback();
            return false;
        }
    }
}
