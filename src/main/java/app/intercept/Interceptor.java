/*
 * Defines one operation that takes a Handler and a Chain and returns any object.
 */
package app.intercept;

import chain.Chain;

/**
 * Represents an Interceptor
 */
public interface Interceptor {

    Object intercept(Handler handler, Chain chain);


}
