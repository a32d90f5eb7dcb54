/*
 * A picker for a dataload data source. A type combo sits on the left, and to its right is a
 * details area whose content depends on the type: a file path picker for file types, or a combo of
 * known source names for other types. The offered types are the keys of sourceNamesByType,
 * narrowed to allowedTypes when that list is not empty. An initial source URL sets the type and
 * preselects the path or name. buildUrl turns the current choice back into a URL and keeps it for
 * later rebuilds. Changes to the type, value or path reach the onChange callback through
 * notifyChanged.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DataSourceComposite extends Composite {
	private String sourceUrl;
	private Consumer<StatusMessage> changeListener;
	/**
	 * The keys decide which types can be chosen, and the values fill the name combo for each
	 * non-file type.
	 */
	private Map<DataSourceType, List<String>> sourceNamesByType;
	/**
	 * An empty list means no restriction on the types.
	 */
	private List<DataSourceType> allowedTypes;
	private List<Pair<String, String>> fileFilters;
	private MappedCombo typeCombo;
	private Composite detailsArea;
	private MappedCombo valueCombo;
	private FilePathPicker fileChooser;
	private Runnable onChange;
	private PickTarget fileChooserOptions;
	private StepSourceMode mode;

	public DataSourceComposite(Composite parent, StepSourceMode mode, String sourceUrl, Map<DataSourceType, List<String>> sourceNamesByType, 
			List<DataSourceType> allowedTypes, PickTarget fileChooserOptions, List<Pair<String, String>> fileFilters,
			Runnable onChange, Consumer<StatusMessage> changeListener) {
		super(parent, SWT.NONE);
		this.mode = mode;
		this.sourceUrl = sourceUrl;
		this.fileChooserOptions = fileChooserOptions;
		this.fileFilters = fileFilters;
		this.allowedTypes = UiUtils.nullToEmptyList(allowedTypes);
		this.sourceNamesByType = Dtils.initMap(sourceNamesByType);
		this.onChange = onChange;
		this.changeListener = changeListener;
		GridLayout l = new GridLayout(2, false); l.marginHeight = 0; l.marginWidth = 0;
		this.setLayout(l);
		// The combo keys are enum names, which getSelectedType turns back into types with valueOf.
		Map<String, String> labels = typeLabels();
		// The first available type is preselected, in the key order of the map.
		typeCombo = new MappedCombo(this, labels, defaultType());
		typeCombo.addSelectionListener(new SourceTypeListener(this));
		detailsArea = new Composite(this, SWT.NONE);
		detailsArea.setLayout(new GridLayout(1, false));
		detailsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// When there is a URL, refreshFromUrl already rebuilds the details. This call also covers
		// the case with no URL, which still needs details for the default type.
		refreshFromUrl();
		rebuildDetails();
	}

	private void refreshFromUrl() {
		if(this.sourceUrl != null) {
			Url source = new Url(sourceUrl);
			// The URL's type must match one of the enum names in the combo for a type to be
			// selected.
			typeCombo.setText(source.getType());
			this.rebuildDetails();
			notifyChanged();
		}
	}


	private String defaultType() {
		List<DataSourceType> types = availableTypes();
		// With no types, the combo stays empty, getSelectedType returns null and the details area
		// stays empty.
		return types.isEmpty() ? null : types.get(0).toString();
	}
	
	private Map<String, String> typeLabels() {
		return availableTypes().stream().collect(Collectors.toMap(t -> t.toString(), t -> t.getLabel()));
	}


	private List<DataSourceType> availableTypes() {
		return sourceNamesByType.keySet().stream().filter(type -> allowedTypes.isEmpty() || allowedTypes.contains(type)).collect(Collectors.toList());
	}
	
	/**
	 * Each name maps to itself, so the combo shows and returns the same string. This expects the
	 * selected type to be a key of sourceNamesByType.
	 */
	private Map<String, String> valuesByType() {
		List<String> values = sourceNamesByType.get(getSelectedType());
		return values.stream().collect(Collectors.toMap(t -> t, t -> t));
	}

	final void rebuildDetails() {
		// Both widget fields are cleared along with the disposed children, so the code below
		// recreates exactly one of them.
		UiUtils.disposeChildren(detailsArea);
		fileChooser = null;
		valueCombo = null;
		DataSourceType type = getSelectedType();
		if(type == null) return;
		
		// The stored URL is parsed again on every rebuild. Switching to another type and back
		// preselects the earlier path or name, until buildUrl replaces the URL.
		Url source = StringUtils.isNotBlank(sourceUrl) ? new Url(sourceUrl) : null;
		
		if(type.isFile()) {
			// Input steps get an open-file dialog, and output steps get a save-file dialog.
			fileChooser = new FilePathPicker(detailsArea, new FilePickerOptions().setTarget(fileChooserOptions).setMode(mode.isInput() ? DialogMode2.open : DialogMode2.save).setRecentEntries(fileFilters));
			fileChooser.setPath((String) null);
			fileChooser.setEditable(false);
			fileChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			fileChooser.setChangeListener(p -> notifyChanged());
			if(source != null && StringUtils.isNotBlank(source.getPath()))
				fileChooser.setPath(source.getPath());
		} else {
			DataSourceType selectedType = getSelectedType();
			List<String> values = sourceNamesByType.get(selectedType);
			// The name combo starts with no value, and the URL name is applied just below when
			// there is one.
			valueCombo = new MappedCombo(detailsArea, valuesByType(), null);
			valueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			valueCombo.addSelectionListener(new SourceValueListener(this));
			
			if(source != null && StringUtils.isNotBlank(source.getName())) {
				valueCombo.setText(source.getName());
			}
		}
		// A rebuild counts as a change, because the current value has been reset or re-read.
		notifyChanged();
		// The new children are laid out so that they appear at their proper size.
		detailsArea.layout();
	}

	final void notifyChanged() {
		if(onChange != null) onChange.run();
	}


	public Url buildUrl() {
		DataSourceType type = getSelectedType();
		if(type == null) return null;
		if(type == DataSourceType.file) 
			sourceUrl = "file://"+Dtils.emptyIfNull(fileChooser.getPath());
		else sourceUrl = type.toString()+":"+Dtils.emptyIfNull(valueCombo.getText());
		return new Url(sourceUrl);
	}

	@Override
	protected void checkSubclass() {
	}	

	public DataSourceType getSelectedType() {
		// Empty combo text means no type is selected; any other text must be an enum name, or
		// valueOf throws.
		return StringUtils.isBlank(typeCombo.getText()) ? null : DataSourceType.valueOf(typeCombo.getText());
	}
	
	public String getSourceValue() {
		if(isFileSource())
			return fileChooser.getPath();
		else return valueCombo.getText();
	}
	
	private boolean isFileSource() {
		if(getSelectedType() == DataSourceType.file) 
			return true;
		return false;
	}
	
	@Override
	public boolean setFocus() {
		// After rebuildDetails, at most one of the two widgets exists, so focus goes to whichever
		// one is present.
		if(!UiUtils.isDisposedOrNull((Object) fileChooser)) fileChooser.setFocus();
		if(!UiUtils.isDisposedOrNull((Object) valueCombo)) valueCombo.setFocus();
		return true;
	}

	public boolean isComplete() {
		// This returns true only when a type is chosen and the widget for that type has non-blank
		// text.
		if(!StringUtils.isNotBlank(typeCombo.getText())) return false;
		if(isFileSource() ? !StringUtils.isNotBlank(fileChooser.getPath()) : !StringUtils.isNotBlank(valueCombo.getText())) return false;
		return true;
	}
}
