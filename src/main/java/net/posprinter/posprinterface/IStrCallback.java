/*
 * Receives a text result.
 */
package net.posprinter.posprinterface;

public interface IStrCallback {
    void receive(String text);
}
