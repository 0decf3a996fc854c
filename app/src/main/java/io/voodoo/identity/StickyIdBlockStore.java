package io.voodoo.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.nio.charset.Charset;
import java.util.Collections;

/**
 * Keeps a secondary copy of the sticky id in the Google Block Store. Cloud backup
 * (shouldBackupToCloud) is requested only when end-to-end encryption is available.
 * The outcome of every call is recorded in the backup metrics preferences.
 *
 * The retrieve state and the retrieved id are volatile so they can be polled from
 * another thread while the Block Store task completes.
 */
public final class StickyIdBlockStore {

    private static final String TAG = "VoodooIdentity";
    public static final String BLOCK_STORE_KEY = "io.voodoo.identity.stickyid";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // retrieve state
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_FOUND = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_FAILED = 4;
    /**
     * sRetrieveState starts IDLE and only startRetrieve moves it on. It leaves PENDING only
     * through the success, failure or synchronous-exception paths below.
     */
    private static volatile int sRetrieveState = STATE_IDLE;
    // id found by the last retrieve, or null
    private static volatile String sRetrievedId;

    // backup metrics keys
    public static final String KEY_AVAILABLE = "blockstore_available";
    public static final String KEY_E2EE = "blockstore_e2ee";
    public static final String KEY_CLOUD_BACKUP = "blockstore_cloud_backup";
    public static final String KEY_LAST_RETRIEVE_RESULT = "blockstore_last_retrieve_result";
    public static final String KEY_LAST_STORE_RESULT = "blockstore_last_store_result";
    public static final String KEY_LAST_RETRIEVE_AT = "blockstore_last_retrieve_at";
    public static final String KEY_LAST_STORE_AT = "blockstore_last_store_at";

    // metric results
    public static final String RESULT_FOUND = "found";
    public static final String RESULT_EMPTY = "empty";
    public static final String RESULT_FAILED = "failed";
    public static final String RESULT_STORED = "stored";
    public static final String RESULT_REPLACED = "replaced";
    public static final String RESULT_UNCHANGED = "unchanged";
    public static final String RESULT_DELETED = "deleted";

    private StickyIdBlockStore() { }

    // ---- polled reads (volatile) ----

    /** @return sRetrieveState (IDLE/PENDING/FOUND/EMPTY/FAILED), a volatile read. */
    public static int getRetrieveState() {
        return sRetrieveState;
    }

    /** @return the id found in the Block Store, or null, a volatile read. */
    public static String getRetrievedId() {
        return sRetrievedId;
    }

    // ---- starts the background retrieve (async) ----

    /**
     * Starts a background Block Store retrieve; the result is read later through the getters above.
     */
    public static void startRetrieve(Context context) {
        // Never stack a second retrieve while one is pending.
        if (sRetrieveState == STATE_PENDING) {
            return;
        }

        // The id is cleared before the state becomes PENDING. A poller that sees PENDING therefore
        // never reads the previous retrieve's id. A failed retrieve leaves the id null.
        sRetrievedId = null;
        sRetrieveState = STATE_PENDING;
        // The listeners run after this method returns, so they hold the application context rather
        // than the caller's.
        final Context applicationContext = context.getApplicationContext();
        try {
            client(applicationContext).retrieveBytes(retrieveRequest())
                    .addOnSuccessListener(response -> {
                        String id = readId(response);
                        // The id is written before the state. A poller that sees FOUND then reads
                        // the matching id.
                        sRetrievedId = id;
                        sRetrieveState = (id != null) ? STATE_FOUND : STATE_EMPTY;
                        recordRetrieve(applicationContext, (id != null) ? RESULT_FOUND : RESULT_EMPTY);
                        Log.i(TAG, "[StickyIdBlockStore] Retrieve completed: " +
                                ((id != null) ? "sticky id found." : "no sticky id."));
                    })
                    .addOnFailureListener(e -> {
                        sRetrieveState = STATE_FAILED;
                        recordRetrieve(applicationContext, RESULT_FAILED);
                        Log.w(TAG, "[StickyIdBlockStore] Retrieve failed: " + e.getMessage());
                    });
        }
        catch (RuntimeException e) {
            sRetrieveState = STATE_FAILED;
            recordRetrieve(applicationContext, RESULT_FAILED);
            Log.w(TAG, "[StickyIdBlockStore] Retrieve failed: " + e.getMessage());
        }
    }

