package selviria.device;

/**
 * Supplies the tt_id sent with the udi and details requests; handed in by the SDK's caller.
 */
public interface TtIdProvider {
    String getTtId();
}
