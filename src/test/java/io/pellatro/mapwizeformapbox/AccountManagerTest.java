/*
 * Checks the AccountManager singleton's lifecycle under Robolectric. getInstance throws before any
 * start. The first start with only a key sets the default scheme, host and API path and turns the
 * cache on. Any later start, in either its short or its full form, throws IllegalStateException
 * and leaves the first key in place.
 */
package io.pellatro.mapwizeformapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /** No instance before a start, the default environment, one start only. */
    @Test
    public void startsOnceWithDefaultEnvironment() {
        // Robolectric supplies the Application that start needs.
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalStateException.class, AccountManager::getInstance);
        AccountManager manager = AccountManager.start(app, "key1");
        assertEquals(manager, AccountManager.getInstance());
        assertEquals("https", manager.getServerScheme());
        assertEquals("api.pellatro.io", manager.getServerHost());
        assertEquals("v1/", manager.getServerApiPath());
        assertEquals("key1", manager.getApiKey());
        assertTrue(manager.isCacheEnabled());
        assertThrows(IllegalStateException.class, () -> AccountManager.start(app, "key2"));
        assertThrows(IllegalStateException.class, () -> AccountManager.start(app, "key2", "http", "localhost", "v1/"));
        assertEquals("key1", AccountManager.getInstance().getApiKey());
    }
}
