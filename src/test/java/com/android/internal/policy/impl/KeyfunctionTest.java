/*
 * Tests how Keyfunction loads an XML key map and dispatches key codes, and how ToastUtil shows
 * messages. Each test writes a keyfunction document to the generic or the vendor path and builds a
 * Keyfunction on the Robolectric application. It then reads the loaded entries through the static
 * getCount and getInfo, or checks the intent that iskeyfunction started. DeviceFiles sets both XML
 * paths aside around each test. The entries are reached statically and outlast the instance, so a
 * construction that finds no file leaves the earlier entries in place.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.DeviceFiles;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyfunctionTest {
    static {
        // With this property set, the shadowed getVendorID returns 0x01A2, so the vendor file
        // keyfunction_01A2.xml is the vendor path these tests write to.
        System.setProperty("vpd.vendorid", "0x01A2");
    }

    private static final Path GENERIC = Paths.get("/system/etc/keyfunction.xml");
    private static final Path VENDOR = Paths.get("/system/etc/keyfunction_01A2.xml");

    @Rule
    public final DeviceFiles deviceFiles = new DeviceFiles(GENERIC, VENDOR);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the given key elements in a root keyfunction element. An unbalanced fragment therefore
     * makes the whole document malformed, and the malformed-file test relies on that.
     */
    private static void write(Path path, String keys) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, ("<keyfunction>" + keys + "</keyfunction>").getBytes());
    }

    /**
     * Writes only the generic file; tests that need the vendor file write it themselves.
     */
    private Keyfunction load(String keys) throws IOException {
        write(GENERIC, keys);
        return new Keyfunction(app);
    }

    @Test
    public void loadsEachEntryOfTheKeyMap() throws IOException {
        load("<key><keyName>F1</keyName><keyValue>131</keyValue>"
                + "<packageName>p</packageName><activityName>p.A</activityName><action>go</action></key>"
                + "<key><keyValue>132</keyValue><serviceName>p.S</serviceName></key>"
                + "<key><keyValue>64</keyValue><uriName>u:x</uriName></key>"
                + "<key><keyValue>27</keyValue><activity_action>act</activity_action></key>");

        // Each entry comes back as a map from child element name to its text, so keyValue 131 is
        // held as the string "131".
        assertEquals(4, Keyfunction.getCount());
        Map<String, String> first = Keyfunction.getInfo(0);
        assertEquals("F1", first.get("keyName"));
        assertEquals("131", first.get("keyValue"));
        assertEquals("p", first.get("packageName"));
        assertEquals("p.A", first.get("activityName"));
        assertEquals("go", first.get("action"));
        assertEquals("p.S", Keyfunction.getInfo(1).get("serviceName"));
        assertEquals("u:x", Keyfunction.getInfo(2).get("uriName"));
        assertEquals("act", Keyfunction.getInfo(3).get("activity_action"));
    }

    @Test
    public void mappedKeyStartsItsActivityAndUnmappedKeyNothing() throws IOException {
        Keyfunction keyfunction = load("<key><keyValue>131</keyValue><packageName>p</packageName>"
                + "<activityName>p.A</activityName><action>go</action></key>");

        assertTrue(keyfunction.iskeyfunction(131));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("p", intent.getComponent().getPackageName());
        assertEquals("p.A", intent.getComponent().getClassName());
        assertEquals("go", intent.getAction());
        // Exactly FLAG_ACTIVITY_NEW_TASK is expected, because Android requires this flag when an
        // activity is started from a non-activity context such as the application.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

        // Key 24 has no entry, so false is returned and nothing starts; both queues being empty
        // also shows that the earlier call started only one activity.
        assertFalse(keyfunction.iskeyfunction(24));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void vendorFileIsUsedOverTheGenericOne() throws IOException {
        // The two files hold one key each with different values, so the value at index 0 shows
        // which file was read.
        write(VENDOR, "<key><keyValue>1</keyValue></key>");
        write(GENERIC, "<key><keyValue>2</keyValue></key>");
        new Keyfunction(app);
        assertEquals("1", Keyfunction.getInfo(0).get("keyValue"));

        Files.delete(VENDOR);
        // The constructor loads again, and with the vendor file gone the generic file's value 2
        // replaces the earlier 1.
        new Keyfunction(app);
        assertEquals("2", Keyfunction.getInfo(0).get("keyValue"));
    }

    @Test
    public void withNoFileTheLoadedEntriesStay() throws IOException {
        load("<key><keyValue>1</keyValue></key><key><keyValue>2</keyValue></key>");
        Files.delete(GENERIC);
        // No XML file exists now, yet the two entries from the earlier load are still counted.
        new Keyfunction(app);
        assertEquals(2, Keyfunction.getCount());
    }

    @Test
    public void malformedFileLeavesTheListEmpty() throws IOException {
        load("<key><keyValue>1</keyValue></key>");
        // This second document has no closing key tag. Loading it fails, and the single entry from
        // the first load is cleared rather than kept.
        load("<key><keyValue>2</keyValue>");
        assertEquals(0, Keyfunction.getCount());
    }

    @Test
    public void childNamesMatchWhateverTheirCase() throws IOException {
        // Tags written in upper or mixed case are stored under the names keyValue and
        // activity_action, which are the keys that getInfo lookups use.
        load("<key><KEYVALUE>5</KEYVALUE><Activity_Action>act</Activity_Action></key>");
        assertEquals("5", Keyfunction.getInfo(0).get("keyValue"));
        assertEquals("act", Keyfunction.getInfo(0).get("activity_action"));
    }

    @Test
    public void keyWithNoRecognisedChildIsNotStored() throws IOException {
        // The entry whose only child is unknown is not stored, so the keyValue 7 entry moves up to
        // index 0 and the count is 1.
        load("<key><colour>red</colour></key><key><keyValue>7</keyValue></key>");
        assertEquals(1, Keyfunction.getCount());
        assertEquals("7", Keyfunction.getInfo(0).get("keyValue"));
    }

    @Test
    public void entryWithoutKeyValueIsPassedOver() throws IOException {
        // The first entry has no keyValue, so it cannot match code 7, and its action x never
        // starts; only act starts.
        Keyfunction keyfunction = load("<key><keyName>F9</keyName><activity_action>x</activity_action></key>"
                + "<key><keyValue>7</keyValue><activity_action>act</activity_action></key>");
        assertTrue(keyfunction.iskeyfunction(7));
        assertEquals("act", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(keyfunction.iskeyfunction(8));
    }

    @Test
    public void serviceIsStartedAsAService() throws IOException {
        // With both packageName and serviceName present, the component starts as a service and no
        // activity is started.
        load("<key><keyValue>1</keyValue><packageName>p</packageName>"
                + "<serviceName>p.S</serviceName></key>").iskeyfunction(1);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("p.S", intent.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void uriIsViewed() throws IOException {
        // A uriName entry starts ACTION_VIEW, with the URI parsed into the intent's data.
        load("<key><keyValue>1</keyValue><uriName>tel:123</uriName></key>").iskeyfunction(1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tel:123"), intent.getData());
    }

    @Test
    public void activityActionStartsThatAction() throws IOException {
        load("<key><keyValue>1</keyValue><activity_action>act</activity_action></key>")
                .iskeyfunction(1);
        assertEquals("act", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void activityGoesBeforeUri() throws IOException {
        // This entry has both an activity and a URI, but only the activity starts, as the empty
        // queue after it shows.
        load("<key><keyValue>1</keyValue><uriName>tel:123</uriName><packageName>p</packageName>"
                + "<activityName>p.A</activityName></key>").iskeyfunction(1);
        assertEquals("p.A", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstEntryWithTheKeyWins() throws IOException {
        // Both entries use keyValue 1, but only the first entry's action starts, and the queue is
        // empty afterwards.
        load("<key><keyValue>1</keyValue><activity_action>first</activity_action></key>"
                + "<key><keyValue>1</keyValue><activity_action>second</activity_action></key>")
                .iskeyfunction(1);
        assertEquals("first", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void messageIsShownOnceTheMainLooperRuns() {
        Keyfunction.ToastUtil.showMessage(app, "hello");
        // The toast text is readable only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondMessageReusesTheToast() {
        Keyfunction.ToastUtil.showMessage(app, "one");
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();

        Keyfunction.ToastUtil.showMessage(app, "two", Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }

    @Test
    public void stringResourceIsShown() {
        // The resource-ID overload shows the string that the resource ID resolves to in this
        // application.
        Keyfunction.ToastUtil.showMessage(app, android.R.string.ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
    }
}
