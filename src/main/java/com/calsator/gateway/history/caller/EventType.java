/*
 * String constants naming history event kinds: add, edit and delete.
 */
package com.calsator.gateway.history.caller;

public interface EventType{
    String ADD_NEW="ADD_NEW";
    String EDIT ="EDIT";
    String DELETE ="DELETE";

}
