package dv.isvsoft.coderph;

/**
 * The launcher: binds both services while it is started.
 */
public class MainActivity extends VpnActivity {
    @Override
    protected void onStart() {
        super.onStart();
        // Bound from onStart and unbound in onStop, so nothing stays bound while the activity is
        // stopped.
        bindServices();
    }

    @Override
    protected void onStop() {
        unbindServices();
        super.onStop();
    }
}
