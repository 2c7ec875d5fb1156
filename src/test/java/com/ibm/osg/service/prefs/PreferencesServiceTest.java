package com.ibm.osg.service.prefs;

import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import junit.framework.TestCase;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * Runs the bundle and its stand-ins in a Felix framework; the callers are bundles installed
 * by the test.
 */
public class PreferencesServiceTest extends TestCase {

	protected static final String SERVICE = PreferencesService.class.getName();
	protected String dir = System.getProperty("bundle.dir") + "/";
	protected Framework framework;
	protected BundleContext context;
	protected Bundle prefsBundle;

	protected void setUp() throws Exception {
		start(Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
	}

	protected void tearDown() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	protected void start(String clean) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "target/test-felix");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, clean);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.prefs;version=1.1.1,org.osgi.service.log;version=1.3.0");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		String name = "file:" + dir + System.getProperty("bundle.name");
		context.installBundle(name + "-stubs.jar");
		prefsBundle = context.installBundle(name + ".jar");
		prefsBundle.start();
	}

	protected Bundle caller(String name) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new JarOutputStream(bytes, manifest).close();
		Bundle bundle = context.installBundle(name, new ByteArrayInputStream(bytes.toByteArray()));
		bundle.start();
		return bundle;
	}

	protected PreferencesService service(Bundle bundle) {
		BundleContext bc = bundle.getBundleContext();
		return (PreferencesService) bc.getService(bc.getServiceReference(SERVICE));
	}

	protected File dataDir() {
		return new File("target/test-felix/bundle" + prefsBundle.getBundleId() + "/data");
	}

	/** The store as the data area holds it, read afresh. */
	protected PersistenceNode store() {
		return PersistenceManager.getPersistenceManager(dataDir().getPath()).getUserNode(com.ibm.osg.service.prefs.PreferencesService.prefsNodeName);
	}

	public void testStartAndStop() throws Exception {
		Bundle a = caller("a");
		service(a).getSystemPreferences().put("k", "v");
		assertNotNull(context.getServiceReference(SERVICE));
		prefsBundle.stop();
		assertNull(context.getServiceReference(SERVICE));
		assertEquals("v", store().node("/" + a.getBundleId() + "/system").get("k", null));
	}

	public void testOneServicePerBundle() throws Exception {
		Bundle a = caller("a");
		PreferencesService sa = service(a);
		sa.getSystemPreferences().put("k", "a");
		sa.getUserPreferences("bob").put("k", "bob");
		PreferencesService sb = service(caller("b"));
		assertNotSame(sa, sb);
		assertNull(sb.getSystemPreferences().get("k", null));
		assertEquals(0, sb.getUsers().length);
		sa.getSystemPreferences().flush();
		assertEquals("a", store().node("/" + a.getBundleId() + "/system").get("k", null));
		assertEquals("bob", store().node("/" + a.getBundleId() + "/user/bob").get("k", null));
	}

	public void testUserPreferences() throws Exception {
		PreferencesService service = service(caller("a"));
		service.getUserPreferences("bob").put("k", "v");
		service.getUserPreferences("ann");
		assertEquals("v", service.getUserPreferences("bob").get("k", null));
		String[] users = service.getUsers();
		Arrays.sort(users);
		assertEquals(Arrays.asList(new String[] {"ann", "bob"}), Arrays.asList(users));
	}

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

	public void testTree() throws Exception {
		Preferences root = service(caller("a")).getSystemPreferences();
		Preferences b = root.node("a/b");
		assertEquals("/a/b", b.absolutePath());
		assertEquals("b", b.name());
		assertEquals("/c", b.node("/c").absolutePath());
		assertEquals("/", b.node("/").absolutePath());
		assertEquals("/a", b.parent().absolutePath());
		assertNull(root.parent());
		assertEquals("", root.name());
		assertTrue(b.nodeExists("/a/b"));
		assertEquals(Arrays.asList(new String[] {"b"}), Arrays.asList(root.node("a").childrenNames()));
		b.removeNode();
		assertFalse(root.nodeExists("a/b"));
		try {
			root.removeNode();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Can not remove root node", e.getMessage());
		}
	}

	public void testPersistence() throws Exception {
		Bundle a = caller("a");
		service(a).getSystemPreferences().node("n").put("k", "v");
		service(a).getSystemPreferences().node("empty").flush();
		tearDown();
		start("none");
		Preferences p = service(context.getBundle(a.getBundleId())).getSystemPreferences();
		assertEquals("v", p.node("n").get("k", null));
		assertTrue(p.nodeExists("empty"));
	}

	public void testRelease() throws Exception {
		Bundle a = caller("a");
		Preferences p = service(a).getSystemPreferences();
		p.put("k", "v");
		a.getBundleContext().ungetService(a.getBundleContext().getServiceReference(SERVICE));
		assertEquals("v", store().node("/" + a.getBundleId() + "/system").get("k", null));
		try {
			p.get("k", null);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("The preferences service has been unregistered", e.getMessage());
		}
	}

	public void testCleanUp() throws Exception {
		Bundle a = caller("a");
		Bundle b = caller("b");
		service(a).getSystemPreferences().flush();
		service(b).getSystemPreferences().flush();
		a.uninstall();
		assertFalse(store().nodeExists(String.valueOf(a.getBundleId())));
		prefsBundle.stop();
		b.uninstall();
		assertTrue(store().nodeExists(String.valueOf(b.getBundleId())));
		prefsBundle.start();
		assertFalse(store().nodeExists(String.valueOf(b.getBundleId())));
	}

	/**
	 * The flush at unget fails once the data area is a plain file.
	 */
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
		service(b).getSystemPreferences();
		File data = dataDir();
		new File(data, com.ibm.osg.service.prefs.PreferencesService.prefsNodeName + ".properties").delete();
		assertTrue(data.delete() && data.createNewFile());

		a.stop();
		assertTrue(console.toString().indexOf(Text.REMOVE_NODE_ERROR_EXCEPTION) >= 0);

		final List messages = new ArrayList();
		context.registerService(LogService.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {LogService.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				messages.add(args[0] + " " + args[1]);
				return null;
			}
		}), null);
		b.stop();
		assertEquals(Arrays.asList(new String[] {LogService.LOG_ERROR + " " + Text.REMOVE_NODE_ERROR_EXCEPTION}), messages);
	}
}
