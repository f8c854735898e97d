// Stand-in for the data-binding runtime's DataBindingComponent (not on Maven Central).
package androidx.databinding;

public interface DataBindingComponent {
}
