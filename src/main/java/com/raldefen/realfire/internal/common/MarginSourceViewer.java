/*
 * Source viewer whose text widget gets a left margin of at least 4 pixels and a fixed 5-pixel top
 * margin, so text does not touch the widget's edges.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class MarginSourceViewer extends SourceViewer{
	
	public MarginSourceViewer(Composite parent, IVerticalRuler ruler, IOverviewRuler overviewRuler, boolean showsAnnotationOverview, int styles) {
		super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
	}
	
	@Override
	protected StyledText createTextWidget(Composite parent, int styles) {
		StyledText textWidget = new StyledText(parent, styles);
		// Keeps a larger platform default margin rather than shrinking it.
		textWidget.setLeftMargin(Math.max(textWidget.getLeftMargin(), 4));
		textWidget.setTopMargin(5);
		return textWidget;
	}
	
}
