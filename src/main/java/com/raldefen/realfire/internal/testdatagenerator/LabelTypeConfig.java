/*
 * Table configuration that keeps the inherited theme registrations and adds a combo box editor for
 * cells labelled "LABEL_TYPE".
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.ThemeConfiguration;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataType;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;

public class LabelTypeConfig extends ThemeConfiguration {

	public LabelTypeConfig(DatagridConfig config) {
		super(config);
	}
	
	@Override
	public void configureRegistry(IConfigRegistry registry) {
		// Called first so the theme's registrations are in place before the editor is added.
		super.configureRegistry(registry);

		registerComboBoxEditor(registry, "LABEL_TYPE", TestDataType.getAllTypes(), false);
	}
}
