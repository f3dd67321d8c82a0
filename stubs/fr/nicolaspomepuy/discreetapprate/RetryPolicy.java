// Small replacement of the rating prompt library: how long the prompt waits after a dismissal.
package fr.nicolaspomepuy.discreetapprate;

public enum RetryPolicy {
    /** Each dismissal doubles the number of launches before the prompt shows again. */
    EXPONENTIAL
}
