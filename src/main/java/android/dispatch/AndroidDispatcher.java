/*
 * Abstract dispatcher base: the public constructor ignores its marker argument, and F hands this
 * object, the timeout, the block and the context to u0_2.a_2.a.
 */
package android.dispatch;

import fh.d1_2;
import fh.i2_2;
import fh.u0_2;

import vg.g_2;

public abstract class AndroidDispatcher extends i2_2 implements u0_2 {
    private AndroidDispatcher() {}

    public AndroidDispatcher(g_2 marker) {
        this();
    }

    @Override
    public d1_2 F(long timeoutMs, Runnable block, mg.g_2 context) {
        return u0_2.a_2.a(this, timeoutMs, block, context);
    }
}
