package com.google.firebase.components;

/** A {@link ComponentFactory} holding a single object that it hands to {@link Component} on creation. */
final class zzc implements ComponentFactory {

  private final Object zza;

  private zzc(Object value) {
    this.zza = value;
  }

  /** Returns a new {@link zzc} wrapping the provided {@code value}. */
  public static ComponentFactory zza(Object value) {
    return new zzc(value);
  }

  @Override
  public final Object create(ComponentContainer container) {
    // The container is not used; every call passes the same held object.
    return Component.access$3500(zza);
  }
}
