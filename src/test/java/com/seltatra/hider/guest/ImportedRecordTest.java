/*
 * Checks that import marks persist across instances. After a key is marked, the static singleton
 * field is cleared by reflection, so getInstance builds a new instance. That instance must still
 * report the key and must not report an unmarked one. The mark is stored as boolean true under the
 * package key in the pref_imported_record shared preferences.
 */
package com.seltatra.hider.guest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ImportedRecordTest {

    @Test
    public void markedKeysStayImportedInANewInstance() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ImportedRecord.getInstance().markImported(ctx, "com.example.a");
        Field instance = ImportedRecord.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without clearing the cached instance, getInstance would hand back the same object and
        // the check would say nothing about persistence.
        instance.set(null, null);

        ImportedRecord fresh = ImportedRecord.getInstance();
        assertTrue(fresh.isImported(ctx, "com.example.a"));
        assertFalse(fresh.isImported(ctx, "com.example.b"));
        assertTrue(ctx.getSharedPreferences("pref_imported_record", 0).getBoolean("com.example.a", false));
    }
}
