/*
 * Application subclass with no lifecycle code; it only carries three public, non-final static
 * strings that any class can read or reassign.
 */
package app.lorranor.mobile.lorranor;

import android.app.Application;

public class MyHealthApplication extends Application {

    public static String MY_RESOURCE_NAME = "lorranor";
    public static String MY_SERVICE_NAME = "lorranor-application";
    public static String MY_SERVICE_SECRET = "YOUR_SERVICE_SECRET";
}
