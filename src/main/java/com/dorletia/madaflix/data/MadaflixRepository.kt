/*
 * Wraps the API with login handling and in-memory caching. Login trims the username, turns a
 * failed or incomplete response into an exception and saves the token and user to AppSession
 * before returning the user. The caches sit in the companion object, so all repository instances
 * share them; the refresh methods always fetch and overwrite them.
 */
package com.dorletia.madaflix.data

class MadaflixRepository(
    private val api: MadaflixApi = MadaflixApi()
) {
    companion object {
        /**
         * An empty list counts as not cached, so an empty server result is fetched again on every
         * categories() call.
         */
        private var cachedCategories: List<AppCategory> = emptyList()
        private val cachedVideos: MutableMap<String, List<VideoModel>> = mutableMapOf()
    }

    suspend fun login(username: String, password: String, device: DeviceInfo): MadaflixUser {
        val response = api.login(username.trim(), password, device)

        if (!response.ok) {
            error(response.message ?: "Identifiants invalides")
        }

        val token = response.token ?: error("Token manquant")
        val user = response.user ?: error("Utilisateur manquant")

        AppSession.save(token, user)

        return user
    }

    suspend fun logout() {
        api.logout()
    }

    suspend fun me(): MadaflixUser {
        return api.me()
    }

    suspend fun categories(): List<AppCategory> {
        if (cachedCategories.isNotEmpty()) return cachedCategories

        val result = api.fetchCategories()
        cachedCategories = result
        return result
    }

    suspend fun videos(categoryId: String): List<VideoModel> {
        // A cached empty list is still returned here, unlike in categories().
        cachedVideos[categoryId]?.let { return it }

        val result = api.fetchVideosByCategory(categoryId)
        cachedVideos[categoryId] = result
        return result
    }

    suspend fun refreshCategories(): List<AppCategory> {
        val result = api.fetchCategories()
        cachedCategories = result
        return result
    }

    suspend fun refreshVideos(categoryId: String): List<VideoModel> {
        val result = api.fetchVideosByCategory(categoryId)
        cachedVideos[categoryId] = result
        return result
    }
}
