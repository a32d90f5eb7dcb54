/*
 * Opens every Salesforce Id found in the clipboard. Each line is parsed as CSV, each cell that
 * passes isSalesforceId is opened through the inherited openSalesforceId, and a message appears
 * when no cell qualifies.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionEvent;

public class OpenRecordFromClipboardHandler extends OpenRecordHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        
        String clipboard = UiUtils.getClipboardText();
        // AtomicInteger lets the lambda below update the count. It counts the ids that were found,
        // not the ones that opened successfully; for example, the line "x,y" adds 1 if only y
        // passes isSalesforceId.
        AtomicInteger inputsCount = new AtomicInteger(0);
        if(StringUtils.isNotBlank(clipboard)) {
            String[] rows = clipboard.split("\n");
            for (String row : rows) {
                Dtils.fromCsv(row).stream()
                    .filter(UiUtils::isSalesforceId)
                    .forEach(input -> {
                        inputsCount.incrementAndGet();
                        // Each id opens through its own runSafely call, with no connection given,
                        // so openSalesforceId resolves the connection separately for each id.
                        UiUtils.runSafely((CheckedRunnable) () -> openSalesforceId(input));
                    });
            }
        }
        
        if(inputsCount.get() == 0) { 
            // The message reads the clipboard again instead of reusing the value read above.
            UiUtils.showMessage("Invalid Salesforce Id", "Clipboard is empty or doesn't contain a valid Salesforce Id!\n\n" + UiUtils.getClipboardText());
        }
        return null;
    }
}
