package com.alvonor.alvonor;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The app as the tests run it (robolectric.properties): first what a device does before the app
 * starts, then AlvoNorApp itself.
 */
public class TestAlvoNorApp extends AlvoNorApp {
    @Override
    public void onCreate() {
        // Retrofit answers on the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        // A device creates the manifest's content providers before the app; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        super.onCreate();
    }
}
