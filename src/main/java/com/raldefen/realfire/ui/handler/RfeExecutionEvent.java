/*
 * Adapts a command framework ExecutionEvent, which may be null, for the application's handlers.
 * Parameters can come from three places, and getParam checks them in a fixed order. First come
 * values set on this object, then an RfeCommandParams passed as the SWT event's data, then the
 * wrapped event's command parameters.
 */
package com.raldefen.realfire.ui.handler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Wraps the command framework's ExecutionEvent (which may be null when a handler is called
 * directly) and adds named parameters set by the caller.
 */
public class RfeExecutionEvent {
    private final ExecutionEvent event;
    /**
     * Parameters set by the caller take precedence over all other sources.
     */
    private final Map<String, Object> params = new HashMap<>();

    public RfeExecutionEvent(ExecutionEvent event) {
        this.event = event;
    }

    public ExecutionEvent getEvent() {
        return event;
    }

    /**
     * The trigger of the wrapped event, usually an SWT Event; null without a wrapped event.
     */
    public Object getTrigger() {
        return event == null ? null : event.getTrigger();
    }

    /**
     * The data field of the triggering SWT event, or null.
     */
    public Object getEventData() {
        Object trigger = getTrigger();
        // Any other kind of trigger gives null.
        return trigger instanceof Event ? ((Event) trigger).data : null;
    }

    public RfeExecutionEvent setParams(Map<String, ?> params) {
        if (params != null) {
            // A null map adds nothing; existing entries with the same names are overwritten.
            this.params.putAll(params);
        }
        return this;
    }

    public RfeExecutionEvent setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * A parameter set on this event, else one carried as RfeCommandParams in the event data, else
     * the command parameter of the wrapped event.
     */
    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        // containsKey rather than a null check: a name set here to null returns null even when the
        // event data holds a value for it.
        if (params.containsKey(name)) {
            return (T) params.get(name);
        }
        Object data = getEventData();
        if (data instanceof RfeCommandParams) {
            return (T) ((RfeCommandParams) data).get(name);
        }
        // The unchecked cast is not checked at this point; a wrong type fails where the caller
        // uses the result.
        return event == null ? null : (T) event.getParameter(name);
    }

    public String getParameter(String name) {
        Object value = getParam(name);
        // Converts non-string values with toString; missing ones stay null.
        return value == null ? null : value.toString();
    }
}
