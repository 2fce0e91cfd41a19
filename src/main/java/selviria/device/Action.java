/*
 * Single no-argument callback contract; nothing in this file invokes it.
 */
package selviria.device;

public interface Action {
    void invoke();
}
