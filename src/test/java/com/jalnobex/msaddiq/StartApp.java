/*
 * Launches the playlist screen once with the sample hosts served and prints the screen text; the
 * finally block closes the host even when the launch throws.
 */
package com.jalnobex.msaddiq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches the playlist screen under Robolectric, with the sample hosts served
 * from this machine, and prints what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().serveSamples();
        try {
            host.launch();
            System.out.println(host.screen());
        } finally {
            host.close();
        }
    }
}
