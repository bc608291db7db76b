/*
 * Told after each limited task ends, even when it throws, to start the next.
 */
package com.lorlabex.tools.limiter;

public interface Trigger {

    void next();
}
