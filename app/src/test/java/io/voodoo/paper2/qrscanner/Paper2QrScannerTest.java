/*
 * Checks Paper2QrScanner.scan against mocked ML Kit barcode scanner and module install clients.
 * The callback receives the barcode's raw value, or "" when there is no activity, the install
 * fails or the scan is canceled. With an install response whose session id is 0 the scan starts
 * straight away. With any other id it waits until the install listener reports completion, then
 * unregisters that listener. The static factories are stubbed before the app launches, and each
 * test's callback results collect in `results`.
 */
package io.voodoo.paper2.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.unity3d.player.UnityPlayer;

import io.voodoo.paper2.AppLaunch;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Paper2QrScannerTest {

    /**
     * One scanner is returned for any context and options, so every scan goes through it.
     */
    private final GmsBarcodeScanner scanner = mock(GmsBarcodeScanner.class);
    private final ModuleInstallClient moduleInstall = mock(ModuleInstallClient.class);
    private final List<String> results = new ArrayList<>();
    private MockedStatic<GmsBarcodeScanning> scanning;
    private MockedStatic<ModuleInstall> install;

    @Before
    public void launchAppWithMockedClients() throws Exception {
        // The static mocks are opened before the launch so that any client lookup during or after
        // startup gets the mocks.
        scanning = mockStatic(GmsBarcodeScanning.class);
        scanning.when(() -> GmsBarcodeScanning.getClient(any(Context.class), any(GmsBarcodeScannerOptions.class)))
                .thenReturn(scanner);
        install = mockStatic(ModuleInstall.class);
        // Both getClient overloads are stubbed, so the same mock comes back whichever one the
        // class calls.
        install.when(() -> ModuleInstall.getClient(any(Activity.class))).thenReturn(moduleInstall);
        install.when(() -> ModuleInstall.getClient(any(Context.class))).thenReturn(moduleInstall);
        AppLaunch.launcher();
    }

    @After
    public void closeMocks() {
        // Static mocks must be closed before the next test opens them again on this thread.
        scanning.close();
        install.close();
    }

    /**
     * Starts a scan, then runs the Task callbacks it queued on the main looper.
     */
    private void scanAndIdle() {
        Paper2QrScanner.scan(results::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Barcode barcode(String rawValue) {
        Barcode barcode = mock(Barcode.class);
        when(barcode.getRawValue()).thenReturn(rawValue);
        return barcode;
    }

    @Test
    public void installedModuleScansAndDeliversTheRawValue() {
        // Session id 0: the scan starts and delivers its value within the same idle.
        when(moduleInstall.installModules(any())).thenReturn(Tasks.forResult(new ModuleInstallResponse(0)));
        Barcode barcode = barcode("https://example.com/friend/42");
        when(scanner.startScan()).thenReturn(Tasks.forResult(barcode));

        scanAndIdle();

        assertEquals(List.of("https://example.com/friend/42"), results);
    }

    @Test
    public void noActivityAnswersEmptyAtOnce() {
        // With no activity the answer "" arrives synchronously, with no idle needed, and no
        // install is requested.
        UnityPlayer.currentActivity = null;

        Paper2QrScanner.scan(results::add);

        assertEquals(List.of(""), results);
        verify(moduleInstall, never()).installModules(any());
    }

    @Test
    public void installFinishingLaterScansOnceWhenCompleted() {
        ArgumentCaptor<ModuleInstallRequest> request = ArgumentCaptor.forClass(ModuleInstallRequest.class);
        // The captor gives access to the listener attached to the install request, so the test can
        // feed it status updates itself.
        when(moduleInstall.installModules(request.capture())).thenReturn(Tasks.forResult(new ModuleInstallResponse(7)));
        Barcode barcode = barcode("code");
        when(scanner.startScan()).thenReturn(Tasks.forResult(barcode));

        scanAndIdle();
        // Session 7 makes the class wait for the listener, so no scan has started yet.
        verify(scanner, never()).startScan();
        // A DOWNLOADING update must not start the scan; only the COMPLETED update that follows it
        // does.
        request.getValue().getListener().onInstallStatusUpdated(
                new ModuleInstallStatusUpdate(7, ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING, 10L, 100L, 0));
        request.getValue().getListener().onInstallStatusUpdated(
                new ModuleInstallStatusUpdate(7, ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED, 100L, 100L, 0));
        shadowOf(Looper.getMainLooper()).idle();

        verify(scanner, times(1)).startScan();
        verify(moduleInstall).unregisterListener(request.getValue().getListener());
        assertEquals(List.of("code"), results);
    }

    @Test
    public void failedInstallOrCanceledScanAnswersEmpty() {
        ArgumentCaptor<ModuleInstallRequest> request = ArgumentCaptor.forClass(ModuleInstallRequest.class);
        // Three installs in turn: session 3, which then reports failure; a failed install task;
        // then session 0. Every scan is canceled.
        when(moduleInstall.installModules(request.capture()))
                .thenReturn(Tasks.forResult(new ModuleInstallResponse(3)))
                .thenReturn(Tasks.forException(new ApiException(new Status(17))))
                .thenReturn(Tasks.forResult(new ModuleInstallResponse(0)));
        when(scanner.startScan()).thenReturn(Tasks.forCanceled());

        scanAndIdle();
        // A FAILED update answers "" directly from the listener, with no idle needed afterwards.
        request.getValue().getListener().onInstallStatusUpdated(
                new ModuleInstallStatusUpdate(3, ModuleInstallStatusUpdate.InstallState.STATE_FAILED, 0L, 100L, 1));
        assertEquals(List.of(""), results);

        // The install task itself fails, so the answer is "" and no scan is started.
        scanAndIdle();
        assertEquals(List.of("", ""), results);
        verify(scanner, never()).startScan();

        // The install is already done, so exactly one scan runs. It is canceled, which also
        // answers "".
        scanAndIdle();
        verify(scanner).startScan();
        assertEquals(List.of("", "", ""), results);
    }
}
