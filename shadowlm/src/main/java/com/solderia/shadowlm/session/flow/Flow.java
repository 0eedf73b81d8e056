/*
 * Common base for the checkin and checkout flows, usable as either Callable or Runnable, with a
 * helper that returns the first session belonging to a user.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.session.Session;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

abstract class Flow<T> implements Callable<T>, Runnable {

  protected Optional<Session> getUserSession(List<Session> existing, String user) {
    return existing.stream().filter(session -> session.belongsToUser(user)).findFirst();
  }

}
