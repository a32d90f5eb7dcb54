/*
 * Pairs a display label with a cron expression for CronEditor's preset list; the label comes out
 * through getUILabel, and the cron may be null, as for 'Build in UI'.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.UILabelProvider;

class CronPreset implements UILabelProvider {
	private String label;
	private String cron;
	
	public CronPreset(String label, String cron) {
		super();
		this.label = label;
		this.cron = cron;
	}

	public String getCron() {
		return cron;
	}

	@Override
	public String getUILabel() {
		return label;
	}
}
