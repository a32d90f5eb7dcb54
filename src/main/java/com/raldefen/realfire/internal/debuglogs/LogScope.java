/*
 * Selects whose logs the debug logs panel lists and traces.
 */
package com.raldefen.realfire.internal.debuglogs;

enum LogScope {
  for_me,
  for_user,
  for_all
}
