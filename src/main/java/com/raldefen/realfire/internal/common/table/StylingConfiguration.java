/*
 * NatTable configuration whose three callbacks all default to doing nothing, so an implementer
 * overrides only the steps it needs, such as the registry step in a theme.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IConfiguration;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;

public interface StylingConfiguration extends IConfiguration {

    default void configureLayer(ILayer layer) {
        
    }

    @Override
    default void configureRegistry(IConfigRegistry configRegistry) {
        
    }

    @Override
    default void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
        
    }


}
