/*
 * Holds one entry of the script execution history: the connection, the script text and its
 * detected script type, when it ran, and any earlier run times. The constructor that takes text
 * trims the text and detects the type from it. The no-argument constructor leaves the defaults:
 * apex type and the current time. Equality and hashing use only the generated id, so two runs of
 * the same script are distinct items. getDedupeKey gives a separate key that groups items by
 * connection and text. Every setter returns the item so calls can be chained.
 */
package com.raldefen.realfire.internal.view.executionhistory.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ExecutionHistoryItem {
    /**
     * A new random id is made for each instance. Because equals and hashCode compare nothing else,
     * an item only equals another if setId copied the id across.
     */
    private String id = UiUtils.randomUuid();
    private String name;
    private String connection;
    private ScriptType type = ScriptType.apex;
    private String source;
    private String text = null;
    private ZonedDateTime executionDatetime = ZonedDateTime.now();
    private List<ZonedDateTime> priorExecutions = new ArrayList<>();
    /**
     * The field is transient, so Java serialization skips it and it is lost whenever an item is
     * deserialized.
     */
    private transient Object typedSource;

    public ExecutionHistoryItem() {
    }

    public ExecutionHistoryItem(String connection, String text) {
        this.connection = connection;
        // A null text throws a NullPointerException here. The type on the next line is detected
        // from the argument as passed, not from the trimmed copy.
        this.text = text.trim();

        this.type = ScriptExecutor.detectScriptType(text);
    }

    public String getText() {
        return text;
    }

    public ExecutionHistoryItem setText(String soql) {
        this.text = soql;
        return this;
    }

    public ScriptType getType() {
        return type;
    }

    public ExecutionHistoryItem setType(ScriptType type) {
        this.type = type;
        return this;
    }

    public boolean isQuery() {
        // Any type other than apex counts as a query. The default type is apex, so an item built
        // with no arguments is not a query.
        return !type.isApex();
    }

    public String getConnection() {
        return connection;
    }

    public ExecutionHistoryItem setConnection(String connection) {
        this.connection = connection;
        return this;
    }

    public ZonedDateTime getExecutionDatetime() {
        return executionDatetime;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null id the result is 31 * 1 + 0 = 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExecutionHistoryItem other = (ExecutionHistoryItem) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public ExecutionHistoryItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getSource() {
        return source;
    }

    public ExecutionHistoryItem setSource(String source) {
        this.source = source;
        return this;
    }

    public String getName() {
        return name;
    }

    public ExecutionHistoryItem setName(String name) {
        this.name = name;
        return this;
    }

    public Object getTypedSource() {
        return typedSource;
    }

    public ExecutionHistoryItem setTypedSource(Object typedSource) {
        this.typedSource = typedSource;
        return this;
    }

    public List<ZonedDateTime> getPriorExecutions() {
        return priorExecutions;
    }

    public ExecutionHistoryItem setPriorExecutions(List<ZonedDateTime> priorExecutions) {
        this.priorExecutions = priorExecutions;
        return this;
    }

    public String getDedupeKey() {
        // Two items with the same connection and text get the same key even though equals tells
        // them apart. A null connection is concatenated as the string "null".
        return connection + "-" + Dtils.getMd5Hash(text);
    }

}
