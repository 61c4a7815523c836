package me.torvilix.epos.order.media;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Media;
import me.torvilix.epos.order.media.handler.CashHandler;
import me.torvilix.epos.order.media.handler.ChargeAccountHandler;
import me.torvilix.epos.order.media.handler.CreditCardHandler;
import me.torvilix.epos.order.media.handler.DebitMediaHandler;
import me.torvilix.epos.order.media.handler.GuestlineMediaHandler;
import me.torvilix.epos.order.media.handler.MediaHandler;

/**
 * Picks the handler for a media: the first whose canHandle accepts it. Guestline (service type 4)
 * is asked before the card handler, which takes every positive service type, and cash, which
 * takes any media, is asked last.
 */
public class MediaHandlerManager {

    /** The account number entered for media record 10, kept until the tender is taken. */
    public static String SN = "";

    private static MediaHandlerManager instance;

    private final List<MediaHandler> handlers = new ArrayList<>();

    public static MediaHandlerManager getInstance() {
        if (instance == null) {
            instance = new MediaHandlerManager();
        }
        return instance;
    }

    /**
     * List order is priority, since getMediaHandler returns the first match. A narrow handler must
     * come before any handler that accepts more.
     */
    private MediaHandlerManager() {
        handlers.add(new DebitMediaHandler());
        handlers.add(new ChargeAccountHandler());
        handlers.add(new GuestlineMediaHandler());
        handlers.add(new CreditCardHandler());
        handlers.add(new CashHandler());
    }

    public MediaHandler getMediaHandler(Media media) {
        for (MediaHandler handler : handlers) {
            if (handler.canHandle(media)) {
                return handler;
            }
        }
        // Returns null when no handler accepts the media, so callers must check.
        return null;
    }
}
