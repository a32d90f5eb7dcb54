/*
 * Constant label and placeholder pairs offered as path variables for output locations. The left
 * value is the display label and the right a ${...} token, with the user folders built under
 * ${user.home}.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public interface PathVariables {

	Pair<String, String> runFolder = new ImmutablePair<>("Run Folder", "${run.dir}");
	Pair<String, String> userHome = new ImmutablePair<>("User Home", "${user.home}");
	Pair<String, String> userDesktop = new ImmutablePair<>("User Desktop", "${user.home}/Desktop");
	Pair<String, String> userDownloads = new ImmutablePair<>("User Downloads", "${user.home}/Downloads");
	Pair<String, String> userDocuments = new ImmutablePair<>("User Documents", "${user.home}/Documents");
	Pair<String, String> userTemp = new ImmutablePair<>("User Temp", "${user.home}/Temp");
	
}
