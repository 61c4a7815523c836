package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;

/**
 * Takes a tender of one kind of media for an order.
 */
public interface MediaHandler {

    /**
     * Returning true claims the media before every later handler in the manager's list.
     */
    boolean canHandle(Media med);

    void handleMedia(Media med, Order order) throws Exception;
}
