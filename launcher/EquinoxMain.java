/*
 * Starts the Equinox framework with the application named by -application (launcher/run.sh passes the
 * arguments), stops the framework when the application ends, and ends the JVM with the application's exit
 * code (23 asks for a restart, which run.sh does). `java -jar org.eclipse.osgi.jar` would not do: its main
 * method sets osgi.noShutdown=true, so the framework and the JVM would stay up after the application.
 *
 * Run: java -cp target/eclipse/plugins/org.eclipse.osgi-VERSION.jar launcher/EquinoxMain.java ARGS...
 */

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class EquinoxMain {

	public static void main(String[] args) throws Exception {
		// Runs the framework and the application and returns the application's result once it
		// ends; the null is the end-of-splash handler, which is not needed here.
		Object result = EclipseStarter.run(args, null);
		int code = 0;
		// An Integer result becomes the exit code; otherwise the eclipse.exitcode property is used
		// if set, and 0 if not.
		if (result instanceof Integer) {
			code = (Integer) result;
		} else if (System.getProperty("eclipse.exitcode") != null) {
			code = Integer.parseInt(System.getProperty("eclipse.exitcode").trim());
		}
		System.exit(code);
	}
}
