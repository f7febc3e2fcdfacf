/*
 * Checks AudioCacheMap on its own. It covers how the map names cache files and reacts when a URL's
 * file is replaced, how merge resolves keys present in both maps, and that the serial reader
 * rejects input that is not a cache.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String URI = "http://localhost:8000/track.mp3";

    @Test
    public void pathsAreUniqueInTheCacheFolderAndAReplacedFileIsDeleted() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener records each call as one string, so the final equality also proves it ran
        // exactly once.
        AudioCacheMap map = new AudioCacheMap((fromUrl, path, success) -> deleted.add(fromUrl + " " + path + " " + success));
        new File(map.getDirectory()).mkdirs();
        String first = map.createPath(URI);
        assertEquals(new File(map.getDirectory(), "track.mp3").getAbsolutePath(), first);
        map.setPath(URI, first);
        new File(first).createNewFile();
        map.setCompleted(URI, true);
        assertTrue(map.isCached(URI));

        // This URL has the same file name but another port and a query string, yet the map must
        // hand out a different path in the same folder.
        String second = map.createPath("http://localhost:8001/track.mp3?x=1");
        assertNotEquals(first, second);
        assertTrue(second.startsWith(map.getDirectory()));

        // Repointing the URL deletes the completed old file and clears the cached flag. The
        // listener is told once, with the old path and true.
        map.setPath(URI, second);
        assertFalse(new File(first).exists());
        assertFalse(map.isCached(URI));
        assertEquals(List.of(URI + " " + first + " true"), deleted);
    }

    @Test
    public void mergeAddsOnlyTheKeysThisMapLacks() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(URI, CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(URI, CacheItem.CacheState.ERROR);
        other.setStatus("http://localhost:8001/track.mp3", CacheItem.CacheState.QUEUED);

        // For the key both maps hold, this map's DOWNLOADED wins over the other's ERROR; only the
        // missing key is copied.
        map.merge(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(URI));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("http://localhost:8001/track.mp3"));
    }

    @Test
    public void theSerialFormRefusesGarbage() {
        try {
            AudioCacheMap.read(new ByteArrayInputStream("not a cache".getBytes()));
            fail();
        } catch (IOException expected) {
        }
    }
}
