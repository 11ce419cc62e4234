/*
 * Holds the single path that location batches are posted to.
 */
package unnamed;

/**
 * Paths on the upload server, joined to the api_base_url setting.
 */
public class ApiEndpoints {
    public static final String locations = "locations";
}
