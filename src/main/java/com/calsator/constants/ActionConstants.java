/*
 * String constants naming actions and outcomes; each value is identical to its constant's name.
 */
package com.calsator.constants;

public interface ActionConstants {

    String SUCCESS = "SUCCESS";

    String ERROR = "ERROR";

    String CONFIGURE = "CONFIGURE";

    String TEST = "TEST";

    String LOGIN = "LOGIN";

    String INPUT = "INPUT";

    String GATEWAY_URL_INITIALIZATION = "GATEWAY_URL_INITIALIZATION";
}
