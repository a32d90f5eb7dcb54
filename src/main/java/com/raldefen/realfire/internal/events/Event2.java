/*
 * Carries an event type plus a string-keyed map of values; consumers read the payload stored under
 * the Key_Data name, which EventService's fire methods fill.
 */
package com.raldefen.realfire.internal.events;

import java.util.HashMap;
import java.util.Map;

public class Event2 {
    private EventType type;
    private Map<String,Object> data = new HashMap<>();

    public Event2(EventType type){
        this(type,new HashMap<>());
    }

    public Event2(EventType type,Map<String,Object> data){
        this.type = type;
        this.data = data;
    }

    public EventType getType(){
        return type;
    }

    public Object get(String key){
        return data.get(key);
    }

    /**
     * Unchecked cast: T is inferred at the call site, so a mismatched type fails with
     * ClassCastException there, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(){
        return (T) get(EventType.Key_Data.name());
    }

    public boolean hasData(){
        return getData() != null ;
    }

    @Override
    public String toString() {
        return "Event [type=" + type + "]";
    }

}
