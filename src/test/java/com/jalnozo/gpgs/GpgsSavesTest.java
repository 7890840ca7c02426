package com.jalnozo.gpgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class GpgsSavesTest extends GpgsTestBase {

    private File cloud(String name) {
        return new File(game.getFilesDir(), "gms-snapshots/" + name);
    }

    private void upload(String name, String data) throws Exception {
        cloud(name).getParentFile().mkdirs();
        Files.write(cloud(name).toPath(), data.getBytes());
    }

    private void newer(String name, String data) throws Exception {
        long last = cloud(name).lastModified();
        upload(name, data);
        cloud(name).setLastModified(last + 10000);
    }

    private String read(String name) {
        return new String(game.JavaCallback_SnapshotRead(name, new long[0]));
    }

    private String cloudRead(String name) throws Exception {
        return new String(Files.readAllBytes(cloud(name).toPath()));
    }

    private void assertSaves(String local, String inCloud) {
        String[] names = game.JavaCallback_SnapshotEnumerate();
        Arrays.sort(names);
        assertEquals(local, Arrays.toString(names));
        names = cloud("").list();
        Arrays.sort(names);
        assertEquals(inCloud, Arrays.toString(names));
    }

    @Test
    public void savesWriteReadEnumerateDeleteAndSyncBothWays() throws Exception {
        signIn();
        game.JavaCallback_SignOut();
        assertTrue(game.JavaCallback_SnapshotWrite("a", "A".getBytes()));
        assertTrue(game.JavaCallback_SnapshotWrite("b", "B".getBytes()));
        game.JavaCallback_SnapshotWrite("e", "E".getBytes());
        assertFalse(game.JavaCallback_SnapshotWrite("x", null));
        assertFalse(game.JavaCallback_SnapshotDelete("x"));
        long[] time = new long[1];
        assertArrayEquals("A".getBytes(), game.JavaCallback_SnapshotRead("a", time));
        assertEquals(new File(game.JavaCallback_GetSaveDir(), "a").lastModified(), time[0]);
        assertNull(game.JavaCallback_SnapshotRead("x", time));
        upload("c", "C");

        signIn();
        assertSaves("[a, b, c, e]", "[a, b, c, e]");
        assertEquals("A", cloudRead("a"));
        assertEquals("C", read("c"));

        game.JavaCallback_SignOut();
        assertTrue(game.JavaCallback_SnapshotDelete("a"));
        assertTrue(cloud("b").delete());
        game.JavaCallback_SnapshotDelete("e");
        newer("c", "C2");
        newer("e", "E2");
        game.JavaCallback_SnapshotWrite("d", "D".getBytes());

        signIn();
        assertSaves("[c, d, e]", "[c, d, e]");
        assertEquals("C2", read("c"));
        assertEquals("E2", read("e"));
        assertEquals("D", cloudRead("d"));

        // A save folder that cannot be listed still ends the sync, so the sign-in is reported.
        game.JavaCallback_SignOut();
        File dir = new File(game.JavaCallback_GetSaveDir());
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
        Files.write(dir.toPath(), new byte[0]);
        signIn();
        assertTrue(signedIn().startsWith("1 player1 "));
    }
}
