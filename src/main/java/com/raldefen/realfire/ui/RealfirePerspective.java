/*
 * Builds the fixed starting layout of the Realfire perspective around the visible editor area. The
 * explorer view sits on the left, with a tabbed folder of navigation views under it. A tabbed
 * folder of history and job views sits under the editor area, and a folder with no views sits to
 * the right of the editor area.
 */
package com.raldefen.realfire.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class RealfirePerspective implements IPerspectiveFactory {
    public static final String ID = "com.raldefen.realfire.ui.RealfirePerspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);
        layout.setFixed(true);

        // The ratio gives the explorer the left 25% of the editor area's space, and the editor
        // keeps the other 75%.
        layout.addView("com.raldefen.ui.view.ExplorerView", IPageLayout.LEFT, 0.25f,
                layout.getEditorArea());

        // This folder is placed relative to the explorer, so it must follow the addView above.
        // With BOTTOM at 0.7, the explorer keeps the upper 70% and the folder gets the lower 30%.
        IFolderLayout folder = layout.createFolder("realfire-below-explorer",
                IPageLayout.BOTTOM, 0.7f, "com.raldefen.ui.view.ExplorerView");
        
       folder.addView("org.eclipse.ui.navigator.ProjectExplorer");
        folder.addView("com.raldefen.realfire.ui.view.favorites.FavoritesView");
        folder.addView("com.raldefen.realfire.ui.view.recentobjects.RecentObjectsView");
        folder.addView("com.raldefen.realfire.ui.view.recentfiles.RecentFilesView");
        folder.addView("com.raldefen.realfire.ui.view.editorfiles.EditorFilesView");
        folder.addView("com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView");
        
        // The reference id is the editor area id, so this folder takes the lower 30% of the editor
        // area.
        IFolderLayout views = layout.createFolder("realfire-views",
                IPageLayout.BOTTOM, 0.7f, "org.eclipse.ui.editorss");

        views.addView("com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView");
        views.addView("com.raldefen.realfire.ui.view.scripts.SavedScriptsView");
        views.addView("com.raldefen.realfire.ui.view.dataload.DataloadsView");
        views.addView("com.raldefen.realfire.ui.view.dml.DmlExecutionsView");
        views.addView("com.raldefen.realfire.ui.view.deployments.DeploymentsView");
        views.addView("com.raldefen.realfire.ui.view.scheduling.ScheduledJobsView");
        views.addView("com.raldefen.realfire.ui.view.testdata.TestDataProfilesView");
        views.addView("org.eclipse.ui.views.ProgressView");


        // At 0.62 the editor area keeps the left 62% and this empty folder takes the right 38%.
        layout.createFolder("realfire-objects", IPageLayout.RIGHT, 0.62f, "org.eclipse.ui.editorss");
        
        layout.getViewLayout("com.raldefen.ui.view.ExplorerView").setCloseable(false);
    }
}
