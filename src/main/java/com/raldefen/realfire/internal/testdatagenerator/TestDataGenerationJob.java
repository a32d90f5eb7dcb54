/*
 * Eclipse job that writes recordCount generated rows to a CSV file. TestDataGenerator hands over
 * batches of rows, and each row becomes values ordered by the profile's fields. Every written row
 * advances the progress monitor and a counter. After the exporter closes, the file is added to the
 * recent files, and a status message reports the count, marked partial when the job was cancelled.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvExporter2;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvRow;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TestDataGenerationJob extends Job {

    private TestDataProfile profile;
    private String filePath;
	private int recordCount;

	public TestDataGenerationJob(TestDataProfile profile, String filePath, int recordCount) {
		super("Generating " + recordCount + " test data records based on profile [" + profile.getName() + "] at ["
				+ filePath + "]");
		this.profile = profile;
		this.filePath = filePath;
		this.recordCount = recordCount;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			monitor.beginTask("Generating " + recordCount + " records", recordCount);
			TestDataGenerator tdgen = new TestDataGenerator(profile);
			// A mutable holder, since the count is updated from inside lambda callbacks.
			AtomicInteger count = new AtomicInteger();
			

			CsvExporter2 csv = new CsvExporter2(new File(filePath), profile.getFields());
			tdgen.generateRowsAsync(monitor, recordCount, list -> {
				list.forEach(row -> {

					CsvRow data = new CsvRow(extractValues(profile.getFields(), row));
					csv.writeRows(Dtils.listOf(data), r -> {
						monitor.worked(1);
						count.incrementAndGet();
					});
				});
			});
			csv.close();
			
			RecentFiles.instance.add(filePath);
			if (monitor.isCanceled()) {
				UiUtils.showStatusMessage("Partial Test Data file [" + filePath + "] generated with [" + count.get() + "] records");
			} else {
				UiUtils.showStatusMessage("Test Data file [" + filePath + "] generated with [" + count.get() + "] records");
			}
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Builds one CSV line's values in field order, so each column lines up with the field list
	 * given to the exporter. A field missing from the row map passes null to TypeUtils.toString.
	 */
	private List<String> extractValues(List<String> fields, Map<String, Object> values) {
		List<String> list = new ArrayList<>();
		fields.forEach(f -> list.add(TypeUtils.toString(values.get(f))));
		return list;
	}
}
