/*
 * Delivers a certificate alias to the listener held by a VpnAliasCallback, run through that
 * callback's Handler.
 */
package dv.isvsoft.coderph;

class AliasPostRunnable implements Runnable {
    final VpnAliasCallback callback;
    final String alias;

    AliasPostRunnable(VpnAliasCallback vpnAliasCallback, String alias) {
        this.callback = vpnAliasCallback;
        this.alias = alias;
    }

    public void run() {
        this.callback.listener.onAliasSelected(this.alias);
    }
}
