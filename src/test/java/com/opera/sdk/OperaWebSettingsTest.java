/*
 * Checks the web settings of a browser view: a user-agent override read back, and a uniform user
 * agent built by inserting a component after " Build/" plus Build.ID and appending a suffix. It
 * also reads spatial navigation, colours and the window-close callback back through a fresh
 * getSettings. The settings are expected to throw IllegalStateException once their view is
 * disposed, and to refuse calls made off the main thread.
 */
package com.opera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.os.Build;

import java.text.ParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OperaWebSettingsTest {
    private OperaBrowserUiView view;
    private OperaWebSettings settings;

    @Before
    public void setUp() {
        ShadowOpera.reset();
        view = TestEngine.browserView("a.example", new DefaultViewClient());
        settings = view.getSettings();
    }

    @Test
    public void userAgentOverrideIsSetAndRead() {
        settings.setUserAgentString("TestAgent/1.0");
        assertEquals("TestAgent/1.0", view.getSettings().getUserAgentString());
    }

    @Test
    public void uniformUserAgentInsertsComponentAfterBuildIdAndAppendsSuffix() throws Exception {
        // Two empty strings give the plain default agent, which serves as the baseline.
        String defaultAgent = settings.generateUniformUserAgentString("", "");
        String anchor = " Build/" + Build.ID;
        // index points just past " Build/<ID>"; the check after it fails if indexOf returns -1 or
        // 0, so the anchor has to be present and not at the very start.
        int index = defaultAgent.indexOf(anchor) + anchor.length();
        assertTrue(index > anchor.length());
        // The component is joined with "; " right after the build id, and the suffix is added with
        // one space at the very end.
        assertEquals(defaultAgent.substring(0, index) + "; Tv/2" + defaultAgent.substring(index) + " Store/1",
                settings.generateUniformUserAgentString("Tv/2", "Store/1"));
    }

    @Test
    public void uniformUserAgentNeedsTheBuildIdOnlyForAComponent() throws Exception {
        String defaultAgent = settings.generateUniformUserAgentString("", "");
        // With Build.ID changed, the anchor is no longer in the agent, so inserting a component
        // throws ParseException, while a suffix alone is still simply appended.
        ReflectionHelpers.setStaticField(Build.class, "ID", "OTHER.BUILD");
        try {
            settings.generateUniformUserAgentString("Tv/2", "");
            fail();
        } catch (ParseException expected) {
        }
        assertEquals(defaultAgent + " Store/1", settings.generateUniformUserAgentString("", "Store/1"));
    }

    @Test
    public void spatialNavigationColoursAndWindowCloseRoundTrip() {
        settings.setSpatialNavigationEnabled(true);
        settings.setDefaultBackgroundColor(Color.BLUE);
        settings.setDefaultTextColor(Color.YELLOW);
        settings.setWindowCloseCallbackEnabled(true);
        // Values set through one settings object are read back through another from getSettings.
        OperaWebSettings again = view.getSettings();
        assertTrue(again.getSpatialNavigationEnabled());
        assertEquals(Color.BLUE, again.getDefaultBackgroundColor());
        assertEquals(Color.YELLOW, again.getDefaultTextColor());
        assertTrue(again.getWindowCloseCallbackEnabled());
        settings.setSpatialNavigationEnabled(false);
        // The earlier object sees the later change too, so both read the same live state.
        assertFalse(again.getSpatialNavigationEnabled());
    }

    @Test
    public void settingsOfADisposedViewAreRefused() throws Exception {
        // After dispose, both the existing settings object and getSettings throw
        // IllegalStateException.
        view.dispose();
        try {
            settings.getUserAgentString();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            settings.generateUniformUserAgentString("", "");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            view.getSettings();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void settingsOffTheMainThreadAreRefused() throws Exception {
        // thrownOffTheMainThread runs the call on another thread and returns what it threw, so the
        // message can be checked.
        RuntimeException refused = TestEngine.thrownOffTheMainThread(new Runnable() {
            @Override
            public void run() {
                settings.setSpatialNavigationEnabled(true);
            }
        });
        assertEquals("Method must be called form Main Thead", refused.getMessage());
    }
}
