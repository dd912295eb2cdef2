/*
 * Base node with no-op hooks. createKey returns EMPTY_PAIR and getMinKey returns MIN_KEY.
 */
package runtime.node;

public class RootNode {
  static final StringLongPair EMPTY_PAIR = new StringLongPair("", Long.MIN_VALUE);

  static final LongKey MIN_KEY = new LongKey(Long.MIN_VALUE);

  protected RootNode(StringLongPair beacon) {
    // The check compares references, so a subclass must pass the EMPTY_PAIR instance itself; an
    // equal but separate pair fails.
    if (beacon != EMPTY_PAIR) throw new AssertionError("nope");
  }

  protected void onEntry(StringLongPair entry) {}

  protected StringLongPair createKey(String guid, long last_timestamp) { return EMPTY_PAIR; }

  protected void onKeyChange(String guid, StringLongPair entry) {}

  protected void onLimit(LongKey key) {}

  protected LongKey getMinKey() { return MIN_KEY; }

  protected void onName(String name) {}

  protected void onReset() {}
}