    /** Builds the client. */
    private static BlockstoreClient client(Context context) {
        return Blockstore.getClient(context);
    }

    /** Checks only whether Google Play services is available; the result is recorded in the metrics. */
    public static boolean isAvailable(Context context) {
        boolean available;
        try {
            available = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        }
        catch (RuntimeException e) {
            available = false;
            Log.w(TAG, "[StickyIdBlockStore] Google Play services check failed: " + e.getMessage());
        }
        metrics(context).edit().putBoolean(KEY_AVAILABLE, available).apply();
        return available;
    }

    /**
     * Stores the sticky id (secondary copy) when it is missing, differs, or still needs cloud backup.
     * Failures are only logged and recorded.
     */
    public static void ensureStored(final Context context, final String id) {
        final Context applicationContext = context.getApplicationContext();
        try {
            final BlockstoreClient client = client(applicationContext);
            // The read waits for the E2EE check to complete either way. A failed check counts as
            // no E2EE, so the store still runs, with cloud backup off.
            client.isEndToEndEncryptionAvailable().addOnCompleteListener(e2eeCheck -> {
                final boolean e2ee = e2eeCheck.isSuccessful() &&
                        Boolean.TRUE.equals(e2eeCheck.getResult());
                client.retrieveBytes(retrieveRequest()).addOnCompleteListener(read -> {
                    try {
                        if (!read.isSuccessful()) {
                            // Cannot tell what is already stored, never overwrite a backed-up id.
                            recordStore(applicationContext, RESULT_FAILED, e2ee, null);
                            Log.w(TAG, "[StickyIdBlockStore] Store skipped: could not read the current entry.");
                            return;
                        }

                        String currentId = readId(read.getResult());
                        // Replace when the stored VALUE differs, or when E2EE is available
                        // and the value is not yet marked for cloud backup.
                        boolean backupNeedsEnabling = e2ee &&
                                !metrics(applicationContext).getBoolean(KEY_CLOUD_BACKUP, false);
                        // id must be non-null; a null id throws here and is recorded as FAILED. A
                        // blank id reads back as null through readId, so it is never UNCHANGED and
                        // is rewritten on every call.
                        if (id.equals(currentId) && !backupNeedsEnabling) {
                            recordStore(applicationContext, RESULT_UNCHANGED, e2ee, null);
                            return;
                        }

                        // currentId == null means the Block Store held no value: a first store,
                        // not a replacement. Only a genuine value difference is "replaced".
                        boolean hadDifferentValue = (currentId != null) && !id.equals(currentId);
                        store(applicationContext, client, id, e2ee, hadDifferentValue);
                    }
                    catch (RuntimeException e) {
                        recordStore(applicationContext, RESULT_FAILED, e2ee, null);
                        Log.w(TAG, "[StickyIdBlockStore] Store failed: " + e.getMessage());
                    }
                });
            });
        }
        catch (RuntimeException e) {
            // A null e2ee leaves KEY_E2EE at its previous value.
            recordStore(applicationContext, RESULT_FAILED, null, null);
            Log.w(TAG, "[StickyIdBlockStore] Store failed: " + e.getMessage());
        }
    }

