/*
 * Posts the order to a room through the shared guest-line manager for media of service type 4,
 * after the base empty-order check.
 */
package me.torvilix.epos.order.media.handler;

import me.torvilix.epos.connect.guestline.GuestLineManager;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;

public class GuestlineMediaHandler extends BaseMediaHandler {
    @Override
    public void handleMedia(Media med, Order o) throws Exception {
        try{
            super.handleMedia(med, o);

            // The media is set on the singleton before postToRoom, which takes no arguments, is
            // called.
            GuestLineManager.getInstance().setMedia(med);
            GuestLineManager.getInstance().postToRoom();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public boolean canHandle(Media med) {
        // service type 4 is the room-posting media
        return med != null && med.ServiceType == 4;
    }
}
