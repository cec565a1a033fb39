/*
 * Thread base class whose subclasses must implement an onMyClose hook.
 */
package it.solravel.appload;

public abstract class MyThreadIO extends Thread {
    abstract public void onMyClose();
}
