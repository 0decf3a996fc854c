package io.voodoo.paper2.qrscanner;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/**
 * Unity-facing bridge to the Google Code Scanner. The current activity is taken from
 * {@code com.unity3d.player.UnityPlayer.currentActivity} by reflection.
 *
 * <p>The scanner module is installed through {@code ModuleInstallClient.installModules(...)}
 * before {@code startScan} is called; the scan only starts once the module is available.
 */
public final class Paper2QrScanner {
	private static final String TAG = "Paper2QrScanner";

	/**
	 * An empty string means no result: no activity, install cancelled or failed, scan cancelled or
	 * failed.
	 */
	public interface Listener {
		void onResult(String value);
	}

	private static Activity currentUnityActivity() {
		try {
			// Reflection avoids a compile-time dependency on Unity. A missing class or field, or a
			// failed cast, returns null instead of throwing.
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			Field currentActivity = unityPlayer.getDeclaredField("currentActivity");
			return (Activity) currentActivity.get(null);
		} catch (Throwable error) {
			Log.w(TAG, "Failed to resolve UnityPlayer.currentActivity", error);
			return null;
		}
	}

	/**
	 * Ensures the on-demand GMS scanner module is installed, then launches the scan UI.
	 * If the module is already present the scan starts right away; otherwise it starts
	 * once the install reports completed. Cancel or failure of the install delivers "".
	 */
	private static void installScannerThenScan(final Activity activity, final GmsBarcodeScanner scanner, final Listener listener) {
		final ModuleInstallClient moduleInstall = ModuleInstall.getClient(activity);
		// Tracks the download progress; unregistered once the install reaches a final state.
		InstallStatusListener installListener = new InstallStatusListener() {
			@Override
			public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
				int state = update.getInstallState();
				if (state == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED) {
					// Unregister before scanning so that no later status update can start a second
					// scan.
					moduleInstall.unregisterListener(this);
					startScan(scanner, listener);
				} else if (state == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED
						|| state == ModuleInstallStatusUpdate.InstallState.STATE_FAILED) {
					moduleInstall.unregisterListener(this);
					Log.w(TAG, "Scanner module install ended in state " + state);
					listener.onResult("");
				}
			}
		};

		ModuleInstallRequest request = ModuleInstallRequest.newBuilder()
				.addApi(scanner)
				.setListener(installListener)
				.build();
		moduleInstall.installModules(request)
				.addOnSuccessListener(response -> {
					// If the module still has to be downloaded, nothing happens here. The status
					// listener starts the scan once the state reaches completed.
					if (response.areModulesAlreadyInstalled()) {
						// Module already on the device — no listener will fire, so clean up and scan.
						moduleInstall.unregisterListener(installListener);
						startScan(scanner, listener);
					}
				})
				.addOnFailureListener(error -> {
					Log.w(TAG, "Scanner module install request failed", error);
					moduleInstall.unregisterListener(installListener);
					listener.onResult("");
				});
	}

	/**
	 * Launches the external GMS scanner activity for the active Unity activity. Result delivery
	 * is asynchronous; cancel / failure delivers "" so the caller can treat it as "no scan".
	 */
	public static void scan(final Listener listener) {
		final Activity activity = currentUnityActivity();
		if (activity == null) {
			Log.w(TAG, "scan: UnityPlayer.currentActivity is null");
			listener.onResult("");
			return;
		}

		// The GMS client and the install request are created on the UI thread. Only the
		// missing-activity path above calls the listener on the caller's own thread.
		activity.runOnUiThread(() -> {
			GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
					.setBarcodeFormats(Barcode.FORMAT_QR_CODE)
					.build();
			GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
			installScannerThenScan(activity, scanner, listener);
		});
	}

	private static void startScan(final GmsBarcodeScanner scanner, final Listener listener) {
		scanner.startScan()
				.addOnSuccessListener(barcode -> listener.onResult(barcode.getRawValue() != null ? barcode.getRawValue() : ""))
				.addOnCanceledListener(() -> listener.onResult(""))
				.addOnFailureListener(error -> {
					Log.w(TAG, "scan failed", error);
					listener.onResult("");
				});
	}
}
