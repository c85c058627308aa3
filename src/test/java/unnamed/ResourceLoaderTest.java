package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
    }

    @Test
    public void recordIsRewrittenAndPrefetchDeletesIt() throws Exception {
        assertNull(ResourceLoader.readRecord("t1"));
        ResourceLoader.writeRecord("t1", new byte[] { 1, 2, 3 });
        ResourceLoader.writeRecord("t1", new byte[] { 4, 5 });
        assertArrayEquals(new byte[] { 4, 5 }, ResourceLoader.readRecord("t1"));
        ResourceLoader.prefetch("t1");
        assertNull(ResourceLoader.readRecord("t1"));
        ResourceLoader.prefetch("t1");
    }
}
