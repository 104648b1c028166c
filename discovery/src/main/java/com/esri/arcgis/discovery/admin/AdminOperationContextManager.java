package com.esri.arcgis.discovery.admin;

/**
 * Keeps the {@link AdminOperationContext} of the request a thread is serving, from the admin
 * request's creation until the dispatcher is done with it.
 */
public class AdminOperationContextManager {
  /**
   * Each thread sees only its own context; threads it starts do not inherit it.
   */
  private static final ThreadLocal<AdminOperationContext> context = new ThreadLocal<AdminOperationContext>();

  /** The context of the current thread's request, null when none is registered. */
  public static AdminOperationContext getContext() {
    return context.get();
  }

  public static void registerContext(AdminOperationContext ctx) {
    // Replaces any context the thread had. Contexts do not stack, so a nested register loses the
    // outer one.
    context.set(ctx);
  }

  /** Forgets the current thread's context, so that a pooled thread does not carry it on. */
  public static void unregisterContext() {
    context.remove();
  }
}
