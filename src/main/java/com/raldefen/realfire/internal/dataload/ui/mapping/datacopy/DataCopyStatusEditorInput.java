/*
 * Editor input that opens a data-copy status panel for one data load run, titled after the run's
 * data load. Identity rests on the run id captured at construction, so two inputs built for runs
 * with the same id are equal and hash alike.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DataCopyStatusEditorInput extends WidgetedEditorInput {
	private DataloadRun run;
	private String runId;

	public DataCopyStatusEditorInput(DataloadRun run) {
		this.run = run;
		// The id is copied once, and equals and hashCode use this copy rather than asking the run
		// again.
		this.runId = run.getId();
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("assigner.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new DataCopyStatusPanel(parent, run);
	}

	@Override
	public String getName() {
		return "Data Copy Status - " + run.getDataload().getName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based hash over the single runId field, so a null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((runId == null) ? 0 : runId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals this one.
		if (getClass() != obj.getClass())
			return false;
		DataCopyStatusEditorInput other = (DataCopyStatusEditorInput) obj;
		if (runId == null) {
			if (other.runId != null)
				return false;
		} else if (!runId.equals(other.runId))
			return false;
		return true;
	}

}
