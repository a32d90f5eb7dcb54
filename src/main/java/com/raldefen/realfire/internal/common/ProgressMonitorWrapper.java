/*
 * An IProgressMonitor that passes every call straight to the wrapped monitor with the same
 * arguments and returns its result. Subclasses can override single methods to change one behaviour
 * and keep the rest. The delegate must not be null, since every method calls it without a check.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProgressMonitorWrapper implements IProgressMonitor {
    private IProgressMonitor delegate;

    public ProgressMonitorWrapper(IProgressMonitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        delegate.beginTask(name, totalWork);
    }

    @Override
    public void done() {
        delegate.done();
    }

    @Override
    public void internalWorked(double work) {
        delegate.internalWorked(work);
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public void setCanceled(boolean value) {
        delegate.setCanceled(value);
    }

    @Override
    public void setTaskName(String name) {
        delegate.setTaskName(name);
    }

    @Override
    public void subTask(String name) {
        delegate.subTask(name);
    }

    @Override
    public void worked(int work) {
        delegate.worked(work);
    }
}
