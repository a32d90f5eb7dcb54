/*
 * A launcher run by JUnit. start boots Equinox once per JVM with the app's bundles plus a fragment
 * built from the test classes, starts both servers, runs the workbench on a daemon thread and
 * waits for TestWorkbench.awaitReady. workbench loads each *IT class through the host bundle and
 * turns each @Test method into a DynamicTest. invoke makes one instance per test, runs the method
 * under a time limit and always calls cleanUp. Calls into the bundle go through reflection because
 * the launcher's class loader does not load the bundle's classes.
 */
package com.raldefen.realfire.test;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The test launcher: starts Equinox with the application's plug-in from target/eclipse (laid out by
 * the build, as for the start), adds the test classes to the plug-in as a fragment, opens the
 * workbench window through the fragment's application TestWorkbench (the real advisors and perspective, without the licence
 * step of the startup; the Salesforce and licence-server stand-ins started before it), then runs every *IT class's
 * @Test methods inside the workbench, each as one Surefire test. -Dworkbench.test=NAME runs only the classes whose
 * name contains NAME; -Dworkbench.keepOpen=true leaves the window open until it is closed, for a try by hand.
 */
class WorkbenchSuiteTest {
	/**
	 * Both paths are relative to the working directory.
	 */
	private static final Path ECLIPSE = Path.of("target/eclipse");
	private static final Path TEST_CLASSES = Path.of("target/test-classes");
	/**
	 * The host bundle, cached so a second call to start returns it without booting again.
	 */
	private static Bundle plugin;

	@TestFactory
	Stream<DynamicTest> workbench() throws Exception {
		Bundle host = start();
		// The empty default is contained in every name, so without the property every class runs.
		String only = System.getProperty("workbench.test", "");
		List<DynamicTest> tests = new ArrayList<>();
		for (String name : testClassNames()) {
			if (!name.contains(only)) {
				continue;
			}
			// Loaded through the host bundle, so the class is the fragment's copy, which shares
			// the plug-in's types.
			Class<?> type = host.loadClass(name);
			// Only methods the class itself declares are collected, sorted by name so the order
			// stays the same. Annotations such as @BeforeEach are not honoured, and only the @Test
			// method and cleanUp are called.
			List<Method> methods = Stream.of(type.getDeclaredMethods())
					.filter(m -> m.isAnnotationPresent(org.junit.jupiter.api.Test.class))
					.sorted(Comparator.comparing(Method::getName)).collect(Collectors.toList());
			for (Method method : methods) {
				// Display names look like FooIT.someTest.
				tests.add(DynamicTest.dynamicTest(type.getSimpleName() + "." + method.getName(), () -> invoke(type, method)));
			}
		}
		if (Boolean.getBoolean("workbench.keepOpen")) {
			// For a try by hand: the window stays open until the user closes it.
			tests.add(DynamicTest.dynamicTest("window open for a try by hand",
					() -> host.loadClass("com.raldefen.realfire.test.TestWorkbench").getMethod("awaitClosed").invoke(null)));
		}
		return tests.stream();
	}

