package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * An event waiting for a session, as Gson stores it.
 */
class Event
{
    String name;
    Map<String, String> params;
    boolean unique;

    Event(String name, Map<String, String> params, boolean unique)
    {
        this.name = name;
        this.params = params;
        this.unique = unique;
    }
}
