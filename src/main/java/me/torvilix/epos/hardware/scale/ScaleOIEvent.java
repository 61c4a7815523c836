/*
 * Carries an order line to ScaleManager, which weighs it before pricing and re-adding it.
 */
package me.torvilix.epos.hardware.scale;

import me.torvilix.epos.data.Orderitem;

public class ScaleOIEvent {
    public Orderitem oi = null;
    public ScaleOIEvent(Orderitem i){
        oi = i;
    }
}
