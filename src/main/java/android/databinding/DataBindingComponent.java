package android.databinding;

/**
 * The per-app component that a data-binding build generates: it would hand the bindings their
 * binding-adapter instances. The project's bindings use only static adapters, so it has no
 * members.
 */
public interface DataBindingComponent {
}
