/*
 * Declares one static method, a, whose body is empty, so calling it does nothing.
 */
package com.twilio.voice;

import java.util.Set;

public abstract class k {
  public static void a(Call.Listener listener,
                       Call call,
                       Set existingChanges,
                       Set currentChanges) {
  }
}
