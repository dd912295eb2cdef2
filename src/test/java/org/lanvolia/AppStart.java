package org.lanvolia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher under Robolectric, prints each
 * screen that the app opens and saves it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() {
        AppHost host = new AppHost(new File("target/screens"));
        host.launch();
        System.out.println("on top: " + host.top().getClass().getName());
    }
}
