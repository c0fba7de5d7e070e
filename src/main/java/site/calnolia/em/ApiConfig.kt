package site.calnolia.em

// ===== API base =====
object ApiConfig {
    /**
     * Paths are appended as-is, so each path must begin with "/".
     */
    const val BASE_URL = "https://api.example"
}
