/*
 * A marker subtype of javax.inject Provider that adds no members.
 */
package app.injection;

import javax.inject.Provider;

public interface ValueProvider<T> extends Provider<T> {

}
