/*
 * Checks that ConfManager.initialize reads conf/asterisk.properties under a given home folder and
 * exposes each setting through its static getters. The home helper builds such a folder inside a
 * JUnit temporary folder, and the adapter tests reuse it. ConfManager keeps its settings in static
 * state shared by every test, so what one initialize call loads stays visible to later assertions
 * and later tests. A later load keeps earlier values for keys its file leaves out.
 */
package asterisk14.com.zohocorp.zoho.ztiimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new folder with a conf subfolder and writes settings as the properties
     * file unchanged, so repeated calls in one test never overwrite each other; the returned
     * folder is the home that initialize takes.
     */
    static File home(TemporaryFolder tmp, String settings) throws Exception {
        File home = tmp.newFolder();
        new File(home, "conf").mkdir();
        Files.writeString(new File(home, "conf/asterisk.properties").toPath(), settings);
        return home;
    }

    @Test
    public void readsEverySettingAndKeepsTheCacheAtLeast100() throws Exception {
        // callrecording is written as TRUE, so the enabled check below passes only if case is
        // ignored. No cache size is set here.
        File home = home(tmp, "asterisk.server=pbx.local\nasterisk.manager.username=u\nasterisk.manager.password=p\n"
                + "outgoingcallcontext=ctx\noutboundcallchannel=IAX2\ncallrecording=TRUE\ncallrecording.domainname=d.example.com\n"
                + "callrecording.folderstructure=Rec\ncallrecording.fileformat=mp3\ndevelopement=true\nasterisk.calls.maxcallspermin=50\n");
        assertTrue(ConfManager.initialize(home.getPath()));
        assertEquals("pbx.local", ConfManager.getServerName());
        assertEquals("u", ConfManager.getManagerUserName());
        assertEquals("p", ConfManager.getManagerPasswd());
        assertEquals("ctx", ConfManager.getOutGoingCallContext());
        assertEquals("IAX2", ConfManager.getOutboundcallchannel());
        assertTrue(ConfManager.isCallRecordingEnabled());
        assertEquals("d.example.com", ConfManager.getCallRecordingDomain());
        assertEquals("Rec", ConfManager.getCallRecordingFolderStructure());
        assertEquals("mp3", ConfManager.getCallRecordingFormat());
        assertTrue(ConfManager.isDevelopement());
        // The file names no cache size, yet 100 is expected, the floor named in the test's title.
        assertEquals(100, ConfManager.getLRUCacheSize());
        // absent keys keep the channel and file format set before (at first SIP and wav)
        assertTrue(ConfManager.initialize(home(tmp, "asterisk.server=pbx.local\n").getPath()));
        assertEquals("IAX2", ConfManager.getOutboundcallchannel());
        assertEquals("mp3", ConfManager.getCallRecordingFormat());
    }

    @Test
    public void missingSettingsFileGivesFalseAndChangesNothing() throws Exception {
        assertTrue(ConfManager.initialize(home(tmp, "asterisk.server=kept\n").getPath()));
        // A new empty folder has no conf/asterisk.properties, so initialize must return false and
        // leave the server name from the load just before untouched.
        assertFalse(ConfManager.initialize(tmp.newFolder().getPath()));
        assertEquals("kept", ConfManager.getServerName());
    }
}
