// Stand-in for the data-binding runtime's ViewDataBinding (not on Maven Central).
package androidx.databinding;

/**
 * Empty, unlike the runtime class.
 */
public abstract class ViewDataBinding {
}
