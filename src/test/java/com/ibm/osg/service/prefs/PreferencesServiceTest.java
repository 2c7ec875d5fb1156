/*
 * Each test boots a fresh Felix framework on a temporary folder, installs and starts the log
 * bundle, installs a support jar, and starts the preferences bundle. It then installs empty caller
 * bundles whose own contexts fetch the preferences service. start must run before caller, service
 * or store, and tearDown stops the framework again. Stored data is checked through store(), which
 * opens a new PersistenceManager on the bundle's data area, so assertions see only what has
 * already been written to disk.
 */
package com.ibm.osg.service.prefs;

import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

import static org.junit.Assert.*;

/**
 * Runs the bundle, its stand-ins and Apache Felix Log in a Felix framework; the callers are
 * bundles installed by the test.
 */
public class PreferencesServiceTest {

	protected static final String SERVICE = PreferencesService.class.getName();
	protected String dir = System.getProperty("bundle.dir") + "/";
	/**
	 * Each test gets a new empty folder as framework storage, so bundle ids and data areas never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	protected Framework framework;
	protected BundleContext context;
	protected Bundle logBundle;
	protected Bundle prefsBundle;

	@Before
	public void setUp() throws Exception {
		// The storage is cleaned only on first init; testPersistence restarts with "none" so the
		// same storage is reused.
		start(Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
	}

	@After
	public void tearDown() throws Exception {
		framework.stop();
		// stop returns before the framework has halted, so this waits up to ten seconds, letting
		// start in testPersistence reuse the storage afterwards.
		framework.waitForStop(10000);
	}

	protected void start(String clean) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, clean);
		// Felix Log exports the log package, as it does at the README's start.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.prefs;version=1.1.1");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		logBundle = context.installBundle("file:" + dir + "org.apache.felix.log-1.3.0.jar");
		logBundle.start();
		String name = "file:" + dir + System.getProperty("bundle.name");
		context.installBundle(name + "-stubs.jar");
		// The support jar is installed before this start, so the framework can resolve the
		// preferences bundle against it.
		prefsBundle = context.installBundle(name + ".jar");
		prefsBundle.start();
	}

	/**
	 * Name doubles as bundle location and symbolic name; Bundle-ManifestVersion 2 makes the
	 * symbolic name count, and starting the bundle gives it a non-null BundleContext for
	 * service().
	 */
	protected Bundle caller(String name) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing right away leaves a valid jar whose only entry is the manifest.
		new JarOutputStream(bytes, manifest).close();
		Bundle bundle = context.installBundle(name, new ByteArrayInputStream(bytes.toByteArray()));
		bundle.start();
		return bundle;
	}

	protected PreferencesService service(Bundle bundle) {
		BundleContext bc = bundle.getBundleContext();
		// Fetching through the caller's own context is what lets testOneServicePerBundle see a
		// separate instance per caller.
		return (PreferencesService) bc.getService(bc.getServiceReference(SERVICE));
	}

	protected File dataDir() {
		// For bundle id 3 this gives <storage>/bundle3/data.
		return new File(storage.getRoot(), "bundle" + prefsBundle.getBundleId() + "/data");
	}

	/** The store as the data area holds it, read afresh. */
	protected PersistenceNode store() {
		return PersistenceManager.getPersistenceManager(dataDir().getPath()).getUserNode(com.ibm.osg.service.prefs.PreferencesService.prefsNodeName);
	}

	@Test
	public void testStartAndStop() throws Exception {
		Bundle a = caller("a");
		service(a).getSystemPreferences().put("k", "v");
		assertNotNull(context.getServiceReference(SERVICE));
		prefsBundle.stop();
		assertNull(context.getServiceReference(SERVICE));
		assertEquals("v", store().node("/" + a.getBundleId() + "/system").get("k", null));
	}

	@Test
	public void testOneServicePerBundle() throws Exception {
		Bundle a = caller("a");
		PreferencesService sa = service(a);
		sa.getSystemPreferences().put("k", "a");
		sa.getUserPreferences("bob").put("k", "bob");
		PreferencesService sb = service(caller("b"));
		assertNotSame(sa, sb);
		// Caller b shares none of a's values or users.
		assertNull(sb.getSystemPreferences().get("k", null));
		assertEquals(0, sb.getUsers().length);
		// One flush of the system node must also write the user node bob asserted below.
		sa.getSystemPreferences().flush();
		assertEquals("a", store().node("/" + a.getBundleId() + "/system").get("k", null));
		assertEquals("bob", store().node("/" + a.getBundleId() + "/user/bob").get("k", null));
	}

	@Test
	public void testUserPreferences() throws Exception {
		PreferencesService service = service(caller("a"));
		service.getUserPreferences("bob").put("k", "v");
		// Asking for ann with no values still makes ann a user.
		service.getUserPreferences("ann");
		assertEquals("v", service.getUserPreferences("bob").get("k", null));
		String[] users = service.getUsers();
		// Sorted because getUsers gives no fixed order.
		Arrays.sort(users);
		assertEquals(Arrays.asList(new String[] {"ann", "bob"}), Arrays.asList(users));
	}

	@Test
	public void testValues() throws Exception {
		Preferences p = service(caller("a")).getSystemPreferences();
		p.putInt("i", 7);
		p.putLong("l", 8L);
		p.putFloat("f", 1.5f);
		p.putDouble("d", 2.5);
		p.putBoolean("b", true);
		p.putByteArray("y", new byte[] {1, 2});
		assertEquals(7, p.getInt("i", 0));
		assertEquals(8L, p.getLong("l", 0));
		assertEquals(1.5f, p.getFloat("f", 0), 0);
		assertEquals(2.5, p.getDouble("d", 0), 0);
		assertTrue(p.getBoolean("b", false));
		assertTrue(Arrays.equals(new byte[] {1, 2}, p.getByteArray("y", null)));
		assertEquals(6, p.keys().length);
		// "?" parses as no number, boolean or Base64, so every typed getter below returns its
		// default.
		p.put("x", "?");
		assertEquals(3, p.getInt("x", 3));
		assertEquals(3L, p.getLong("x", 3));
		assertEquals(3f, p.getFloat("x", 3), 0);
		assertEquals(3.0, p.getDouble("x", 3), 0);
		assertTrue(p.getBoolean("x", true));
		assertNull(p.getByteArray("x", null));
		assertEquals(4, p.getInt("missing", 4));
		p.remove("x");
		assertEquals("d", p.get("x", "d"));
		p.clear();
		assertEquals(0, p.keys().length);
	}

	@Test
	public void testTree() throws Exception {
		Preferences root = service(caller("a")).getSystemPreferences();
		Preferences b = root.node("a/b");
		assertEquals("/a/b", b.absolutePath());
		assertEquals("b", b.name());
		// A leading "/" resolves from the root, so this is /c, not /a/b/c.
		assertEquals("/c", b.node("/c").absolutePath());
		assertEquals("/", b.node("/").absolutePath());
		assertEquals("/a", b.parent().absolutePath());
		assertNull(root.parent());
		assertEquals("", root.name());
		assertTrue(b.nodeExists("/a/b"));
		// Only b is listed, since c was made under the root.
		assertEquals(Arrays.asList(new String[] {"b"}), Arrays.asList(root.node("a").childrenNames()));
		b.removeNode();
		assertFalse(root.nodeExists("a/b"));
		try {
			// The root cannot be removed; the message is checked exactly.
			root.removeNode();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Can not remove root node", e.getMessage());
		}
	}

	@Test
	public void testPersistence() throws Exception {
		Bundle a = caller("a");
		service(a).getSystemPreferences().node("n").put("k", "v");
		service(a).getSystemPreferences().node("empty").flush();
		tearDown();
		// "none" keeps the storage, so bundle ids and data areas survive the restart.
		start("none");
		// a belongs to the stopped framework, so the bundle is looked up by id in the new one.
		Preferences p = service(context.getBundle(a.getBundleId())).getSystemPreferences();
		assertEquals("v", p.node("n").get("k", null));
		assertTrue(p.nodeExists("empty"));
	}

	@Test
	public void testRelease() throws Exception {
		Bundle a = caller("a");
		PreferencesService service = service(a);
		Preferences p = service.getSystemPreferences();
		p.put("k", "v");
		// Releasing the caller's service writes its data and makes its nodes and service throw
		// afterwards.
		a.getBundleContext().ungetService(a.getBundleContext().getServiceReference(SERVICE));
		assertEquals("v", store().node("/" + a.getBundleId() + "/system").get("k", null));
		try {
			p.get("k", null);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("The preferences service has been unregistered", e.getMessage());
		}
		try {
			service.getUsers();
			fail();
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void testCleanUp() throws Exception {
		Bundle a = caller("a");
		Bundle b = caller("b");
		// Flushed so both callers have nodes in the store before the uninstalls.
		service(a).getSystemPreferences().flush();
		service(b).getSystemPreferences().flush();
		a.uninstall();
		assertFalse(store().nodeExists(String.valueOf(a.getBundleId())));
		prefsBundle.stop();
		b.uninstall();
		// Uninstalled while the preferences bundle was stopped, so its data is left until the next
		// start.
		assertTrue(store().nodeExists(String.valueOf(b.getBundleId())));
		prefsBundle.start();
		// The start removes data of bundles no longer installed.
		assertFalse(store().nodeExists(String.valueOf(b.getBundleId())));
	}

	/**
	 * The flush at unget fails once the data area is a plain file. The failure goes to Felix Log
	 * while it runs, and to the console once it is stopped.
	 */
	@Test
	public void testLogging() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			prefsBundle.stop();
			prefsBundle.start();
		} finally {
			System.setOut(out);
		}
		Bundle a = caller("a");
		Bundle b = caller("b");
		service(a).getSystemPreferences();
		// Both callers now hold a service, so stopping each releases it and flushes.
		service(b).getSystemPreferences();
		File data = dataDir();
		new File(data, com.ibm.osg.service.prefs.PreferencesService.prefsNodeName + ".properties").delete();
		// The directory must be empty to delete; a plain file at its path makes every later write
		// fail.
		assertTrue(data.delete() && data.createNewFile());

		a.stop();
		// While Felix Log runs, the failure goes there and nothing reaches the console.
		assertTrue(logged().contains(Text.REMOVE_NODE_ERROR_EXCEPTION));
		assertEquals("", console.toString());

		logBundle.stop();
		b.stop();
		// With no log service left the entry is printed as "[level] message"; level 1 is
		// LogService.LOG_ERROR.
		assertTrue(console.toString().startsWith("[1] " + Text.REMOVE_NODE_ERROR_EXCEPTION));
	}

	/** The messages in Felix Log, read through its own copy of the log API. */
	protected List logged() throws Exception {
		BundleContext bc = logBundle.getBundleContext();
		Object reader = bc.getService(bc.getServiceReference("org.osgi.service.log.LogReaderService"));
		// The types come from the log bundle's own loader, so they are reached by reflection
		// rather than through the test's classes.
		Class readerType = logBundle.loadClass("org.osgi.service.log.LogReaderService");
		Method getMessage = logBundle.loadClass("org.osgi.service.log.LogEntry").getMethod("getMessage");
		List messages = new ArrayList();
		for (Enumeration e = (Enumeration) readerType.getMethod("getLog").invoke(reader); e.hasMoreElements();)
			messages.add(getMessage.invoke(e.nextElement()));
		return messages;
	}
}
