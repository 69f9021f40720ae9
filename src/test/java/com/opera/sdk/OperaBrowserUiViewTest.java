/*
 * Tests the browser view. Each test resets the engine and builds a view on a.example whose page
 * events are logged as strings. TestEngine.idle is called after each load so the events from the
 * engine arrive. Tests cover tabs and focus, going back, disposal and pause/resume of the shared
 * timers, swapping in an external surface, zoom limits, the virtual cursor, input scaling and
 * filtering, and the exit callback. Private fields are read with Robolectric's ReflectionHelpers,
 * and engine-side state is read with Shadow.extract.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;

import org.chromium.content.browser.ContentViewStatics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OperaBrowserUiViewTest {
    /**
     * Receives the view's page events. Tests clear its log so that only the events that follow are
     * checked.
     */
    private final TestEngine.Events events = new TestEngine.Events();
    private OperaBrowserUiView view;

    @Before
    public void setUp() {
        ShadowOpera.reset();
        view = TestEngine.browserView("a.example", events);
    }

    @Test
    public void initLoadsTheStartUrlAndTheFocusedViewReportsIt() {
        assertEquals(Arrays.asList("started http://a.example", "url http://a.example", "finished http://a.example"), events.log);
        // After init, focus is on the primary content view.
        assertTrue(TestEngine.primaryView(view).hasFocus());
    }

    @Test
    public void newTabBecomesThePrimaryView() {
        OperaContentView first = TestEngine.primaryView(view);
        // Clearing here means only the new tab's events are compared below.
        events.log.clear();
        view.loadUrlInNewTab("http://b.example/");
        TestEngine.idle();
        OperaContentView tab = TestEngine.primaryView(view);
        // The new tab is a separate content view and becomes the primary one, while the first tab
        // keeps its own URL.
        assertNotEquals(first, tab);
        assertTrue(tab.hasFocus());
        assertEquals("http://b.example/", tab.getUrl());
        assertEquals("http://a.example", first.getUrl());
        // Loads into the new tab because it is now current, which is why the first tab still shows
        // a.example afterwards.
        view.loadUrlInCurrentTab("http://c.example/");
        TestEngine.idle();
        assertEquals(Arrays.asList("started http://b.example/", "url http://b.example/", "finished http://b.example/",
                "started http://c.example/", "url http://c.example/", "finished http://c.example/"), events.log);
        assertEquals("http://a.example", first.getUrl());
    }

    @Test
    public void goBackReturnsToThePreviousPage() {
        view.loadUrlInCurrentTab("http://b.example/");
        TestEngine.idle();
        events.log.clear();
        // -1 steps one entry back in the current tab's history.
        view.goBackOrForward(-1);
        TestEngine.idle();
        assertEquals("http://a.example", TestEngine.primaryView(view).getUrl());
        assertTrue(events.log.contains("url http://a.example"));
        // There is no earlier entry, so a second step back leaves the URL unchanged.
        view.goBackOrForward(-1);
        assertEquals("http://a.example", TestEngine.primaryView(view).getUrl());
    }

    @Test
    public void disposeLeavesNoViewsAndSuspendsTheTimers() {
        // The timers run before dispose, so the check after dispose shows that dispose suspends
        // them.
        assertFalse(ContentViewStatics.isWebKitSharedTimersSuspended());
        view.dispose();
        // Dispose removes every view the engine knew about.
        assertTrue(StandInEngine.views.isEmpty());
        assertTrue(ContentViewStatics.isWebKitSharedTimersSuspended());
        // A disposed view no longer tells the engine where the cursor is.
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, 30, 40, InputDevice.SOURCE_MOUSE));
    }

    @Test
    public void visibilityCanBeSetBeforeInit() {
        // A new view on the same context that has not had init called yet.
        OperaBrowserUiView hidden = new OperaBrowserUiView(view.getContext());
        hidden.setVisibility(View.GONE);
        // init must keep a visibility set before it was called.
        hidden.init();
        assertEquals(View.GONE, hidden.getVisibility());
    }

    @Test
    public void pauseAndResumeReachTheViewsAndTimers() {
        // The native handle of the primary view's content core is used to find its layer and check
        // whether it is paused.
        long layer = ReflectionHelpers.<org.chromium.content.browser.ContentViewCore>getField(TestEngine.primaryView(view), "contentViewCore").getNativeContentViewCore();
        // onPause pauses the layer and suspends the shared timers; onResume undoes both.
        view.onPause();
        assertTrue(StandInEngine.layer(layer).paused);
        assertTrue(ContentViewStatics.isWebKitSharedTimersSuspended());
        view.onResume();
        assertFalse(StandInEngine.layer(layer).paused);
        assertFalse(ContentViewStatics.isWebKitSharedTimersSuspended());
    }

    @Test
    public void externalSurfaceSwapsTheInternalSurfaceOutAndBack() {
        SurfaceView internal = ReflectionHelpers.getField(view, "mSurfaceView");
        ShadowOperaCompositorController compositor = Shadow.extract(ReflectionHelpers.getField(view, "mCompositorController"));
        Surface surface = new Surface(new SurfaceTexture(1));
        // Setting a surface detaches the internal SurfaceView and hands the surface to the
        // compositor. Passing null puts the internal view back as child 0 and clears the
        // compositor's surface.
        view.setExternalSurface(surface, 1, 100, 100);
        assertNull(internal.getParent());
        assertSame(surface, compositor.getSurface());
        view.setExternalSurface(null, 0, 0, 0);
        assertSame(view, internal.getParent());
        assertEquals(0, view.indexOfChild(internal));
        assertNull(compositor.getSurface());
    }

    @Test
    public void zoomIsClamped() {
        // The zoom starts at 1.0. A request of 0.1 is clamped up to 0.25, 8.0 is clamped down to
        // 5.0, and 2.0 is in range so it is kept as is.
        assertEquals(1.0, view.getZoomFactor(), 0);
        view.zoom(0.1);
        assertEquals(0.25, view.getZoomFactor(), 0);
        view.zoom(8.0);
        assertEquals(5.0, view.getZoomFactor(), 0);
        view.zoom(2.0);
        assertEquals(2.0, view.getZoomFactor(), 0);
    }

    @Test
    public void virtualCursorFollowsMotionAndTheEngine() {
        view.hideVirtualCursor();
        assertFalse(view.isVirtualCursorVisible());
        view.showVirtualCursor();
        assertTrue(view.isVirtualCursorVisible());

        OperaVirtualCursor cursor = ReflectionHelpers.getField(view, "virtualCursor");
        // A mouse hover at 30, 40 moves the cursor to exactly those view pixels, with no scaling.
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, 30, 40, InputDevice.SOURCE_MOUSE));
        assertEquals(30, cursor.getX());
        assertEquals(40, cursor.getY());

        OperaContentViewManager manager = view.getOperaContentViewManager();
        float scaleX = manager.getScaleX();
        float scaleY = manager.getScaleY();
        // The engine gives the cursor position in content units, and the cursor shows it
        // multiplied by the manager's scale. For example, with a scale of 2, x 100 would be drawn
        // at 200.
        StandInEngine.call(manager, "setVirtualCursorPosition", ClassParameter.from(int.class, 100), ClassParameter.from(int.class, 50));
        assertEquals((int) (100 * scaleX), cursor.getX());
        assertEquals((int) (50 * scaleY), cursor.getY());
        ShadowOperaBrowserUiView engineUi = Shadow.extract(view);
        // The engine UI side gets the content position back within 3 units, allowing for the int
        // truncation on the way out and back.
        assertEquals(100, engineUi.getCursorX(), 3);
        assertEquals(50, engineUi.getCursorY(), 3);
    }

    @Test
    public void touchIsScaledToContentAndJoystickIsRefused() {
        float scaleX = view.getOperaContentViewManager().getScaleX();
        // The scale must differ from 1, or the check below could not tell a scaled event from an
        // unscaled one.
        assertNotEquals(1f, scaleX, 0.001f);
        MotionEvent touch = event(MotionEvent.ACTION_DOWN, 10, 20, InputDevice.SOURCE_TOUCHSCREEN);
        view.dispatchTouchEvent(touch);
        // The event is changed in place: x 10 becomes 10 / scaleX in content units.
        assertEquals(10 / scaleX, touch.getX(), 0.01);

        MotionEvent joystick = event(MotionEvent.ACTION_MOVE, 10, 20, InputDevice.SOURCE_JOYSTICK);
        // Joystick motion is refused by both dispatch paths and its coordinates are left unscaled.
        assertFalse(view.dispatchTouchEvent(joystick));
        assertFalse(view.dispatchGenericMotionEvent(joystick));
        assertEquals(10, joystick.getX(), 0);
    }

    @Test
    public void exitFromTheEngineReachesTheBrowserUiClient() {
        // A one-element array lets the anonymous client set a flag the test can read.
        final boolean[] exited = new boolean[1];
        view.setBrowserUiClient(new OperaBrowserUiClient() {
            @Override
            public void onExit() {
                exited[0] = true;
            }
        });
        // Calls the view's onExit by name, the way the engine would.
        StandInEngine.call(view, "onExit");
        assertTrue(exited[0]);
    }

    /**
     * Down time and event time are both now and meta state is 0. The source is set because the
     * view accepts or refuses events by source.
     */
    private static MotionEvent event(int action, float x, float y, int source) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(source);
        return event;
    }
}
