package com.raldefen.realfire.internal.common;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that shows nothing, for work run without a progress display. It can still be
 * canceled.
 */
public class SilentProgressMonitor extends NullProgressMonitor {
}
