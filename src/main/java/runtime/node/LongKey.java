/*
 * Immutable holder for one long, constructible only in this package.
 */
package runtime.node;

public final class LongKey {
  final long value;

  LongKey(long value) {
    this.value = value;
  }
}
