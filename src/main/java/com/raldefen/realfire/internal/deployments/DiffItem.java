/*
 * Pairs a named source and target value and classifies their difference, computing the status on
 * the first getStatus call and caching it.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;

public class DiffItem {

	public DiffItem(String name, Object source, Object target) {
		this.name = name;
		this.source = source;
		this.target = target;
	}

	private String name;
	private Object source;
	private Object target;
	private SourceLanguage view;
	private DiffStatus status;

	public String getName() {
		return name;
	}

	public Object getSource() {
		return source;
	}

	public Object getTarget() {
		return target;
	}

	public DiffItem setTarget(Object target) {
		this.target = target;
		return this;
	}

	public SourceLanguage getView() {
		return view;
	}

	public DiffStatus getStatus() {
		// The cached status is never recomputed, so it reflects the target present at the first
		// call.
		if (status == null) {
			status = computeStatus();
		}
		return status;
	}

	private DiffStatus computeStatus() {
		// Null sides decide first: both null is same, only source null is deleted, only target
		// null is added.
		if (source == null && target == null) {
			return DiffStatus.same;
		}
		if (source == null) {
			return DiffStatus.deleted;
		}
		if (target == null) {
			return DiffStatus.added;
		}

		// Byte arrays are compared by the MD5 of their content because array equals checks
		// identity; other values use equals.
		if (source instanceof byte[]) {
			if (contentEquals((byte[]) source, target)) {
				return DiffStatus.same;
			}
		} else if (source.equals(target)) {
			return DiffStatus.same;
		}
		return DiffStatus.modified;
	}

	private boolean contentEquals(byte[] source, Object target) {
		// A non-array target becomes bytes via toString in the platform default charset, so source
		// bytes of "abc" and a target String "abc" compare as same.
		byte[] targetBytes = target instanceof byte[] ? (byte[]) target : target.toString().getBytes();
		return Dtils.getMd5Hash(source).equals(Dtils.getMd5Hash(targetBytes));
	}

}
