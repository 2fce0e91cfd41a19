// Stand-in for the vendors' OAID service: an id made only of zeros and dashes (what a device that
// limits tracking gives) is not a valid one.
package oaid.helper;

public final class IdValidator {
    public static boolean isValid(String id) {
        return id != null && !id.replace("0", "").replace("-", "").isEmpty();
    }
}
