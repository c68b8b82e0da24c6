/*
 * Pairs an event token with its string details for FennedorEventData to put into an event record.
 */
package com.fennedor.tracking;

import java.util.HashMap;

public class FennedorEvent {

    private final String eventToken;
    private final HashMap<String, String> eventInformations;

    public FennedorEvent(String eventToken, HashMap<String, String> eventInformations) {
        this.eventToken = eventToken;
        // The map is kept by reference, not copied, and null details are allowed.
        this.eventInformations = eventInformations;
    }

    public String getEventToken() {
        return eventToken;
    }

    public HashMap<String, String> getEventInformations() {
        return eventInformations;
    }
}
