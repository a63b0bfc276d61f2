/*
 * Field-less event type; its arrival alone is the whole message.
 */
package com.drasavia.etzy.eventbus;

public class ChangeLanguageEvent {
    public ChangeLanguageEvent() {
    }
}
