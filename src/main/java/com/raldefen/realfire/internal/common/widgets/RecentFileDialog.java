/*
 * Lets the user choose one path from the recent-files list. Every edit of the search field
 * refilters the list with the wildcard pattern *text*. The Down arrow moves focus into the list
 * through SearchKeyListener. OK, or the mouse action wired through UiUtils.createMouseAdapter,
 * accepts the selected entry. getSelectedFile returns that entry after OK and stays null
 * otherwise.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RecentFileDialog extends Dialog {

    private Text searchField;
    /**
     * Package-private so that SearchKeyListener can give it focus.
     */
    List fileList;
    private String selectedFile;

    public RecentFileDialog(Shell parentShell) {
        super(parentShell);

        // Resizable, maximizable and application-modal.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        searchField = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL);
        searchField.addKeyListener(new SearchKeyListener(this));
        searchField.addModifyListener(e -> filterFiles(searchField.getText()));
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        searchField.setMessage("Enter search pattern");

        fileList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        fileList.addMouseListener(UiUtils.createMouseAdapter(e -> okPressed()));
        fileList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        fileList.setFont(UiUtils.getGridFont());

        // A null filter fills the list with every recent file. This call has to come after
        // fileList is created.
        filterFiles(null);

        return container;
    }

    private void filterFiles(String filterText) {
        Stream<String> stream = RecentFiles.instance.getFiles().stream();
        // Blank or null text leaves the stream unfiltered, so clearing the search shows all files
        // again.
        if(StringUtils.isNotBlank(filterText)){
            // For example, typing "log" gives the pattern "*log*", which keeps paths that contain
            // log anywhere, as judged by WildCardCompare.
            stream = stream.filter((Predicate<String>) s -> WildCardCompare.matches(s, "*" + filterText + "*"));
        }
        // Null entries are removed, because SWT List.setItems rejects arrays that contain null.
        fileList.setItems(stream.filter(Objects::nonNull).toArray(String[]::new));
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(700, 500);
    }

    @Override
    protected void okPressed() {
        // With no selection, an error is shown and the dialog stays open.
        if (fileList.getSelectionCount() != 1) {
            UiUtils.showStatusError2("Please select a file and try again");
            return;
        }

        // Read before super.okPressed closes the dialog and disposes the list.
        selectedFile = fileList.getSelection()[0];
        super.okPressed();
    }

    public String getSelectedFile() {
        return selectedFile;
    }
}
