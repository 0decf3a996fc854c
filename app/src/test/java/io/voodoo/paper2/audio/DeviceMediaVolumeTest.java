/*
 * Checks DeviceMediaVolume: with no Bluetooth output, a music volume of 0 counts as silent, and
 * each change is reported to the Unity object and method given to start. Messages to Unity are
 * expected as log lines under the tag "Unity", in the form UnitySendMessage(object, method,
 * value), and are read back from Robolectric's log. The class keeps its state in static fields, so
 * @Before resets them through reflection before each test.
 */
package io.voodoo.paper2.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import io.voodoo.paper2.AppLaunch;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceMediaVolumeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);

    // The tracker's state is static, as in one app process: each test starts from a new process.
    @Before
    public void newProcess() throws Exception {
        // Names and values must match DeviceMediaVolume's declared fields: a renamed field makes
        // getDeclaredField throw NoSuchFieldException and fails every test. musicVolume starts at
        // 1, which is not silent.
        Object[][] initial = {
                {"started", false}, {"receiverRegistered", false}, {"devicesRegistered", false},
                {"appContext", null}, {"audioManager", null}, {"musicVolume", 1},
                {"bluetoothOutput", false}, {"silent", false},
                {"unityGameObject", "DeviceMediaVolumeCallback"}, {"unityMethod", "OnSilentChanged"}};
        for (Object[] field : initial) {
            Field f = DeviceMediaVolume.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
        // With no current activity, start is expected to fail until the app is launched, as the
        // first test checks.
        UnityPlayer.currentActivity = null;
        // A music volume of 5 makes the starting state not silent.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /**
     * Sets the music volume, then broadcasts a volume change for the given stream type. The stream
     * type can differ from the one that changed, and idling runs the receiver.
     */
    private void volumeChanged(int volume, int streamType) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", streamType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String message(String gameObject, String method, String value) {
        return "UnitySendMessage(" + gameObject + ", " + method + ", " + value + ")";
    }

    @Test
    public void tellsUnityWhenTheGameTurnsSilentAndBack() throws Exception {
        // No activity has been launched yet, so start returns false.
        assertFalse(DeviceMediaVolume.start("Audio", "OnSilent"));

        AppLaunch.launcher();
        assertTrue(DeviceMediaVolume.start("Audio", "OnSilent"));
        assertFalse(DeviceMediaVolume.isSilent());

        volumeChanged(0, AudioManager.STREAM_MUSIC);
        assertTrue(DeviceMediaVolume.isSilent());
        assertEquals(List.of(message("Audio", "OnSilent", "1")), unityMessages());

        // This volume change comes with no broadcast. One second of looper time is still enough
        // for the class to notice it and send "0".
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(DeviceMediaVolume.isSilent());
        assertEquals(List.of(message("Audio", "OnSilent", "1"), message("Audio", "OnSilent", "0")), unityMessages());
    }

    @Test
    public void bluetoothOutputKeepsVolumeZeroFromBeingSilent() throws Exception {
        AppLaunch.launcher();
        assertTrue(DeviceMediaVolume.start("Audio", "OnSilent"));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // Adds a Bluetooth A2DP output and idles so the device callback runs before the volume
        // drops.
        shadowOf(audioManager).addOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();

        volumeChanged(0, AudioManager.STREAM_MUSIC);
        assertFalse(DeviceMediaVolume.isSilent());
        // Volume 0 with a Bluetooth output is not silent, so no message is sent.
        assertEquals(List.of(), unityMessages());

        shadowOf(audioManager).removeOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the only Bluetooth output while the volume is 0 makes the game silent at that
        // moment and sends "1".
        assertTrue(DeviceMediaVolume.isSilent());
        assertEquals(List.of(message("Audio", "OnSilent", "1")), unityMessages());
    }

    @Test
    public void otherStreamsAreIgnoredAndARepeatStartRetargets() throws Exception {
        AppLaunch.launcher();
        assertTrue(DeviceMediaVolume.start("Audio", "OnSilent"));

        // The music volume is now 0, yet nothing changes: the broadcast names the ring stream, and
        // no looper time passes for any other check to run.
        volumeChanged(0, AudioManager.STREAM_RING);
        assertFalse(DeviceMediaVolume.isSilent());
        assertEquals(List.of(), unityMessages());

        // A second start returns true and sends later messages to the new object and method.
        assertTrue(DeviceMediaVolume.start("Menu", "OnMuted"));
        volumeChanged(0, AudioManager.STREAM_MUSIC);
        assertEquals(List.of(message("Menu", "OnMuted", "1")), unityMessages());
    }
}
