/*
 * Merges up to six pasted package.xml texts into a single map from metadata type to member names.
 * Each panel is read independently when OK is pressed: a blank panel is skipped, and any other
 * panel is parsed into a Package whose types and members are added to the map. If every panel
 * parses, the dialog closes and the caller reads the result through getMergedMembers. If any panel
 * fails, the error is reported through UiUtils and the dialog stays open.
 */
package com.raldefen.realfire.internal.packagexml;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to merge contents of various package.xml into current one
 * 
 */
public class PackageXmlMergeDialog
        extends BaseDialog {
    
    /**
     * The six panels fill the two-column grid as three rows of two.
     */
    private TextEditorPanel firstXmlInput;
    private TextEditorPanel secondXmlInput;
    private TextEditorPanel thirdXmlInput;
    private TextEditorPanel fourthXmlInput;
    private TextEditorPanel fifthXmlInput;
    private TextEditorPanel sixthXmlInput;
    // merged components between all input package.xml contents
    private Map<MetadataType, Set<String>> mergedMembers;

    public PackageXmlMergeDialog(Shell shell) {
        super(shell, PackageXmlMergeDialog.class.getCanonicalName(), true);
    }
    
    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage("Enter conents of various package.xml files in the input boxes below. When you press Ok, all of those contents will be merged and added to current package.xml file.");
        setTitle("Enter Package.xml Contents");
        Composite container = (Composite) super.createDialogArea(parent);
        
        {
            Composite parentContainer = new Composite(container, SWT.NONE);
            GridLayout gl_parentContainer = new GridLayout(2, false);
            parentContainer.setLayout(gl_parentContainer);
            parentContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            {
                firstXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
            {
                secondXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
            {
                thirdXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
            {
                fourthXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
            {
                fifthXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
            {
                sixthXmlInput = new TextEditorPanel(parentContainer, false, false, false, SourceLanguage.xml, false);
            }
        }
        
        return container;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // A new map on every OK attempt, so entries from an attempt that failed partway never
        // reach a later attempt.
        mergedMembers = new HashMap<>();
        // Any parse error or unknown type name in any panel aborts the whole merge and skips
        // super.okPressed, so the user can correct the text and press OK again.
        try {
            mergePackageXml(mergedMembers, firstXmlInput);
            mergePackageXml(mergedMembers, secondXmlInput);
            mergePackageXml(mergedMembers, thirdXmlInput);
            mergePackageXml(mergedMembers, fourthXmlInput);
            mergePackageXml(mergedMembers, fifthXmlInput);
            mergePackageXml(mergedMembers, sixthXmlInput);
            super.okPressed();
        }
        catch (Exception ex) {
            UiUtils.handleError(ex);
        }
        
    }

    /**
     * Sends the XML through MetadataUtils.readMetadata and adds every member under its type's set.
     * Because the sets are shared across calls, the same type listed in several panels ends up in
     * one combined set.
     */
    private void mergePackageXml(Map<MetadataType, Set<String>> targetMembers, TextEditorPanel xmlInput) {
        if (Dtils.isBlank(xmlInput.getText())) {
            return;
        }
        Package thisPackageXml = MetadataUtils.readMetadata(xmlInput.getText(), Package.class);
        for (PackageTypeMembers packType : thisPackageXml.getTypes()) {
            // MetadataType.valueOf throws IllegalArgumentException for a type name with no
            // matching constant, and okPressed catches it.
            MetadataType type = MetadataType.valueOf(packType.getName());
            Set<String> existingComponents = targetMembers.get(type);
            if (existingComponents == null) {
                // Case-insensitive and sorted, so "Foo" from one panel and "foo" from another are
                // stored once, under the spelling that arrived first.
                existingComponents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                targetMembers.put(type, existingComponents);
            }
            for (String member : packType.getMembers()) {
                existingComponents.add(member);
            }
        }
    }

    /**
     * Returns the live map built by the last successful OK.
     */
    public Map<MetadataType, Set<String>> getMergedMembers() {
        return mergedMembers;
    }
    
}
