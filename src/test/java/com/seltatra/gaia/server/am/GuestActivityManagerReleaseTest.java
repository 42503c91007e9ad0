/*
 * Checks that releasing the activity service removes it from GuestServiceStarter under "activity"
 * and replaces the NotificationIdAllocator and PackageResolver singletons, so getInstance
 * afterwards returns new objects.
 */
package com.seltatra.gaia.server.am;

import static org.junit.Assert.*;

import com.seltatra.gaia.server.GuestServiceStarter;
import com.seltatra.gaia.server.notification.NotificationIdAllocator;
import com.seltatra.gaia.server.pm.PackageResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestActivityManagerReleaseTest {

    @Test
    public void releaseDropsTheEngineServices() {
        // Taken before release, so they can be compared with the instances returned after it.
        NotificationIdAllocator ids = NotificationIdAllocator.getInstance();
        PackageResolver resolver = PackageResolver.getInstance();
        assertSame(GuestActivityManager.getInstance(), GuestServiceStarter.getLocalService("activity"));
        GuestActivityManager.getActivityService().release();
        assertNull(GuestServiceStarter.getLocalService("activity"));
        assertNotSame(ids, NotificationIdAllocator.getInstance());
        assertNotSame(resolver, PackageResolver.getInstance());
    }
}
