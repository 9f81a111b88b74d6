/*
 * Takes the alias picked in the system KeyChain chooser and hands it to an AliasListener on the
 * Handler's thread by posting an AliasPostRunnable.
 */
package dv.isvsoft.coderph;

import android.os.Handler;
import android.security.KeyChainAliasCallback;

class VpnAliasCallback implements KeyChainAliasCallback {
    final Handler handler;
    final VpnActivity.AliasListener listener;

    VpnAliasCallback(VpnActivity vpnActivity, Handler handler, VpnActivity.AliasListener aliasListener) {
        this.handler = handler;
        this.listener = aliasListener;
    }

    public void alias(String alias) {
        // A cancelled chooser reports null, and then the listener is never called.
        if (alias != null) {
            this.handler.post(new AliasPostRunnable(this, alias));
        }
    }
}
