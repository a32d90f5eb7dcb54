/*
 * A horizontal bar split into three touching segments: "in", "fail" and the remainder. Each
 * segment's width is its share of the total count times a fixed pixel width. The in and fail
 * colours come from BarColor and can be swapped through setColors. The remainder keeps a fixed
 * colour.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class ProportionBar extends DisposableComposite {

	/**
	 * The pixel width that the three segments divide between them.
	 */
	private int width;
	private Label barIn;
	private Label barFail;
	private Label barOut;
	private BarColor inColor = BarColor.green;
	private BarColor failColor = BarColor.red;

	/**
	 * Create the composite.
	 * @param parent
	 */
	public ProportionBar(Composite parent, int width) {
		super(parent);
		setBackground(SWTResourceManager.getColor(17));

		this.width = width;
		setLayoutData(new GridData(SWT.DEFAULT, 25));

		var layout = new GridLayout(3, false);
		layout.marginHeight = 1;
		layout.verticalSpacing = 0;
		layout.marginWidth = 1;
		layout.horizontalSpacing = 0;
		// Zero spacing makes the segments touch.
		setLayout(layout);

		barIn = new Label(this, SWT.BORDER);
		barIn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		barFail = new Label(this, SWT.NONE);
		barFail.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		barOut = new Label(this, SWT.NONE);
		barOut.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		barOut.setBackground(SWTResourceManager.getColor(211, 211, 211));

		refreshColors();
	}

	public void setColors(BarColor inColor, BarColor failColor) {
		this.inColor = inColor;
		this.failColor = failColor;
		refreshColors();
	}

	/**
	 * Lays out again after recolouring so the change is shown.
	 */
	private void refreshColors() {
		barIn.setBackground(UIResources.getColor(inColor.getHex()));
		barFail.setBackground(UIResources.getColor(failColor.getHex()));
		layout();
	}

	/**
	 * Each share reduces to count divided by total. For example, width 200, total 10, in 6 and
	 * fail 1 give out 3 and widths 120, 20 and 60. A zero count gives 0 without dividing.
	 */
	public void setProportions(int total, int in, int fail) {

		var out = total - (in + fail);

		var inPercent = in == 0 ? 0 : 1 - ((double) (total - in) / total);
		var failPercent = fail == 0 ? 0 : 1 - ((double) (total - fail) / total);
		var outPercent = out == 0 ? 0 : 1 - ((double) (total - out) / total);

		barIn.setLayoutData(new GridData((int) (width * inPercent), 25));
		barFail.setLayoutData(new GridData((int) (width * failPercent), 25));
		barOut.setLayoutData(new GridData((int) (width * outPercent), 25));

		// New layout data takes effect only after this layout call.
		layout();
	}
}
