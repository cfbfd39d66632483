/*
 * An event bus keyed by exact event class. subscribe files a handler with its executor under a
 * type, unsubscribe removes it, and publish runs every handler filed under the event's getType()
 * on that handler's executor. Until zza() is called, published events are held in a queue. zza()
 * takes the queue, sets it to null so later publish calls dispatch at once, and then replays the
 * held events in their original order. The outer map is guarded by the instance lock. Each
 * per-type map is a ConcurrentHashMap, so publish can iterate its entries outside the lock.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** An event bus that supports publish subscribe on a per-type basis. */
class zzh implements Publisher, Subscriber {

  /**
   * Used by the two-argument subscribe.
   */
  private final Executor zzc;

  /**
   * A type has an entry only while it has at least one handler, because unsubscribe drops a map
   * once it becomes empty.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();

  /**
   * Not null until zza() runs, and null from then on.
   */
  @GuardedBy("this")
  private Queue<Event<?>> zzb = new ArrayDeque<>();

  zzh(Executor defaultExecutor) {
    this.zzc = defaultExecutor;
  }

  @Override
  public void publish(final Event<?> evt) {
    // A null event is rejected here, before it could be queued.
    Preconditions.checkNotNull(evt);

    // While the queue exists, events are held back until it is flushed.
    synchronized (this) {
      if (zzb != null) {
        zzb.add(evt);
        return;
      }
    }

    // The loop runs outside the lock over a live ConcurrentHashMap view, so a concurrent subscribe
    // or unsubscribe does not throw ConcurrentModificationException.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : zza(evt)) {
      entry.getValue().execute(zzi.zza(entry, evt));
    }
  }

  /** Delivers an event to the handler of a single subscription. */
  static void access$3500(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }

  /**
   * The lookup uses the exact class from getType(), so handlers filed under a supertype are not
   * matched. A type with no handlers yields an empty set.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> evt) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(evt.getType());
    return handlers == null
        ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet()
        : handlers.entrySet();
  }

  @Override
  public synchronized  <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<>());
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);
    // Subscribing the same handler again keeps one entry and replaces its executor.
    handlers.put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, zzc, handler);
  }

  @Override
  public synchronized  <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    // Unsubscribing from a type that has no handlers does nothing.
    if (!zza.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      zza.remove(type);
    }
  }

  /** Publishes the events queued so far and stops queuing later ones. */
  final void zza() {
    // The swap is done under the lock and the replay outside it. Because zzb is already null, each
    // replayed publish dispatches instead of queuing again, and a second zza() call finds null and
    // does nothing.
    Queue<Event<?>> pendingEvents = null;
    synchronized (this) {
      if (this.zzb != null) {
        pendingEvents = this.zzb;
        this.zzb = null;
      }
    }

    if (pendingEvents != null) {
      for (Event<?> event : pendingEvents) {
        publish(event);
      }
    }
  }
}
