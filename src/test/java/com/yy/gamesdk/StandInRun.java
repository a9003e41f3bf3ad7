package com.yy.gamesdk;

import static org.junit.Assert.fail;

import com.yy.gamesdk.net.Netroid;
import com.yy.gamesdk.utils.util;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.GameSdkServerStandIn;

/**
 * What the game SDK's logic tests share: the SDK server stand-in, the request queue, and waiting
 * for answers that the network threads post to the main looper.
 */
public final class StandInRun {
    private StandInRun() {
    }

    /**
     * Starts the stand-in and the queue; util's cached context is dropped, each test has its own
     * application.
     */
    public static GameSdkServerStandIn start() throws IOException {
        ReflectionHelpers.setStaticField(util.class, "gApplicaiontContex", null);
        GameSdkServerStandIn server = GameSdkServerStandIn.start();
        Netroid.init();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
