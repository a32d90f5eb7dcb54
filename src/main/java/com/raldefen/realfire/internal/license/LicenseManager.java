/*
 * Callers check features through yes/no questions on the shared constant. Interface fields are
 * implicitly static final, so that constant is set once, when the interface is initialised.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.license.check.LicenseGuard;

/**
 * The edition gates of LicenseGuard, as some panels reach them. instance is LicenseGuard's own
 * instance, so both names apply the same rules.
 */
public interface LicenseManager {

	LicenseManager instance = LicenseGuard.instance;

	boolean isRestExplorerEnabled();

	boolean isQueryEditorEnabled();

	boolean isPackageXmlAllowed();

	boolean isProfessionalOrAbove();

	boolean isEnterpriseEdition();
}
