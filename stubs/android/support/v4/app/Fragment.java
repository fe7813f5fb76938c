// Stand-in for the support library's Fragment: Glide 3 refers to it, and the support library
// is not served by the registries reachable here. Nothing in this app uses it.
package android.support.v4.app;

public class Fragment {
}
