/*
 * Carries a skin name, but the subscribers shown re-read the saved skin instead.
 */
package com.drasavia.etzy.eventbus;

public class ChangeSkinEvent {
    private String skin;
    public ChangeSkinEvent(String skin){
        this.skin = skin;
    }
}
