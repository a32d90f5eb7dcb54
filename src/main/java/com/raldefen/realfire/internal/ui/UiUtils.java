/*
 * Collects the static helpers the UI layer relies on: moving work onto the SWT display thread,
 * error reporting dialogs, workbench lookups for windows, pages, editors, views and commands,
 * widget and toolbar builders, file and directory choosers, status-line messages, background jobs,
 * and small formatting and list utilities. Many helpers that touch widgets go through
 * runOnUiThread. It runs inline on the display thread; from any other thread it blocks on syncExec
 * and sends failures to handleError. handleError then uses reportError and buildErrorInfo to
 * choose which dialog, if any, to show. Shared state lives in static fields: the language and
 * formatter maps, the date and number formatters, the id pattern, the useEditorFont flag and the
 * lazily cached workspace path. The block at the end exposes many of these helpers under other
 * names.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.type.DateHandler;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.CheckedSupplier;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.ContextMenuCreator;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.DebouncedText;
import com.raldefen.realfire.internal.common.PairConsumer;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.datatable.ColumnSorter;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.MessageType2;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.PasswordExpiredException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.MessageDisplayDialog;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.check.LicenseLimitException;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.ConnectionTab;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;
import com.raldefen.realfire.ui.handler.RfeCommandParams;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.sfsql.utils.DslException;
import com.google.common.base.CaseFormat;
import com.sforce.ws.SoapFaultException;

import java.awt.Desktop;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import to.lova.humanize.time.HumanizeTime;

import static com.raldefen.common.core.utils.Dtils.closeQuietly;
import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.ensurePrefix;
import static com.raldefen.common.core.utils.Dtils.ensureSuffix;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.join;
import static com.raldefen.common.core.utils.Dtils.lastOrNull;
import static com.raldefen.common.core.utils.Dtils.listOf;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.normalizeFilePath;
import static com.raldefen.common.core.utils.Dtils.relativize;
import static com.raldefen.common.core.utils.Dtils.sleepMs;
import static com.raldefen.common.core.utils.Dtils.tryOf;

public class UiUtils {
    private static final Logger2 log = new Logger2("com.raldefen.realfire.internal.utils.Utils");

    /**
     * Keyed by the pattern plus "-" plus the timezone id, so one pattern used with two zones gets
     * two entries. Entries are added lazily by getCachedFormatter and are never removed in this
     * class.
     */
    private static final Map<String, DateTimeFormatter> formatterCache = new HashMap<>();
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Used only by formatDate for LocalDate values, which carry no zone, so the timezone
     * preference plays no part; month names follow the JVM default locale because ofPattern was
     * given no locale.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM d yyyy");
    /**
     * Fixed to Locale.US so grouping is always a comma and the decimal separator a dot whatever
     * the user's locale, e.g. formatLong(1234567) gives 1,234,567.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    /**
     * Checked by isSalesforceId with matches(), so the whole input must be 15 to 18 characters
     * from the class; under a full match the lazy quantifier makes no difference to the outcome.
     */
    private static final Pattern idPattern = Pattern.compile("[0-9,a-z,A-Z]{15,18}?");
    private static Map<String, String> languageNames = new HashMap<>();
    private static Map<String, String> languageFlags = new HashMap<>();
    private static SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM d yyyy hh:mm:ss a");

    static {
        // Keys mix bare language codes with language_COUNTRY forms such as pt_BR, and lookups are
        // exact map gets, so "pt" finds nothing here; getLanguageName then falls back to the code
        // itself.
        languageNames.put("da", "Danish");
        languageNames.put("de", "German");
        languageNames.put("en_US", "English");
        languageNames.put("es", "Spanish");
        languageNames.put("fi", "Finnish");
        languageNames.put("fr", "French");
        languageNames.put("it", "Italian");
        languageNames.put("ja", "Japanese");
        languageNames.put("ko", "Korean");
        languageNames.put("nl_NL", "Dutch");
        languageNames.put("pt_BR", "Portuguese (Brazil)");
        languageNames.put("ru", "Russian");
        languageNames.put("sv", "Swedish");
        languageNames.put("th", "Thai");
        languageNames.put("zh_CN", "Chinese (Simplified)");
        languageNames.put("zh_TW", "Chinese (Traditional)");
        languageNames.put("ar", "Arabic");
        languageNames.put("bg", "Bulgarian");
        languageNames.put("cs", "Czech");
        languageNames.put("en_GB", "English (UK)");
        languageNames.put("el", "Greek");
        languageNames.put("es_MX", "Spanish (Mexico)");
        languageNames.put("iw", "Hebrew");
        languageNames.put("hu", "Hungarian");
        languageNames.put("in", "Indonesian");
        languageNames.put("no", "Norwegian");
        languageNames.put("pl", "Polish");
        languageNames.put("ro", "Romanian");
        languageNames.put("tr", "Turkish");
        languageNames.put("uk", "Ukrainian");
        languageNames.put("vi", "Vietnamese");
        languageNames.put("bs", "Bosnian");
        languageNames.put("hr", "Croatian");
        languageNames.put("en_AU", "English (Australia)");
        languageNames.put("en_CA", "English (Canada)");
        languageNames.put("en_IN", "English (India)");
        languageNames.put("en_MY", "English (Malaysia)");
        languageNames.put("en_PH", "English (Philippines)");
        languageNames.put("fr_CA", "French (Canada)");
        languageNames.put("ka", "Georgian");
        languageNames.put("mk", "Macedonian");
        languageNames.put("ro_MD", "Moldovan");
        languageNames.put("sh", "Serbian (Latin)");
        languageNames.put("sk", "Slovak");
        languageNames.put("sr", "Serbian (Cyrillic)");
        languageNames.put("sl", "Slovenian");

        // Values are resource paths relative to the image location used by callers; several codes
        // share one image, e.g. zh_CN and zh_TW, en_CA and fr_CA, sh and sr.
        languageFlags.put("da", "flags/flag_denmark.png");
        languageFlags.put("de", "flags/flag_germany.png");
        languageFlags.put("en_US", "flags/flag_united_states.png");
        languageFlags.put("es", "flags/flag_spain.png");
        languageFlags.put("fi", "flags/flag_finland.png");
        languageFlags.put("fr", "flags/flag_france.png");
        languageFlags.put("it", "flags/flag_italy.png");
        languageFlags.put("ja", "flags/flag_japan.png");
        languageFlags.put("ko", "flags/flag_south_korea.png");
        languageFlags.put("nl_NL", "flags/flag_netherlands.png");
        languageFlags.put("pt_BR", "flags/flag_brazil.png");
        languageFlags.put("ru", "flags/flag_russia.png");
        languageFlags.put("sv", "flags/flag_sweden.png");
        languageFlags.put("th", "flags/flag_thailand.png");
        languageFlags.put("zh_CN", "flags/flag_china.png");
        languageFlags.put("zh_TW", "flags/flag_china.png");
        languageFlags.put("ar", "flags/flag_saudi_arabia.png");
        languageFlags.put("bg", "flags/flag_bulgaria.png");
        languageFlags.put("cs", "flags/flag_czech_republic.png");
        languageFlags.put("en_GB", "flags/flag_united_kingdom.png");
        languageFlags.put("el", "flags/flag_greece.png");
        languageFlags.put("es_MX", "flags/flag_mexico.png");
        languageFlags.put("iw", "flags/flag_israel.png");
        languageFlags.put("hu", "flags/flag_hungary.png");
        languageFlags.put("in", "flags/flag_indonesia.png");
        languageFlags.put("no", "flags/flag_norway.png");
        languageFlags.put("pl", "flags/flag_poland.png");
        languageFlags.put("ro", "flags/flag_romania.png");
        languageFlags.put("tr", "flags/flag_turkey.png");
        languageFlags.put("uk", "flags/flag_ukraine.png");
        languageFlags.put("vi", "flags/flag_vietnam.png");
        languageFlags.put("bs", "flags/flag_bosnia_and_herzegovina.png");
        languageFlags.put("hr", "flags/flag_croatia.png");
        languageFlags.put("en_AU", "flags/flag_australia.png");
        languageFlags.put("en_CA", "flags/flag_canada.png");
        languageFlags.put("en_IN", "flags/flag_india.png");
        languageFlags.put("en_MY", "flags/flag_malaysia.png");
        languageFlags.put("en_PH", "flags/flag_philippines.png");
        languageFlags.put("fr_CA", "flags/flag_canada.png");
        languageFlags.put("ka", "flags/flag_georgia.png");
        languageFlags.put("mk", "flags/flag_macedonia.png");
        languageFlags.put("ro_MD", "flags/flag_moldova.png");
        languageFlags.put("sh", "flags/flag_serbia_and_montenegro.png");
        languageFlags.put("sk", "flags/flag_slovakia.png");
        languageFlags.put("sr", "flags/flag_serbia_and_montenegro.png");
        languageFlags.put("sl", "flags/flag_slovenia.png");

    }

    /**
     * A null array and null entries are both skipped, so callers can pass optional fields straight
     * through.
     */
    public static void clearTexts(Text... controls) {
        if (controls == null) {
            return;
        }
        for (Text control : controls) {
            if (control != null) {
                control.setText("");
            }
        }
    }

    /**
     * Installs one shared ModifyListener on every control. With enableOnAll the button is enabled
     * only while every field has text; otherwise it is enabled while at least one field has text.
     * The state is recomputed only on modify events, so the button keeps its current state until
     * the first edit. Example in any-mode with two fields: typing into the second field while the
     * first is empty moves past the empty first field and enables the button at the second.
     */
    public static void enableOnTextInput(boolean enableOnAll, Button button, Text... controls) {
        ModifyListener listener = e -> {
            boolean controlsFilled = true;
            for (Text control : controls) {
                // The loop stops at the first decisive field: in any-mode the first filled field
                // enables the button, in all-mode the first empty field disables it.
                if (StringUtils.isNotEmpty(control.getText())) {
                    if (!enableOnAll) {
                        button.setEnabled(true);
                        return;
                    }
                } else {
                    controlsFilled = false;
                    if (enableOnAll) {
                        button.setEnabled(false);
                        return;
                    }
                }
            }
            if (enableOnAll) {
                button.setEnabled(controlsFilled);
            } else {
                // Reached in any-mode only when no field had text, so the button is turned off.
                button.setEnabled(false);
            }
        };

        for (Text control : controls) {
            control.addModifyListener(listener);
        }

    }

    public static String humanize(ZonedDateTime date) {
        // A null date falls back to now, so the text describes no difference instead of failing.
        return new HumanizeTime(firstNotNull(date, ZonedDateTime.now())).from(ZonedDateTime.now());
    }

    public static String formatDatetime(ZonedDateTime datetime) {
        if (datetime == null) {
            return "";
        }
        // Uses the user's datetime pattern and timezone preferences; a pattern preference of
        // "relative" yields humanized text through formatDatetimeWith.
        return formatDatetimeWith(datetime, Preferences.getDatetimeFormat(), Preferences.getTimezoneId());
    }

    public static String formatShortDatetime(ZonedDateTime datetime) {
        if (datetime == null) {
            return "";
        }
        // The short form leaves out the year and shows the hour on a 12-hour clock with an AM/PM
        // marker.
        return formatDatetimeWith(datetime, "MMM d h:mm a", Preferences.getTimezoneId());
    }

    public static String formatFilenameDatetime(ZonedDateTime datetime) {
        if (datetime == null) {
            return "";
        }
        // The pattern yields only digits and one dash, so names built from it sort by time and
        // contain no characters that file systems reject.
        return formatDatetimeWith(datetime, "yyyyMMdd-HHmmss", Preferences.getTimezoneId());
    }

    public static String formatDate(LocalDate date) {
        if (date == null) {
            return "";
        }
        return dateFormatter.format(date);
    }

    public static String formatDateOnly(ZonedDateTime datetime) {
        if (datetime == null) {
            return "";
        }
        return formatDatetimeWith(datetime, "MMM d yyyy", Preferences.getTimezoneId());
    }

    public static ZonedDateTime parseDatetime(String value) {
        if (value == null) {
            return null;
        }
        // Only the user's datetime preference pattern is offered to DateHandler, in the preference
        // timezone; text in any other layout gets no alternative pattern here.
        return DateHandler.INSTANCE.toDatetime(value, listOf(Preferences.getDatetimeFormat()), ZoneId.of(Preferences.getTimezoneId()), null);
    }

    /**
     * Chooses the formatter in three ways: a blank format prints ISO date-time, "relative"
     * humanizes, and anything else is a cached pattern formatter converted to timezoneId. A null
     * datetime gives the empty string.
     */
    public static String formatDatetimeWith(ZonedDateTime datetime, String format, String timezoneId) {
        try {
            if (datetime == null) {
                return "";
            }
            DateTimeFormatter formatter = null;
            if (isBlank(format)) {
                // ISO_DATE_TIME prints the value in its own offset, so timezoneId is ignored on
                // this path.
                formatter = DateTimeFormatter.ISO_DATE_TIME;
            } else if ("relative".equalsIgnoreCase(format)) {
                // Any casing of "relative" switches to humanize, which ignores timezoneId as well.
                return humanize(datetime);
            } else {
                formatter = getCachedFormatter(format, timezoneId);
            }
            return formatter.format(datetime);
        } catch (Exception e) {
            RuntimeException exc = new RuntimeException("Exception while formatting the datetime in format " + format + " using timezone id '" + timezoneId + "'", e);
            AppLogger.ErrorLogger.log("Error formatting datetime to " + format, exc);
            return datetime.toString();
        }
    }

    private static DateTimeFormatter getCachedFormatter(String format, String timezoneId) {
        // A null timezone is stored under a key ending in "null" and formats in UTC ("Z"). A
        // non-null id that ZoneId rejects throws here, and nothing is cached for it.
        DateTimeFormatter formatter = UiUtils.formatterCache.get(format + "-" + timezoneId);
        if (formatter == null) {
            formatter = DateTimeFormatter.ofPattern(format).withZone(ZoneId.of(timezoneId == null ? "Z" : timezoneId));
            UiUtils.formatterCache.put(format + "-" + timezoneId, formatter);
        }
        return formatter;
    }

    /**
     * Searches on the UI thread for a parent shell in a fixed order: the workbench's modal dialog
     * shell, the display's active shell, the display's first shell, then Application.mainShell.
     * Throws a RuntimeException only when all four are null.
     */
    public static Shell getModalShell() {
        Shell shell = callOnUiThread(() -> {
            Shell modalShell = null;
            if (modalShell == null && getWorkbench() != null && getWorkbench().getModalDialogShellProvider() != null) {
                modalShell = getWorkbench().getModalDialogShellProvider().getShell();
            }

            if (modalShell == null) {
                // Display.getCurrent is non-null here because callOnUiThread runs this block on
                // the display thread.
                modalShell = Display.getCurrent().getActiveShell();
            }

            if (modalShell == null) {
                Shell[] shells = Display.getCurrent().getShells();
                if (shells != null && shells.length > 0) {
                    modalShell = shells[0];
                }
            }

            if (modalShell == null) {
                modalShell = Application.mainShell;
            }

            return modalShell;
        });

        if (shell == null) {
            throw new RuntimeException("Could not get the Shell!");
        }
        return shell;
    }

    public static void setTextOrEmpty(Text textControl, String value) {
        // SWT's Text.setText rejects null with an IllegalArgumentException, so null is mapped to
        // the empty string.
        if (value == null) {
            textControl.setText("");
        } else {
            textControl.setText(value);
        }
    }

    public static void setTextOrEmpty(SourceEditor textControl, String value) {
        if (value == null) {
            textControl.setText("");
        } else {
            textControl.setText(value);
        }
    }

    public static String yesOrEmpty(boolean value) {
        return value ? "Yes" : "";
    }

    /**
     * String.valueOf turns a null msg into the text "null" instead of failing; the dialog opens
     * through runOnUiThread, so background threads may call this.
     */
    public static void showInfo(String title, Object msg) {
        runOnUiThread(() -> {
            new RfeMessageDialog(getModalShell(), MessageType2.info, title, String.valueOf(msg)).open();
        });
    }

    public static void showError(String title, String message) {
        showErrorMessage(title, message, (String) null);
    }

    public static void showErrorDialog(String title, String message, Throwable detail) {
        runOnUiThread(() -> {
            new RfeMessageDialog(getModalShell(), MessageType2.error, title, message, detail, null).open();
        });
    }

    /**
     * The buttons list goes to RfeMessageDialog unchanged; the other error helpers pass null in
     * its place.
     */
    public static void showErrorDialogWithButtons(String title, String message, Throwable detail, List<DialogButton> buttons) {
        runOnUiThread(() -> {
            new RfeMessageDialog(getModalShell(), MessageType2.error, title, message, detail, buttons).open();
        });
    }

    public static void showErrorMessage(String title, String message, String detail) {
        runOnUiThread(() -> {
            new RfeMessageDialog(getModalShell(), MessageType2.error, title, message, detail, null).open();
        });
    }

    public static void showInfoDialog(String title, String message) {
        runOnUiThread(() -> {
            new RfeMessageDialog(getModalShell(), MessageType2.info, title, message).open();
        });
    }

    /**
     * A structured selection yields its first element, or null when empty; any other ISelection,
     * such as a text selection, is returned as the selection object itself.
     */
    public static Object getSelectedElement(ISelectionProvider viewer) {
        if (viewer == null) {
            return null;
        }
        ISelection selection = viewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            return ((IStructuredSelection) selection).getFirstElement();
        }
        return selection;
    }

    /**
     * Elements are cast to T without a check, so a wrong T shows up as a ClassCastException only
     * where the caller uses an element. A null viewer or a non-structured selection gives an empty
     * mutable list.
     */
    public static <T> List<T> getSelectedElements(ISelectionProvider viewer) {
        List<T> items = new ArrayList<>();
        if (viewer == null) {
            return items;
        }
        ISelection selection = viewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            for (Object item: (IStructuredSelection) selection) {
                items.add((T) item);
            }
            return items;
        }
        return items;
    }

    public static void setSelectedElement(ISelectionProvider viewer, Object element) {
        viewer.setSelection(new StructuredSelection(element));
    }

    public static boolean isEnterKey(KeyEvent e) {
        // Only the character field is compared with SWT.CR; keyCode and modifier state are not
        // consulted.
        if (e.character == SWT.CR) {
            return true;
        }
        return false;
    }

    public static boolean isOne(int i) {
        if (i == 1) {
            return true;
        }
        return false;
    }

    public static boolean isZero(int i) {
        if (i == 0) {
            return true;
        }
        return false;
    }

    public static Display getDisplay() {
        return Display.getDefault();
    }

    public static IWorkbench getWorkbench() {
        return PlatformUI.getWorkbench();
    }

    /**
     * getActiveWorkbenchWindow returns null when no workbench window is active or when called off
     * the UI thread, so the first open window is used instead; with no windows at all the result
     * is null.
     */
    public static IWorkbenchWindow getActiveWindow() {
        IWorkbenchWindow activeWindow = getWorkbench().getActiveWorkbenchWindow();

        if (activeWindow == null) {
            IWorkbenchWindow[] windows = getWorkbench().getWorkbenchWindows();
            if (windows != null && windows.length > 0) {
                return windows[0];
            }
        }
        return activeWindow;
    }

    /**
     * Same fallback one level down: the active page of that window, else its first page, else null
     * when there is no window or no page.
     */
    public static IWorkbenchPage getActivePage() {
        IWorkbenchPage activePage = null;

        IWorkbenchWindow activeWindow = getActiveWindow();

        if (activeWindow != null) {
            activePage = activeWindow.getActivePage();
            if (activePage == null) {
                IWorkbenchPage[] pages = activeWindow.getPages();
                if (pages != null && pages.length > 0) {
                    activePage = pages[0];
                }
            }
        }
        return activePage;
    }

    public static IEditorPart getActiveEditor() {
        IWorkbenchPage page = getActivePage();

        if (page != null) {
            return page.getActiveEditor();
        }

        return null;
    }

    public static QueryEditor getActiveQueryEditor() {
        IEditorPart editor = getActiveEditor();
        if (editor instanceof QueryEditor) {
            return (QueryEditor) editor;
        }
        return null;
    }

    public static ApexEditor getActiveApexEditor() {
        IEditorPart editor = getActiveEditor();
        if (editor instanceof ApexEditor) {
            return (ApexEditor) editor;
        }
        return null;
    }

    /**
     * Matches by IEditorInput.equals. getEditorInput can throw PartInitException for an editor
     * that is not yet restored, and that failure ends the whole search as a SystemException.
     */
    public static IEditorReference findEditorReference(IEditorInput input) {
        for (IEditorReference editorRef : getEditorReferences()) {
            try {
                if (editorRef.getEditorInput().equals(input)) {
                    return editorRef;
                }
            } catch (PartInitException e) {
                throw new SystemException(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Both the editor id and the input must be equal. getEditor(false) does not instantiate the
     * editor, so a matching editor that is not yet restored contributes a null entry.
     */
    public static List<IEditorPart> findEditors(String editorId, IEditorInput input) {
        IWorkbenchPage page = getActivePage();
        List<IEditorPart> editors = new ArrayList<>();

        if (page != null) {
            for (IEditorReference editorRef : getEditorReferences()) {
                try {
                    if (editorRef.getId().equals(editorId) && editorRef.getEditorInput().equals(input)) {
                        editors.add(editorRef.getEditor(false));
                    }
                } catch (PartInitException e) {
                    throw new RuntimeException(e);
                }
            }
            return editors;
        }
        return editors;
    }

    /**
     * getEditor(false) never restores editors, so the list can hold nulls for editors that are not
     * yet created; closeConnectionEditors skips those through its instanceof test.
     */
    public static List<IEditorPart> getOpenEditors() {
        IWorkbenchPage page = getActivePage();
        List<IEditorPart> editors = new ArrayList<>();

        if (page != null) {
            for (IEditorReference editorRef : getEditorReferences()) {
                editors.add(editorRef.getEditor(false));
            }
            return editors;
        }
        return editors;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers must not add to it or remove from it; with
     * no page a new ArrayList is returned instead.
     */
    public static List<IEditorReference> getEditorReferences() {
        IWorkbenchPage page = getActivePage();
        if (page == null) {
            return new ArrayList<>();
        }
        return Arrays.asList(page.getEditorReferences());
    }

    public static void handleError(Throwable exception) {
        handleError(null, exception);
    }

    /**
     * Runs reportError through syncExec, so the calling thread waits until reportError returns.
     * runSafely, getOrDefault, openUrl and the job helpers all send their failures here.
     */
    public static void handleError(String title, Throwable exception) {
        runSync(() -> {
            reportError(title, exception);
        });
    }

    /**
     * Must run on the UI thread: the password-expired branch builds and opens its dialog directly,
     * while the other branches go through runOnUiThread. Cancellation is silent, a disabled
     * command is only logged, and everything else goes to buildErrorInfo, where a null result
     * means the case was already handled.
     */
    public static void reportError(String title, Throwable exception) {
        if (exception instanceof UserCanceledException) {
            // no error on cancellation
            return;
        }

        if (exception instanceof NotEnabledException) {
            log.error("Command you are trying to execute is not enabled ", exception);
            return;
        }

        if (exception instanceof PasswordExpiredException) {
            // The Change Password button handler calls openUrl with the exception's frontdoor URL,
            // and so does the result check after open.
            List<DialogButton> buttons = listOf(
                    new DialogButton("Close", b -> true),
                    new DialogButton("Change Password", b -> {
                        openUrl(((PasswordExpiredException) exception).getFrontdoorUrl());
                        return true;
                    }));
            RfeMessageDialog dialog = new RfeMessageDialog(UiUtils.getModalShell(), MessageType2.warning,
                    "Connection Password Expired", exception.getMessage(), (String) null, buttons);
            dialog.open();
            if (dialog.getResult() == 101) {
                openUrl(((PasswordExpiredException) exception).getFrontdoorUrl());
            }
            return;
        }

        ErrorDetails info = buildErrorInfo(title, exception);
        if (info != null) {
            showErrorDialog(info.getTitle(), info.getMessage(), exception);
        }
    }

    /**
     * The returned ErrorDetails carries defaultTitle as its title, while the caller's title, or
     * failing that the exception message, becomes the body. Example: handleError("Save failed",
     * new IllegalStateException("x")) resolves "Save failed", keeps it as msg, and shows the title
     * "Error while processing request" with the body "Save failed" and the exception as detail.
     */
    public static ErrorDetails buildErrorInfo(String title, Throwable exception) {
        ErrorDetails errorInfo = null;
        String resolvedTitle = firstNotBlank(title, exception.getMessage(), exception.toString());
        String defaultTitle = "Error while processing request";

        // A disposed-widget failure is logged and yields null, so reportError shows no dialog for
        // it.
        if (resolvedTitle != null && resolvedTitle.equalsIgnoreCase("Widget is disposed")) {
            // the widget is already disposed, only log it
            log.error(defaultTitle, exception);
            return null;
        }

        String msg = resolvedTitle;
        // The license dialog is shown here, and the null result keeps reportError from adding a
        // second error dialog.
        if (exception instanceof LicenseLimitException) {
            UiUtils.runOnUiThread(() -> {
                new MessageDisplayDialog(UiUtils.getModalShell(), exception.getMessage()).open();
            });
            return null;
        } else if (exception instanceof DslException) {
            defaultTitle = "Soql Syntax Error";
            msg = exception.getMessage();
        } else if (exception instanceof BusinessException) {
            msg = exception.getMessage();
        } else if (exception instanceof SoapFaultException) {
            // The body becomes the fault code, " - ", then the localized message, and any caller
            // title is dropped.
            msg = ((SoapFaultException) exception).getFaultCode().toString() + " - " + exception.getLocalizedMessage();

        } else if (msg == null) {
            msg = exception.toString();
        }

        // Every case that reaches this point is logged and captured before the dialog data is
        // built, whether or not a dialog is finally shown.
        log.error(exception.getMessage(), exception);
        AppLogger.ErrorLogger.capture(msg, exception);

        errorInfo = new ErrorDetails(defaultTitle, msg);
        return errorInfo;
    }

    public static void showStatus(IStatus status) {
        // LOG | SHOW both writes the status to the log and shows it to the user through the status
        // handler.
        StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
    }

    public static boolean isUiThread() {
        // Compares with the default display's thread; Display.getDefault creates the display if
        // none exists yet.
        if (Thread.currentThread() == UiUtils.getDisplay().getThread()) {
            return true;
        }
        return false;
    }

    /**
     * On the display thread the action runs inline, so exceptions reach the caller. From any other
     * thread runActionSafely blocks on syncExec and passes failures to handleError through
     * runSafely. A null runnable is ignored.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (runnable != null) {

            Action action = new RunnableAction2(runnable);

            if (isUiThread()) {
                action.run();
            } else {
                runActionSafely(action);
            }
        }
    }

    /**
     * The result leaves the lambda through a list because a lambda cannot assign a local variable.
     * The off-thread path uses syncExec, so the value is already in the list when get(0) runs. A
     * null supplier returns null.
     */
    public static <T> T callOnUiThread(Supplier<T> runnable) {
        if (runnable != null) {

            List<T> returnValues = new ArrayList<>();
            if (isUiThread()) {
                returnValues.add(runnable.get());
            } else {
                runOnUiThread(() -> {
                    returnValues.add(runnable.get());
                });

            }
            return returnValues.get(0);
        }
        return null;
    }

    public static <T> void acceptOnUiThread(Consumer<T> runnable, T arg) {
        if (runnable != null) {
            runOnUiThread(() -> {
                runnable.accept(arg);
            });
        }
    }

    public static void runAsync(Runnable runnable) {
        if (runnable != null) {
            // asyncExec queues the runnable and returns at once, so the caller sees neither its
            // result nor its failures, and unlike runOnUiThread there is no runSafely wrapper.
            getDisplay().asyncExec(runnable);
        }
    }

    /**
     * runSafely wraps the action on both paths, so an exception becomes an error dialog and does
     * not reach the caller; off the UI thread the caller blocks until the action has run.
     */
    public static void runActionSafely(final Action action) {
        if (action == null) {
            return;
        }

        if (isUiThread()) {
            runSafely(() -> action.run());
        } else {
            getDisplay().syncExec(() -> {
                runSafely(() -> action.run());
            });
        }
    }

    private static void runSync(Runnable runnable) {
        // syncExec is used even on the display thread, where SWT runs the runnable at once instead
        // of queueing it.
        getDisplay().syncExec(() -> {
            runnable.run();
        });
    }

    /**
     * Uses Display.getCurrent, so it must run on the UI thread. Blank values are ignored and
     * anything else is copied as String.valueOf. The clipboard handle is disposed once the
     * contents are set, and the status line confirms the copy for the default 10 seconds.
     */
    public static void copyToClipboard(Object value) {
        if (isBlank(value)) {
            return;
        }

        Clipboard clipboard = new Clipboard(Display.getCurrent());
        Transfer[] transfers = new Transfer[] {TextTransfer.getInstance()};
        clipboard.setContents(new Object[] {String.valueOf(value)}, transfers);
        clipboard.dispose();

        showStatusMessage("Copied to Clipboard!");
    }

    /**
     * Also tied to the UI thread through Display.getCurrent; returns null when the clipboard holds
     * no text.
     */
    public static String getClipboardText() {
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        Object contents = clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        return contents == null ? null : String.valueOf(contents);
    }

    public static IHandlerService getHandlerService() {
        return (IHandlerService) getWorkbench().getService(IHandlerService.class);
    }

    public static ICommandService getCommandService() {
        return (ICommandService) getWorkbench().getService(ICommandService.class);
    }

    public static ISelectionService getSelectionService() {
        return getActiveWindow().getSelectionService();
    }

    /**
     * Builds a one-parameter ParameterizedCommand from the command's declared parameter. Any
     * failure, such as an unknown command or parameter id, becomes an error dialog through
     * runSafely instead of being thrown.
     */
    public static void executeCommandWithParameter(String commandId, String paramName, String paramValue) {
        runSafely(() -> {
            Command command = getCommandService().getCommand(commandId);
            IParameter parameterToPass = command.getParameter(paramName);

            ParameterizedCommand pCmd = new ParameterizedCommand(command, new Parameterization[] {new Parameterization(parameterToPass, paramValue)});
            getHandlerService().executeCommand(pCmd, null);
        });
    }

    public static void executeCommand3(String commandId, Event swtEvent) {
        runSafely(() -> {
            Command command = getCommandService().getCommand(commandId);
            // A command that is undefined or currently disabled is only logged at warn level, so
            // callers get no dialog and no exception.
            if (command != null && command.isEnabled()) {
                getHandlerService().executeCommand(commandId, swtEvent);
            } else {
                log.warn("Command " + commandId + " is either not defined or not enabled");
            }
        });
    }

    /**
     * The payload travels in the SWT Event's data field, which reaches the handler as the trigger
     * of the execution.
     */
    public static void executeCommandWithData(String commandId, Object data) {
        Event swtEvent = new Event();
        swtEvent.data = data;

        executeCommand3(commandId, swtEvent);
    }

    public static void executeCommand2(String commandId) {
        executeCommandWithData(commandId, (Object) null);
    }

    /**
     * Queued with asyncExec, so the command runs after the current UI event finishes and the
     * caller does not wait.
     */
    public static void executeCommandAsync(String commandId) {
        runAsync(() -> executeCommandWithData(commandId, (Object) null));
    }

    public static void executeCommandWithParams(String commandId, String paramName, Object data) {
        // Wraps the name and value in RfeCommandParams, which handlers then receive as the event
        // data.
        executeCommandWithData(commandId, new RfeCommandParams(paramName, data));
    }

    public static TableViewerColumn addTableColumn(TableViewer table, String header, String imageId, int width, ColumnLabelProvider labelProvider) {
        return addTableColumn(table, header, imageId, width, SWT.NONE, labelProvider, null);
    }

    public static TableViewerColumn addTableColumn(TableViewer table, String header, int width, ColumnLabelProvider labelProvider) {
        return addTableColumn(table, header, width, SWT.NONE, labelProvider, null);
    }

    public static TableViewerColumn addTableColumn(TableViewer table, String header, int width, int sortOrder, ColumnLabelProvider labelProvider) {
        return addTableColumn(table, header, width, sortOrder, labelProvider, null);
    }

    public static TableViewerColumn addTableColumn(TableViewer table, String header, int width, int sortOrder, ColumnLabelProvider labelProvider, Comparator comparator) {
        return addTableColumn(table, header, null, width, sortOrder, labelProvider, comparator);
    }

    /**
     * Every addTableColumn overload ends here; the shorter forms supply SWT.NONE as the sort order
     * and null for the image and comparator. Columns are always made movable and resizable.
     */
    public static TableViewerColumn addTableColumn(TableViewer table, String header, String imageId, int width, int sortOrder, ColumnLabelProvider labelProvider, Comparator comparator) {
        TableViewerColumn viewerColumn = new TableViewerColumn(table, SWT.NONE);
        final TableColumn column = viewerColumn.getColumn();
        column.setWidth(width);
        column.setText(header);
        if (imageId != null) {
            column.setImage(UIResources.getImage(imageId));
        }
        column.setMoveable(true);
        column.setResizable(true);
        viewerColumn.setLabelProvider(labelProvider);

        // The ColumnSorter is built with the viewer, label provider, column, sort order and
        // comparator, and its reference is not kept here.
        new ColumnSorter<>(table, labelProvider, column, sortOrder, comparator);

        return viewerColumn;
    }

    public static ViewerColumn addViewerColumn(ColumnViewer table, String header, int width, ColumnLabelProvider labelProvider) {
        return addViewerColumn(table, header, width, SWT.NONE, labelProvider, null);
    }

    public static ViewerColumn addViewerColumn(ColumnViewer table, String header, int width, int sortOrder, ColumnLabelProvider labelProvider, Comparator comparator) {
        return addViewerColumn(table, header, null, width, sortOrder, labelProvider, comparator);
    }

    /**
     * Any ColumnViewer that is not a TableViewer is cast to TreeViewer, so only table and tree
     * viewers work here; other subclasses throw ClassCastException.
     */
    public static ViewerColumn addViewerColumn(ColumnViewer table, String header, String imageId, int width, int sortOrder, ColumnLabelProvider labelProvider, Comparator comparator) {
        ViewerColumn viewerColumn = null;
        Item treeOrTableColumn = null;

        if (table instanceof TableViewer) {
            viewerColumn = new TableViewerColumn((TableViewer) table, SWT.NONE);
            treeOrTableColumn = ((TableViewerColumn) viewerColumn).getColumn();

        } else {
            viewerColumn = new TreeViewerColumn((TreeViewer) table, SWT.NONE);
            treeOrTableColumn = ((TreeViewerColumn) viewerColumn).getColumn();
        }

        treeOrTableColumn.setText(header);
        if (imageId != null) {
            treeOrTableColumn.setImage(UIResources.getImage(imageId));
        }

        // Width, movable and resizable setters exist on TreeColumn and TableColumn but not on
        // their common Item supertype, so the two branches repeat the same calls.
        if (treeOrTableColumn instanceof TreeColumn) {
            TreeColumn column = (TreeColumn) treeOrTableColumn;
            column.setWidth(width);
            column.setMoveable(true);
            column.setResizable(true);
        } else {
            TableColumn column = (TableColumn) treeOrTableColumn;
            column.setWidth(width);
            column.setMoveable(true);
            column.setResizable(true);
        }

        viewerColumn.setLabelProvider(labelProvider);
        new ColumnSorter<>(table, labelProvider, treeOrTableColumn, sortOrder, comparator);

        return viewerColumn;
    }

    /**
     * Opens and activates the editor on the UI thread and passes the part out through a list. On
     * the UI thread a PartInitException propagates as SystemException. Off the UI thread the
     * exception is handed to runSafely, the list stays empty and null is returned.
     */
    public static IEditorPart openEditor2(String editorId, IEditorInput input) {
        List<IEditorPart> part = new ArrayList<>();

        runOnUiThread(() -> {
            try {
                part.add(getActivePage().openEditor(input, editorId, true));
            } catch (PartInitException e) {
                throw new SystemException("Exception opening the editor " + editorId, e);
            }
        });

        if (part.isEmpty()) {
            return null;
        }
        return part.get(0);
    }

    public static String getLanguageName(String languageCode) {
        // Unknown codes come back unchanged, e.g. "xx" yields "xx", and lookups are exact, so "pt"
        // does not match the "pt_BR" entry.
        return languageNames.get(languageCode) == null ? languageCode : languageNames.get(languageCode);
    }

    public static String getLanguageFlag(String languageCode) {
        // An unknown code also returns the code itself instead of a path, so callers cannot detect
        // a missing flag by checking for null.
        return languageFlags.get(languageCode) == null ? languageCode : languageFlags.get(languageCode);
    }

    /**
     * The marker is created on the workspace root, not on a file. The connection name and message
     * type stored as custom attributes are what clearProblemMarkers filters on. A non-null
     * component must have a type and a connection, since both are dereferenced.
     */
    public static IMarker createProblemMarker(Component component, String messageType, int severity, String message) {
        try {
            IMarker marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(IMarker.PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, severity);
            marker.setAttribute(IMarker.MESSAGE, message);
            marker.setAttribute("MARKER_ATT_MESSAGE_TYPE", messageType);
            if (component != null) {
                marker.setAttribute("MARKER_ATT_COMPONENT", component.getFullName());
                marker.setAttribute("MARKER_ATT_COMPONENT_TYPE", component.getType().toString());
                marker.setAttribute("MARKER_ATT_CONNECTION", component.getConnection().getName());
            }

            return marker;
        } catch (CoreException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * A null filter matches every marker, so clearProblemMarkers("dev", null) removes all markers
     * of connection dev whatever their message type. A marker without the attribute reads as null,
     * so it is kept whenever that filter is given. The search covers the whole workspace tree and
     * includes marker subtypes.
     */
    public static void clearProblemMarkers(String connectionName, String messageType) {
        try {
            IMarker[] markers = ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
            for (IMarker marker : markers) {
                boolean matchesConnection = false;
                boolean matchesMessageType = false;
                if (connectionName == null) {
                    matchesConnection = true;
                } else {
                    matchesConnection = connectionName.equals(marker.getAttribute("MARKER_ATT_CONNECTION", null));
                }

                if (messageType == null) {
                    matchesMessageType = true;
                } else {
                    matchesMessageType = messageType.equals(marker.getAttribute("MARKER_ATT_MESSAGE_TYPE", null));
                }

                if (matchesConnection && matchesMessageType) {
                    marker.delete();
                }
            }
        } catch (CoreException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    public static void clearAllProblemMarkers() {
        clearProblemMarkers(null, null);
    }

    /**
     * Global switch checked on every lookup: when true, getGridFont and getDialogFont both return
     * the editor font; getEditorFont itself is unaffected.
     */
    public static boolean useEditorFont = false;

    public static Font getGridFont() {
        if (useEditorFont) {
            return getEditorFont();
        } else {
            return getThemeFont("com.raldefen.realfire.ui.gridtextfont");
        }
    }

    private static Font getThemeFont(String fontId) {
        return getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry().get(fontId);
    }

    public static Font getEditorFont() {
        return getThemeFont("com.raldefen.realfire.ui.editortextfont");
    }

    public static Font getDialogFont() {
        if (useEditorFont) {
            return getEditorFont();
        } else {
            return getThemeFont("com.raldefen.realfire.ui.dialogtextfont");
        }
    }

    public static boolean askQuestion(String title, String message) {
        // Runs on the UI thread and unboxes to boolean; true means the user answered Yes.
        return callOnUiThread(() -> MessageDialog.openQuestion(UiUtils.getModalShell(), title, message));
    }

    public static String askInput(String title, String message) {
        return askInput(title, message, null);
    }

    public static String askInput(String title, String message, String defaultValue) {
        return callOnUiThread(() -> {
            InputDialog dialog = new InputDialog(getModalShell(), title, message, defaultValue, null);
            // Window.OK is 0, so isZero tells OK apart from Cancel. Cancel or close returns null,
            // while OK with an empty field returns the empty string.
            if (isZero(dialog.open())) {
                return dialog.getValue();
            }
            return null;
        });
    }

    public static void showWarning(String title, String message) {
        runOnUiThread(() -> {
            MessageDialog.openWarning(UiUtils.getModalShell(), title, message);
        });
    }

    /**
     * Matches editors that expose a connection through ConnectionProvider and equal the given one;
     * null entries for editors that are not restored fail the instanceof and are skipped.
     * closeEditor is called with save set to true.
     */
    public static void closeConnectionEditors(SalesforceConnection connection) {
        for (IEditorPart editor : UiUtils.getOpenEditors()) {
            if (editor instanceof ConnectionProvider) {
                if (connection.equals(((ConnectionProvider) editor).getConnection())) {
                    getActivePage().closeEditor(editor, true);
                }
            }
        }
    }

    public static void closeEditor2(IEditorReference ref) {
        IWorkbenchPage page = getActivePage();
        if (page == null) {
            return;
        }

        page.closeEditor(ref.getEditor(false), true);
    }

    public static void closeEditorsFor(String editorId) {
        findEditorReferences(editorId).forEach(r -> {
            closeEditor2(r);
        });
    }

    /**
     * Hides every view reference whose primary id matches, which includes all instances that share
     * the id. getPart(false) does not create a part that has not been created yet.
     */
    public static void hideViews(String viewId) {
        IWorkbenchPage page = getActivePage();
        if (page == null) {
            return;
        }

        for (IViewReference viewRef : findViewReferences(viewId)) {
            page.hideView((IViewPart) viewRef.getPart(false));
        }
    }

    public static void closeAllEditors() {
        IWorkbenchPage page = getActivePage();
        if (page == null) {
            return;
        }

        // Passing true asks the workbench to save dirty editors as part of closing them all.
        page.closeAllEditors(true);
    }

    /**
     * Scheduling through the editor site's progress service ties the job to that part, so the
     * workbench can show the part as busy while the job runs.
     */
    public static void scheduleJob(IEditorPart editor, Job job) {
        IWorkbenchSiteProgressService service = editor.getSite().getService(IWorkbenchSiteProgressService.class);
        service.schedule(job);
    }

    public static void runJob(Job job) {
        job.schedule();
    }

    public static String pickFile(String selectedFilename, List<String> filterNames, List<String> allowedExtensions, DialogMode2 mode) {
        // Returns the last path of the chosen list, so in a multi-file open only one path comes
        // back; a cancelled dialog gives null.
        return lastOrNull(chooseFiles(selectedFilename, filterNames, allowedExtensions, mode));
    }

    public static List<String> chooseFiles(String selectedFilename, List<String> filterNames, List<String> allowedExtensions, DialogMode2 mode) {

        // Save mode uses SWT.SAVE alone, while open mode adds SWT.MULTI, so only open dialogs let
        // the user pick several files.
        FileDialog dialog = new FileDialog(getModalShell(), mode.isSave() ? SWT.SAVE : SWT.OPEN | SWT.MULTI);

        if (isNotBlank(selectedFilename)) {
            dialog.setFileName(selectedFilename);
        } else {
            // A preselected file name takes priority; otherwise the dialog starts in the
            // remembered open or save directory for the mode.
            dialog.setFilterPath(mode.isOpen() ? Preferences.getFileOpenDir() : Preferences.getFileSaveDir());
        }

        if (mode.isSave()) {
            dialog.setOverwrite(true);
        }

        if (allowedExtensions != null) {
            dialog.setFilterExtensions(allowedExtensions.toArray(new String[allowedExtensions.size()]));
        }

        if (filterNames != null) {
            dialog.setFilterNames(filterNames.toArray(new String[filterNames.size()]));
        }

        String file = dialog.open();
        // FileDialog.open returns null on cancel, which becomes an empty list instead of null.
        if (isBlank(file)) {
            return new ArrayList<>();
        }
        // remember the last selected directory
        File f = new File(file);
        // The remembered directory is the parent of the first returned path, and both open and
        // save modes update it.
        Preferences.setLastFileDir(f.getParent());

        // getFileNames gives bare names, so each is joined to the parent of the first path and
        // normalized, and blank names are dropped. Example: choosing a.csv and b.csv in /data
        // gives [/data/a.csv, /data/b.csv].
        return Arrays.asList(dialog.getFileNames()).stream()
                .filter(Dtils::isNotBlank)
                .map(name -> normalizeFilePath(f.getParent() + "/" + name))
                .collect(Collectors.toList());
    }

    /**
     * Opens a file open dialog and returns the selected file, or null if none was chosen.
     */
    public static String chooseOpenFile(String message, List<String> extensionList) {
        // The message argument goes to pickFile as the preselected file name, so a non-blank value
        // becomes the dialog's initial file name and the remembered open directory is not applied.
        return pickFile(message, null, extensionList, DialogMode2.open);
    }

    /**
     * Opens a file save dialog and returns the selected path with the extension ensured.
     */
    public static String chooseSaveFile(String title, String extensionList) {
        return chooseSaveFile(title, listOf(extensionList));
    }

    /**
     * Opens a file save dialog and returns the selected path with the first extension ensured.
     */
    public static String chooseSaveFile(String title, List<String> extensionList) {
        // A cancelled dialog yields a blank path, which ensureFileExtension returns unchanged.
        return ensureFileExtension(pickFile(title, null, extensionList, DialogMode2.save), extensionList);
    }

    /**
     * If the path does not end with the first extension from the list, appends it.
     */
    public static String ensureFileExtension(String finalSelectedPath, List<String> extensionList) {
        if (isBlank(finalSelectedPath)) {
            return finalSelectedPath;
        }

        if (extensionList != null && !extensionList.isEmpty()) {
            String ext = extensionList.get(0);
            finalSelectedPath = Dtils.ensureSuffix(finalSelectedPath, ensurePrefix(ext, "."));
        }
        return finalSelectedPath;
    }

    public static String chooseDirectory(String message, String filterPath) {
        return chooseDirectoryWith(message, filterPath, DialogMode2.open);
    }

    /**
     * A null filterPath starts in the remembered open directory even in save mode, and a blank
     * message falls back to a generic prompt. A chosen directory is stored as the new last
     * directory; DirectoryDialog returns null on cancel, which leaves the preference unchanged.
     */
    public static String chooseDirectoryWith(String message, String filterPath, DialogMode2 mode) {

        String lastUsedDir = Preferences.getFileOpenDir();
        DirectoryDialog dialog = new DirectoryDialog(getModalShell(), mode.isOpen() ? SWT.OPEN : SWT.SAVE);
        dialog.setMessage(firstNotBlank(message, "Please select directory"));
        dialog.setFilterPath(filterPath == null ? lastUsedDir : filterPath);

        String dir = dialog.open();
        if (StringUtils.isNotEmpty(dir)) {
            // remember the last selected directory
            Preferences.setLastFileDir(dir);
        }

        return dir;
    }

    /**
     * Accepts only a full match of 15 to 18 characters from idPattern's class, then rejects
     * strings made only of letters. A 15-letter word is therefore not taken for an id, while any
     * candidate with a digit passes. A null input throws from matcher.
     */
    public static boolean isSalesforceId(final String input) {
        if (!idPattern.matcher(input).matches()) {
            return false;
        } else if (StringUtils.isAlpha(input)) {
            return false;
        }

        return true;
    }

    /**
     * Appends in array order into the given list and returns that same list for chaining; the raw
     * types mean no element type check is made.
     */
    public static List addAllTo(List target, Object[] source) {
        for (Object obj : source) {
            target.add(obj);
        }
        return target;
    }

    /**
     * Any viewer that is not a TreeViewer is cast to TableViewer. Titles come in the order of
     * SWT's getColumns, which is creation order, not the order the user has dragged columns into.
     */
    public static List<String> getColumnTitles(ColumnViewer viewer) {
        List<String> headers = new ArrayList<>();
        if (viewer instanceof TreeViewer) {
            for (TreeColumn width : ((TreeViewer) viewer).getTree().getColumns()) {
                headers.add(width.getText());
            }
            return headers;
        }

        for (TableColumn width : ((TableViewer) viewer).getTable().getColumns()) {
            headers.add(width.getText());
        }
        return headers;
    }

    /**
     * For trees only root items are counted, and viewers that are neither tables nor trees give 0.
     */
    public static int getItemCount(ColumnViewer viewer) {
        if (viewer instanceof TableViewer) {
            return ((TableViewer) viewer).getTable().getItems().length;
        }
        if (viewer instanceof TreeViewer) {
            return ((TreeViewer) viewer).getTree().getItems().length;
        }
        return 0;
    }

    /**
     * Does nothing while the viewer is busy or disposed, so a refresh asked for during another
     * viewer operation is dropped, not deferred. update redraws the element's labels;
     * refresh(element, true) then re-reads its children and updates their labels.
     */
    public static void refreshViewer(ColumnViewer viewer, Object element) {
        if (element == null || viewer == null) {
            return;
        }

        UiUtils.runOnUiThread(() -> {
            if (!viewer.isBusy() && !isDisposedOrNull(viewer)) {
                viewer.update(element, null);
                viewer.refresh(element, true);
            }
        });
    }

    /**
     * Labels only: unlike refreshViewer, the element's children are not re-read, so structural
     * changes do not show.
     */
    public static void updateViewer(ColumnViewer viewer, Object element) {
        if (element == null || viewer == null) {
            return;
        }

        UiUtils.runOnUiThread(() -> {
            if (!viewer.isBusy() && !isDisposedOrNull(viewer)) {
                viewer.update(element, null);
            }
        });
    }

    public static void openPathInDesktop(String path) {
        openFileOrFolder(new File(path));
    }

    /**
     * Opens a directory itself, or the folder that holds a file, in the desktop file manager. A
     * missing file gives a status-line error and is not recorded. Otherwise the file is added to
     * recent files before opening, and any failure becomes a SystemException.
     */
    public static void openFileOrFolder(File file) {

        try {
            if (!file.exists()) {
                showStatusError(("File doesn't exist " + file));
                return;
            }

            RecentFiles.instance.addFile(file);
            Desktop.getDesktop().open(file.isDirectory() ? file : file.getParentFile());
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Files map to their parent folders before the exists filter and distinct, so several files in
     * one folder open it once: /a/x.txt and /a/y.txt both open /a a single time. A missing file
     * whose folder exists still opens that folder.
     */
    public static void openPaths(List<String> paths) {
        if (isBlank(paths)) {
            return;
        }

        try {
            paths.stream()
                    .map(f -> new File(f))
                    .map(file -> file.isDirectory() ? file : file.getParentFile())
                    .filter(File::exists)
                    .distinct()
                    .forEach(f -> {
                        openPathInDesktop(f.getAbsolutePath());
                    });

        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    public static void openFileOrEditor(String filePath) {
        if (isBlank(filePath)) {
            return;
        }
        openFileOrEditor(new File(filePath));
    }

    /**
     * Tries the desktop's default application first. If that throws, the executable from the text
     * editor preference is started with the file path. When no such executable exists, or starting
     * it fails, a SystemException carrying the first error is thrown.
     */
    public static void openFileOrEditor(File file) {
        if (file == null) {
            return;
        }

        if (!file.exists()) {
            showStatusError(("File doesn't exist " + file));
            return;
        }

        try {
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            String editorPath = Preferences.getTextEditor();
            if (isNotBlank(editorPath) && new File(editorPath).exists()) {
                ProcessBuilder pb = new ProcessBuilder(editorPath, file.getAbsolutePath());
                try {
                    pb.start();
                } catch (IOException ex) {
                    throw new SystemException("Error opening file " + file.getPath() + ". " + e.getMessage(), e);
                }
            } else {
                throw new SystemException("Error opening file " + file.getPath() + ". " + e.getMessage(), e);
            }

        }
    }

    public static void openUrl(String url) {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        try {
            System.out.println("Opening " + url);

            Program.launch(url);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public static int getColumnCount(ColumnViewer viewer) {
        if (viewer instanceof TableViewer) {
            return ((TableViewer) viewer).getTable().getColumns().length;
        }
        if (viewer instanceof TreeViewer) {
            return ((TreeViewer) viewer).getTree().getColumns().length;
        }
        return 0;
    }

    public static String toStringOrEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Returns the first console with the name, cast to MessageConsole, so that name must not
     * belong to another console type. Otherwise a new MessageConsole without an image is
     * registered and returned.
     */
    public static MessageConsole getOrCreateConsole(String name) {
        IConsoleManager consMan = ConsolePlugin.getDefault().getConsoleManager();
        IConsole[] consoles = consMan.getConsoles();

        for (int i = 0; i < consoles.length; i++) {
            if (name.equals(consoles[i].getName())) {
                return (MessageConsole) consoles[i];
            }
        }
        MessageConsole newConsole = new MessageConsole(name, null);
        consMan.addConsoles(new IConsole[] {newConsole});
        return newConsole;
    }

    public static void showConsoleView() {
        String consoleId = "com.raldefen.realfire.ui.view.console.RaldefenConsoleView";
        try {
            // VIEW_VISIBLE makes the view visible without giving it focus; a failure to open it
            // becomes a SystemException.
            IConsoleView consoleView = (IConsoleView) getActivePage().showView(consoleId, null, IWorkbenchPage.VIEW_VISIBLE);
        } catch (PartInitException e) {
            throw new SystemException(e);
        }
    }

    public static List<IViewReference> getViewReferences() {
        List<IViewReference> viewRefList = new ArrayList<>();

        // Uses the active window and page directly, without the first-window and first-page
        // fallbacks of getActiveWindow and getActivePage.
        IViewReference[] viewRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
        if (viewRefs != null) {
            viewRefList = Arrays.asList(viewRefs);
        }

        return viewRefList;
    }

    public static List<IViewReference> findViewReferences(String viewId) {
        // Compares each reference's primary id, so all instances of a view that share the id are
        // returned.
        return getViewReferences().stream().filter(r -> r.getId().equals(viewId)).collect(Collectors.toList());
    }

    /**
     * Drops the qualifier: a bundle at version 3.2.1 with any qualifier yields 3.2.1, and a
     * missing bundle or version reports 0.0.0.
     */
    public static String getAppVersion() {
        Bundle bundle = Platform.getBundle("com.raldefen.realfire.core");
        if (bundle == null || bundle.getVersion() == null) {
            return "0.0.0";
        }
        Version version = bundle.getVersion();
        return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
    }

    /**
     * Drops nulls and strings that are empty after trim, and keeps every other object: ("a", " ",
     * null, 5) gives [a, 5]. A null array gives an empty list.
     */
    public static <T> List<T> nonBlankElements(T... list) {
        List<T> filtered = new ArrayList<>();
        if (list != null) {
            for (T e : list) {
                if (e != null && !(e instanceof String && String.valueOf(e).trim().isEmpty())) {
                    filtered.add(e);
                }
            }
        }
        return filtered;
    }

    /**
     * Disposal is wrapped in tryOf and runs on the UI thread, inline when the caller is already
     * there.
     */
    public static void disposeControl(Control control) {
        if (control != null) {
            Runnable disposer = () -> tryOf(() -> {
                control.dispose();
                return null;
            });

            if (isUiThread()) {
                disposer.run();
            } else {
                runOnUiThread(disposer);
            }
        }
    }

    public static void layoutComposite(Composite composite) {
        // The disposed check runs on the calling thread before the layout is queued onto the UI
        // thread.
        if (composite != null && !isDisposedOrNull(composite)) {
            runOnUiThread(() -> composite.layout());
        }
    }

    public static void disposeResource(Disposable resource) {
        if (resource != null) {
            resource.dispose();
        }
    }

    /**
     * Reads fixed positions after one leading character, so the input must look like #rrggbb:
     * "#1a2b3c" gives RGB(26, 43, 60). Shorter input throws, and blank input gives null.
     */
    public static RGB hexToRgb(String hexColorCode) {
        if (isBlank(hexColorCode)) {
            return null;
        }

        return new RGB(Integer.valueOf(hexColorCode.substring(1, 3), 16),
                Integer.valueOf(hexColorCode.substring(3, 5), 16),
                Integer.valueOf(hexColorCode.substring(5, 7), 16));
    }

    /**
     * Inverse of hexToRgb with lowercase digits: RGB(26, 43, 60) gives #1a2b3c.
     */
    public static String rgbToHex(RGB rgb) {
        return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
    }

    /**
     * Empty input, "Latest" in any case, and unparsable text all give 44.0; "52.0" gives 52.0.
     */
    public static double parseVersion(String version) {
        if (StringUtils.isEmpty(version) || "Latest".equalsIgnoreCase(version)) {
            return 44.0;
        }

        try {
            return Double.parseDouble(version);
        } catch (Exception e) {
            return 44.0;
        }
    }

    /**
     * Chunk starts are the indexes divisible by partitionSize: [a, b, c, d, e] with size 2 gives
     * [a, b], [c, d], [e]. Chunks are subList views of the input, and a partitionSize of 0 throws
     * ArithmeticException from the modulo.
     */
    public static <T> List<List<T>> partition(List<T> list, int partitionSize) {
        return IntStream.range(0, list.size())
                .filter(i -> i % partitionSize == 0)
                .boxed()
                .map(i -> list.subList(i, Math.min(i + partitionSize, list.size())))
                .collect(Collectors.toList());
    }

    public static String formatLong(long longValue) {
        return numberFormat.format(longValue);
    }

    /**
     * Uses NumberFormat's default maximum of three fraction digits, so 1234.5678 gives 1,234.568.
     */
    public static String formatDouble(double doubleValue) {
        return numberFormat.format(doubleValue);
    }

    public static int minutesToSeconds(int minutes) {
        // Example: 5 minutes gives 300 seconds.
        return (int) TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);
    }

    public static int megabytesToBytes(int megabytes) {
        // The multiplication is done in int, so 3 gives 3145728, and inputs of 2048 or more exceed
        // the int range.
        return (int) (megabytes * 1024 * 1024);
    }

    public static boolean isInPast(ZonedDateTime datetime) {
        if (datetime == null) {
            return false;
        }
        return datetime.isBefore(ZonedDateTime.now());
    }

    /**
     * Example: 2 hours gives 7200 seconds.
     */
    public static int hoursToSeconds(int hrs) {
        return (int) TimeUnit.SECONDS.convert(hrs, TimeUnit.HOURS);
    }

    /**
     * Blocks in a modal progress dialog through runWithProgressResult and discards the null
     * result; failures are rethrown to the caller.
     */
    public static void runWithProgress(String message, int totalWork, Consumer<IProgressMonitor> runnable) {
        runWithProgressResult(message, totalWork, (monitor) -> {
            runnable.accept(monitor);
            return null;
        });
    }

    public static void runWithProgress(Composite parent, String message, Consumer<IProgressMonitor> runnable) {
        runWithCancelableProgress(parent, message, runnable, null);
    }

    /**
     * Shows an inline ProgressPanel in parent instead of a modal dialog and returns at once, since
     * the work runs in a background job.
     */
    public static void runWithCancelableProgress(Composite parent, String message, Consumer<IProgressMonitor> runnable, Runnable cancelAction) {
        AtomicReference<IProgressMonitor> cancelMonitor = new AtomicReference<>();
        ProgressPanel progressPanel = new ProgressPanel(parent, message, () -> {
            // The monitor sits in an AtomicReference because it exists only once the job starts;
            // the cancel button sets that wrapped monitor as canceled and then runs the optional
            // cancelAction.
            cancelMonitor.get().setCanceled(true);
            if (cancelAction != null) {
                cancelAction.run();
            }
        });

        layoutComposite(parent);

        // Exceptions from runnable become an error dialog, and after normal completion or an
        // Exception the panel is disposed and the parent laid out again, both on the UI thread.
        UiUtils.createJob(message, monitor -> {
            IProgressMonitor cancellableMonitor = new ProgressTaskNameForwarder(monitor, progressPanel);
            cancelMonitor.set(cancellableMonitor);
            try {
                runnable.accept(cancellableMonitor);
            } catch (Exception e) {
                handleError(e);
            }

            disposeControl(progressPanel);
            layoutComposite(parent);
        });
    }

    /**
     * Runs the function under a modal ProgressMonitorDialog and returns its value. A thrown
     * RuntimeException reaches the caller unchanged, and other throwables arrive wrapped in
     * SystemException.
     */
    public static <T> T runWithProgressResult(String taskName, int totalWork, Function<IProgressMonitor, T> runnable) {
        List<Object> holder = new ArrayList<>();

        ProgressMonitorDialog dialog = new ProgressMonitorDialog(getModalShell());
        runOnUiThread(() -> {
            try {
                // fork true runs the work on a separate thread while the dialog keeps the UI
                // responsive, cancelable true adds a Cancel button that sets monitor.isCanceled,
                // and run blocks until the work ends.
                dialog.run(true, true, (monitor) -> {
                    try {
                        monitor.beginTask(taskName, totalWork);
                        holder.add(runnable.apply(monitor));
                    } catch (Throwable e) {
                        holder.add(e);
                    }
                });
            } catch (InvocationTargetException | InterruptedException e) {
                holder.add(e);
            }
        });

        if (holder.isEmpty()) {
            return null;
        }

        Object result = holder.get(0);
        // Errors and checked exceptions are not RuntimeExceptions, so they reach the caller
        // wrapped in SystemException.
        if (result instanceof Throwable) {
            if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            }
            throw new SystemException((Throwable) result);
        }

        return (T) result;
    }

    /**
     * Despite its name the job is already scheduled when returned, with no delay and visible to
     * the user.
     */
    public static Job createJob(String name, Consumer<IProgressMonitor> runnable) {
        return scheduleJob(name, false, 0L, runnable);
    }

    public static Job createDelayedJob(String name, long delayMillis, Consumer<IProgressMonitor> runnable) {
        return scheduleJob(name, false, delayMillis, runnable);
    }

    public static Job createJob(String name, boolean isSystem, Consumer<IProgressMonitor> runnable) {
        return scheduleJob(name, isSystem, 0L, runnable);
    }

    /**
     * Every helper job is a ConsumerJob at SHORT priority, and system jobs are hidden from the
     * progress UI. A failure to schedule is logged, and the job is still returned.
     */
    public static Job scheduleJob(String name, boolean isSystem, long waitMillis, Consumer<IProgressMonitor> runnable) {
        ConsumerJob consumerJob = new ConsumerJob(name, runnable);
        consumerJob.setSystem(isSystem);
        consumerJob.setPriority(Job.SHORT);
        try {
            consumerJob.schedule(waitMillis);
        } catch (Exception e) {
            AppLogger.ErrorLogger.log("Error while running job", e);
        }

        return consumerJob;
    }

    /**
     * Takes the absolute value and whole days only, so a time 36 hours ahead and one 36 hours ago
     * both give 1.
     */
    public static int daysUntil(ZonedDateTime datetime) {
        return (int) Math.abs(ChronoUnit.DAYS.between(ZonedDateTime.now(), datetime));
    }

    public static IFileStore toFileStore(URI uri) {
        return new LocalFile(URIUtil.toPath(uri).toFile());
    }

    public static File toFile2(URI uri) {
        return URIUtil.toPath(uri).toFile();
    }

    public static void showStatusError2(String message) {
        showStatusError3(message);
    }

    public static void showStatusError(String message) {
        showStatusError3(message);
    }

    /**
     * Shows an error with an icon on the workbench window's status line, beeps for a non-blank
     * message, and schedules its own clearing; a null or blank message clears the text and the
     * icon.
     */
    public static void showStatusError3(String message) {
        UiUtils.runOnUiThread(() -> {
            // Newlines become spaces because the status line shows a single line.
            final String formattedMessage = message == null ? null : message.replace("\n", " ");

            if (isNotBlank(formattedMessage)) {
                beep2();
            }

            IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();

            if (window instanceof WorkbenchWindow) {
                final Image messageImg = isBlank(formattedMessage) ? null : UIResources.getImage("status_error2.png");
                ((WorkbenchWindow) window).getStatusLineManager().setErrorMessage(messageImg, formattedMessage);
            }

            if (isNotBlank(formattedMessage)) {
                // Clears itself by calling back with null after the message delay preference, in
                // seconds; the toolbar event gets the original message with its newlines intact.
                SystemRunnableJob clearJob = new SystemRunnableJob(() -> UiUtils.showStatusError3(null), true);
                clearJob.schedule(Preferences.getMessagePopupCloseDelay() * 1000L);

                EventService.instance.fire(EventType.Toolbar_ErrorMessage, message);
            }
        });
    }

    public static void showStatusMessage(String message) {
        showStatusMessage(message, 10);
    }

    /**
     * Same flow as showStatusError3 but on the normal message slot with a success icon and no
     * beep; the delay here comes from the argument.
     */
    public static void showStatusMessage(final String message, int closeDelaySecs) {
        UiUtils.runOnUiThread(() -> {
            final String formattedMessage = message == null ? null : message.replace("\n", " ");

            IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();

            if (window instanceof WorkbenchWindow) {
                final Image messageImg = isBlank(formattedMessage) ? null : UIResources.getImage("status_success.png");
                ((WorkbenchWindow) window).getStatusLineManager().setMessage(messageImg, formattedMessage);
            }

            if (isNotBlank(formattedMessage)) {

                SystemRunnableJob clearJob = new SystemRunnableJob(() -> showStatusMessage(null), true);
                clearJob.schedule(1000 * closeDelaySecs);

                EventService.instance.fire(EventType.Toolbar_InfoMessage, message);
            }
        });
    }

    /**
     * Display.getCurrent is null off the UI thread, so a call from a background thread is silently
     * skipped.
     */
    public static void beep2() {
        Dtils.runQuietly(() -> {
            if (Display.getCurrent() != null) {
                Display.getCurrent().beep();
            }
        });
    }

    public static Action createAction(String name, Runnable runnable) {
        // JFace reads text after an "@" as an accelerator; when the name already contains "@", an
        // extra "@" is appended, so the accelerator part is empty and the name, such as a@b, shows
        // in full. This overload and the next need a non-null name.
        return new RunnableAction(name.indexOf("@") >= 0 ? name + "@" : name, runnable);
    }

    public static Action createAction(String name, int style, Runnable runnable) {
        return new StyledRunnableAction(name.indexOf("@") >= 0 ? name + "@" : name, style, runnable);
    }

    public static Action createAction(String name, String iconId, Runnable runnable) {
        return createAction(name, UIResources.getImageDescriptor(iconId), runnable);
    }

    public static Action createAction(final String name, String imageId, int style, Runnable runnable) {
        return createAction(name, UIResources.getImageDescriptor(imageId), style, runnable);
    }

    public static Action createAction(String name, ImageDescriptor icon, Runnable runnable) {
        // Unlike the first two overloads, a null name is passed through instead of throwing on
        // indexOf.
        return new ImageRunnableAction(name != null && name.indexOf("@") >= 0 ? (name + "@") : name, icon, runnable);
    }

    public static Action createAction(String name, ImageDescriptor icon, int style, Runnable runnable) {
        Action action = new StyledRunnableActionAlt(name != null && name.indexOf("@") >= 0 ? (name + "@") : name, style, runnable);
        action.setImageDescriptor(icon);

        return action;
    }

    public static <T> ColumnLabelProvider createLabelProvider(Function<T, Object> valueExtractor, Function<T, Image> imageExtractor) {
        return createLabelProvider(valueExtractor, imageExtractor, null, null);
    }

    public static <T> ColumnLabelProvider createLabelProvider(Function<T, Object> valueExtractor, Function<T, Image> imageExtractor,
                                                              Function<T, Color> foregroundExtractor,
                                                              Function<T, Color> backgroundExtractor) {
        return new FunctionLabelProvider(valueExtractor, imageExtractor, foregroundExtractor, backgroundExtractor);
    }

    public static SelectionAdapter createSelectionAdapter(Consumer<SelectionEvent> runnable) {
        return new ConsumerSelectionAdapter(runnable);
    }

    public static KeyListener createKeyListener(Consumer<KeyEvent> runnable) {
        return new ConsumerKeyListener(runnable);
    }

    public static SelectionListener createSelectionListener(Consumer<SelectionEvent> runnable) {
        return new ConsumerSelectionListener(runnable);
    }

    public static MouseListener createMouseListener(Runnable runnable) {
        return new RunnableMouseListener(runnable);
    }

    /**
     * Reads the current text from Text, StyledText or Combo sources; events from any other widget
     * type are ignored, and failures become an error dialog through runSafely.
     */
    public static ModifyListener createModifyListener(Consumer<String> runnable) {
        return e -> runSafely(() -> {
            if (e.getSource() instanceof Text) {
                runnable.accept(((Text) e.getSource()).getText());
            } else if (e.getSource() instanceof StyledText) {
                runnable.accept(((StyledText) e.getSource()).getText());
            } else if (e.getSource() instanceof Combo) {
                runnable.accept(((Combo) e.getSource()).getText());
            }
        });
    }

    /**
     * A missing file counts as empty. Only the first line is read, so a file holding just one
     * newline is not empty, because readLine returns "" for it, not null.
     */
    public static boolean isFileEmpty(File headerFile) {
        if (!headerFile.exists()) {
            return true;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(headerFile));
            if (reader.readLine() != null) {
                return false;
            }
        } catch (Exception e) {
            throw new SystemException(e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return true;
    }

    /**
     * getModalShell is called twice, so activation and focus may land on different shells if the
     * search result changes in between; any exception, including no shell found, is ignored.
     */
    public static void forceActiveShell() {
        try {
            getModalShell().forceActive();
            getModalShell().forceFocus();
        } catch (Exception e) {
            // ignore
        }
    }

    public static <T> List<T> nullToEmptyList(List<T> list) {
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A missing file is not an error; an existing file that File.delete cannot remove raises
     * BusinessException.
     */
    public static void deleteFile(File file) {
        if (!file.exists()) {
            return;
        }
        if (!file.delete()) {
            throw new BusinessException("Could not delete the file " + file);
        }
    }

    /**
     * Works on Duration's ISO text, which never uses days: PT1H2M3S becomes "1h 2m 3s", PT25H
     * becomes "25h", and PT1.5S becomes "1.5s".
     */
    public static String formatDuration(Duration duration) {
        String text = duration.toString();
        // Remove the "PT" prefix:
        text = text.substring(2);
        // Add a space after each unit except the last:
        text = text.replaceAll("(\\d[HMS])(?!$)", "$1 ");
        return text.toLowerCase();
    }

    public static void openExistingFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        openFileInEditor3(file.getAbsolutePath(), true);
    }

    public static void openFileInEditor2(String message) {
        openFileInEditor3(message, true);
    }

    /**
     * The parameter is a file path despite its name. The license check runs on the calling thread
     * before anything opens and may throw, and the open itself then runs on the UI thread.
     */
    public static void openFileInEditor3(String message, boolean show) {
        if (isBlank(message)) {
            return;
        }

        LicenseGuard.instance.requireFileTypeLimits(message);
        runOnUiThread(() -> {
            new RealfireOpenLocalFileHandler().openFileInEditor(message, show);
        });
    }

    public static void openFilesInEditor(List<String> filePaths) {
        openFilesInEditor(filePaths, true);
    }

    /**
     * Files open one at a time, and each gets its own license check, so a later path can throw
     * after earlier files have already opened.
     */
    public static void openFilesInEditor(List<String> filePaths, boolean switchToEditor) {
        filePaths.forEach(f -> {
            openFileInEditor3(f, switchToEditor);
        });
    }

    public static void showView2(String viewId) {
        try {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
        } catch (PartInitException e) {
            showStatusError(e.toString());
        }
    }

    /**
     * Counts from now on the default calendar; an unknown preset, or null, returns the current
     * time unchanged.
     */
    public static Date dateFromPreset(String preset) {
        Calendar cal = Calendar.getInstance();

        if ("One Day".equalsIgnoreCase(preset)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } else if ("3 Days".equalsIgnoreCase(preset)) {
            cal.add(Calendar.DAY_OF_MONTH, 3);
        } else if ("One Week".equalsIgnoreCase(preset)) {
            cal.add(Calendar.WEEK_OF_MONTH, 1);
        } else if ("Two Weeks".equalsIgnoreCase(preset)) {
            cal.add(Calendar.WEEK_OF_MONTH, 2);
        } else if ("One Month".equalsIgnoreCase(preset)) {
            cal.add(Calendar.MONTH, 1);
        }
        return cal.getTime();
    }

    /**
     * Always returns true, whether or not focus was set or an error was swallowed.
     */
    public static boolean setFocusQuietly(Control control) {
        Dtils.runQuietly(() -> {
            if (control != null && !control.isDisposed()) {
                control.setFocus();
            }
        });
        return true;
    }

    /**
     * The AtomicInteger carries the return code out of the UI-thread lambda; it starts at 0, the
     * value of Window.OK.
     */
    public static int openDialogResult(Dialog dialog) {
        AtomicInteger result = new AtomicInteger(0);

        runOnUiThread(() -> result.set(dialog.open()));

        return result.get();
    }

    private static String workspacePath = null;

    /**
     * Resolved once from the platform instance location and cached; later changes to that location
     * are not seen.
     */
    public static String getWorkspacePath() {
        if (workspacePath == null) {
            workspacePath = Dtils.normalizeFilePath(Platform.getInstanceLocation().getURL().getFile());
            log.info("Initialized the workspacePath as " + workspacePath);
        }
        return workspacePath;
    }

    /**
     * Viewers are judged by their control, and any other non-null object is treated as alive.
     */
    public static boolean isDisposedOrNull(Object value) {

        if (value == null) {
            return true;
        }

        if (value instanceof Control) {
            return ((Control) value).isDisposed();
        }

        if (value instanceof Viewer) {
            return ((Viewer) value).getControl().isDisposed();
        }

        return false;
    }

    /**
     * Three failure policies: runSafely shows an error dialog, getOrDefault shows one and returns
     * the default, and runLogged only writes to the log.
     */
    public static void runSafely(CheckedRunnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            UiUtils.handleError(e);
        }
    }

    public static <T> T getOrDefault(CheckedSupplier<T> supplier, T defVal) {
        try {
            return supplier.get();
        } catch (Throwable e) {
            UiUtils.handleError(e);
            return defVal;
        }
    }

    public static void runLogged(CheckedRunnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            log.error("Exception while processing the request", e);
        }
    }

    /**
     * Each child goes through disposeControl, so the call is safe from any thread; a null or
     * disposed composite is ignored.
     */
    public static void disposeChildren(Composite headerComposite) {
        if (headerComposite == null || headerComposite.isDisposed() || headerComposite.getChildren() == null) {
            return;
        }
        for (Control child : headerComposite.getChildren()) {
            disposeControl(child);
        }
    }

    public static Button createButton(Composite parent, String buttonText, Runnable onSelect) {
        Button button = new Button(parent, SWT.NONE);
        button.addSelectionListener(new RunnableSelectionAdapter(onSelect));
        button.setText(buttonText);
        return button;
    }

    /**
     * Columns are not forced to equal width, and the single margin and spacing values apply both
     * horizontally and vertically.
     */
    public static GridLayout createGridLayout(int numColumns, int margin, int spacing) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.horizontalSpacing = spacing;
        layout.verticalSpacing = spacing;
        layout.marginHeight = margin;
        layout.marginWidth = margin;
        return layout;
    }

    /**
     * Meant for dialog validation: on a blank field it shows the message in the title area,
     * focuses the field and returns false, so callers can stop at the first failure.
     */
    public static boolean validateNotBlank(TitleAreaDialog validateWindow, Text textControl, String errorMessage) {
        return validateNotBlank(e -> validateWindow.setErrorMessage(e), textControl, errorMessage);
    }

    public static boolean validateNotBlank(TitleAreaDialog validateWindow, SourceEditor textControl, String errorMessage) {
        return validateNotBlank(e -> validateWindow.setErrorMessage(e), textControl, errorMessage);
    }

    public static boolean validateNotBlank(Consumer<String> validateWindow, Text textControl, String errorMessage) {
        if (isBlank(textControl.getText())) {
            validateWindow.accept(errorMessage);
            textControl.setFocus();
            return false;
        }
        return true;
    }

    public static boolean validateNotBlank(Consumer<String> validateWindow, SourceEditor textControl, String errorMessage) {
        // SourceEditor is read through getText2 here, where the Text overload uses getText.
        if (isBlank(textControl.getText2())) {
            validateWindow.accept(errorMessage);
            textControl.setFocus();
            return false;
        }
        return true;
    }

    /**
     * Disposed controls are skipped, and the background is changed only for controls whose style
     * lacks the tested bit; a null element in the array throws.
     */
    public static void disableControls(Control... controls) {
        if (controls == null) {
            return;
        }

        for (Control control : controls) {
            if (!control.isDisposed()) {
                control.setEnabled(false);
                if ((control.getStyle() & 0x10) <= 0) {
                    control.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
                }

            }
        }
    }

    public static void enableControls(Control... controls) {
        if (controls == null) {
            return;
        }

        for (Control control : controls) {
            if (!control.isDisposed()) {
                control.setEnabled(true);
                if ((control.getStyle() & 0x10) <= 0) {
                    control.setBackground(SWTResourceManager.getColor(25));
                }
            }

        }
    }

    public static void restartWorkbench() {
        // Both use the standard workbench command ids, so they obey executeCommand3's rule: a
        // disabled command is only logged.
        UiUtils.executeCommand2("org.eclipse.ui.file.restartWorkbench");
    }

    public static void exitWorkbench() {
        UiUtils.executeCommand2("org.eclipse.ui.file.exit");
    }

    public static void logError(Throwable e) {
        log.error("Error while processing request", e);
    }

    public static List<IEditorReference> findEditorReferences(String editorId) {
        return getEditorReferences().stream().filter(r -> r.getId().equals(editorId)).collect(Collectors.toList());
    }

    public static MouseAdapter createMouseAdapter(Consumer<MouseEvent> consumer) {
        return new ConsumerMouseAdapter(consumer);
    }

    /**
     * MessageFormat treats single quotes as escapes, so an apostrophe in the template must be
     * doubled, and numeric arguments get the default locale's grouping.
     */
    public static String formatMessage(String bodyTemplate, Object... args) {
        return MessageFormat.format(bodyTemplate, args);
    }

    public static List<String> toLowerCaseList(List<String> strings) {
        return nullToEmptyList(strings).stream().map(e -> e.toLowerCase()).collect(Collectors.toList());
    }

    public static GridLayout createSingleColumnLayout() {
        return createGridLayout(1, 0, 0);
    }

    public static GridData createFillGridData() {
        return new GridData(SWT.FILL, SWT.FILL, true, true);
    }

    public static GridData createFormGridData() {
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        return data;
    }

    public static String[] toArray(List<String> items) {
        return items.toArray(new String[items.size()]);
    }

    /**
     * Sleeps 1 ms before reading the clock, so consecutive calls on one thread are unlikely to
     * return the same millisecond value.
     */
    public static String timestamp() {
        sleepMs(1L);
        return String.valueOf(System.currentTimeMillis());
    }

    public static String appendTimestamp(String str) {
        return str + timestamp();
    }

    /**
     * Reads through the context class loader as UTF-8; an IOException becomes a SystemException.
     */
    public static String readResourceText(String path) {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            InputStream in = classLoader.getResourceAsStream(path);
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SystemException("Exception while reading resource " + path, e);
        }
    }

    /**
     * Appends the snippet when the editor does not contain it, otherwise selects its first
     * occurrence and scrolls to it. Example: editor "a;" with snippet "b" becomes "a;\n\nb;\n",
     * and the inserted range 2 to 7 is selected.
     */
    public static void insertOrSelectSnippet(StyledText editor, String snippet) {

        if (!editor.getText().contains(snippet)) {
            editor.setSelection(-1);
            editor.setCaretOffset(editor.getText().length());

            int insertOffset = editor.getText().length();

            // The blank-line separator is added only when the editor already has text, and the
            // snippet is trimmed and given a trailing semicolon.
            editor.insert((isNotBlank(editor.getText()) ? "\n\n" : "") +
                          ensureSuffix(snippet.trim(), ";") +
                          "\n");

            int endPosition = editor.getText().length();
            editor.setSelection(insertOffset, endPosition);
        } else {
            int selStart = editor.getText().indexOf(snippet);
            int selLength = snippet.length();
            editor.setSelectionRange(selStart, selLength);
            editor.showSelection();
        }
    }

    /**
     * Clicking the arrow, or any click when runnable is null, opens a popup menu just below the
     * item, filled by action; otherwise a click runs runnable.
     */
    public static void addToolBarMenuItem(ToolBar parent, String text, String iconId, Runnable runnable, Consumer<Menu> action) {
        ToolItem menu = new ToolItem(parent, 68);
        menu.setText(emptyIfNull(text));
        menu.setImage(UIResources.getImage(iconId));

        menu.addListener(SWT.Selection, event -> {
            if (event.detail == SWT.ARROW || runnable == null) {
                // We'll just display the menu
                Rectangle bounds = menu.getBounds();
                Point point = parent.toDisplay(new Point(bounds.x, bounds.y + bounds.height));

                // A new Menu is built on each click, so action must add all its items every time.
                Menu menuPane = new Menu(UiUtils.getModalShell(), SWT.POP_UP);
                action.accept(menuPane);
                menuPane.setLocation(point.x, point.y);
                menuPane.setVisible(true);

            } else {
                runnable.run();
            }
        });
    }

    public static Text addToolBarSearch(ToolBar parent, String hintText, Consumer<String> addListener) {
        return addToolBarSearch(parent, hintText, null, addListener);
    }

    /**
     * A 2-pixel spacer goes on each side, and the DebouncedText is hosted in a separator item
     * fixed at 125 pixels wide; the listener receives the typed text.
     */
    public static Text addToolBarSearch(ToolBar parent, String hintText, String imageId, Consumer<String> addListener) {

        addToolBarSpacer(parent, 2);
        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);

        Text text = new DebouncedText(parent, addListener);
        text.setMessage(hintText);

        text.pack();

        item.setWidth(125);
        item.setControl(text);

        addToolBarSpacer(parent, 2);

        return text;
    }

    public static CLabel addToolBarLabel(ToolBar parent, String labelText) {

        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        CLabel label = new CLabel(parent, SWT.NONE);
        label.setText(labelText);

        label.pack();

        // The separator's width, not the label's packed size, decides the space the label takes in
        // the toolbar.
        item.setWidth(500);
        item.setControl(label);
        return label;
    }

    /**
     * An empty CLabel in a separator item only reserves the given width.
     */
    public static void addToolBarSpacer(ToolBar parent, int width) {

        ToolItem item = new ToolItem(parent, SWT.SEPARATOR);
        CLabel label = new CLabel(parent, SWT.NONE);
        label.pack();

        item.setWidth(width);
        item.setControl(label);
    }

    public static void setDefaultForeground(Control control) {
        control.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
    }

    /**
     * Order matters: old children are disposed first, runnable then builds new ones into parent,
     * and layout runs last so the new controls are sized.
     */
    public static void layoutWith(Composite parent, Consumer<Composite> runnable) {
        disposeChildren(parent);
        runnable.accept(parent);
        parent.layout();
    }

    /**
     * A push item whose selection handler gets the raw SelectionEvent.
     */
    public static MenuItem addMenuItem(Menu popupMenu, String text, Consumer<SelectionEvent> runnable) {
        MenuItem item = new MenuItem(popupMenu, SWT.PUSH);
        item.setText(text);
        item.addSelectionListener(createSelectionAdapter(runnable));
        return item;
    }

    public static MenuItem addCheckMenuItem(Menu popupMenu, String text, boolean enabled, Consumer<Boolean> runnable) {
        MenuItem item = new MenuItem(popupMenu, SWT.CHECK);
        item.setText(text);
        item.setSelection(enabled);
        item.addSelectionListener(createSelectionAdapter(e -> {
            runnable.accept(item.getSelection());
            // re-apply the current check state to the item
            item.setSelection(item.getSelection());
        }));
        return item;
    }

    public static ToolItem addToolItem(ToolBar toolBar, String tip, String imageIconId, Runnable selectionAction) {
        return addToolItem(toolBar, tip, null, imageIconId, selectionAction);
    }

    /**
     * tip becomes the visible item text; the icon comes from the core plugin's icons folder, and a
     * null tooltip becomes the empty string.
     */
    public static ToolItem addToolItem(ToolBar toolBar, String tip, String tooltip, String imageIconId, Runnable selectionAction) {
        ToolItem item = new ToolItem(toolBar, SWT.NONE);
        item.setText(emptyIfNull(tip));
        item.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/" + imageIconId));

        item.addSelectionListener(createSelectionAdapter(e -> {
            selectionAction.run();
        }));

        item.setToolTipText(emptyIfNull(tooltip));

        return item;
    }

    /**
     * The handler receives the new checked state after each click.
     */
    public static ToolItem addToggleToolItem(ToolBar toolBar, String text, String tooltip, String imageIconId, boolean selected, Consumer<Boolean> selectionAction) {
        ToolItem menu = new ToolItem(toolBar, SWT.CHECK);
        menu.setText(emptyIfNull(text));
        menu.setSelection(selected);

        menu.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/" + imageIconId));

        menu.addSelectionListener(createSelectionAdapter(e -> {
            selectionAction.accept(menu.getSelection());
        }));

        menu.setToolTipText(emptyIfNull(tooltip));

        return menu;
    }

    public static void openConnectionEditor(SalesforceConnection connection, boolean favorites) {
        // Sends the connection and the start tab as command parameters; the favorites flag chooses
        // between the favorites and objects tabs.
        executeCommandWithData("com.raldefen.realfire.ui.command.OpenConnectionEditor",
                               new RfeCommandParams("connection", connection)
                        .set("tab", favorites ? ConnectionTab.favorites : ConnectionTab.objects));
    }

    public static Double percentChange(Integer startNum, Integer endNum) {
        if (startNum == null || endNum == null) {
            return null;
        }
        return Math.abs(((double) endNum - (endNum - startNum)) / endNum * 100);
    }

    public static double percentChange(long startTime, long endTime) {
        return Math.abs(((double) endTime - (endTime - startTime)) / endTime * 100);
    }

    /**
     * Prefers a UILabelProvider's label, otherwise uses toString; null gives the empty string.
     */
    public static String getLabel(Object element) {
        if (element == null) {
            return "";
        }

        if (element instanceof UILabelProvider) {
            return ((UILabelProvider) element).getUILabel();
        }

        if (element instanceof UILabelProvider) {
            return ((UILabelProvider) element).getUILabel();
        }

        return element.toString();
    }

    /**
     * Reopens and activates the last reference with the id through openEditor2; a
     * PartInitException from reading its input is ignored.
     */
    public static void openLastEditor(String editorId) {
        List<IEditorReference> refs = findEditorReferences(editorId);

        if (!refs.isEmpty()) {
            IEditorReference ref = refs.get(refs.size() - 1);
            try {
                openEditor2(editorId, ref.getEditorInput());
            } catch (PartInitException e) {
            }
        }

    }

    /**
     * Example: "AccountSettings" becomes ACCOUNT_SETTINGS, then "ACCOUNT SETTINGS", then "Account
     * Settings". The input must be upper camel case for the word breaks to fall correctly.
     */
    public static String toTitleCase(String sectionName) {
        String name = CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, sectionName).replaceAll("_", " ");
        return WordUtils.capitalizeFully(name);
    }

    public static long parseSize(String sizeExpr) {
        // the value is first taken as gigabytes, then scaled down to the unit of the suffix
        long size = Math.round(Double.parseDouble(sizeExpr.replaceAll("[GMK]B$", "")) * 1024.0 * 1024.0 * 1024.0);
        // The unit letter is the second-to-last character, and the cases fall through: K divides
        // twice, M once, and a bare number hits default and divides three times. "2GB" gives
        // 2147483648, "512MB" gives 536870912, "10KB" gives 10240, "100" gives 100. Only
        // upper-case suffixes are stripped, so "512mb" makes parseDouble throw
        // NumberFormatException.
        switch (sizeExpr.charAt(Math.max(0, sizeExpr.length() - 2))) {
            case 'G':
                break;
            default:
                size /= 1024L;
            case 'K':
                size /= 1024L;
            case 'M':
                size /= 1024L;
                break;
        }
        return size;
    }

    public static String joinQuoted(List<String> list) {
        // Wraps each value in single quotes with ", " between and parentheses around, so [a, b]
        // yields ('a', 'b').
        return join(list, "('", "', '", "')");
    }

    public static double toMegabytes(long bytes) {
        // Uses decimal megabytes (1E6), unlike the 1024 * 1024 in megabytesToBytes: 1500000 bytes
        // gives 1.5.
        return bytes / 1E06;
    }

    /**
     * Unlike layoutComposite, this lays out immediately on the calling thread, so it must be
     * called on the UI thread.
     */
    public static void layoutIfAlive(Composite parent) {
        if (parent == null || parent.isDisposed()) {
            return;
        }
        parent.layout();
    }

    public static void resetPerspective2() {
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
    }

    public static File toFile4(FileEditorInput input) {
        try {
            // Converts through URI.toURL().getFile(); a URI that cannot become a URL raises
            // SystemException.
            return new File(input.getURI().toURL().getFile());
        } catch (MalformedURLException e) {
            throw new SystemException("Exception while parsing the uri " + input.getURI(), e);
        }
    }

    public static File toFile3(FileStoreEditorInput input) {
        try {
            return new File(input.getURI().toURL().getFile());
        } catch (MalformedURLException e) {
            throw new SystemException("Exception while parsing the uri " + input.getURI(), e);
        }
    }

    /**
     * Keys ignore case, so "name" and "Name" find the same descriptor, and Introspector also
     * reports the "class" property from getClass.
     */
    public static Map<String, PropertyDescriptor> getPropertyMap(Object analysisObject) {
        Map<String, PropertyDescriptor> map = newMapIgnoreCase();
        for (PropertyDescriptor prop : getBeanInfo(analysisObject).getPropertyDescriptors()) {
            map.put(prop.getName(), prop);
        }
        return map;
    }

    public static BeanInfo getBeanInfo(Object analysisObject) {
        try {
            return Introspector.getBeanInfo(analysisObject.getClass());
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null descriptor gives null; any failure to invoke the getter is rethrown as a
     * RuntimeException naming the property.
     */
    public static Object readProperty(Object analysisObject, PropertyDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }

        try {
            return descriptor.getReadMethod().invoke(analysisObject);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException("Exception while reading the field " + descriptor.getName() + " from object " + analysisObject, e);
        }
    }

    /**
     * The path comes from WorkspaceManager.createUniqueFile with an sql extension under nestedDir,
     * wrapped as a local file store.
     */
    public static IFileStore getMetadataDbFile(String nestedDir) {
        return new LocalFile(new File(
                WorkspaceManager.instance.createUniqueFile("realfire-metadatadb", null, "sql", nestedDir)));
    }

    /**
     * isAssignableFrom also accepts subclasses and implementations of type, and a null element
     * throws.
     */
    public static <T> List<T> filterByType(List objects, Class<T> type) {
        List<T> results = new ArrayList<>();
        for (Object value: objects) {
            if (type.isAssignableFrom(value.getClass())) {
                results.add((T) value);
            }
        }
        return results;
    }

    public static Runnable nonNullRunnable(Runnable runnable) {
        return runnable != null ? runnable : () -> {
        };
    }

    /**
     * Letters follow C, R, U, D order: (true, true, false, true) gives "CRD", and no flags give
     * "".
     */
    public static String getCrudCode(boolean isCreatable, boolean isReadable, boolean isUpdateable, boolean isDeletable) {
        String crud = "";
        if (isCreatable) {
            crud += "C";
        }
        if (isReadable) {
            crud += "R";
        }
        if (isUpdateable) {
            crud += "U";
        }
        if (isDeletable) {
            crud += "D";
        }

        return crud;
    }

    public static MouseListener createRunnableMouseAdapter(Runnable runnable) {
        return new DoubleClickRunner(runnable);
    }

    public static void selectButtons(Button... buttons) {
        if (buttons == null) {
            return;
        }

        for (Button btn: buttons) {
            btn.setSelection(true);
        }
    }

    public static void deselectButtons(Button... buttons) {
        if (buttons == null) {
            return;
        }

        for (Button btn: buttons) {
            btn.setSelection(false);
        }
    }

    /**
     * Null, empty and, after trimming, any input other than 15 characters come back without a
     * suffix; a 15-character id gets one suffix character per five-character chunk.
     */
    public static String toEighteenCharId(String shortId) {
        if (shortId == null || shortId.isEmpty()) {
            return shortId;
        }

        // Alphabet for the three-character case suffix.
        final String SUFFIX_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456";
        // Holds the chunk portion of the ID.
        StringBuilder chunkAsString;
        // Holds the three character suffix as we generate it.
        StringBuilder buffer = new StringBuilder();

        // Trim whitespace.
        shortId = shortId.trim();

        // Only 15-character ids get a suffix.
        if (shortId.length() != 15) {
            return shortId;
        }

        try {
            // We run this loop three times to build up a three character suffix.
            for (int loop = 0; loop < 3; loop++) {
                // Read a chunk of the Id string.
                chunkAsString = new StringBuilder(shortId.substring(loop * 5, loop * 5 + 5));

                // Reverse the chunk.
                chunkAsString.reverse();

                // Our bit vector.
                String binaryString = "";

                // Walk the five chars of the chunk string.
                for (char c: chunkAsString.toString().toCharArray()) {
                    // Five case flags form an index from 0 to 31, matching the 32 characters of
                    // SUFFIX_ALPHABET. Example: chunk "aBcDe" reverses to "eDcBa", its flags read
                    // 01010 = 10, and index 10 is 'K'.
                    binaryString += Character.isUpperCase(c) ? 1 : 0;
                }

                // Convert that value to an int index.
                int base32Index = Integer.parseInt(binaryString, 2);

                // Using that index, grab a char from the suffix alphabet.
                buffer.append(SUFFIX_ALPHABET.charAt(base32Index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If our buffer is empty, return null.
        if (buffer.length() == 0) {
            return null;
        }

        // Combine the original Id string and our suffix.
        return new StringBuilder(shortId).append(buffer.toString()).toString();
    }

    public static String getWorkspaceTree() {
        return buildDirectoryTree(new File(getWorkspacePath()));
    }

    /**
     * Renders the tree as text, one line per entry, with "|  " per level and "+--" before each
     * name. Example: a folder w holding file f of 10 bytes gives "+--w" then "|  +--f (…)" with
     * the size text from Dtils.formatBytes.
     */
    public static String buildDirectoryTree(File folder) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("folder is not a Directory");
        }
        int indent = 0;
        StringBuilder sb = new StringBuilder();
        appendDirectory(folder, indent, sb);
        return sb.toString();
    }

    private static void appendDirectory(File folder, int indent, StringBuilder sb) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("folder is not a Directory");
        }
        sb.append(indent(indent));
        sb.append("+--");
        sb.append(folder.getName());
        sb.append("" + "");
        sb.append("\n");
        // listFiles gives no guaranteed order, so sibling order in the output can differ between
        // runs or platforms.
        for (File file: folder.listFiles()) {
            if (file.isDirectory()) {
                appendDirectory(file, indent + 1, sb);
            } else {
                appendFile(file, indent + 1, sb);
            }
        }
    }

    private static void appendFile(File file, int indent, StringBuilder sb) {
        sb.append(indent(indent));
        sb.append("+--");
        sb.append(file.getName() + " (" + Dtils.formatBytes(file.length()) + ")");
        sb.append("\n");
    }

    private static String indent(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append("|  ");
        }
        return sb.toString();
    }

    /**
     * Must run on the UI thread because of Display.getCurrent. It copies the whole display's
     * bounds into an image, encodes it as PNG bytes, and disposes the GC and image before
     * returning.
     */
    public static byte[] captureScreenshot() {
        Display display = Display.getCurrent();
        GC gc = new GC(display);
        Image img = new Image(display, display.getBounds());
        gc.copyArea(img, 0, 0);
        gc.dispose();

        ImageLoader loader = new ImageLoader();

        loader.data = new ImageData[] {img.getImageData()};

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        loader.save(stream, SWT.IMAGE_PNG);
        img.dispose();

        return stream.toByteArray();
    }

    /**
     * Index lists follow the order of selectedRecords, which must be non-empty and in ascending
     * list order. Example: [A, B, C, D] with B and D selected becomes [B, A, D, C], and the
     * handler gets (B, A) then (D, C). A first selected index of 0 means nothing moves.
     */
    public static <T> List<T> moveUp(List<T> allRecords, List<T> selectedRecords, PairConsumer<T, T> changeHandler) {
        List<Integer> selectedIndexes = Dtils.mapValues(selectedRecords, column -> allRecords.indexOf(column));
        if (selectedIndexes.get(0) == 0) {
            // The first rows are selected, nothing to move-up
            return allRecords;
        }

        selectedIndexes.forEach(idx -> {
            if (idx > 0) {
                T value = allRecords.get(idx);
                allRecords.remove(idx.intValue());

                T previousValue = allRecords.get(idx - 1);
                allRecords.add(idx - 1, value);

                if (changeHandler != null) {
                    changeHandler.accept(value, previousValue);
                }
            }
        });

        return allRecords;
    }

    /**
     * Deep clones of the selection go in before the first selected record's position, or at the
     * start if it is not found: [A, B, C] with B selected becomes [A, B', B, C].
     */
    public static <T extends DeepCloneable<T>> List<T> insertClones(List<T> allRecords, List<T> selectedRecords) {
        if (allRecords.isEmpty() || selectedRecords.isEmpty()) {
            return allRecords;
        }

        allRecords.addAll(Math.max(allRecords.indexOf(selectedRecords.get(0)), 0),
                          selectedRecords.stream()
                                  .map(f -> f.deepClone())
                                  .collect(Collectors.toList()));

        return allRecords;
    }

    /**
     * The indexes are reversed so the lowest record moves last and earlier moves do not shift
     * later ones. Example: [A, B, C, D] with A and C selected gives [B, A, D, C], and the handler
     * gets (C, D) then (A, B). A last selected index at the end means nothing moves.
     */
    public static <T> List<T> moveDown(List<T> allRecords, List<T> selectedRecords, PairConsumer<T, T> changeHandler) {
        List<Integer> indexes = Dtils.mapValues(selectedRecords, column -> allRecords.indexOf(column));
        if (indexes.get(indexes.size() - 1) >= allRecords.size() - 1) {
            // The last rows are selected, nothing to move-down
            return allRecords;
        }

        Collections.reverse(indexes);

        for (Integer idx : indexes) {
            if (idx < allRecords.size() - 1) {
                T value = allRecords.get(idx);
                allRecords.remove(idx.intValue());

                T previousValue = allRecords.get(idx);
                allRecords.add(idx + 1, value);

                if (changeHandler != null) {
                    changeHandler.accept(value, previousValue);
                }
            }
        }

        return allRecords;
    }

    /**
     * Splits on common punctuation and whitespace, so an id inside a path or query string becomes
     * its own token. Duplicates are removed before validation, and each 15-character id is
     * extended to 18 characters.
     */
    public static List<String> extractSalesforceIds(String text) {
        if (isBlank(text)) {
            return new ArrayList<>();
        }

        String[] tokens = StringUtils.split(text, "<>:|/\\;'\"=&?@#$%^*(){},\n-\t. ");

        return Arrays.asList(tokens).stream().distinct()
                .filter(e -> isNotBlank(e) && UiUtils.isSalesforceId(e))
                .map(UiUtils::toEighteenCharId)
                .collect(Collectors.toList());
    }

    public static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Only the two file-based editor input types are handled; any other input gives null.
     */
    public static String getWorkspaceRelativePath(IEditorInput input) {
        if (input instanceof FileStoreEditorInput) {
            return relativize(UiUtils.getWorkspacePath(), Dtils.normalizeFilePath(((FileStoreEditorInput) input).getURI().getPath()));
        } else if (input instanceof FileEditorInput) {
            return relativize(UiUtils.getWorkspacePath(), Dtils.normalizeFilePath(((FileEditorInput) input).getURI().getPath()));
        }
        return null;
    }

    /**
     * When runnable is null, clicking the item pops up a menu at the cursor, shifted 16 pixels
     * down and built by consumer; the same consumer also feeds the drop-down through
     * ContextMenuCreator.
     */
    public static void addToolBarMenu(IToolBarManager menu, String text, String imageId, String tooltip, Runnable runnable, Consumer<MenuBuilder> consumer) {
        if (runnable == null) {
            runnable = () -> {
                Point point = PlatformUI.getWorkbench().getDisplay().getCursorLocation();

                MenuManager menuManager = new MenuManager();
                Menu muMenu = menuManager.createContextMenu(UiUtils.getModalShell());

                muMenu.setLocation(point.x, point.y + 16);
                muMenu.setVisible(true);

                consumer.accept(new MenuBuilder(menuManager, muMenu));

                // The popup is disposed by a hidden system job 60 seconds later on the UI thread,
                // and any error from that is ignored.
                UiUtils.scheduleJob("Menu Dispose", true, 60000, (m) -> {
                    Dtils.runQuietly(() -> UiUtils.runOnUiThread(() -> {
                        muMenu.dispose();
                    }));
                });
            };
        }

        Action action = UiUtils.createAction(text, imageId, 68, runnable);
        action.setToolTipText(tooltip);

        ContextMenuCreator contextMenuCreator = new ContextMenuCreator(consumer);
        action.setMenuCreator(contextMenuCreator);

        menu.add(action);
    }

    /**
     * Only TextEditor instances with a text selection give text; any other editor, or none, gives
     * null.
     */
    public static String getSelectedText() {
        IEditorPart editor = UiUtils.getActiveEditor();
        if (editor != null && editor instanceof TextEditor) {
            ISelectionProvider selProvider = ((TextEditor) editor).getSelectionProvider();
            ISelection sel = selProvider.getSelection();
            if (sel instanceof TextSelection) {
                return ((TextSelection) sel).getText();
            }
        }
        return null;
    }

    /**
     * The caller owns the returned stream and must close it; a missing resource raises
     * BusinessException instead of returning null.
     */
    public static InputStream openResource(String path) {
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new BusinessException("Error loading the resource from path " + path + ". InputStream returned as null.");
        }
        return stream;
    }

    public static String readResourceAsText(String path) {
        InputStream stream = openResource(path);
        // A read failure is shown through getOrDefault as an error dialog and gives null; the
        // stream is closed in both cases.
        String text = getOrDefault(() -> IOUtils.toString(stream, StandardCharsets.UTF_8), null);
        closeQuietly(stream);
        return text;
    }

    // Other names under which callers reach the members above.

    public static IWorkbenchPage getActivePage2() {
        return getActivePage();
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        return getActiveWindow();
    }

    public static ISelectionService getSelectionService2() {
        return getSelectionService();
    }

    public static Display getDisplay2() {
        return getDisplay();
    }

    /**
     * Like modalShell and getActiveShell below, returns getModalShell's search result, which
     * prefers the workbench's modal dialog shell over the display's active shell.
     */
    public static Shell getShell() {
        return getModalShell();
    }

    public static Shell modalShell() {
        return getModalShell();
    }

    public static Shell getActiveShell() {
        return getModalShell();
    }

    /**
     * Dialog return code 0 is Window.OK, so any other code, including cancel, counts as not OK.
     */
    public static boolean isOk(int dialogResult) {
        return isZero(dialogResult);
    }

    public static boolean confirm(String title, String message) {
        return askQuestion(title, message);
    }

    public static String askText(String title, String message, String defaultValue) {
        return askInput(title, message, defaultValue);
    }

    public static void showMessage(String message) {
        showInfoDialog("Information", message);
    }

    public static void showMessage(String title, String message) {
        showInfoDialog(title, message);
    }

    public static void displayError(Throwable exception) {
        handleError(exception);
    }

    public static void showError(Throwable exception) {
        handleError(exception);
    }

    public static ErrorInfo parseError(String title, Throwable exception) {
        return buildErrorInfo(title, exception);
    }

    public static void asyncExec(Runnable runnable) {
        runAsync(runnable);
    }

    public static void start(Job job) {
        runJob(job);
    }

    /**
     * Schedules immediately with no editor site, unlike scheduleJob(IEditorPart, Job), which goes
     * through the part's progress service.
     */
    public static void scheduleJob(Job job) {
        runJob(job);
    }

    public static void runWithProgress(String message, Consumer<IProgressMonitor> runnable) {
        // a progress job, as the connection's runWithProgress: callers go on without waiting for it
        createJob(message, runnable);
    }

    public static void prepareEditor(String editorId) {
        // Reactivates the most recent editor with this id when one exists and does nothing
        // otherwise.
        openLastEditor(editorId);
    }

    public static IEditorPart openEditor(String editorId, IEditorInput input) {
        return openEditor2(editorId, input);
    }

    public static void executeCommand(String commandId) {
        executeCommand2(commandId);
    }

    public static void executeCommand(String commandId, Event swtEvent) {
        executeCommand3(commandId, swtEvent);
    }

    public static void openFile(String filePath) {
        openFileOrEditor(filePath);
    }

    public static void openFolder(String path) {
        openPathInDesktop(path);
    }

    public static File toFile(FileEditorInput input) {
        return toFile4(input);
    }

    public static File toFile(FileStoreEditorInput input) {
        return toFile3(input);
    }

    public static File toLocalFile(URI uri) {
        return toFile2(uri);
    }

    public static String getWorkspaceDir() {
        return getWorkspacePath();
    }

    public static String chooseFile(String selectedFilename, List<String> filterNames, List<String> allowedExtensions, DialogMode2 mode) {
        return pickFile(selectedFilename, filterNames, allowedExtensions, mode);
    }

    public static String selectFile(String selectedFilename, String extension) {
        // Builds a single "*.ext" filter, so "csv" lists only *.csv files, and preselects
        // selectedFilename.
        return pickFile(selectedFilename, null, listOf("*." + extension), DialogMode2.open);
    }

    public static String formatDateTime(ZonedDateTime datetime) {
        return formatDatetime(datetime);
    }

    public static GridLayout gridLayout(int numColumns, int margin, int spacing) {
        return createGridLayout(numColumns, margin, spacing);
    }

    public static SelectionListener selectionListener(Consumer<SelectionEvent> runnable) {
        return createSelectionListener(runnable);
    }

    public static boolean isNullOrDisposed(Object value) {
        return isDisposedOrNull(value);
    }

    public static List<String> toStringList(String[] values) {
        // Copies into an ArrayList, so unlike Arrays.asList the result can grow and shrink.
        return new ArrayList<>(Arrays.asList(values));
    }

    public static <T> List<T> moveSelectedUp(List<T> allRecords, List<T> selectedRecords, PairConsumer<T, T> changeHandler) {
        return moveUp(allRecords, selectedRecords, changeHandler);
    }

    public static <T> List<T> moveSelectedDown(List<T> allRecords, List<T> selectedRecords, PairConsumer<T, T> changeHandler) {
        return moveDown(allRecords, selectedRecords, changeHandler);
    }
}
