package util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ModuleService and Receiver turn an intent action into a module or job code through these maps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComparableSparseIntArrayTest {

    @Test
    public void knownActionGivesItsIdAndUnknownOrNullGivesTheDefault() {
        ComparableSparseIntArray<String> ids = new ComparableSparseIntArray<>(-1);
        ids.put("com.valdetra.ms.radio", 1);
        ids.put("com.valdetra.ms.main", 0);
        ids.put("com.valdetra.ms.tv", 6);
        assertEquals(1, ids.get("com.valdetra.ms.radio", -1));
        assertEquals(0, ids.get("com.valdetra.ms.main", -1));
        assertEquals(-1, ids.get("com.valdetra.ms.gesture", -1));
        assertEquals(-1, ids.get(null, -1));
        assertEquals(-1, ids.get("com.valdetra.ms.dvd"));
    }

    @Test
    public void concurrentSparseArrayKeepsEveryValueWhileItGrows() {
        ConcurrentSparseArray<String> array = new ConcurrentSparseArray<>(2);
        for (int key = 40; key > 0; key--) {
            array.put(key, "v" + key);
        }
        assertEquals(40, array.size());
        assertEquals("v1", array.get(1));
        assertEquals("v40", array.get(40));
        assertEquals(1, array.keyAt(0));
    }
}
