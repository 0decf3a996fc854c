/*
 * Checks StickyIdBlockStore against a mocked Block Store client under Robolectric: what a
 * retrieval leaves as state, id and recorded result, when ensureStored writes, and what delete and
 * isAvailable record. Each test replaces the static Blockstore.getClient so every lookup by the
 * class returns the same mock `client`, and answers come back as Tasks. Because of that, each call
 * is followed by idling the main looper before anything is asserted. Outcomes are read back from
 * the "voodoo_identity_backup_metrics" preferences, where the class records them as strings and
 * booleans.
 */
package io.voodoo.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickyIdBlockStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockstoreClient client = mock(BlockstoreClient.class);
    private MockedStatic<Blockstore> blockstore;

    @Before
    public void mockBlockstoreClient() {
        blockstore = mockStatic(Blockstore.class);
        // any(Context.class) matches the application context and an activity alike, so whichever
        // context the class passes gets the mock.
        blockstore.when(() -> Blockstore.getClient(any(Context.class))).thenReturn(client);
        // Every write succeeds with a finished task by default, so the tests that only count
        // storeBytes calls need no stubbing of their own.
        when(client.storeBytes(any())).thenReturn(Tasks.forResult(8));
    }

    @After
    public void closeMock() {
        blockstore.close();
    }

    /**
     * A null id gives an empty data map, which models nothing stored. Any other id gives one entry
     * under BLOCK_STORE_KEY holding the id's UTF-8 bytes, so stored("   ") models a
     * whitespace-only entry.
     */
    private static RetrieveBytesResponse stored(String id) {
        RetrieveBytesResponse response = mock(RetrieveBytesResponse.class);
        Map<String, RetrieveBytesResponse.BlockstoreData> entries = Collections.emptyMap();
        if (id != null) {
            RetrieveBytesResponse.BlockstoreData data = mock(RetrieveBytesResponse.BlockstoreData.class);
            when(data.getBytes()).thenReturn(id.getBytes(StandardCharsets.UTF_8));
            entries = Collections.singletonMap(StickyIdBlockStore.BLOCK_STORE_KEY, data);
        }
        when(response.getBlockstoreDataMap()).thenReturn(entries);
        return response;
    }

    /**
     * The file name has to match the one the class writes its results to, or every metric read
     * returns the default.
     */
    private SharedPreferences metrics() {
        return context.getSharedPreferences("voodoo_identity_backup_metrics", Context.MODE_PRIVATE);
    }

    /**
     * Task completion listeners land as main-looper work under Robolectric, so results only show
     * after this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retrieveFindsTheStoredId() {
        RetrieveBytesResponse response = stored("sticky-123");
        when(client.retrieveBytes(any(RetrieveBytesRequest.class)))
                .thenReturn(Tasks.forResult(response));

        StickyIdBlockStore.startRetrieve(context);
        idle();

        assertEquals(StickyIdBlockStore.STATE_FOUND, StickyIdBlockStore.getRetrieveState());
        assertEquals("sticky-123", StickyIdBlockStore.getRetrievedId());
        assertEquals(StickyIdBlockStore.RESULT_FOUND, metrics().getString(StickyIdBlockStore.KEY_LAST_RETRIEVE_RESULT, null));
    }

    @Test
    public void retrieveOutcomes() {
        RetrieveBytesResponse empty = stored(null);
        RetrieveBytesResponse blank = stored("   ");
        TaskCompletionSource<RetrieveBytesResponse> pending = new TaskCompletionSource<>();
        // Consecutive stubs: the first call gets the empty map, the second the blank id, the third
        // a failure, and the fourth and any later call the task that never completes on its own.
        when(client.retrieveBytes(any(RetrieveBytesRequest.class)))
                .thenReturn(Tasks.forResult(empty))
                .thenReturn(Tasks.forResult(blank))
                .thenReturn(Tasks.forException(new IllegalStateException("no service")))
                .thenReturn(pending.getTask());

        // Both an empty map and a whitespace-only id are expected to count as EMPTY with a null
        // retrieved id.
        for (int i = 0; i < 2; i++) {
            StickyIdBlockStore.startRetrieve(context);
            idle();
            assertEquals(StickyIdBlockStore.STATE_EMPTY, StickyIdBlockStore.getRetrieveState());
            assertNull(StickyIdBlockStore.getRetrievedId());
            assertEquals(StickyIdBlockStore.RESULT_EMPTY, metrics().getString(StickyIdBlockStore.KEY_LAST_RETRIEVE_RESULT, null));
        }

        // The third answer is a failed task, which is expected to give STATE_FAILED and
        // RESULT_FAILED.
        StickyIdBlockStore.startRetrieve(context);
        idle();
        assertEquals(StickyIdBlockStore.STATE_FAILED, StickyIdBlockStore.getRetrieveState());
        assertEquals(StickyIdBlockStore.RESULT_FAILED, metrics().getString(StickyIdBlockStore.KEY_LAST_RETRIEVE_RESULT, null));

        // A second start while the first is pending starts nothing.
        StickyIdBlockStore.startRetrieve(context);
        StickyIdBlockStore.startRetrieve(context);
        assertEquals(StickyIdBlockStore.STATE_PENDING, StickyIdBlockStore.getRetrieveState());
        // Four calls in total: three from the earlier starts and one from the first of the two
        // starts just above. The second start made no call because the first was still pending.
        verify(client, times(4)).retrieveBytes(any(RetrieveBytesRequest.class));
        // Completing the pending task after the fact still updates the retrieved id once the
        // looper is idled.
        pending.setResult(stored("late"));
        idle();
        assertEquals("late", StickyIdBlockStore.getRetrievedId());
    }

    /**
     * Stubs whether end-to-end encryption is available and what Block Store holds now, then runs
     * ensureStored and drains its callbacks.
     */
    private void ensureStored(boolean e2ee, RetrieveBytesResponse current, String id) {
        when(client.isEndToEndEncryptionAvailable()).thenReturn(Tasks.forResult(e2ee));
        when(client.retrieveBytes(any(RetrieveBytesRequest.class)))
                .thenReturn(Tasks.forResult(current));
        StickyIdBlockStore.ensureStored(context, id);
        idle();
    }

    private String lastStoreResult() {
        return metrics().getString(StickyIdBlockStore.KEY_LAST_STORE_RESULT, null);
    }

    @Test
    public void ensureStoredWritesOnlyWhatIsMissingOrDifferent() {
        // The captor records every argument passed to storeBytes, and getValue returns the most
        // recent one.
        ArgumentCaptor<StoreBytesData> data = ArgumentCaptor.forClass(StoreBytesData.class);

        RetrieveBytesResponse nothing = stored(null);
        // Nothing stored and E2EE available: one write of the id's bytes with cloud backup on,
        // recorded as STORED with KEY_CLOUD_BACKUP true.
        ensureStored(true, nothing, "id-1");
        verify(client, times(1)).storeBytes(data.capture());
        assertEquals("id-1", new String(data.getValue().getBytes(), StandardCharsets.UTF_8));
        assertTrue(data.getValue().shouldBackupToCloud());
        assertEquals(StickyIdBlockStore.RESULT_STORED, lastStoreResult());
        assertTrue(metrics().getBoolean(StickyIdBlockStore.KEY_CLOUD_BACKUP, false));

        RetrieveBytesResponse same = stored("id-1");
        // The same id is stored and E2EE is still available, so no write happens: the call count
        // stays at 1 and the result is UNCHANGED.
        ensureStored(true, same, "id-1");
        assertEquals(StickyIdBlockStore.RESULT_UNCHANGED, lastStoreResult());
        verify(client, times(1)).storeBytes(any());

        RetrieveBytesResponse other = stored("id-0");
        // A different id is stored and E2EE is off, so the id is written with cloud backup off,
        // recorded as REPLACED with KEY_CLOUD_BACKUP false.
        ensureStored(false, other, "id-1");
        verify(client, times(2)).storeBytes(data.capture());
        assertFalse(data.getValue().shouldBackupToCloud());
        assertEquals(StickyIdBlockStore.RESULT_REPLACED, lastStoreResult());
        assertFalse(metrics().getBoolean(StickyIdBlockStore.KEY_CLOUD_BACKUP, true));

        // The same id once E2EE becomes available while backup is off is stored again.
        ensureStored(true, same, "id-1");
        // The count reaches 3 only because the step above left KEY_CLOUD_BACKUP false, so these
        // steps must keep their order.
        verify(client, times(3)).storeBytes(data.capture());
        assertTrue(data.getValue().shouldBackupToCloud());
        assertEquals(StickyIdBlockStore.RESULT_STORED, lastStoreResult());
    }

    @Test
    public void ensureStoredWithAnUnreadableEntryStoresNothing() {
        // The current entry cannot be read, so there is nothing to compare the id with. The
        // expected outcome is FAILED with no write at all.
        when(client.isEndToEndEncryptionAvailable()).thenReturn(Tasks.forResult(true));
        when(client.retrieveBytes(any(RetrieveBytesRequest.class)))
                .thenReturn(Tasks.forException(new IllegalStateException("no service")));

        StickyIdBlockStore.ensureStored(context, "id-1");
        idle();

        assertEquals(StickyIdBlockStore.RESULT_FAILED, lastStoreResult());
        verify(client, never()).storeBytes(any());
    }

    @Test
    public void deleteAndAvailability() {
        // commit() writes synchronously, so the flag is in place before delete runs and the test
        // can see that delete clears it.
        metrics().edit().putBoolean(StickyIdBlockStore.KEY_CLOUD_BACKUP, true).commit();
        when(client.deleteBytes(any())).thenReturn(Tasks.forResult(true));

        StickyIdBlockStore.delete(context);
        idle();
        assertEquals(StickyIdBlockStore.RESULT_DELETED, lastStoreResult());
        assertFalse(metrics().getBoolean(StickyIdBlockStore.KEY_CLOUD_BACKUP, true));

        // No Play services here.
        assertFalse(StickyIdBlockStore.isAvailable(context));
        // contains() tells a false that was actually written apart from a missing key, since both
        // would read as false with a default of false.
        assertTrue(metrics().contains(StickyIdBlockStore.KEY_AVAILABLE));
        assertFalse(metrics().getBoolean(StickyIdBlockStore.KEY_AVAILABLE, true));
    }
}
