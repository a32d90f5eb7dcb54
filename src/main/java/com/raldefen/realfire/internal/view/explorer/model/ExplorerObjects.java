/*
 * Root "Objects" node of a connection's explorer tree. Loading takes the connection's sObject
 * summaries, keeps those the object-filter preference accepts, and wraps each as an ExplorerObject
 * with parent and child nodes enabled. It sorts them by their label-style sort text. It then runs
 * a progress task that fetches the details of each queryable object. The label compares the number
 * shown with the full list and gives the standard and custom split.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;

public class ExplorerObjects extends ExplorerBase implements ConnectionProvider {

	public ExplorerObjects(ExplorerConnection conn) {
		super(conn, null);
	}

	@Override
	protected String getImageId() {
		return "package_object.png";
	}

	public void clearCache() {
		stopLoading();
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		ExplorerObjectFilters filters = Preferences.getExplorerObjectFilters();
		List<ExplorerBase> children = conn.getSobjectsList(false).getSobjects().stream() //
				.filter(f -> isMatches(filters, f)) //
				.map(f -> new ExplorerObject(this, f, true, true)) //
				.sorted(TypeUtils.compare(s -> s.getSortString())) //
				.collect(Collectors.toList());

		List<ExplorerBase> fchldlist = Dtils.listOf(children);
		conn.runWithProgress("Loading Objects Details...", (Consumer<IProgressMonitor>) (monitor2) -> {
			monitor2.beginTask("Loading details of", children.size());
			for (ExplorerBase child : fchldlist) {
				// Cancelling ends the loop; objects not yet reached keep no details, and the list
				// is still returned.
				if (monitor2.isCanceled()) {
					break;
				}
				ExplorerObject e = (ExplorerObject) child;
				monitor2.subTask(e.getSobject().getUILabel() + "...");
				// A non-queryable object still counts one unit of work but is not fetched.
				if (conn.isQueryableObject(e.getSobject().getName())) {
					e.fetchDetails(monitor);
				}
				monitor2.worked(1);
			}
		});

		return children;
	}

	@Override
	public StyledString getLabelInternal() {
		StyledString str = new StyledString("Objects");
		List<ExplorerBase> children = getChildrenWithoutCheck();
		// Until the children are loaded, the label is just "Objects".
		if (children == null) {
			return str;
		}

		StatsStyleType statsStyle = Preferences.getExplorerStatsStyle();
		if (!statsStyle.isNone()) {
			List<SobjectSummary> list = conn.getSobjectsList(false).getSobjects();
			int all = list.size();
			int standard = 0;
			int custom = 0;
			for (SobjectSummary summ : list) {
				if (summ.isCustom())
					custom++;
				else
					standard++;
			}

			// Compares the filtered children with all summaries, e.g. 120 shown of 800 gives "
			// [120 of 800]", followed in short style by " [std: 650, ctm: 150]".
			int shown = children.size();
			str.append(new StringBuilder(" [").append(shown).append(" of ").append(all).append("]").toString(),
					StyledString.QUALIFIER_STYLER);
			String cstm = statsStyle.isLong()
					? new StringBuilder(" [standard: ").append(standard).append(", custom: ").append(custom)
							.append("]").toString()
					: new StringBuilder(" [std: ").append(standard).append(", ctm: ").append(custom)
							.append("]").toString();
			str.append(cstm, StyledString.QUALIFIER_STYLER);
		}
		return str;
	}

	private boolean isMatches(ExplorerObjectFilters filters, SobjectSummary f) {
		return filters.isMatches(f);
	}

	@Override
	public String toString() {
		return "ExplorerObjects [" + conn.getName() + "]";
	}

	public void clearLabelDeep() {
	}

}
