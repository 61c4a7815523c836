package me.torvilix.epos.hardware.jap;

import com.ingenicojp.pos.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * One Lane5000 frame: its event and its records.
 */
public class TagResult {
    public EventType eventType;
    /**
     * Records in frame order, holding known tags only.
     */
    public List<TagData> datas = new ArrayList<>();
}
