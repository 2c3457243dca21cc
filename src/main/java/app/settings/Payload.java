/*
 * Holder for a raw byte array, which stays null until something assigns it.
 */
package app.settings;

public class Payload {
    public byte[] data;
    public Payload()
    {

    }
}
