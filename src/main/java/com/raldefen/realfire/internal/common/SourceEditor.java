/*
 * Composite that wraps a JFace SourceViewer as a plain text editor, with optional wrapping,
 * read-only mode, border and drawn line numbers. Every constructor ends in the six-argument one,
 * which stores the flags, calls configure to build the viewer from them, then calls setText.
 * Colour, font, focus, enable and listener calls are passed to the inner StyledText. Text is
 * trimmed both on the way in and on the way out.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.syntax.XmlSyntaxMode;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class SourceEditor extends Composite {

	private SourceViewer sourceViewer;
	private boolean wrapText;
	private StyledText textWidget;
	private boolean readOnly;
	private boolean lineNumbers;
	private boolean bordered;

	private static Map<String, Object> syntaxModes = Dtils.mapOf(
		"xml", new XmlSyntaxMode()
	);
	
	public SourceEditor(Composite parent) {
		// Defaults: no wrapping, editable, line numbers on and a border.
		this(parent, false, false, true, true);
	}

	public SourceEditor(Composite parent, boolean wrapText) {
		this(parent, wrapText, false, true, true);
	}
	
	public SourceEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers) {
		this(parent, wrapText, readOnly, lineNumbers, true);
	}
	
	public SourceEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers, boolean bordered) {
		this(parent, wrapText, readOnly, lineNumbers, bordered, null);
	}
	
	public SourceEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers, boolean bordered, String text) {
		// The outer composite gets a border only when line numbers are on, whereas the bordered
		// flag styles the inner viewer.
		super(parent, lineNumbers ? SWT.BORDER : SWT.NONE);

		this.wrapText = wrapText;
		this.readOnly = readOnly;
		this.lineNumbers = lineNumbers;
		this.bordered = bordered;

		setLayout(UiUtils.createGridLayout(1, 0, 0));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		configure();
		// Must follow configure, which creates sourceViewer, because setText uses it.
		setText(text);
	}

	private void configure() {
		if (lineNumbers) {
			// super is used because this class's own setForeground sends colours to the text
			// widget, not to the composite.
			super.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}

		CompositeRuler ruler = new CompositeRuler(2);
		LineNumberRulerColumn lineNumberRuler = new LineNumberRulerColumn();
		Color odd = UIResources.getColor("#eeeeee");
		lineNumberRuler.setBackground(odd);
		ruler.addDecorator(0, lineNumberRuler);

		int style = SWT.H_SCROLL | SWT.V_SCROLL;

		if (bordered)
			style |= SWT.BORDER;
		
		if (wrapText) {
			style |= SWT.WRAP;
		}
		
		if (readOnly) {
			style |= SWT.READ_ONLY;
		}
		
		// Disposes any earlier viewer control so configure can rebuild in place; on the first call
		// sourceViewer is null and nothing is disposed.
		if (sourceViewer != null)
			UiUtils.disposeControl(sourceViewer.getControl());
		
		sourceViewer = new MarginSourceViewer(this, null, null, false, style);

		textWidget = sourceViewer.getTextWidget();

		textWidget.setAlwaysShowScrollBars(false);

		textWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		textWidget.setFont(UiUtils.getDialogFont());
		
		sourceViewer.showAnnotations(true);

		sourceViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// An empty document makes the widget usable before setText runs.
		sourceViewer.setDocument(new Document(""));
		sourceViewer.getTextWidget().setFont(UiUtils.getDialogFont());
		
		if (lineNumbers) {
			addLineNumbers();
		}
	}

	// Draws right-aligned line numbers as text bullets at the start of each line
	private void addLineNumbers() {

		textWidget.addLineStyleListener(e -> {
			StyleRange style = new StyleRange();
			style.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
			// This is the digit count of the total line count, so 120 lines give 3, and every
			// number is padded to that width so the numbers align.
			int lines = Integer.toString(textWidget.getLineCount()).length();
			// Bullet width is half a line height per digit plus one spare; for example, 3 digits
			// with 16-pixel lines give (3+1)*16/2 = 32 pixels.
			int width = (lines + 1) * textWidget.getLineHeight() / 2;
			style.metrics = new GlyphMetrics(0, 0, width);
			e.bullet = new Bullet(ST.BULLET_TEXT, style);
			// getLineAtOffset is zero-based, so adding 1 makes numbering start at 1.
			int line = textWidget.getLineAtOffset(e.lineOffset) + 1;
			e.bullet.text = String.format("%" + lines + "s", line);
		});

		textWidget.addModifyListener(e -> {
			// Redrawing after every edit recomputes all the bullets, because adding or removing a
			// line can change the digit count and with it every bullet's width.
			textWidget.redraw();
		});
		
	}

	public void addModifyListener2(ModifyListener listener) {
		// The listener goes on the inner text widget, where edits actually happen.
		sourceViewer.getTextWidget().addModifyListener(listener);
	}

	@Override
	protected void checkSubclass() {
	}

	public void setText(String text) {
		// Null becomes empty and surrounding whitespace is dropped, and the old document is
		// replaced by a new one.
		sourceViewer.setDocument(new Document(Dtils.emptyIfNull(text).trim()));
	}

	public String getText2() {
		// Trimmed like setText, so leading and trailing whitespace never survive a round trip; the
		// result is passed through Dtils.nullIfEmpty.
		return Dtils.nullIfEmpty(sourceViewer.getTextWidget().getText().trim());
	}

	@Override
	public void setForeground(Color color) {
		// The null checks make calls that arrive before configure has built the viewer do nothing
		// instead of failing.
		if (sourceViewer != null && sourceViewer.getTextWidget() != null) {
			sourceViewer.getTextWidget().setForeground(color);
		}
	}

	@Override
	public void setBackground(Color color) {
		if (sourceViewer != null && sourceViewer.getTextWidget() != null) {
			sourceViewer.getTextWidget().setBackground(color);
		}
	}

	@Override
	public void setFont(Font font) {
		if (sourceViewer != null && sourceViewer.getTextWidget() != null) {
			sourceViewer.getTextWidget().setFont(font);
		}
	}

	@Override
	public boolean setFocus() {
		if (sourceViewer != null && sourceViewer.getTextWidget() != null) {
			sourceViewer.getTextWidget().setFocus();
		}
		// Reports true even when there was no text widget to focus.
		return true;
	}

	public void addFocusListener(FocusListener focusListener) {
		// This method and the ones below use textWidget directly without a null check, so they
		// rely on configure having already run.
		textWidget.addFocusListener(focusListener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		textWidget.addMouseListener(listener);
	}

	@Override
	public void setEnabled(boolean b) {
		// Only the text widget is disabled; the composite itself stays enabled.
		textWidget.setEnabled(b);
	}

}
