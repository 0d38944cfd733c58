package com.garvevel.dvr;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.CameraStandIn;

/**
 * A test's camera stand-in on a card in its temporary folder, at camera.address, with CCKit set up
 * as SplashActivity does before any other screen.
 */
public class CameraRule extends TemporaryFolder {
    public CameraStandIn camera;
    public File card;

    @Override
    protected void before() throws Throwable {
        super.before();
        card = newFolder("card");
        camera = new CameraStandIn(card).start();
        System.setProperty("camera.address", camera.address());
        ((MyApplication) RuntimeEnvironment.getApplication()).initCCKit();
    }

    @Override
    protected void after() {
        camera.stop();
        System.clearProperty("camera.address");
        super.after();
    }
}
