/*
 * Background job that loads an org's Translations metadata for a component group. Each entry with
 * a name is wrapped in the UI-model Translations type, and the results are stored in the group's
 * Translations attribute as a map sorted by full name. The loaded callback runs synchronously on
 * the UI thread on success, and also when the org lacks Translations; in that case
 * Translations_Status is set to NOT_AVAILABLE. Any other failure queues the failed callback and
 * rethrows. The group's details retrieval is ended in finally in every case.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.metadata.MetadataHandler;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TranslationsRetrievalJob extends Job {
	private final ComponentGroup group;
	private final Runnable onLoaded;
	private final Runnable onFailed;

	/**
	 * Constructor. Requires the group whose translations are retrieved and the callback handlers that handle the
	 * "loaded" and "failed" events.
	 */
	public TranslationsRetrievalJob(final ComponentGroup group, Runnable onLoaded, Runnable onFailed) {
		super("Retrieving " + group.getType().toString() + " Translations");
		this.group = group;
		this.onLoaded = onLoaded;
		this.onFailed = onFailed;
		this.setPriority(Job.SHORT);
		this.setUser(false);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// The org's Translations (one per language) are read through the Metadata API, ten names
			// a call; an org with none gives an empty list.
			MetadataHandler metadata = group.getConnection().getMetadataManager();
			List<String> languages = metadata.listMetadataOfType(MetadataType.Translations).stream()
					.map(MetadataResource::getFullName).collect(Collectors.toList());
			List<com.sforce.soap.metadata.Translations> sourceTranslations = new ArrayList<>();
			// Every returned item is cast to the SOAP Translations type, so readMetadata must
			// return that type for this kind; for example, 23 languages give batches of 10, 10 and
			// 3.
			for (List<String> names : Lists.partition(languages, 10)) {
				metadata.readMetadata(MetadataType.Translations, names, monitor)
						.forEach(t -> sourceTranslations.add((com.sforce.soap.metadata.Translations) t));
			}

			// A TreeMap keeps entries sorted by full name, and a later entry with the same name
			// replaces an earlier one.
			Map<String, com.raldefen.realfire.ui.model.Translations> translationsByName = new TreeMap<>();

			for (com.sforce.soap.metadata.Translations translation : sourceTranslations) {
				// Entries with a null or empty full name are dropped.
				if (StringUtils.isNotEmpty(translation.getFullName())) {
					translationsByName.put(translation.getFullName(),
							new com.raldefen.realfire.ui.model.Translations(translation));
				}
			}

			group.setAttribute("Translations", translationsByName);

			// Call the "loaded" handler if it was passed.
			if (onLoaded != null) {
				UiUtils.getDisplay2().syncExec(onLoaded);
			}
			return Status.OK_STATUS;

		} catch (final Exception ex) {
			// The unsupported case is detected by matching the exception text, so it depends on
			// that exact wording; it is treated like a successful, empty load.
			if (ex.toString().contains("Entity type 'Translations' is not available in this organization")) {
				group.setAttribute(
						"Translations_Status",
						"NOT_AVAILABLE");

				if (onLoaded != null) {
					UiUtils.getDisplay2().syncExec(onLoaded);
				}
			} else {
				UiUtils.runOnUiThread(onFailed);
				throw new SystemException(ex.getMessage(), ex);
			}
		} finally {
			group.endDetailsRetrieval();
		}

		// Only the not-available branch reaches this line, and it too reports OK.
		return Status.OK_STATUS;
	}

}
