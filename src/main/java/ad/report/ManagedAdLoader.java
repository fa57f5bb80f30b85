/*
 * Declares an abstract subtype of AdLoader that adds no members of its own.
 */
package ad.report;

public abstract class ManagedAdLoader extends AdLoader { }
