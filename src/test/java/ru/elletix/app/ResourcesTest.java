package ru.elletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's R (kept as the first commit wrote it) must name, id for id, the resources the build packs. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyIdOfTheAppsRNamesItsResource() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Resources res = c.getResources();
        int n = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = f.getInt(null);
                String what = type.getSimpleName() + "." + f.getName();
                assertEquals(what, "ru.elletix.app", res.getResourcePackageName(id));
                assertEquals(what, type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(what, f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                // the images and shapes must also load, as the screens and notifications load them
                if (type == R.drawable.class || type == R.mipmap.class)
                    assertNotNull(what, ContextCompat.getDrawable(c, id));
                n++;
            }
        }
        assertEquals(92, n);
    }
}
