/*
 * Callback for dialogs that report coded events with a payload, and their finish.
 */
package net.norvito.waple;

public interface IDialogInteraction {

    public void OnDialogEvents(int nEvent, Object added);
    public void OnDialogFinish(Object added);
}
