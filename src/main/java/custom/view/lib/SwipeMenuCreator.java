/*
 * A single-method callback that is handed a SwipeMenu to act on.
 */
package custom.view.lib;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
