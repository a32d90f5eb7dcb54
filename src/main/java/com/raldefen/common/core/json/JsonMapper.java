/*
 * Wraps one configured Jackson ObjectMapper and turns its checked and argument failures into
 * SystemException with the type names in the message. All methods share that mapper, so the
 * settings made in the constructor apply to strings, files, conversions and clones alike. The read
 * methods differ on failure: toObject and readFile throw, toObjectQuietly logs and returns null.
 */
package com.raldefen.common.core.json;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper.Builder;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;

/**
 * The application's JSON reader/writer on top of Jackson. Nulls are not written, unknown properties
 * are ignored on reading, fields are part of the JSON even when private and without accessors,
 * transient fields are not, and dates are written as ISO text. Failures surface as SystemException.
 */
public class JsonMapper {

	private static final Logger log = LoggerFactory.getLogger(JsonMapper.class);

	/**
	 * A shared instance; the public constructor can still make separate ones, each with its own
	 * ObjectMapper.
	 */
	public static final JsonMapper INSTANCE = new JsonMapper();

	private final ObjectMapper mapper;

	public JsonMapper() {
		// PROPAGATE_TRANSIENT_MARKER drops a transient field's whole property, getters included;
		// ADJUST_DATES_TO_CONTEXT_TIME_ZONE off keeps the offset read from the text;
		// FAIL_ON_EMPTY_BEANS off writes an object without properties as {}.
		Builder builder = com.fasterxml.jackson.databind.json.JsonMapper.builder()
				.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false)
				.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
				.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
				.serializationInclusion(JsonInclude.Include.NON_NULL)
				.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		// Must come before build, since the built mapper takes its modules from the builder.
		registerJavaTimeModule(builder);
		mapper = builder.build();
	}

	/**
	 * java.time support comes from jackson-datatype-jsr310 when it is on the classpath.
	 */
	private static void registerJavaTimeModule(Builder builder) {
		try {
			// Loaded by name so this class still loads without the jsr310 jar; LinkageError covers
			// a class that is found but cannot be linked.
			Class<?> cls = Class.forName("com.fasterxml.jackson.datatype.jsr310.JavaTimeModule");
			builder.addModule((Module) cls.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException | LinkageError e) {
			log.warn("jackson-datatype-jsr310 not found; java.time values cannot be read or written as JSON");
		}
	}

	/**
	 * The returned mapper is the one all methods use, so reconfiguring it changes their behaviour
	 * too.
	 */
	public ObjectMapper getObjectMapper() {
		return mapper;
	}

	public String toJson(Object value) {
		try {
			// Output is indented; a null value is written as null.
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
		} catch (IOException e) {
			throw new SystemException("Could not convert " + typeName(value) + " to JSON", e);
		}
	}

	/**
	 * Same as toJson(Object).
	 */
	public String toJsonUnchecked(Object value) {
		return toJson(value);
	}

	/**
	 * Writes the value as JSON to the file, creating parent dirs.
	 */
	public File toJson(File file, Object value) {
		try {
			// Made absolute so a bare name such as "out.json" still has a parent, the working
			// directory; a failed mkdirs shows up as the write's IOException.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			mapper.writerWithDefaultPrettyPrinter().writeValue(file, value);
			return file;
		} catch (IOException e) {
			throw new SystemException("Could not write JSON file " + file, e);
		}
	}

	/**
	 * Text is taken as JSON already and written as it is; any other value is written as JSON.
	 */
	public File writeFile(File file, Object value) {
		// A String is never quoted as a JSON string: it goes to Dtils.writeFile unchanged.
		return value instanceof String ? Dtils.writeFile(file, (String) value) : toJson(file, value);
	}

	public File writeFile(String path, Object value) {
		return writeFile(new File(path), value);
	}

	public <T> T toObject(String json, Class<T> cls) {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new SystemException("Could not read JSON as " + cls.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	public <T> T toObject(File file, Class<T> cls) {
		try {
			return mapper.readValue(file, cls);
		} catch (IOException e) {
			throw new SystemException("Could not read JSON file " + file + " as " + cls.getSimpleName(), e);
		}
	}

	/**
	 * A JSON object as a map (lists and nested objects as List and Map).
	 */
	public Map<String, Object> toObject(String json) {
		try {
			// The anonymous TypeReference carries the generic type; a top-level array or scalar
			// fails and throws SystemException.
			return mapper.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			throw new SystemException("Could not read JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Null if the file is missing or cannot be read as the class (the failure is logged).
	 */
	public <T> T toObjectQuietly(File file, Class<T> cls) {
		// Null, missing files and directories return null without logging; any exception while
		// reading, not only IOException, is logged and gives null.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return mapper.readValue(file, cls);
		} catch (Exception e) {
			log.warn("Could not read JSON file {} as {}: {}", file, cls.getSimpleName(), e.toString());
			return null;
		}
	}

	/**
	 * Empty if the file does not exist; throws SystemException if it cannot be read as the class.
	 */
	public <T> Optional<T> readFile(File file, Class<T> cls) {
		if (file == null || !file.isFile()) {
			return Optional.empty();
		}
		// ofNullable because a file holding the JSON literal null reads as null.
		return Optional.ofNullable(toObject(file, cls));
	}

	public <T> Optional<T> readFile(String path, Class<T> cls) {
		return readFile(path == null ? null : new File(path), cls);
	}

	public <T> List<T> toList(String json, Class<T> cls) {
		try {
			// The collection type makes the elements instances of cls; without it they would be
			// read as maps.
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, cls));
		} catch (IOException e) {
			throw new SystemException("Could not read JSON as list of " + cls.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converts the value (a map or another bean) to the class through its JSON form.
	 */
	public <T> T transform(Object value, Class<T> cls) {
		try {
			// convertValue reports failure as IllegalArgumentException, not IOException.
			return mapper.convertValue(value, cls);
		} catch (IllegalArgumentException e) {
			throw new SystemException("Could not convert " + typeName(value) + " to " + cls.getSimpleName(), e);
		}
	}

	/**
	 * A deep copy made by writing the value as JSON and reading it back; transient fields are not
	 * copied.
	 */
	@SuppressWarnings("unchecked")
	public <T> T deepClone(T value) {
		if (value == null) {
			return null;
		}
		try {
			// Read back as the runtime class, so subclass fields survive; null fields are not
			// written, so the copy keeps whatever the class's constructor sets for them, e.g. a
			// field that starts as "x" comes back "x" when the original held null.
			return (T) mapper.readValue(mapper.writeValueAsBytes(value), value.getClass());
		} catch (IOException e) {
			throw new SystemException("Could not clone " + typeName(value), e);
		}
	}

	/**
	 * The JSON text indented; text that is no JSON is returned unchanged.
	 */
	public String prettify(String json) {
		if (json == null || json.isBlank()) {
			return json;
		}
		try {
			// Parsing to a tree and writing it again also normalizes spacing; a failure is logged
			// only at debug level.
			JsonNode node = mapper.readTree(json);
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
		} catch (IOException e) {
			log.debug("Not prettifying invalid JSON: {}", e.toString());
			return json;
		}
	}

	private static String typeName(Object value) {
		return value == null ? "null" : value.getClass().getSimpleName();
	}
}
