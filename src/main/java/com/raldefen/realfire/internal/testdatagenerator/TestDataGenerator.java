/*
 * Turns a test data profile into a row generator: each entry with a non-blank field and a valid
 * type becomes a named column whose values come from a ValueGenerator and pass through the entry's
 * transform formula. Types written as "group.name" share one FakeDataSource per group, whose
 * refresh is handed to the row generator, while ungrouped types get a generator of their own. Rows
 * are then produced either as one list or through a progress monitor and a batch consumer.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfileEntry;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class TestDataGenerator {
    private DataGenerator rowGenerator;

    /**
     * Keyed by the group prefix, so every field of one group in a profile reads from the same
     * source.
     */
    private Map<String, FakeDataSource> generatorsByGroup = new HashMap<>();

    public TestDataGenerator(TestDataProfile profile) {
        buildGenerator(profile);
    }

    private void buildGenerator(TestDataProfile profile) {
        this.rowGenerator = new DataGenerator();

        // Entries failing isValidEntry are skipped, so a partly filled profile still builds.
        profile.getEntries().stream()
                .filter(this::isValidEntry)
                .forEach(field -> rowGenerator.addField(field.getField(),
                                createValueGenerator(field, profile.getLocale()), field.getTransformFormula()));
    }

    private ValueGenerator createValueGenerator(TestDataProfileEntry entry, String locale) {
        var fieldType = TestDataType.getFakerType(entry.getType()).getType();
        // For example "address.city" splits into group "address" and type "city"; a type with no
        // dot leaves group null and uses the whole string as the type.
        var group = fieldType.contains(".") ? StringUtils.substringBefore(fieldType, ".") : null;
        var type = fieldType.contains(".") ? StringUtils.substringAfter(fieldType, ".") : fieldType;

        if (StringUtils.isBlank(group)) {
            FakeDataSource ds = null;
            var testDataType = TestDataType.getFakerType(type);

            // Ungrouped types map to dedicated generators: date, number, sequence and words are
            // configured from the entry's properties, words and phone use the profile locale, and
            // any other type raises a BusinessException.
            switch (testDataType) {
                case blank -> {
                    return new NullGenerator();
                }

                case date -> {
                    return new DateTimeGenerator().configure(entry.getProps());
                }

                case gender -> {
                    return new SexGenerator();
                }

                case educationLevel -> {
                    return new EducationGenerator();
                }

                case maritalStatus -> {
                    return new MaritalStatusGenerator();
                }

                case boolean_ -> {
                    return new BooleanGenerator();
                }

                case number -> {
                    return new DoubleGenerator().configure(entry.getProps());
                }

                case sequence -> {
                    return new SequenceGenerator().configure(entry.getProps());
                }

                case uuid -> {
                    return new UuidGenerator();
                }

                case rowNumber -> {
                    return new CounterGenerator();
                }

                case words -> {
                    return new LoremGenerator(locale).configure(entry.getProps());
                }

                case phone -> {
                    return new PhoneGenerator(locale);
                }

                default -> throw new BusinessException("Unknown Test Data " + type);
            }

        } else {
            FakeDataSource ds = generatorsByGroup.get(group);

            // The first field of a group creates the source and registers its refresh; later
            // fields of that group reuse it, so refresh is registered once per group.
            if (ds == null) {
                switch (group) {
                    case "commerce" -> ds = new CommerceDataSource(locale);
                    case "person" -> ds = new PersonDataSource(locale);
                    case "address" -> ds = new AddressDataGenerator(locale);
                    case "company" -> ds = new CompanyDataSource(locale);
                    case "network" -> ds = new InternetDataSource();
                    default -> throw new BusinessException("Invalid Test Data group " + fieldType);
                }

                rowGenerator.addGenerators(ds::refresh);
                generatorsByGroup.put(group, ds);
            }

            // The result reads the type key from the shared group source.
            return ds.forField(type);
        }
    }

    /**
     * Needs a non-blank field name and a type accepted by TestDataType.isValid.
     */
    private boolean isValidEntry(TestDataProfileEntry entry) {
        return Dtils.isNotBlank(entry.getField()) && Dtils.isNotBlank(entry.getType()) && TestDataType
                .isValid(entry.getType());
    }

    public List<Map<String, Object>> generateRows(int rows) {
        return rowGenerator.generateList(rows);
    }

    public void generateRowsAsync(IProgressMonitor monitor, int rows,
                                  Consumer<List<Map<String, Object>>> batchConsumer) {
        // Passes 1000 as the batch size along with the monitor and consumer.
        rowGenerator.generateWithProgress(monitor, rows, 1000, batchConsumer);
    }
}