    /** Deletes the sticky id from the Block Store, silent-fail. */
    public static void delete(Context context) {
        final Context applicationContext = context.getApplicationContext();
        try {
            DeleteBytesRequest request = new DeleteBytesRequest.Builder()
                    .setKeys(Collections.singletonList(BLOCK_STORE_KEY))
                    .build();
            client(applicationContext).deleteBytes(request)
                    .addOnSuccessListener(ignored -> {
                        // Delete resets KEY_CLOUD_BACKUP, so the next ensureStored with E2EE
                        // stores again. It reports under the store keys and does not touch
                        // sRetrieveState or sRetrievedId.
                        recordStore(applicationContext, RESULT_DELETED, null, Boolean.FALSE);
                        Log.i(TAG, "[StickyIdBlockStore] Sticky id deleted from Block Store.");
                    })
                    .addOnFailureListener(e -> {
                        recordStore(applicationContext, RESULT_FAILED, null, null);
                        Log.w(TAG, "[StickyIdBlockStore] Delete failed: " + e.getMessage());
                    });
        }
        catch (RuntimeException e) {
            recordStore(applicationContext, RESULT_FAILED, null, null);
            Log.w(TAG, "[StickyIdBlockStore] Delete failed: " + e.getMessage());
        }
    }

    private static SharedPreferences metrics(Context context) {
        return context.getSharedPreferences("voodoo_identity_backup_metrics", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a null response, a missing key, null bytes or a whitespace-only value. A
     * non-blank id is returned untrimmed, e.g. " ab " stays " ab ".
     */
    private static String readId(RetrieveBytesResponse response) {
        if (response == null) {
            return null;
        }
        RetrieveBytesResponse.BlockstoreData data = response.getBlockstoreDataMap().get(BLOCK_STORE_KEY);
        if (data == null || data.getBytes() == null) {
            return null;
        }
        String id = new String(data.getBytes(), UTF8);
        return id.trim().isEmpty() ? null : id;
    }

    private static void recordRetrieve(Context context, String result) {
        metrics(context).edit()
                .putLong(KEY_LAST_RETRIEVE_AT, System.currentTimeMillis())
                .putString(KEY_LAST_RETRIEVE_RESULT, result)
                .apply();
    }

    /**
     * A null Boolean leaves that flag unchanged. apply() writes asynchronously, so an immediate
     * read in another process may not see it.
     */
    private static void recordStore(Context context, String result, Boolean e2ee, Boolean cloudBackup) {
        SharedPreferences.Editor edit = metrics(context).edit()
                .putLong(KEY_LAST_STORE_AT, System.currentTimeMillis())
                .putString(KEY_LAST_STORE_RESULT, result);
        if (e2ee != null) {
            edit.putBoolean(KEY_E2EE, e2ee);
        }
        if (cloudBackup != null) {
            edit.putBoolean(KEY_CLOUD_BACKUP, cloudBackup);
        }
        edit.apply();
    }

    private static RetrieveBytesRequest retrieveRequest() {
        return new RetrieveBytesRequest.Builder()
                .setKeys(Collections.singletonList(BLOCK_STORE_KEY))
                .build();
    }

    /**
     * shouldBackupToCloud follows e2ee. KEY_CLOUD_BACKUP is set to the same value only on success;
     * a failure keeps the previous flag.
     */
    private static void store(final Context context, final BlockstoreClient client,
            final String id, final boolean e2ee, final boolean replacing) {
        StoreBytesData data = new StoreBytesData.Builder()
                .setKey(BLOCK_STORE_KEY)
                .setBytes(id.getBytes(UTF8))
                .setShouldBackupToCloud(e2ee)
                .build();
        client.storeBytes(data)
                .addOnSuccessListener(ignored -> {
                    recordStore(context, replacing ? RESULT_REPLACED : RESULT_STORED, e2ee, e2ee);
                    // A replacement overwrites a different id, so it is logged as a warning.
                    if (replacing) {
                        Log.w(TAG, "[StickyIdBlockStore] Sticky id stored in Block Store over a DIFFERENT " +
                                "id (cloud backup " + (e2ee ? "on" : "off") +
                                "); the previous id is gone.");
                    }
                    else {
                        Log.i(TAG, "[StickyIdBlockStore] Sticky id stored in Block Store (cloud backup " +
                                (e2ee ? "on" : "off") + ").");
                    }
                })
                .addOnFailureListener(e -> {
                    recordStore(context, RESULT_FAILED, e2ee, null);
                    Log.w(TAG, "[StickyIdBlockStore] Store failed: " + e.getMessage());
                });
    }
}
