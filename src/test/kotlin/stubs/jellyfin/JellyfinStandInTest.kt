package stubs.jellyfin

import com.calrolia.desktop.companion.JellyfinApiKeyDoor
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.mediaInfoApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import org.jellyfin.sdk.model.DeviceInfo
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.CollectionType
import org.jellyfin.sdk.model.api.ItemFilter
import org.jellyfin.sdk.model.api.MediaStreamType
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JellyfinStandInTest {
    private fun get(url: String, token: String?, range: String? = null) = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
        token?.let { setRequestProperty("Authorization", "MediaBrowser Token=\"$it\"") }
        range?.let { setRequestProperty("Range", it) }
    }

    @Test
    fun signsInListsALibraryAndReadsAStream(@TempDir media: File) = runBlocking {
        val clip = File(media, "Movies/Clip (2024)/Clip (2024).mp4").apply { parentFile.mkdirs() }
        clip.writeBytes(ByteArray(100_000) { (it % 251).toByte() })
        File(clip.parentFile, "Clip (2024).en.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
        val server = JellyfinStandIn(media, admin = "alice" to "secret").start()
        try {
            val jellyfin = createJellyfin { clientInfo = ClientInfo("Calrolia", "test"); deviceInfo = DeviceInfo("test", "test") }
            val auth by jellyfin.createApi(server.url).userApi.authenticateUserByName(AuthenticateUserByName("alice", "secret"))
            assertEquals(true, auth.user?.policy?.isAdministrator)
            assertTrue(JellyfinApiKeyDoor.usableAsAdministrator(server.url, auth.accessToken!!))
            assertEquals(JellyfinApiKeyDoor.APP_NAME, JellyfinApiKeyDoor.mint(server.url, auth.accessToken!!)?.appName)
            val api = jellyfin.createApi(server.url, auth.accessToken)
            val views by api.userViewsApi.getUserViews()
            val movies = views.items.single { it.collectionType == CollectionType.MOVIES }
            val films by api.itemsApi.getItems(parentId = movies.id, includeItemTypes = listOf(BaseItemKind.MOVIE))
            val film = films.items.single()
            assertEquals("Clip" to 2024, film.name to film.productionYear)

            val part = get("${server.url}/Videos/${film.id}/stream?static=true", auth.accessToken, "bytes=1000-1999")
            assertEquals(206, part.responseCode)
            assertContentEquals(clip.readBytes().copyOfRange(1000, 2000), part.inputStream.readBytes())

            val info by api.mediaInfoApi.getPlaybackInfo(film.id)
            val subtitle = info.mediaSources.single().mediaStreams!!.single { it.type == MediaStreamType.SUBTITLE }
            assertEquals("Hello", get(server.url + subtitle.deliveryUrl, null).inputStream.reader().readLines()[2])

            api.playStateApi.markPlayedItem(film.id)
            val played by api.itemsApi.getItems(parentId = movies.id, filters = listOf(ItemFilter.IS_PLAYED))
            assertEquals(listOf(film.id), played.items.map { it.id })
        } finally {
            server.stop()
        }
    }
}
