package org.torvalio.moduleupgrade.esptouch;

import java.util.List;

/**
 * interrupt is called from the UI thread, via the dialog's dismiss listener, while
 * executeForResult runs on an AsyncTask worker thread.
 */
public interface IEsptouchTask
{
    /**
     * Interrupt the Esptouch Task
     */
    void interrupt();

    /**
     * Get the result of Esptouch Task
     *
     * @return the esptouch result
     * @throws RuntimeException
     */
    public IEsptouchResult executeForResult() throws RuntimeException;


    /**
     * Get the results of Esptouch Task
     *
     * @param expectTaskResultCount the number of expect esptouch results.
     * @return the list of esptouch results
     * @throws RuntimeException
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount)
            throws RuntimeException;

    /**
     * whether the esptouch task is cancelled
     *
     * @return <tt>true</tt> if this task is cancelled
     */
    boolean isCancelled();

    /**
     * set esptouch listener
     *
     * @param esptouchListener
     */
    void setEsptouchListener(IEsptouchListener esptouchListener);
}
