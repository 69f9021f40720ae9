/*
 * Tests the bookmark and history managers handed out by the browser view, with the test playing
 * the engine's browser UI. It calls the view's and managers' methods by name through
 * StandInEngine.call. Most tests first register BrowserProvider: the test without it shows a zero
 * bookmark manager handle. Managers are found from the native handles the view returns. History is
 * read through the manager and also directly from the content resolver.
 */
package com.opera.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.BrowserProvider;

/** Bookmarks and history of the browser view; the test plays the engine's browser UI. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {
    /**
     * Set either by startWithProvider or directly in the test that runs without the provider.
     */
    private OperaBrowserUiView view;

    @Before
    public void setUp() {
        // Resets the engine so that each test starts with nothing initialized.
        ShadowOpera.reset();
    }

    /**
     * The provider is registered before the view is built. Building the view also loads the start
     * page, which creates the first history entry.
     */
    private void startWithProvider() {
        BrowserProvider.register();
        view = TestEngine.browserView("a.example", new DefaultViewClient());
    }

    /**
     * Turns the handle returned by the view into the manager object the test uses.
     */
    private OperaBookmarkManager bookmarks() {
        return ShadowOperaBookmarkManager.manager(StandInEngine.<Long>call(view, "getNativeBookmarkManager"));
    }

    private OperaHistoryManager history() {
        return ShadowOperaHistoryManager.manager(StandInEngine.<Long>call(view, "getNativeHistoryManager"));
    }

    @Test
    public void bookmarksAreAddedListedAndRemoved() {
        startWithProvider();
        OperaBookmarkManager bookmarks = bookmarks();
        // An empty store returns null, not an empty array.
        assertNull(bookmarks.getWebsites());
        // The third argument is a limit on how many bookmarks are stored, and -1 sets none. The
        // next test shows the current count must be below the limit for an add to succeed.
        assertTrue(bookmarks.addWebsite("A", "http://a.example/", -1));
        assertTrue(bookmarks.addWebsite("B", "http://b.example/", 5));
        // Bookmarks are listed in the order they were added, each as a title and URL pair.
        assertArrayEquals(new String[][] {{"A", "http://a.example/"}, {"B", "http://b.example/"}}, bookmarks.getWebsites());

        // The title does not match, so nothing is removed even though the URL does.
        bookmarks.removeWebsite("Not A", "http://a.example/");
        assertEquals("removal needs both url and title", 2, bookmarks.getWebsites().length);
        bookmarks.removeWebsite("A", "http://a.example/");
        assertArrayEquals(new String[][] {{"B", "http://b.example/"}}, bookmarks.getWebsites());
    }

    @Test
    public void storedOrPastTheLimitIsNotAdded() {
        startWithProvider();
        OperaBookmarkManager bookmarks = bookmarks();
        assertTrue(bookmarks.addWebsite("A", "http://a.example/", -1));
        // The same URL is refused even with a different title.
        assertFalse(bookmarks.addWebsite("A again", "http://a.example/", -1));
        // The count is 1, which is not below the limit 0, so the add is refused.
        assertFalse(bookmarks.addWebsite("C", "http://c.example/", 0));
        // The count is 1, which is below 2, so the add is accepted. The next call sees a count of
        // 2, which is not below 2, and is refused.
        assertTrue(bookmarks.addWebsite("B", "http://b.example/", 2));
        assertFalse(bookmarks.addWebsite("C", "http://c.example/", 2));
        assertEquals(2, bookmarks.getWebsites().length);
    }

    @Test
    public void withoutTheProviderTheBookmarkManagerIsNotHandedOutAndVisitsAreDropped() {
        view = TestEngine.browserView("a.example", new DefaultViewClient());
        assertEquals(0L, (long) StandInEngine.<Long>call(view, "getNativeBookmarkManager"));
        // Passes only if the call returns without throwing; nothing is checked about storage.
        StandInEngine.call(new OperaHistoryManager(view.getContext()), "addHistoryItem",
                ClassParameter.from(String.class, "A"), ClassParameter.from(String.class, "http://a.example/"));
    }

    private static Object field(Object item, String name) {
        return ReflectionHelpers.getField(item, name);
    }

    @Test
    public void visitedPagesAreRecordedInTheHistory() {
        // Taken before the view starts, so every entry date must be at or after it.
        long before = System.currentTimeMillis();
        startWithProvider();
        view.loadUrlInCurrentTab("http://b.example/");
        TestEngine.idle();
        view.loadUrlInCurrentTab("http://a.example");
        TestEngine.idle();

        Object[] items = StandInEngine.call(history(), "getHistoryItems");
        assertEquals(2, items.length);
        assertEquals("http://a.example", field(items[0], "title"));
        assertEquals("http://a.example", field(items[0], "url"));
        assertTrue((Long) field(items[0], "date") >= before);
        assertEquals("http://b.example/", field(items[1], "url"));

        // Reads the provider directly, because the manager's items do not show the visit count.
        Cursor visits = view.getContext().getContentResolver().query(OperaHistoryManager.historyUri, new String[] {"visits"}, "url=?",
                new String[] {"http://a.example"}, null);
        visits.moveToFirst();
        // Two visits: one from the start page loaded at init and one from the second load.
        assertEquals("visiting again raises the visits", 2, visits.getInt(0));
        visits.close();
    }

    @Test
    public void clearedHistoryListsNothing() {
        startWithProvider();
        OperaHistoryManager history = history();
        // The only entry is the start page loaded when the view was built.
        assertEquals(1, StandInEngine.<Object[]>call(history, "getHistoryItems").length);
        StandInEngine.call(history, "clearHistory");
        // After clearing, the list is null, just like an empty bookmark store.
        assertNull(StandInEngine.call(history, "getHistoryItems"));
    }
}
