package selviria.device;

/**
 * Settings the SDK's caller hands to DeviceRepository.init.
 */
public class SdkConfig {
    public String appId = "";
    public String appKey = "";
    // Base urls of the device server: primaryUrl serves the udi, details and app-start requests,
    // secondaryUrl the sync, device-info and pull requests under endpoint.
    public String primaryUrl = "";
    public String secondaryUrl = "";
    public String endpoint = "";
    public boolean commonEnv;
    public String signSecret = "";
    public boolean debug;
}
