package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/** Delivers one published event to one subscription of {@link zzh}, on the subscription's executor. */
final class zzi implements Runnable {

  private final Map.Entry zza;
  private final Event zzb;

  private zzi(Map.Entry entry, Event event) {
    this.zza = entry;
    this.zzb = event;
  }

  /** Returns the task that hands {@code event} to the handler of {@code entry}. */
  static Runnable zza(Map.Entry entry, Event event) {
    return new zzi(entry, event);
  }

  @Override
  public final void run() {
    zzh.access$3500(zza, zzb);
  }
}
