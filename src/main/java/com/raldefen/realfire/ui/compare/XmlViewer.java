/*
 * A compare-framework text merge viewer whose text panes are TMSourceViewer instances set to the
 * XML source language. TextMergeViewer asks createSourceViewer for each pane it builds. A second
 * factory method makes a plain SourceViewer that moves any non-structured document into an
 * unmanaged XML structured model before showing it.
 */
package com.raldefen.realfire.ui.compare;

import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

public class XmlViewer extends TextMergeViewer {
	public XmlViewer(Composite parent, CompareConfiguration configuration) {
		super(parent, configuration);
	}
	
	@Override
	protected void configureTextViewer(TextViewer textViewer) {
		if (textViewer instanceof SourceViewer) {
		}
	}

	/**
	 * TextMergeViewer calls this once for each text pane it lays out.
	 */
	protected SourceViewer createSourceViewer(Composite parent, int textOrientation) {	    
	    System.out.println("Coming to create source viewer...");
		return new TMSourceViewer(parent, true, false, SourceLanguage.xml);
	}
	
	protected SourceViewer createSourceViewerOld(Composite parent, int textOrientation) {
		return new SourceViewer(parent, null, null, false, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL) {
			@Override
			public void setDocument(IDocument document) {
				// A structured document goes straight to the viewer.
				if (document instanceof IStructuredDocument) {
					super.setDocument(document);
				} else if (document != null) {
					// Any other non-null document has its text copied into a fresh unmanaged XML
					// model. The viewer then shows and edits that copy rather than the document it
					// was given.
					IDocument structuredDocument = StructuredModelManager.getModelManager()
							.createUnManagedStructuredModelFor("xml").getStructuredDocument();
					structuredDocument.set(document.get());
					super.setDocument(structuredDocument);
				} else {
					// A null document clears the viewer.
					super.setDocument(null);
				}
			}
		};      
	}
}
