// Stand-in for the com.kingggg base library: the Application base class the app extends.
package com.kingggg;

import android.app.Application;

public class AppApplication extends Application {
}
