/*
 * Declares an Application subclass that adds nothing to the platform default.
 */
package com.zenranex.connector;

import android.app.Application;

public class ZenranexApplication extends Application {
}
