/*
 * Keeps one shared registry of event consumers, keyed by event type and then by a random
 * subscription id, and delivers events to them. dispatch runs the consumers on the caller's
 * thread, while fireAsync hands dispatch to a pool of three daemon threads. Subscriptions are
 * added and removed by id, and shutdown stops new dispatches as well as the pool.
 */
package com.raldefen.realfire.internal.events;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventService {

    private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.event.EventService");

    /**
     * Single shared instance; the constructor is private, so all callers share one subscriber map
     * and one pool.
     */
    public static EventService instance = new EventService();

    private Map<EventType,Map<String,Consumer<Event2>>> subscribers;
    private ExecutorService executor;
    private AtomicBoolean closed;

    private EventService(){
        subscribers = new ConcurrentHashMap<>();
        // Daemon threads do not keep the JVM running once only they remain; they are named
        // EventService-0 upward.
        executor = Executors.newFixedThreadPool(3,
                new ThreadFactoryBuilder()
                .setNameFormat("EventService-%d")
                .setDaemon(true)
                .build()
                );
        closed = new AtomicBoolean(false);
    }
    public String subscribe(EventType type,Consumer<Event2> consumer){
        Map<String,Consumer<Event2>> map = subscribers.get(type);
        if(map == null){
            map = new ConcurrentHashMap<>();
            subscribers.put(type,map);
        }

        // The returned id is the only handle for removal, and unsubscribe searches every type for
        // it.
        String id = UiUtils.randomUuid();
        map.put(id,consumer);
        return id;
    }
    public EventService dispatch(Event2 event) {
        if(closed.get()){
            log.warn("EventService is closed so not processing the event "+event);
            return this;
        }

        Map<String,Consumer<Event2>> map = subscribers.get(event.getType());

        if (map != null) {
            // One try wraps the whole loop, so an exception from one consumer is logged and the
            // consumers after it do not receive this event.
            try {
                map.values().forEach(eventList -> {
                    eventList.accept(event);
                });
            } catch (Exception ex) {
                UiUtils.logError(ex); // log error
            }
        }
        return this;
    }
    public EventService fire(EventType type) {
        return dispatch(new Event2(type));
    }

    public EventService fire(EventType type,Object data){
        return dispatch(new Event2(type,
                Dtils.mapOf(EventType.Key_Data.name(), data)));
    }

    public EventService fireAsync(EventType type,Object data){
        if(closed.get()){
            log.warn("EventService is closed so not processing the event "+type);
            return this;
        }

        // The closed check above only guards submission; dispatch repeats it when the task runs.
        Dtils.runQuietly(()->executor.submit(()->dispatch(new Event2(type,
                            Dtils.mapOf(EventType.Key_Data.name(), data)))));
        return this;
    }
    public EventService unsubscribe(String id) {
        // Ids do not record their type, so every type map is searched; an unknown id changes
        // nothing, and emptied maps stay in place.
        subscribers.values().forEach(map->{
            map.remove(id);
        });
        return this;
    }
    public EventService unsubscribeAll(List<String> ids ){
        ids.forEach(id->{
            unsubscribe(id);
        });
        return this;
    }

    public void shutdown(){
        closed.set(true);
        // closed is set first so that fire and fireAsync stop dispatching; shutdownNow then
        // interrupts running tasks and discards queued ones before the wait of up to 30 seconds.
        executor.shutdownNow();
        Dtils.runQuietly(()->{
            executor.awaitTermination(30, TimeUnit.SECONDS);
        });
    }
    public void logSubscriptions() {
        if (subscribers.isEmpty()) {
            return;
        }

        log.info("Active event subscriptions are: ");
        for(EventType type: subscribers.keySet()) {
            // Types whose maps were emptied by unsubscribe are skipped.
            if(!subscribers.get(type).isEmpty()) {
                log.info(type+ ": "+ subscribers.get(type));
            }
        }

    }
}
