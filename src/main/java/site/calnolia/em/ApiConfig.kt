package site.calnolia.em

object ApiConfig {
    /**
     * Paths are appended as-is, so each path must begin with "/". Read at run time from the
     * system property api.base.url, so that runs and tests can point the app at another server.
     */
    val BASE_URL: String get() = System.getProperty("api.base.url") ?: "https://api.example"
}
