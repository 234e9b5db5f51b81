/*
 * Serializable key and value record with two timestamps that default to zero and a flag that
 * defaults to true.
 */
package pl.mm;

import java.io.Serializable;

class UrlElement implements Serializable {

    private static final long serialVersionUID = 1L;

    String key;
    String value;

    long createdTimestamp = 0;

    long liveTimestamp = 0;

    boolean isWeak = true;

}
