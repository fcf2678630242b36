// Stand-in for the android.arch.lifecycle class of this name, which support-fragment 28.0.0 needs and no
// registry serves: only the members that the support library calls.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
