/*
 * Builds rows of test data as maps from field name to value. Fields are registered through
 * addField, and Generator objects through addGenerators or addField. Each generate() call first
 * steps every Generator, then asks each field's ValueGenerator for its current value. generateList
 * and generateInto produce a fixed number of rows after resetting the field generators.
 * generateWithProgress streams rows in chunks until the requested count is reached or the monitor
 * is cancelled.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class DataGenerator {

    /**
     * Stepped once per row, before any field is read; they add no key of their own to the output
     * map.
     */
    private List<Generator> generators = new ArrayList<>();
    /**
     * Keyed by field name, so adding the same name twice keeps only the later generator.
     */
    private Map<String, ValueGenerator> fields = new HashMap<>();
    private List<KeyValue> hints = new ArrayList<>();
    
    
    public DataGenerator addGenerators(Generator... generator) {
        generators.addAll(Dtils.listOf(generator));
        return this;
    }

    public Map<String, Object> generate() {
        for(Generator g: generators)
            g.next();
        
        Map<String, Object>  output = new HashMap<>();

        fields.forEach((k, v) -> {
            output.put(k, v.get());
        });
        
        postProcess(output);
        return output;
    }

    private void postProcess(Map<String, Object> vals) {
    }

    public List<Map<String, Object>> generateList(int numRows) {
        List<Map<String, Object>> list = new ArrayList<>();
        generateInto(numRows, row -> list.add(row));
        return list;
    }
    
    public void generateInto(int numRows, Consumer<Map<String, Object>> into) {
        // Only field generators are reset here; the Generator list keeps its current state. A
        // numRows of zero or less yields no rows, because the range is empty.
        fields.values().forEach(v -> v.reset());

        AtomicInteger count = new AtomicInteger();
        IntStream.range(0, numRows).forEach(idx -> {
            if(count.incrementAndGet() % 10000 == 0) System.out.println("Generated " + count + " records");
            into.accept(generate());
        });
        
    }
    
    /**
     * Example: numRows 25 with chunkSize 10 hands three chunks of 10, 10 and 5 rows to the
     * consumer. Unlike generateInto, field generators are not reset first. Cancelling mid-chunk
     * still passes the partial chunk before the outer loop exits.
     */
    public void generateWithProgress(IProgressMonitor monitor, int numRows, int chunkSize, Consumer<List<Map<String, Object>>> into) {
        AtomicInteger total = new AtomicInteger();
        while(!monitor.isCanceled()) {
            List<Map<String, Object>> chunk = new ArrayList<>();
            while(!monitor.isCanceled()) {
                chunk.add(generate());
                total.incrementAndGet();
                if(total.get() % 10000 == 0) System.out.println("Generated " + total + " records");
                if(chunk.size() >= chunkSize || total.get() >= numRows)
                    break;
            }
            
            into.accept(chunk);
            if(total.get() >= numRows) break;
        }
        System.out.println("Completed generating " + total + " records");
    }


    public DataGenerator addField(String name, Object value, String hint) {
        // A Generator is only registered for stepping and gets no output field under name. Any
        // value that is neither kind, null included, is wrapped in a ConstantGenerator.
        if(value instanceof Generator) {
            generators.add((Generator)value);
        } else if(value instanceof ValueGenerator) {
            fields.put(name, (ValueGenerator) value);
        } else {
            fields.put(name, new ConstantGenerator(value));
        }
        
        if(StringUtils.isNotBlank(hint)) {
            hints.add(new KeyValue(name, hint));
        }
        
        return this;
    }

}
