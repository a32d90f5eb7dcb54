/*
 * Runs an Ant build script given as text. It writes the text to a temporary file, parses it into a
 * project with the given user properties, executes the default target and returns everything Ant
 * logged. The captured log can also be written to the application log, and the temporary file is
 * deleted whether or not the run succeeds.
 */
package com.raldefen.realfire.internal.upgrade;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntScriptRunner {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.startup.AntScriptsRunner");

	public String runScript(String scriptName, String scriptText, boolean verbose, boolean logOutput,
			Map<String, String> antProperties) {

		File tempFile = Dtils.createTempFile("realfire-antscript", ".xml");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileUtils.write(tempFile, scriptText, StandardCharsets.UTF_8);
			Project antProject = new Project();

			// User properties are set before init and parsing so the script sees them and cannot
			// override them.
			if (antProperties != null) {
				for (String name : antProperties.keySet()) {
					String value = antProperties.get(name);
					antProject.setUserProperty(name, value);
				}
			}

			antProject.init();
			ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
			antProject.addReference("ant.projectHelper", projectHelper);
			projectHelper.parse(antProject, tempFile);

			// Set after parsing, so relative paths in targets resolve against the user's home
			// directory whatever basedir the script declares.
			antProject.setBaseDir(new File(System.getProperty("user.home")));

			PrintStream ps = new PrintStream(out);
			DefaultLogger antLogger = createAntLogger(verbose);
			// Replaces the System.err and System.out streams set in createAntLogger, so all Ant
			// messages land in the returned buffer.
			antLogger.setErrorPrintStream(ps);
			antLogger.setOutputPrintStream(ps);
			antProject.addBuildListener(antLogger);

			antProject.executeTarget(antProject.getDefaultTarget());
		} catch (Exception e) {
			// Any parse or build failure surfaces as a SystemException naming the script; the
			// finally block still logs the captured output when logOutput is set.
			throw new SystemException("Error while running the update script " + scriptName, e);
		} finally {
			if (logOutput) {
				logger.info("Ant execution log for script: " + scriptText);
				logger.info(new String(out.toByteArray()));
			}
			Dtils.runQuietly(() -> tempFile.delete());
		}
		return new String(out.toByteArray());
	}

	/**
	 * Creates the DefaultLogger to be used in ant scripts.
	 */
	private DefaultLogger createAntLogger(boolean verbose) {
		DefaultLogger logger = new DefaultLogger();
		logger.setErrorPrintStream(System.err);
		logger.setOutputPrintStream(System.out);

		logger.setMessageOutputLevel(verbose ? Project.MSG_VERBOSE : Project.MSG_INFO);
		return logger;
	}
}
