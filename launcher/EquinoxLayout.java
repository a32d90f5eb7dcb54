/*
 * Lays out target/eclipse for the start under Equinox (called by launcher/run.sh after
 * `mvn -Pequinox package`, which copies the platform bundles to target/eclipse/plugins and the
 * plug-in's own libraries to target/eclipse/lib).
 *
 *  - plugins/com.raldefen.realfire.core_4.4.10/: the plug-in as a directory bundle: the compiled classes
 *    and resources (target/classes), META-INF/MANIFEST.MF, plugin.xml, icons/ and fonts/ where present,
 *    and lib/ (checked against the Bundle-ClassPath of the manifest).
 *  - plugins/org.apache.batik.css_VERSION/: the Batik CSS parser and the SAC API, which Maven serves as
 *    plain jars, wrapped as the bundle org.apache.batik.css that org.eclipse.e4.ui.css.core requires.
 *  - plugins/org.apache.commons.jxpath_VERSION/: the jxpath bundle from Maven, whose manifest imports the
 *    servlet, JSP, JDOM and beanutils packages as mandatory; wrapped with those imports optional, as the
 *    Eclipse build of it has them (org.eclipse.e4.emf.xpath needs jxpath, not those).
 *  - configuration/config.ini (in a fresh configuration area): every bundle in plugins/ in osgi.bundles,
 *    with the start levels E4 needs.
 *
 * Run: java launcher/EquinoxLayout.java [PROJECT_DIR] [--classes DIR]   (Java 17, no dependencies)
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EquinoxLayout {

	/**
	 * Combined with the manifest's Bundle-Version to name the plug-in's directory in plugins/; the
	 * value is not read from the manifest.
	 */
	static final String PLUGIN_ID = "com.raldefen.realfire.core";

	/** Start level and start flag of the bundles that must run before the application (others resolve lazily). */
	static final Map<String, String> START = new LinkedHashMap<>();
	static {
		// Each value is appended unchanged to the bundle's reference URL in config.ini, so
		// "@2:start" gives start level 2 and an explicit start; bundles not in this map get no
		// suffix and are only installed.
		START.put("org.eclipse.equinox.common", "@2:start");
		START.put("org.apache.felix.scr", "@2:start");
		START.put("org.eclipse.equinox.event", "@2:start");
		// "@start" has no level, so this bundle takes osgi.bundles.defaultStartLevel, which
		// writeConfig sets to 4, and starts after the level-2 bundles.
		START.put("org.eclipse.core.runtime", "@start");
	}

	/** Bundles whose listed imports are made optional by wrapping them (symbolic name to packages). */
	static final Map<String, List<String>> OPTIONAL_IMPORTS = Map.of("org.apache.commons.jxpath",
			List.of("javax.servlet", "javax.servlet.http", "javax.servlet.jsp", "org.apache.commons.beanutils", "org.jdom",
					"org.jdom.input"));

	/** Plain jars that make up the wrapped bundle org.apache.batik.css (file name prefixes). */
	static final List<String> BATIK_JARS = List.of("batik-", "xmlgraphics-commons-", "xml-apis-ext-");

	public static void main(String[] args) throws IOException {
		Path project = Path.of(".");
		Path classes = null;
		// "--classes" takes the next argument as the classes directory; any other argument is the
		// project directory, and the last one given wins.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--classes")) {
				classes = Path.of(args[++i]);
			} else {
				project = Path.of(args[i]);
			}
		}
		// Only the project path is made absolute; a relative --classes value stays relative to the
		// working directory, not to the project.
		project = project.toAbsolutePath().normalize();
		if (classes == null) {
			classes = project.resolve("target/classes");
		}
		Path eclipse = project.resolve("target/eclipse");
		Path plugins = eclipse.resolve("plugins");
		Path libs = eclipse.resolve("lib");
		// fail ends the JVM, so the steps below run only when the build outputs and the compiled
		// classes are in place.
		if (!Files.isDirectory(plugins) || !Files.isDirectory(libs)) {
			fail(plugins + " or " + libs + " is missing: run `mvn -Pequinox package` first");
		}
		if (!Files.isDirectory(classes)) {
			fail(classes + " is missing: the plug-in is not compiled");
		}

		// The order matters: the plug-in's lib/ is filled first, wrapBatik and relaxImports then
		// move plain jars out of plugins/ into new bundle directories, and writeConfig runs last
		// so osgi.bundles lists those directories instead of the moved jars. Warnings never stop
		// the run; they are only counted.
		int warnings = layOutPlugin(project, classes, plugins, libs);
		warnings += wrapBatik(plugins);
		relaxImports(plugins);
		writeConfig(eclipse, plugins);
		if (warnings > 0) {
			System.err.println("EquinoxLayout: " + warnings + " warning(s), see above");
		}
	}

	// ---- the plug-in ------------------------------------------------------------------------------------

	static int layOutPlugin(Path project, Path classes, Path plugins, Path libs) throws IOException {
		// The directory version is the manifest's Bundle-Version cut to three numbers, so
		// "2.1.0.qualifier" gives a directory ending in "_2.1.0".
		Manifest manifest = readManifest(project.resolve("META-INF/MANIFEST.MF"));
		String version = osgiVersion(manifest.getMainAttributes().getValue("Bundle-Version"));
		Path bundle = plugins.resolve(PLUGIN_ID + "_" + version);
		// Deleting first keeps files that have left target/classes since an earlier run out of the
		// bundle; copyTree only adds and overwrites.
		deleteTree(bundle);
		copyTree(classes, bundle);
		// Copied after the classes, so the project's META-INF, with its manifest, replaces any
		// META-INF that target/classes holds.
		copyTree(project.resolve("META-INF"), bundle.resolve("META-INF"));
		// Unlike icons and fonts, plugin.xml is required: Files.copy throws when it is missing,
		// which ends the run.
		Files.copy(project.resolve("plugin.xml"), bundle.resolve("plugin.xml"), StandardCopyOption.REPLACE_EXISTING);
		for (String dir : List.of("icons", "fonts")) {
			if (Files.isDirectory(project.resolve(dir))) {
				copyTree(project.resolve(dir), bundle.resolve(dir));
			}
		}
		copyTree(libs, bundle.resolve("lib"));

		// Every jar in lib/ must be on the Bundle-ClassPath, and every lib/ entry there must exist.
		int warnings = 0;
		TreeSet<String> listed = new TreeSet<>();
		// Entries are split at commas and trimmed. With "lib/a.jar, lib/b.jar" listed and a.jar
		// and c.jar in lib/, the checks below warn about lib/c.jar (not listed) and lib/b.jar (not
		// copied): two warnings.
		for (String entry : manifest.getMainAttributes().getValue("Bundle-ClassPath").split(",")) {
			listed.add(entry.trim());
		}
		TreeSet<String> present = new TreeSet<>();
		// Files.list names every entry of lib/, directories too; the "lib/" prefix makes the names
		// comparable with the manifest entries.
		try (Stream<Path> s = Files.list(bundle.resolve("lib"))) {
			s.forEach(p -> present.add("lib/" + p.getFileName()));
		}
		for (String jar : present) {
			if (!listed.contains(jar)) {
				System.err.println("WARNING: " + jar + " is not on the Bundle-ClassPath of META-INF/MANIFEST.MF");
				warnings++;
			}
		}
		for (String entry : listed) {
			// Entries that do not start with "lib/" are not checked against the directory.
			if (entry.startsWith("lib/") && !present.contains(entry)) {
				System.err.println("WARNING: Bundle-ClassPath names " + entry + ", which the build did not copy");
				warnings++;
			}
		}
		System.out.println("plug-in " + PLUGIN_ID + " " + version + ": " + bundle + " (" + present.size() + " libraries)");
		return warnings;
	}

	// ---- the wrapped Batik bundle ---------------------------------------------------------------------------

	static int wrapBatik(Path plugins) throws IOException {
		List<Path> jars = new ArrayList<>();
		int warnings = 0;
		// Only plain jars are candidates: files that do not end in .jar and jars with a
		// Bundle-SymbolicName are skipped, so real bundles such as jxpath pass untouched.
		for (Path jar : list(plugins)) {
			String name = jar.getFileName().toString();
			if (!name.endsWith(".jar") || symbolicName(jar) != null) {
				continue;
			}
			// Prefix match on the file name; any other plain jar stays in plugins/ with a warning,
			// and writeConfig later skips it because it has no symbolic name.
			if (BATIK_JARS.stream().anyMatch(name::startsWith)) {
				jars.add(jar);
			} else {
				System.err.println("WARNING: " + name + " in " + plugins + " is not an OSGi bundle; left out");
				warnings++;
			}
		}
		// With no plain Batik jar, as on a rerun after an earlier run has moved them away, the
		// method returns before deleting, so an existing org.apache.batik.css directory is kept.
		if (jars.isEmpty()) {
			return warnings;
		}
		// The bundle's version is that of batik-css; Batik-prefixed jars without a batik-css jar
		// stop the run with this exception.
		Path batikCss = jars.stream().filter(p -> p.getFileName().toString().startsWith("batik-css-")).findFirst()
				.orElseThrow(() -> new IllegalStateException("batik-css is not among " + jars));
		// For example, "batik-css-1.17.jar" gives "1.17" and then "1.17.0".
		String version = osgiVersion(fileVersion(batikCss));
		Path bundle = plugins.resolve("org.apache.batik.css_" + version);
		deleteTree(bundle);
		Files.createDirectories(bundle.resolve("META-INF"));

		List<String> classPath = new ArrayList<>();
		List<String> exports = new ArrayList<>();
		for (Path jar : jars) {
			// Each jar exports its packages at its own file version, so "xml-apis-ext-1.3.04.jar"
			// exports at "1.3.4", not at the bundle's version.
			String packageVersion = osgiVersion(fileVersion(jar));
			for (String pkg : packages(jar)) {
				exports.add(pkg + ";version=\"" + packageVersion + "\"");
			}
			// Moving takes the plain jar out of plugins/, so neither writeConfig nor a later run
			// sees it there; the jar lies at the bundle root, which is why Bundle-ClassPath lists
			// bare file names.
			Files.move(jar, bundle.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			classPath.add(jar.getFileName().toString());
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Value 2 marks an OSGi R4 manifest, the form in which Bundle-SymbolicName and versioned
		// Export-Package are read.
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		main.putValue("Bundle-Version", version);
		main.putValue("Bundle-Name", "Apache Batik CSS and SAC, wrapped by launcher/EquinoxLayout.java");
		main.putValue("Bundle-ClassPath", String.join(",", classPath));
		main.putValue("Export-Package", String.join(",", exports));
		try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		System.out.println("wrapped " + classPath + " as org.apache.batik.css " + version);
		return warnings;
	}

	// ---- bundles wrapped with some imports optional ----------------------------------------------------------

	static void relaxImports(Path plugins) throws IOException {
		for (Path jar : list(plugins)) {
			String bsn = symbolicName(jar);
			// Directories wrapped by an earlier run carry the same symbolic name; the .jar test
			// keeps them from being wrapped again.
			if (!jar.getFileName().toString().endsWith(".jar") || bsn == null || !OPTIONAL_IMPORTS.containsKey(bsn)) {
				continue;
			}
			Manifest manifest;
			try (JarFile jf = new JarFile(jar.toFile())) {
				manifest = jf.getManifest();
			}
			Attributes main = manifest.getMainAttributes();
			List<String> imports = new ArrayList<>();
			for (String clause : splitClauses(main.getValue("Import-Package"))) {
				String pkg = clause.split(";")[0].trim();
				// A clause is relaxed only when its package name, the text before the first ";",
				// is listed exactly and the clause has no resolution directive yet; "org.jdom"
				// becomes "org.jdom;resolution:=optional", and other clauses stay as they are.
				boolean relax = OPTIONAL_IMPORTS.get(bsn).contains(pkg) && !clause.contains("resolution:=");
				imports.add(relax ? clause + ";resolution:=optional" : clause);
			}
			main.putValue("Import-Package", String.join(",", imports));
			// The jar lies inside the new directory, whose manifest stands for the bundle; this
			// Bundle-ClassPath makes the classes load from the nested jar.
			main.putValue("Bundle-ClassPath", jar.getFileName().toString());
			// Per-entry sections name files inside the jar, not files of the directory bundle, so
			// only the main section is kept.
			manifest.getEntries().clear();
			Path bundle = plugins.resolve(bsn + "_" + osgiVersion(main.getValue("Bundle-Version")));
			deleteTree(bundle);
			Files.createDirectories(bundle.resolve("META-INF"));
			try (OutputStream out = Files.newOutputStream(bundle.resolve("META-INF/MANIFEST.MF"))) {
				manifest.write(out);
			}
			// The move takes the jar out of plugins/, so writeConfig lists only the directory.
			Files.move(jar, bundle.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("wrapped " + jar.getFileName() + " with optional " + OPTIONAL_IMPORTS.get(bsn));
		}
	}

	/** Splits a manifest header at the commas that are not inside quotes. */
	static List<String> splitClauses(String header) {
		// Each double quote toggles the quoted state and is kept, so `a;version="[1,2)",b` splits
		// into `a;version="[1,2)"` and `b`. Text after the last comma is added only if it is not
		// empty; an empty piece between two commas is kept as "".
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : header.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				out.add(cur.toString().trim());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) {
			out.add(cur.toString().trim());
		}
		return out;
	}

	static TreeSet<String> packages(Path jar) throws IOException {
		try (JarFile jf = new JarFile(jar.toFile())) {
			// A class entry gives its directory as a dotted package, e.g. "a/b/C.class" gives
			// "a.b"; classes in the default package and anything under META-INF/ are left out, and
			// the TreeSet drops duplicates and sorts.
			return jf.stream().map(JarEntry::getName)
					.filter(n -> n.endsWith(".class") && n.indexOf('/') > 0 && !n.startsWith("META-INF/"))
					.map(n -> n.substring(0, n.lastIndexOf('/')).replace('/', '.'))
					.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	// ---- config.ini ---------------------------------------------------------------------------------------

	static void writeConfig(Path eclipse, Path plugins) throws IOException {
		List<String> bundles = new ArrayList<>();
		// Only entries with a Bundle-SymbolicName are listed, in sorted path order, including the
		// directories made by the wrap steps.
		for (Path p : list(plugins)) {
			String bsn = symbolicName(p);
			if (bsn == null) {
				continue;
			}
			if (bsn.equals("org.eclipse.osgi")) {
				continue; // the framework itself
			}
			String uri = p.toUri().toString();
			// Path.toUri ends a directory URI with "/"; it is cut so the start suffix follows the
			// name, as in "reference:file:/p/plugins/x_1.0.0@start".
			if (uri.endsWith("/")) {
				uri = uri.substring(0, uri.length() - 1);
			}
			bundles.add("reference:" + uri + START.getOrDefault(bsn, ""));
		}
		// A fresh configuration area each time: the extension registry keeps a cache there that -clean does
		// not drop, and a stale one hides the extensions of bundles that changed.
		Path config = eclipse.resolve("configuration");
		// Everything in configuration/ is removed, not only the registry cache.
		deleteTree(config);
		Files.createDirectories(config);
		StringBuilder ini = new StringBuilder();
		ini.append("# Written by launcher/EquinoxLayout.java; rewritten on every start.\n");
		ini.append("osgi.bundles.defaultStartLevel=4\n");
		// Entries are joined by a backslash and a newline, which the properties format reads as
		// one continued value, dropping the indent.
		ini.append("osgi.bundles=").append(String.join(",\\\n  ", bundles)).append("\n");
		Files.writeString(config.resolve("config.ini"), ini.toString());
		System.out.println("config.ini: " + bundles.size() + " bundles in " + plugins);
	}

	// ---- helpers --------------------------------------------------------------------------------------------

	/** The Bundle-SymbolicName (without directives) of a jar or directory bundle, or null if it is none. */
	static String symbolicName(Path p) throws IOException {
		Manifest m;
		// Directories without META-INF/MANIFEST.MF, jars without a manifest or without the header,
		// and all other files give null.
		if (Files.isDirectory(p)) {
			Path mf = p.resolve("META-INF/MANIFEST.MF");
			if (!Files.isRegularFile(mf)) {
				return null;
			}
			m = readManifest(mf);
		} else if (p.getFileName().toString().endsWith(".jar")) {
			try (JarFile jf = new JarFile(p.toFile())) {
				m = jf.getManifest();
			}
		} else {
			return null;
		}
		String bsn = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
		// Directives after the first ";" are dropped: "a.b;singleton:=true" gives "a.b".
		return bsn == null ? null : bsn.split(";")[0].trim();
	}

	static Manifest readManifest(Path file) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			return new Manifest(in);
		}
	}

	/** "batik-css-1.17.jar" gives "1.17". */
	static String fileVersion(Path jar) {
		// The version is whatever follows the last dash; a name without a dash gives "0", which
		// osgiVersion turns into "0.0.0".
		String name = jar.getFileName().toString().replaceFirst("\\.jar$", "");
		int dash = name.lastIndexOf('-');
		return dash < 0 ? "0" : name.substring(dash + 1);
	}

	/** Major.minor.micro of a version such as "1.17", "1.3.04" or "1.0.0.qualifier". */
	static String osgiVersion(String v) {
		// Up to three parts are parsed, parsing stops at the first part that is not a number, and
		// unparsed parts stay 0: "1.3.04" gives "1.3.4", "1.0.0.qualifier" gives "1.0.0", "2.x"
		// gives "2.0.0".
		String[] parts = v.split("[.]");
		int[] n = new int[3];
		for (int i = 0; i < 3 && i < parts.length; i++) {
			try {
				n[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				break;
			}
		}
		return n[0] + "." + n[1] + "." + n[2];
	}

	static List<Path> list(Path dir) throws IOException {
		// Collecting closes the directory stream before returning, so callers can move and create
		// entries in plugins/ while they loop; sorting fixes the order of warnings and of
		// osgi.bundles.
		try (Stream<Path> s = Files.list(dir)) {
			return s.sorted().collect(Collectors.toList());
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk yields a directory before its contents, and the root relativizes to "",
			// which resolves to the target itself, so each directory exists before files are
			// copied into it; an IOException is rethrown unchecked, since the lambda cannot throw
			// it.
			s.forEach(src -> {
				Path dst = to.resolve(from.relativize(src).toString());
				try {
					if (Files.isDirectory(src)) {
						Files.createDirectories(dst);
					} else {
						Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> s = Files.walk(dir)) {
			// In reverse order a child's path comes before its parent's, so every directory is
			// empty when it is deleted.
			for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(p);
			}
		}
	}

	static void fail(String message) {
		// Exits with status 1 and never returns, so callers need no return after it.
		System.err.println("EquinoxLayout: " + message);
		System.exit(1);
	}
}
