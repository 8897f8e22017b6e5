// Stand-in for androidx.databinding:databinding-runtime's DataBindingComponent (not served here); the app has no binding adapters of its own, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
