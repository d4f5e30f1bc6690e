/*
 * An activity that only runs the base Activity creation step and sets no layout.
 */
package app.lorranor.mobile.lorranor;

import android.app.Activity;
import android.os.Bundle;

public class BlankActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
