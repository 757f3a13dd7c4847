/*
 * Three shared kotlinx Symbol constants named NULL, UNINITIALIZED and DONE, usable as sentinel
 * markers.
 */
package app.coroutine;

import kotlinx.coroutines.internal.Symbol;

public final class ResumeSymbols {

  public static final Symbol nullSymbol = new Symbol("NULL");
  public static final Symbol unsetSymbol = new Symbol("UNINITIALIZED");
  public static final Symbol doneSymbol = new Symbol("DONE");
}
