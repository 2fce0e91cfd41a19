/*
 * Retrofit interface in which each call posts a JSON body and gets the server's answer back as a
 * raw String.
 */
package selviria.device;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The device server's calls. env ("common" or "api") and endpoint are path segments.
 */
public interface DeviceApi {
    /**
     * In the first three calls, env fills a single path segment and is URL-encoded like any normal
     * path value.
     */
    @POST("{env}/device/udi")
    Call<String> postRequestUdi(@Path("env") String env, @Body JSONObject body);

    @POST("{env}/device/details")
    Call<String> postDetails(@Path("env") String env, @Body JSONObject body);

    @POST("{env}/device/start")
    Call<String> postAppStart(@Path("env") String env, @Body JSONObject body);

    /**
     * endpoint is inserted unencoded, so a value containing slashes, such as a nested path, spans
     * several path segments.
     */
    @POST("{endpoint}/sync")
    Call<String> postSync(@Path(value = "endpoint", encoded = true) String endpoint, @Body JSONObject body);

    @POST("{endpoint}/info")
    Call<String> postDeviceInfo(@Path(value = "endpoint", encoded = true) String endpoint, @Body JSONObject body);

    @POST("{endpoint}/pull")
    Call<String> postPull(@Path(value = "endpoint", encoded = true) String endpoint, @Body JSONObject body);
}
