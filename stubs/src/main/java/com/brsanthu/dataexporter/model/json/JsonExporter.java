/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.model.json.JsonExporter (not served by
 * Maven Central): writes a JSON array with one object per row, keyed by column title in column
 * order, through Jackson.
 */
package com.brsanthu.dataexporter.model.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.brsanthu.dataexporter.DataExporter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

public class JsonExporter extends DataExporter {

	public JsonExporter(OutputStream out) {
		this(new JsonExportOptions(), out);
	}

	public JsonExporter(JsonExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public JsonExportOptions getOptions() {
		return (JsonExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer writer) throws IOException {
		JsonGenerator json = new JsonFactory().createGenerator(writer);
		json.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		if (getOptions().isPrettyPrint()) {
			DefaultIndenter indenter = new DefaultIndenter("  ", nl());
			json.setPrettyPrinter(new DefaultPrettyPrinter().withObjectIndenter(indenter).withArrayIndenter(indenter));
		}
		List<String> titles = getTitles();
		json.writeStartArray();
		for (List<String> row : getTextRows()) {
			json.writeStartObject();
			for (int i = 0; i < titles.size(); i++) {
				json.writeStringField(titles.get(i), row.get(i));
			}
			json.writeEndObject();
		}
		json.writeEndArray();
		json.flush();
		if (getOptions().isPrettyPrint()) {
			writer.write(nl());
		}
	}
}