	/**
	 * Runs one test with a time limit: a test stuck behind a modal window fails, and the clean-up,
	 * which closes such windows, lets the next test start.
	 */
	private static void invoke(Class<?> type, Method method) throws Throwable {
		// A new instance for each test method, through a no-argument constructor that may be
		// private.
		var constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object instance = constructor.newInstance();
		method.setAccessible(true);
		try {
			// The body runs on another thread and is abandoned after 150 s. Unwrapping
			// InvocationTargetException makes the test report the method's own exception or
			// assertion.
			assertTimeoutPreemptively(Duration.ofSeconds(150), () -> {
				try {
					method.invoke(instance);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}, method.getName() + " did not finish");
		} finally {
			// Runs even when the test failed or timed out; getMethod finds only public methods, so
			// cleanUp must be public.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				type.getMethod("cleanUp").invoke(instance);
			}, "clean-up after " + method.getName());
		}
	}

	private static List<String> testClassNames() throws IOException {
		try (Stream<Path> files = Files.walk(TEST_CLASSES)) {
			// target/test-classes/com/x/FooIT.class becomes com.x.FooIT; the names are sorted, so
			// classes run in name order.
			return files.map(p -> TEST_CLASSES.relativize(p).toString())
					.filter(p -> p.endsWith("IT.class"))
					.map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
					.sorted().collect(Collectors.toList());
		}
	}

	private static synchronized Bundle start() throws Exception {
		if (plugin != null) {
			return plugin;
		}
		// The build's config.ini supplies the bundle list and default start level, so the same
		// bundles start here.
		Properties config = new Properties();
		try (Reader in = Files.newBufferedReader(ECLIPSE.resolve("configuration/config.ini"))) {
			config.load(in);
		}
		Path fragment = writeFragment();
		Path workspace = Files.createTempDirectory("realfire-test-ws");
		// The dataloader the app would download, here the build's stand-in (stubs/dataloader), where the app looks for it.
		Path dataloader = Path.of("target/dataloader/dataloader-standin-1.0.0.jar");
		Files.copy(dataloader, Files.createDirectories(workspace.resolve("rfcommon/cache/dataloader")).resolve(dataloader.getFileName()));
		Map<String, String> props = new HashMap<>();
		// The reference: prefix makes Equinox use the fragment directory where it is, without
		// copying it.
		props.put("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:" + fragment.toUri());
		props.put("osgi.bundles.defaultStartLevel", config.getProperty("osgi.bundles.defaultStartLevel"));
		// A fresh configuration area on each run, so no bundle state cached by an earlier run is
		// reused.
		props.put("osgi.configuration.area", Files.createTempDirectory("realfire-test-config").toUri().toString());
		props.put("osgi.install.area", ECLIPSE.toAbsolutePath().toUri().toString());
		props.put("osgi.instance.area", workspace.toUri().toString());
		props.put("eclipse.application", "com.raldefen.realfire.TestApplication");
		props.put("osgi.noShutdown", "true");
		// JUnit's classes come from this class loader, so the tests inside use the same ones.
		props.put("osgi.parentClassloader", "app");
		// These packages are delegated to the parent loader, so assertions thrown inside are the
		// same classes the launcher's JUnit handles.
		props.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*,org.apiguardian.*");
		// The licence server is one nothing listens on: the fetch in preStartup is refused.
		System.setProperty("realfire.licenseServerBaseUrl", "http://localhost:1");
		// The vendor's web site and AppLogger's address lookup: the licence-server stand-in, which refuses every request.
		String standIn = licenceStandIn();
		System.setProperty("realfire.webBaseUrl", standIn);
		System.setProperty("realfire.checkIpUrl", standIn + "/");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog", "-data", workspace.toString() }, null);
		for (Bundle b : context.getBundles()) {
			// If no bundle has this name, plugin stays null and the call below throws.
			if (b.getSymbolicName().equals("com.raldefen.realfire.core")) {
				plugin = b;
			}
		}
		// The Salesforce stand-in, which realfire.salesforceLoginUrl points at before the workbench starts.
		plugin.loadClass("com.raldefen.realfire.test.InWorkbench").getMethod("standIn").invoke(null);
		// EclipseStarter.run blocks while the application runs, so it gets its own thread; as a
		// daemon, it cannot keep the JVM alive after the tests.
		Thread application = new Thread(() -> {
			try {
				EclipseStarter.run(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "workbench");
		application.setDaemon(true);
		application.start();
		// Blocks here until the window is open and the startup jobs have ended.
		plugin.loadClass("com.raldefen.realfire.test.TestWorkbench").getMethod("awaitReady").invoke(null);
		return plugin;
	}

	/** The licence-server stand-in (stubs/licenseserver) on a free port, run as launcher/run.sh runs it; its address. */
	private static String licenceStandIn() throws Exception {
		int port;
		// A free port is found by binding port 0 and closing the socket; the child process then
		// binds that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path log = Path.of("target/licenseserver-test.log");
		// Runs the single source file with this JVM's java executable, or java from the PATH when
		// that is unknown.
		Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"stubs/licenseserver/LicenseServerStandIn.java", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		// The child process is destroyed when this JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// The log is polled every 250 ms for "listening", at most 120 times (about 30 s), and the
		// wait fails early if the process has exited.
		for (int i = 0; !Files.readString(log).contains("listening"); i++) {
			if (i == 120 || !server.isAlive()) {
				throw new IllegalStateException("The licence-server stand-in did not start: " + Files.readString(log));
			}
			Thread.sleep(250);
		}
		return "http://localhost:" + port;
	}

	/** The test classes as a fragment of the plug-in, so they run in its class space. */
	private static Path writeFragment() throws IOException {
		Path dir = Path.of("target/eclipse-tests/com.raldefen.realfire.core.tests").toAbsolutePath();
		if (Files.exists(dir)) {
			try (Stream<Path> old = Files.walk(dir)) {
				// Reverse order deletes the deepest paths first, so each directory is already
				// empty when its turn comes.
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(TEST_CLASSES)) {
			// walk lists a directory before its contents, so each folder exists before its files
			// are copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dir.resolve(TEST_CLASSES.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		Files.createDirectories(dir.resolve("META-INF"));
		// Fragment-Host loads the classes in the core bundle's class space; singleton:=true lets
		// the fragment contribute extensions.
		Files.writeString(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: com.raldefen.realfire.core.tests;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Fragment-Host: com.raldefen.realfire.core\nBundle-ClassPath: .\n");
		// Registers TestWorkbench under the application id that start puts in eclipse.application.
		Files.writeString(dir.resolve("fragment.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<fragment>\n"
				+ "<extension id=\"com.raldefen.realfire.TestApplication\" point=\"org.eclipse.core.runtime.applications\">\n"
				+ "<application cardinality=\"singleton-global\" thread=\"main\" visible=\"true\">"
				+ "<run class=\"com.raldefen.realfire.test.TestWorkbench\"/></application>\n</extension>\n</fragment>\n");
		return dir;
	}
}
