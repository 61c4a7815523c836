/*
 * Event object carrying an integer error key given at construction.
 */
package me.torvilix.epos.hardware.printing;

public class  PrinterErrorEvent {
    public int error = 0;

    public PrinterErrorEvent(int errorKey){
        this.error = errorKey;
    }
}
