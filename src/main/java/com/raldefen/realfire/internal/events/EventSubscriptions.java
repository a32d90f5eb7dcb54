/*
 * Groups the ids returned by the shared EventService so that a caller can remove all of its
 * subscriptions with one unsubscribe call.
 */
package com.raldefen.realfire.internal.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventSubscriptions {

    private List<String> ids = new ArrayList<>();

    public EventSubscriptions subscribe(EventType type,Consumer<Event2> consumer){
        ids.add(EventService.instance.subscribe(type,consumer));
        return this;
    }

    /**
     * Each type gets its own id for the same consumer.
     */
    public EventSubscriptions subscribeAll(List<EventType> eventTypes, Consumer<Event2> consumer) {
        eventTypes.forEach(type->{
            ids.add(EventService.instance.subscribe(type,consumer));
        });
        return this;
    }

    public void unsubscribe(){
        EventService.instance.unsubscribeAll(ids);
    }
}
