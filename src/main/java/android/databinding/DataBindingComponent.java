package android.databinding;

/** What the data binding compiler generates when no binding adapters need a component: empty. */
public interface DataBindingComponent {
}
