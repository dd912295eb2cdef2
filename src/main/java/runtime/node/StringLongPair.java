/*
 * Immutable name and long time pair, constructible only in this package.
 */
package runtime.node;

public final class StringLongPair {
  final String name;

  final long time;

  StringLongPair(String name, long time) {
    this.name = name;
    this.time = time;
  }
}
