/*
 * Runs a formula against one typed input field and shows the result, re-evaluating on every edit.
 * The constructor reads a FormulaState from the workspace settings file and then builds the form;
 * loadFields copies that state into the controls. Each modify listener calls evaluate2. That
 * method copies the controls back into the state, merges the saved variables with the input field,
 * and passes the formula, a Field and the converted value to FormulaServiceImpl. The result and
 * its type code are shown on a success background, and any exception is shown on an error
 * background. persistState writes the state back to the same settings file.
 */
package com.raldefen.realfire.internal.formula;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TextEditorPanel;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormulaPlaygroundWidget extends DisposableComposite {
  /**
   * Loaded before buildUi runs, because loadFields reads it; saveFields overwrites its input
   * fields on each evaluation of a non-blank formula, and persistState writes it back.
   */
  private FormulaState state;
  private WorkspaceManager store = WorkspaceManager.instance;
  private TextEditorPanel formulaEditor;
  private Text fieldNameText;
  private MappedCombo fieldTypeCombo;
  private Text fieldValueText;
  private TextEditorPanel outputValueEditor;
  private Text tcType;

  public FormulaPlaygroundWidget(Composite parent) {
    super(parent);
    state = store.readJsonOrNew(store.getFormulaPlaygroundSettingsFile(), FormulaState.class);

    createToolbar();
    buildUi();
  }

  private void buildUi() {
    Composite sourcePanel;
    {
      sourcePanel = new Composite(this, SWT.NONE);
      // Each row has three cells: a right-aligned label, a control and a blank spacer label. The
      // value, formula and output value controls span two columns, so their rows need no spacer.
      GridLayout projConnLayout = new GridLayout(3, false);
      sourcePanel.setLayout(projConnLayout);
      sourcePanel.setLayoutData(new GridData(GridData.FILL_BOTH));
    }
    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Input Field");
    }
    {
      fieldNameText = new Text(sourcePanel, SWT.BORDER);
      GridData gd_textUsername = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
      gd_textUsername.widthHint = 167;
      fieldNameText.setLayoutData(gd_textUsername);

      // Each input's modify listener reruns the whole evaluation, so the output follows every
      // keystroke.
      fieldNameText.addModifyListener(e -> {
        evaluate2();
      });
    }
    {
      Label spacer = new Label(sourcePanel, SWT.NONE);
    }
    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Input Type");
    }
    {
      // Each display text maps to the identical code, with "string" as the default; getFieldType
      // turns the chosen code into a FieldType through FieldType.fromCode.
      fieldTypeCombo = new MappedCombo(sourcePanel, Dtils.mapOf("string", "string", "boolean", "boolean", "int", "int",
          "double", "double", "date", "date", "datetime", "datetime"), "string");
      GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
      fieldTypeCombo.setLayoutData(gd_combo);

      fieldTypeCombo.addModifyListener(e -> {
        evaluate2();
      });
    }
    {
      Label spacer = new Label(sourcePanel, SWT.NONE);
    }
    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Input Value");
    }
    {
      fieldValueText = new Text(sourcePanel, SWT.BORDER);
      fieldValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      fieldValueText.setFont(UiUtils.getDialogFont());

      fieldValueText.addModifyListener(e -> {
        evaluate2();
      });
    }

    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Formula");
    }
    {
      formulaEditor = new TextEditorPanel(sourcePanel, true, false, false, SourceLanguage.java);
      GridData scData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      formulaEditor.setLayoutData(scData);

      formulaEditor.addTextModifyListener(e -> {
        evaluate2();
      });
    }

    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Output Type");
    }
    {
      // Read-only; shows typeCodeOf for the last result, or nothing when the result is null or
      // evaluation failed.
      tcType = new Text(sourcePanel, SWT.BORDER | SWT.READ_ONLY);
      GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
      tcType.setLayoutData(layoutData);
      tcType.setFont(UiUtils.getDialogFont());
    }
    {
      Label spacer = new Label(sourcePanel, SWT.NONE);
    }

    {
      Label lablel = new Label(sourcePanel, SWT.NONE);
      GridData gd_lblUsername = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
      lablel.setLayoutData(gd_lblUsername);
      lablel.setText("Output Value");
    }
    {

      outputValueEditor = new TextEditorPanel(sourcePanel, true, true, false, null);
      GridData scData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      outputValueEditor.setLayoutData(scData);
      outputValueEditor.setFont(UiUtils.getDialogFont());
    }

    // The setText calls in loadFields also fire the listeners; the explicit evaluate2 afterwards
    // makes the output reflect the fully loaded inputs.
    loadFields();
    evaluate2();
  }

  /**
   * Null state values show as empty text, and a blank type shows as "string". The formula is set
   * last, so evaluations fired by the earlier setText calls return early while the editor is still
   * blank, and half-loaded inputs are not saved into state.
   */
  private void loadFields() {

    fieldNameText.setText(Dtils.emptyIfNull(state.getFieldName()));
    fieldTypeCombo.setText(Dtils.firstNotBlank(state.getFieldType(), "string"));
    fieldValueText.setText(Dtils.emptyIfNull(state.getFieldValue()));
    formulaEditor.setLanguageText(SourceLanguage.java, state.getFormula());

  }

  /**
   * Called only from evaluate2 after its blank-formula check, so a blank formula never reaches
   * state through this method.
   */
  private void saveFields() {
    state.setFieldName(fieldNameText.getText());
    state.setFieldType(fieldTypeCombo.getText());
    state.setFieldValue(fieldValueText.getText());
    state.setFormula(formulaEditor.getText());
  }

  private void createToolbar() {
    ActionToolBar actionBar = new ActionToolBar(this);
    actionBar.addHelpItem(() -> {
      UiUtils.openUrl(RealfireUrls.instance.formulasDocsUrl());
    });
  }

  /**
   * A blank formula clears the output and the type box and returns before saveFields. Otherwise
   * the formula is evaluated with the variable map, a Field built from the input name and type,
   * and the converted input value.
   */
  private void evaluate2() {
    if (Dtils.isBlank(formulaEditor.getText())) {
      outputValueEditor.setText("");
      outputValueEditor.setBackground(null);
      tcType.setText("");
      return;
    }

    saveFields();
    try {
      // Case-insensitive, so "qty" and "QTY" are one variable; the input field, put after putAll,
      // replaces a saved variable with that name in either case.
      Map<String, Object> vars = Dtils.newMapIgnoreCase();
      vars.putAll(getVariables());
      if (Dtils.isNotBlank(fieldNameText.getText())) {
        // The raw text goes into the map, while the converted value is passed separately. For name
        // "qty", type int and value "42", the map gets the string "42" and evaluate gets Integer
        // 42.
        vars.put(fieldNameText.getText(), fieldValueText.getText());
      }

      FormulaServiceImpl service = new FormulaServiceImpl();
      var out = service.evaluate(formulaEditor.getText(), vars,
          new Field(fieldNameText.getText(), getFieldType()), getTypedValue());
      // A null result is shown as the word null, with an empty type box.
      outputValueEditor.setText(out == null ? "null" : TypeUtils.toString(out));
      outputValueEditor.setBackground(UIResources.getColor("#fcfff5"));
      tcType.setText(out == null ? "" : typeCodeOf(out));
    } catch (Throwable ex) {
      outputValueEditor
          .setText(ex.getClass().getSimpleName() + (Dtils.isBlank(ex.getMessage()) ? "" : " - " + ex.getMessage()));
      outputValueEditor.setBackground(UIResources.getColor("#fff6f6"));
      tcType.setText("");
    }

  }

  /**
   * Package-private; PlaygroundEditorInput calls it from preDispose.
   */
  void persistState() {
    store.writeJson(store.getFormulaPlaygroundSettingsFile(), state);
  }

  /**
   * Built on first use from state.getVariables() and kept for the widget's lifetime, so later
   * changes to that list are not seen.
   */
  private Map<String, Object> variableCache = null;

  private Map<String, Object> getVariables() {
    if (variableCache == null) {
      variableCache = new HashMap<>();
      // Entries with blank names are dropped; for a repeated name the later entry wins, because
      // put overwrites.
      state.getVariables().stream().filter(v -> Dtils.isNotBlank(v.getName()))
          .forEach(v -> variableCache.put(v.getName(), v.getValue()));
    }
    return variableCache;
  }

  /**
   * A blank combo text counts as "string".
   */
  private FieldType getFieldType() {
    return FieldType.fromCode(Dtils.firstNotBlank(fieldTypeCombo.getText(), "string"));
  }

  /**
   * The checks run in this order. Integer and Long both give the int code, any Collection gives
   * the literal "list", and any other class, such as Float or BigDecimal, falls through to the
   * string code.
   */
  private String typeCodeOf(Object val) {
    if (val instanceof Collection)
      return "list";
    else if (val instanceof Boolean)
      return FieldType.boolean_.getCode();
    else if (val instanceof Integer || val instanceof Long)
      return FieldType.int_.getCode();
    else if (val instanceof Double)
      return FieldType.double_.getCode();
    else if (val instanceof LocalDate)
      return FieldType.date.getCode();
    else if (val instanceof ZonedDateTime)
      return FieldType.datetime.getCode();
    else
      return FieldType.string.getCode();
  }

  /**
   * The text first goes through Dtils.nullIfEmpty and is then converted for boolean, int, double,
   * date and datetime; for the string type it passes through unchanged. A conversion exception
   * propagates to the catch in evaluate2, since this is called inside its try.
   */
  private Object getTypedValue() {
    var type = getFieldType();
    Object typedVal = Dtils.nullIfEmpty(fieldValueText.getText());
    if (type == FieldType.boolean_)
      typedVal = TypeUtils.toBoolean(typedVal);
    else if (type == FieldType.int_)
      typedVal = TypeUtils.toInteger(typedVal);
    else if (type == FieldType.double_)
      typedVal = TypeUtils.toDouble(typedVal);
    else if (type == FieldType.date)
      typedVal = TypeUtils.toDate(typedVal);
    else if (type == FieldType.datetime)
      typedVal = TypeUtils.toDateTime(typedVal);
    return typedVal;
  }
}
