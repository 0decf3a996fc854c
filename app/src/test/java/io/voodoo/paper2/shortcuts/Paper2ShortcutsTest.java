/*
 * Feeds JSON payloads to Paper2Shortcuts.setDynamicShortcuts and reads back the dynamic shortcuts
 * held by Robolectric's ShortcutManager. The tests cover labels, icons chosen by iconKey, the view
 * intent for deeplinks and links, skipping of invalid entries, keeping the previous set when a
 * payload is malformed, and the per-activity cap.
 */
package io.voodoo.paper2.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import io.voodoo.paper2.AppLaunch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Paper2ShortcutsTest {

    private Activity activity;
    private ShortcutManager shortcutManager;

    @Before
    public void launchApp() throws Exception {
        // The app is launched first so a real activity supplies the package name and the
        // ShortcutManager.
        activity = AppLaunch.launcher().get();
        shortcutManager = activity.getSystemService(ShortcutManager.class);
    }

    /**
     * Builds one entry by string concatenation with no escaping, so the values must not contain
     * quotes. A null shortLabel leaves that field out entirely.
     */
    private static String entry(String id, String title, String uri, String actionKind, String shortLabel, String iconKey) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"uri\":\"" + uri + "\",\"actionKind\":\""
                + actionKind + "\"" + (shortLabel == null ? "" : ",\"shortLabel\":\"" + shortLabel + "\"")
                + ",\"iconKey\":\"" + iconKey + "\"}";
    }

    private static String payload(String... entries) {
        return "{\"shortcuts\":[" + String.join(",", entries) + "]}";
    }

    private List<String> publishedIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : shortcutManager.getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    @Test
    public void publishesEachValidEntryWithItsLabelsIconAndIntent() {
        // The fourth entry has an empty uri and is expected to be skipped. The other three are
        // published in payload order.
        Paper2Shortcuts.setDynamicShortcuts(payload(
                entry("gift", "Daily gift", "paper2://gift", "deeplink", "Gift", "gift"),
                entry("skins", "New skins", "https://example.com/skins", "link", null, "pen"),
                entry("news", "News", "https://example.com/news", "link", "News", "star"),
                entry("broken", "No uri", "", "link", "Broken", "cubey")));

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        assertEquals(List.of("gift", "skins", "news"), publishedIds());

        ShortcutInfo gift = shortcuts.get(0);
        // The short label comes from shortLabel and the long label from title. The iconKey "gift"
        // maps to ic_shortcut_gift_adaptive.
        assertEquals("Gift", gift.getShortLabel().toString());
        assertEquals("Daily gift", gift.getLongLabel().toString());
        assertEquals(R.mipmap.ic_shortcut_gift_adaptive, gift.getIcon().getResId());
        assertEquals(Intent.ACTION_VIEW, gift.getIntent().getAction());
        assertEquals("paper2://gift", gift.getIntent().getDataString());
        // A deeplink intent is limited to this app's package, while a link intent carries no
        // package, as checked below.
        assertEquals(activity.getPackageName(), gift.getIntent().getPackage());

        ShortcutInfo skins = shortcuts.get(1);
        // With no shortLabel given, the title serves as the short label.
        assertEquals("New skins", skins.getShortLabel().toString());
        assertEquals(R.mipmap.ic_shortcut_pen_adaptive, skins.getIcon().getResId());
        assertEquals("https://example.com/skins", skins.getIntent().getDataString());
        assertNull(skins.getIntent().getPackage());

        // The iconKey "star" has no matching mipmap, so the system info icon is used instead.
        assertEquals(android.R.drawable.ic_menu_info_details, shortcuts.get(2).getIcon().getResId());
    }

    @Test
    public void malformedPayloadKeepsThePreviousSetAndEmptyArrayClearsIt() {
        Paper2Shortcuts.setDynamicShortcuts(payload(entry("gift", "Daily gift", "paper2://gift", "deeplink", "Gift", "gift")));

        // Truncated JSON, and a payload without a "shortcuts" key, both leave the published set
        // unchanged.
        Paper2Shortcuts.setDynamicShortcuts("{\"shortcuts\":[{\"id\":");
        Paper2Shortcuts.setDynamicShortcuts("{\"items\":[]}");
        assertEquals(List.of("gift"), publishedIds());

        // A valid but empty array removes every dynamic shortcut.
        Paper2Shortcuts.setDynamicShortcuts(payload());
        assertEquals(List.of(), publishedIds());
    }

    @Test
    public void perActivityMaximumCapsValidEntriesOnly() {
        shadowOf(shortcutManager).setMaxShortcutCountPerActivity(2);

        Paper2Shortcuts.setDynamicShortcuts(payload(
                entry("", "No id", "paper2://a", "deeplink", "A", "gift"),
                entry("one", "One", "paper2://one", "deeplink", "1", "gift"),
                entry("two-missing-title", "", "paper2://two", "deeplink", "2", "pen"),
                entry("two", "Two", "paper2://two", "deeplink", "2", "pen"),
                entry("three", "Three", "paper2://three", "deeplink", "3", "cubey")));

        // The entry with no id and the entry with an empty title are skipped and do not count
        // toward the cap of 2. The cap is reached with "one" and "two", so "three" is dropped.
        assertEquals(List.of("one", "two"), publishedIds());
    }
}
