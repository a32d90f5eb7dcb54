/*
 * Registers cell painters, styles, display converters and the editable rule for a data grid in a
 * NatTable config registry, taking what to register from the grid settings. configureRegistry
 * handles everything the settings drive: image and custom painters by label, fixed colour and
 * alignment labels, extra colour labels, row header alignment, the editable rule, and one value
 * converter each for normal and edit mode. The protected helpers each attach an editor, painter or
 * style to a single label, for subclasses to bind editing widgets to their own labels. A style or
 * painter only takes effect on cells whose label stack carries the matching label.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.data.convert.IDisplayConverter;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.editor.ComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.EditorSelectionEnum;
import org.eclipse.nebula.widgets.nattable.edit.editor.MultiLineTextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.TextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ComboBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ImagePainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.swt.graphics.Color;

public class ThemeConfiguration implements StylingConfiguration {

    /**
     * Read on each configureRegistry call, so the maps and flags it returns at that moment decide
     * what gets registered.
     */
    private DatagridConfig settings;

    public ThemeConfiguration(DatagridConfig settings) {
        this.settings = settings;
    }

    @Override
    public void configureRegistry(IConfigRegistry configRegistry) {

        // Each entry maps a config label to an image name. Cells with that label in normal mode
        // are painted with the image loaded through UIResources.
        for (String labels : settings.getImageNames().keySet()) {
            configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
                    new ImagePainter(UIResources.getImage(settings.getImageNames().get(labels))),
                    DisplayMode.NORMAL, labels);
        }

        // Custom painters are registered for their labels exactly as given, in normal mode.
        for (String labels : settings.getPainters().keySet()) {
            configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
                    settings.getPainters().get(labels), DisplayMode.NORMAL, labels);
        }

        // Fixed labels each get a background colour. The null colour comes from user preferences
        // and the rest from UI resources. Cells show these colours only when something adds the
        // matching label to them.
        registerColorStyle(configRegistry, "REALFIRE_NULL", Preferences.getSoqlNullColor());
        registerColorStyle(configRegistry, "REALFIRE_NULL2", UIResources.getColorNull2());
        registerColorStyle(configRegistry, "REALFIRE_NULL3", UIResources.getColorNull3());
        registerColorStyle(configRegistry, "REALFIRE_NEW", UIResources.getColorNew());
        registerColorStyle(configRegistry, "REALFIRE_UPDATED", UIResources.getColorUpdated());
        // Error rows also get a foreground colour; this is the only fixed label here that sets
        // one.
        registerColorAndForegroundStyle(configRegistry, "REALFIRE_ERROR_ROW", UIResources.getColorError(),
                UIResources.getColorErrorFg());
        registerColorStyle(configRegistry, "REALFIRE_DELETED", UIResources.getColorDeleted());
        registerColorStyle(configRegistry, "REALFIRE_DELETED2", UIResources.getColorDeleted2());
        registerColorStyle(configRegistry, "REALFIRE_HIGHLIGHT", UIResources.getColorHighlight());
        registerColorStyle(configRegistry, "REALFIRE_HIGHLIGHT2", UIResources.getColorHighlight2());
        registerColorStyle(configRegistry, "REALFIRE_HIGHLIGHT3", UIResources.getColorHighlight3());

        // Optional map from label to colour name, each name resolved through UIResources.getColor.
        // A null map skips this step.
        if (settings.getLabelNames() != null) {
            for (String labels : settings.getLabelNames().keySet()) {
                registerColorStyle(configRegistry, labels, UIResources.getColor(settings.getLabelNames().get(labels)));
            }
        }

        // Alignment labels let a cell or column choose its own horizontal alignment apart from the
        // header style.
        registerAlignmentStyle(configRegistry, "REALFIRE_HALIGN_LEFT", HorizontalAlignmentEnum.LEFT);
        registerAlignmentStyle(configRegistry, "REALFIRE_HALIGN_CENTER", HorizontalAlignmentEnum.CENTER);
        registerAlignmentStyle(configRegistry, "REALFIRE_HALIGN_RIGHT", HorizontalAlignmentEnum.RIGHT);

        // The row header region takes its alignment from the settings' data provider, or left
        // alignment when there is none.
        registerAlignmentStyle(configRegistry, GridRegion.ROW_HEADER,
                settings.getDataProvider() == null ? HorizontalAlignmentEnum.LEFT : settings.getDataProvider().getHorizontalAlignment());

        // Only when the resizable flag is set is an editable rule registered: the settings' own
        // rule if present, otherwise one that makes every cell editable.
        if (settings.isResizable()) {
            configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE,
                    Dtils.firstNotNull(settings.getEditableRule(), IEditableRule.ALWAYS_EDITABLE));
        }

        // No label is given, so this converter applies to all cells in normal mode. A separate
        // instance covers edit mode, so typing the null text while editing also turns back into
        // null.
        configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
                new ValueDisplayConverter(settings), DisplayMode.NORMAL);
        configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
                new ValueDisplayConverter(settings), DisplayMode.EDIT);
    }

    /**
     * Sets background only; passing null as the foreground leaves foreground out of the style.
     */
    protected void registerColorStyle(IConfigRegistry configRegistry, String labelName, Color color) {
        registerColorAndForegroundStyle(configRegistry, labelName, color, null);
    }

    /**
     * Builds a fresh style on each call that sets only horizontal alignment, registered for the
     * given label in normal mode.
     */
    protected void registerAlignmentStyle(IConfigRegistry configRegistry, String labelName,
            HorizontalAlignmentEnum halign) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, halign);
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, cellStyle, DisplayMode.NORMAL,
                labelName);
    }

    /**
     * Foreground is set only when a colour is given, so colour-only labels leave foreground to
     * other styles.
     */
    protected void registerColorAndForegroundStyle(IConfigRegistry configRegistry, String labelName, Color color,
            Color fgColor) {
        Style cellStyle = new Style();
        cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, color);
        if (fgColor != null) {
            cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, fgColor);
        }
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, cellStyle, DisplayMode.NORMAL,
                labelName);
    }

    /**
     * Binds a combo editor in edit mode and a combo painter in normal mode to one label. The 10 is
     * the number of items shown in the drop-down, and freeEdit lets the user type values not in
     * the list.
     */
    protected void registerComboBoxEditor(IConfigRegistry configRegistry, String labelName, List<?> items,
            boolean freeEdit) {
        ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(items, 10);
        comboBoxCellEditor.setFreeEdit(freeEdit);
        configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, comboBoxCellEditor,
                DisplayMode.EDIT, labelName);
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new ComboBoxPainter(),
                DisplayMode.NORMAL, labelName);
    }

    /**
     * Binds an editor that activates on a click anywhere in the cell, an image checkbox painter
     * and a boolean converter to one label, so stored values of any form show and edit as
     * booleans.
     */
    protected void registerCheckBoxEditor(IConfigRegistry configRegistry, String labelName) {
        ActivatingCheckBoxEditor checkboxCellEditor = new ActivatingCheckBoxEditor(this);
        configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, checkboxCellEditor,
                DisplayMode.EDIT, labelName);

        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
                new CheckBoxPainter(UIResources.getImage("checkbox_checked.png"),
                        UIResources.getImage("checkbox_unchecked.png")),
                DisplayMode.NORMAL, labelName);

        // Registered for this label in normal mode only; in edit mode these cells still get the
        // general value converter.
        IDisplayConverter displayConverter = createCheckBoxConverter();
        configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, displayConverter,
                DisplayMode.NORMAL, labelName);
    }

    private IDisplayConverter createCheckBoxConverter() {
        return new BooleanDisplayConverter(this);
    }

    /**
     * Paint-only variant with no editor or converter; ImageCheckBoxPainter draws null values as
     * unchecked and converts non-boolean values through TypeUtils.
     */
    protected void registerCheckBoxPainter(IConfigRegistry configRegistry, String labelName) {
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new ImageCheckBoxPainter(),
                DisplayMode.NORMAL, labelName);
    }

    /**
     * The END selection mode puts the caret at the end of the existing text when editing starts.
     */
    protected void registerTextEditor(IConfigRegistry configRegistry, String labelName) {
        TextCellEditor textCellEditor = new TextCellEditor();
        textCellEditor.setSelectionMode(EditorSelectionEnum.END);
        configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, textCellEditor,
                DisplayMode.EDIT, labelName);
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new TextPainter(),
                DisplayMode.NORMAL, labelName);
    }

    /**
     * Same pairing as the text editor but uses the inline multi-line editor, created with false as
     * its flag.
     */
    protected void registerMultiLineEditor(IConfigRegistry configRegistry, String labelName) {
        MultiLineTextCellEditor multiLineCellEditor = new InlineMultiLineEditor(this, false);
        multiLineCellEditor.setSelectionMode(EditorSelectionEnum.END);
        configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, multiLineCellEditor,
                DisplayMode.EDIT, labelName);
        configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new TextPainter(),
                DisplayMode.NORMAL, labelName);
    }

    /**
     * Registers only the dialog editor; painting and conversion for the label come from other
     * registrations.
     */
    protected void registerDialogEditor(IConfigRegistry configRegistry, String labelName,
            AbstractDialogCellEditor dialogCellEditor) {
        configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, dialogCellEditor, DisplayMode.EDIT,
                labelName);
    }

}
