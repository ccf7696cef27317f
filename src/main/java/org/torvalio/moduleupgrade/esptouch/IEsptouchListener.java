package org.torvalio.moduleupgrade.esptouch;

/**
 * Callback for Esptouch results.
 */
public interface IEsptouchListener
{
    /**
     * Called when a new Esptouch result is added.
     *
     * @param result new single Esptouch result
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
