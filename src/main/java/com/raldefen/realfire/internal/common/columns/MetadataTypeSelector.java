/*
 * Builds a filterable tree of check boxes over the Salesforce metadata types so the user can tick
 * some, with the caller's list pre-ticked. The constructor filters and sorts the enum values
 * through filterMetadataTypes and passes them to the tree. getSelectedTypes reads back whatever is
 * checked in that tree.
 */
package com.raldefen.realfire.internal.common.columns;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class MetadataTypeSelector extends DisposableComposite {
    private CheckableFilterTree<MetadataType> viewer;

    public MetadataTypeSelector(Composite parent, boolean parentOnly, List<MetadataType> selectedTypes) {
        super(parent);
        DatatableConfig<MetadataType> config = new DatatableConfig<>();
        // Items are set before the selection, so the pre-ticked types can only take effect for
        // types that survive the filter.
        config.setItems(filterMetadataTypes(parentOnly));
        config.setSelection(selectedTypes);
        config.setFilterable(true);
        config.setImageFunction(t -> {
            return UIResources.getImage("metadata_folder.png"); });
        // The label uses the info label, but the sort key uses the enum name, so rows can appear
        // out of alphabetical order by label.
        config.setLabelFunction(t -> { return t.getInfo().getLabel() + " (" + t.getFolder() + ")"; });
        viewer = new CheckableFilterTree<>(this, config);
        
    }

    /**
     * A settings-based type is kept only if it is itself a settings type; for example,
     * settingsBased=true with settings=false is dropped.
     */
    private List<MetadataType> filterMetadataTypes(boolean parentOnly) {
        return Dtils.listOf(MetadataType.values()).stream()
                    .filter(t -> Dtils.isNotBlank(t.getFolder()))
                    .filter(t -> !t.isDeprecated())
                    .filter(t -> (parentOnly ? t.isParent() : true))
                    .filter(t -> !t.isSettingsBased() || t.isSettings())
                    .sorted(TypeUtils.compare(t -> t.name()+" ("+t.getFolder()+")"))
                    .collect(Collectors.toList());
    }
    
    public List<MetadataType> getSelectedTypes() {
        return viewer.getSelectedItems();
    }
}
