package app.intercept;

import chain.Chain;

/**
 * Represents a Handler in an Interceptor Chain
 */
public interface Handler {
    /**
     * Input arrives as plain Object, so implementations must check or cast its type.
     */
    Object handle(Object input, Chain chain);

}
