/*
 * Shared singleton Closeable whose close calls CallRate.release.
 */
package runtime.node;

import java.io.Closeable;

public final class CloseHandle implements Closeable {
  static final CloseHandle INSTANCE = new CloseHandle();

  private CloseHandle() {}

  @Override
  public void close() { CallRate.release(); }
}
