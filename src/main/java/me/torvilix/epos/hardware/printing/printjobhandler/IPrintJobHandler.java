package me.torvilix.epos.hardware.printing.printjobhandler;

/**
 * One handler per print job class; PrintJobManager passes each queued job to the handler
 * registered for its exact class.
 */
public interface IPrintJobHandler {
    /**
     * The job arrives as Object; each handler is registered for one class and gets only that
     * class.
     */
    void handle(Object job);
}
