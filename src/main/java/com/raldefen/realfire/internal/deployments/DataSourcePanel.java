/*
 * Builds a two-column source chooser: a type dropdown, and a details area that holds either a file
 * picker or a name dropdown depending on the selected type. The url field is shared state: the
 * constructor and setUrl seed the selections from it, and getUrl rewrites it from the widgets.
 * Picking a type goes through DataSourceRefreshListener to rebuildSourceWidgets. Picking a name or
 * a path goes to notifyChanged, which runs onChange.
 */
package com.raldefen.realfire.internal.deployments;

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

public class DataSourcePanel extends Composite {
	/**
	 * Last known source URL; it is read to pre-select the type and the path or name when widgets
	 * are rebuilt, and each getUrl call overwrites it.
	 */
	private String url;
	private Runnable onChange;
	private Consumer<StatusMessage> onConfigured;
	/**
	 * Choices per source type: the key set decides which types the type dropdown offers, and the
	 * lists fill the name dropdown.
	 */
	private Map<DataSourceType, List<String>> pathsByType;
	private List<DataSourceType> allowedTypes;
	private List<Pair<String, String>> filters;

	private MappedCombo typeCombo;
	private Composite detailsArea;
	private MappedCombo nameCombo;
	private FilePathPicker fileChooser;
	private PickTarget fileDialogOptions;

	private StepSourceMode mode;

	public DataSourcePanel(Composite container, StepSourceMode mode, String initialUrl,
			Map<DataSourceType, List<String>> pathsByType, List<DataSourceType> allowedTypes,
			PickTarget defaultpickTarget, List<Pair<String, String>> filters, Runnable onChange,
			Consumer<StatusMessage> onConfigured) {

		super(container, SWT.NONE);

		this.mode = mode;
		this.url = initialUrl;
		this.fileDialogOptions = defaultpickTarget;
		this.filters = filters;

		this.allowedTypes = UiUtils.nullToEmptyList(allowedTypes);
		this.pathsByType = Dtils.initMap(pathsByType);
		this.onChange = onChange;
		this.onConfigured = onConfigured;

		GridLayout grid = new GridLayout(2, false);
		grid.marginHeight = 0;
		grid.marginWidth = 0;

		setLayout(grid);

		// Create widgets
		// Type dropdown
		Map<String, String> typeNames = buildTypeLabels();
		typeCombo = new MappedCombo(this, typeNames, firstAllowedTypeName());
		typeCombo.addSelectionListener(new DataSourceRefreshListener(this));

		// This area holds either the name dropdown or the file picker.
		detailsArea = new Composite(this, SWT.NONE);
		detailsArea.setLayout(new GridLayout(1, false));
		detailsArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// refresh only acts when a URL was given; the explicit rebuild still builds the details
		// widgets for the preselected type when the URL is null.
		refresh();
		rebuildSourceWidgets(); // respond to initial type selection
	}

	public void setUrl(String url) {
		this.url = url;
		refresh();
	}

	/**
	 * With a null URL nothing happens; otherwise the URL's type is selected and the details are
	 * rebuilt, pre-filled from the same URL, then listeners are notified.
	 */
	private void refresh() {
		if (url != null) {
			Url u = new Url(this.url);
			typeCombo.setText(u.getType());
			rebuildSourceWidgets();
			notifyChanged();
		}
	}

	private String firstAllowedTypeName() {
		List<DataSourceType> avail = availableTypes();
		return avail.isEmpty() ? null : avail.get(0).toString();
	}

	private Map<String, String> buildTypeLabels() {
		return availableTypes().stream().collect(Collectors.toMap(dst -> dst.toString(), dst -> dst.getLabel()));
	}

	/**
	 * Keys of pathsByType, in key set order, kept when allowedTypes is empty or contains them;
	 * keys file and one other type with allowedTypes [file] give [file].
	 */
	private List<DataSourceType> availableTypes() {
		return pathsByType.keySet().stream().filter(t -> allowedTypes.isEmpty() || allowedTypes.contains(t))
				.collect(Collectors.toList());
	}

	/**
	 * Maps each name to itself for the combo; Collectors.toMap throws on a duplicate name in the
	 * list.
	 */
	private Map<String, String> buildNameChoices() {
		return pathsByType.get(getType()).stream().collect(Collectors.toMap(sv -> sv, sv -> sv));
	}

	/**
	 * Called after changing type or connection to swap out appropriate inner
	 * widgets.
	 */
	final void rebuildSourceWidgets() {
		// Disposing the old children and clearing both references keeps getValue and setFocus from
		// touching widgets of the previous type.
		UiUtils.disposeChildren(detailsArea);
		fileChooser = null;
		nameCombo = null;

		DataSourceType type = getType();

		// With no type selected the details area stays empty and no change is announced.
		if (type == null) {
			return;
		}

		// If we have a URL we should build from it to help pre-select proper values.
		Url existingUrl = StringUtils.isNotBlank(url) ? new Url(url) : null;

		if (type.isFile()) {
			fileChooser = new FilePathPicker(detailsArea,
					new FilePickerOptions().setTarget(fileDialogOptions)
							.setMode(mode.isInput() ? DialogMode2.open : DialogMode2.save)
							.setRecentEntries(this.filters));
			fileChooser.setPath((String) null);
			fileChooser.setEditable(false);
			fileChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			fileChooser.setChangeListener(val -> notifyChanged());

			if (existingUrl != null && StringUtils.isNotBlank(existingUrl.getPath())) {
				fileChooser.setPath(existingUrl.getPath());
			}
		} else {
			DataSourceType type1 = getType();
			List<String> values = pathsByType.get(type1);
			nameCombo = new MappedCombo(detailsArea, buildNameChoices(), null);
			nameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			nameCombo.addSelectionListener(new DataSourceChangeListener(this));

			if (existingUrl != null && StringUtils.isNotBlank(existingUrl.getName())) {
				nameCombo.setText(existingUrl.getName());
			}
		}

		notifyChanged();
		detailsArea.layout();

	}

	final void notifyChanged() {
		if (onChange != null) {
			onChange.run();
		}
	}

	public Url getUrl() {
		DataSourceType type = getType();
		if (type == null) {
			return null;
		}

		if (type == DataSourceType.file) {
			url = "file://" + Dtils.emptyIfNull(fileChooser.getPath());
		} else {
			url = type.toString() + ":" + Dtils.emptyIfNull(nameCombo.getText());
		}
		return new Url(url);
	}

	/**
	 * SWT's Composite rejects subclasses outside SWT by default; this empty override lets the
	 * panel be subclassed.
	 */
	protected void checkSubclass() {
		// Allows subclassing
	}

	public DataSourceType getType() {
		String typeStr = typeCombo.getText();
		return StringUtils.isBlank(typeStr) ? null : DataSourceType.valueOf(typeStr);
	}

	public String getValue() {
		if (isFileType()) {
			return fileChooser.getPath();
		} else {
			return nameCombo.getText();
		}
	}

	private boolean isFileType() {
		if (getType() == DataSourceType.file) {
			return true;
		}

		return false;
	}

	@Override
	public boolean setFocus() {
		// Only a details widget that exists and is not disposed gets focus; the result is true
		// regardless.
		if (!UiUtils.isDisposedOrNull(fileChooser)) {
			fileChooser.setFocus();
		}
		if (!UiUtils.isDisposedOrNull(nameCombo)) {
			nameCombo.setFocus();
		}
		return true;
	}
}
